package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.RequestTask;
import se.pridatra.lp.util.TextLayout;

public class ProgressPopup extends DialogScreen
  {
  private String message;
  private TextLayout messageText;
  private int progress, progressMax;
  private long lastUpdateMillis;
  private RequestTask task;
  private boolean cancellable;
  private short resultCode;
  private ListScreen listener;
  private boolean hasFooter;
  private int barHeight, barTop;
  private static String waitMessage = "Een ogenblik a.u.b...";

  public ProgressPopup(String message, RequestTask task, boolean cancellable,
      short resultCode, ListScreen listener)
    {
    super(1, "");
    this.message = message;
    messageText = null;
    progress = -1;
    progressMax = 1;
    lastUpdateMillis = 0;
    this.task = task;
    this.cancellable = cancellable;
    this.resultCode = resultCode;
    this.listener = listener;
    hasFooter = false;
    barHeight = 0;
    barTop = 0;
    title2 = "popupInfo_28x28";
    visible = false;
    if (cancellable)
      setSoftKeys("Annuleren", (short)7, null, (short)-1);
    else
      setSoftKeys(null, (short)-1, null, (short)-1);
    isModal();
    }

  public boolean isModal() 
    {
    dialogWidth = DialogScreen.availableWidth();
    barHeight = ListScreen.scrollUnits.height / 2;
    messageText = new TextLayout(message + "...", ListScreen.scrollUnits, dialogWidth - 20);
    viewHeight = headerHeight2 + 10 + messageText.getTotalHeight() + 10 + barHeight + 10;
    barTop = viewHeight - barHeight - 10 - barHeight / 4;
    if (hasFooter)
      viewHeight += ListScreen.headerHeight + 5;
    layoutButtons();
    return true;
    }

  public boolean updateProgress(int current, int total)
    {
    progress = current;
    progressMax = total;
    long t = System.currentTimeMillis();
    int threshold = 200;
    if (task != null)
      task.notifyProgress();
    if (t - lastUpdateMillis > threshold)
      {
      setBacklight(true);
      lastUpdateMillis = t;
      return true;
      }
    else
      return false;
    }

  public void paintExtra(Graphics g)
    {
    g.setColor(Colors.palette[7]);
    messageText.wordWrap = true;
    int x = originX + 5;
    int y = originY + headerHeight2 + 10;
    messageText.draw(g, x, y);
    if (progress >= 0)
      {
      x = originX + 10;
      y = originY + barTop;
      int w = dialogWidth - 20;
      int x2 = x + w;
      int y2 = y + barHeight;
      int progressPixels = (w - 2) * progress / progressMax;
      g.setColor(Colors.palette[208]);
      g.drawLine(x, y, x2, y);
      g.drawLine(x, y, x, y2);
      g.setColor(Colors.palette[209]);
      g.drawLine(x2, y + 1, x2, y2);
      g.drawLine(x + 1, y2, x2, y2);
      g.setColor(Colors.palette[210]);
      g.fillRect(x + 1, y + 1, w - 1, barHeight - 1);
      if (progressPixels > 0)
        {
        int x1 = x + progressPixels;
        g.setColor(Colors.palette[209]);
        g.drawLine(x + 1, y2 - 1, x + 1, y + 1);
        g.drawLine(x + 1, y + 1, x1 + 1, y + 1);
        g.setColor(Colors.palette[208]);
        g.drawLine(x1 + 1, y + 1, x1 + 1, y2 - 1);
        g.drawLine(x1, y2 - 1, x + 2, y2 - 1);
        g.setColor(Colors.palette[211]);
        g.fillRect(x + 2, y + 2, progressPixels - 1, barHeight - 3);
        }
      }
    else
      ListScreen.scrollUnits.drawCentered(g, ProgressPopup.waitMessage, originX + dialogWidth / 2, originY + barTop + 1);
    }

  public boolean handleKey(int keyCode, boolean repeat)
    {
    if (keyCode == 48 && task != null && task.state == 7)
      task.cancel();
    else if (keyCode == 53 && task != null && task.state == 7)
      {
      task.cancel();
      ((NavigationScreen2)Lightpilot.getScreen(4)).handleCommand((short)601);
      }
    else if ((keyCode == 268435204 || keyCode == 268435205)
      && task != null && cancellable)
      {
      handleCommand((short)7);
      return false;
      }
    else
      return super.handleKey(keyCode, repeat);
    return false;
    }

  public void handleCommand(short command)
    {
    switch (command)
      {
      case 7:
        if (task != null)
          task.cancel();
        else if (listener != null)
          listener.handleCommand(resultCode);
        break;
        
      case 114:
        if (Lightpilot.activePopup == this)
          {
          Lightpilot.timer.schedule(1000, (short)114, this);
          updateProgress((progress < 100 ? progress + 10 : 10), 100);
          }
        break;
      }
    }
  }

/*
 * Shows a modal dialog with a message and a progress bar for a running ServerRequest.
 * updateProgress stores current and total and repaints at most once per 200 ms. paintExtra draws a
 * bevelled bar once progress is 0 or more, and a centred wait text while it is -1. Cancelling
 * stops the task, or, with no task, sends resultCode to the listener. Command 114 reschedules
 * itself every second and steps the progress while this popup is the current dialog.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.TextBlock;

public class ProgressPopup extends DialogScreen
  {
  private String message;
  private TextBlock messageText;
  private int progress, progressMax;
  private long lastUpdateMillis;
  private ServerRequest task;
  private boolean cancellable;
  private short resultCode;
  private ListScreen listener;
  private boolean hasFooter;
  private int barHeight, barTop;
  private static String waitMessage = "Een ogenblik a.u.b...";

  public ProgressPopup(String message, ServerRequest task, boolean cancellable,
      short resultCode, ListScreen listener)
    {
    super(1, "");
    this.message = message;
    messageText = null;
    // -1 means progress is unknown, so the wait text shows instead of the bar.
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
    closable = false;
    if (cancellable)
      menuItems = new ActionCommand[] { ActionCommand.create("Annuleren", (short)7, 1) };
    // Called for its side effect of sizing the dialog and placing the bar.
    isModal();
    }

  /**
   * Wraps the message to width minus 20 and sizes the dialog around it. With lineHeight 16,
   * barHeight is 8 and barTop is height minus 20.
   */
  public boolean isModal() 
    {
    width = DialogScreen.defaultWidth();
    barHeight = ListScreen.scrollMetrics.lineHeight / 2;
    messageText = new TextBlock(message + "...", ListScreen.scrollMetrics, width - 20);
    height = titleHeight + 10 + messageText.getHeight() + 10 + barHeight + 10;
    barTop = height - barHeight - 10 - barHeight / 4;
    if (hasFooter)
      height += ListScreen.lineHeight + 5;
    return true;
    }

  public boolean updateProgress(int current, int total)
    {
    progress = current;
    progressMax = total;
    long t = System.currentTimeMillis();
    int threshold = 200;
    if (task != null)
      task.isAvailable();
    // Returns true only when a repaint happened; calls within 200 ms of the last repaint only
    // store the values.
    if (t - lastUpdateMillis > threshold)
      {
      updateDisplay(true);
      lastUpdateMillis = t;
      return true;
      }
    else
      return false;
    }

  public void paintExtra(Graphics g)
    {
    g.setColor(Colors.palette[7]);
    int x = originX + 5;
    int y = originY + titleHeight + 10;
    messageText.paintItems(g, x, y);
    if (progress >= 0)
      {
      x = originX + 10;
      y = originY + barTop;
      int w = width - 20;
      int x2 = x + w;
      int y2 = y + barHeight;
      // Scales the inner width by progress; with w = 200 and 30 of 100 this gives 198 * 30 / 100 =
      // 59 px.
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
      ListScreen.scrollMetrics.drawCentered(g, ProgressPopup.waitMessage, originX + width / 2, originY + barTop + 1);
    }

  /**
   * Keys 0 and 5 act only on request type 8, and 5 also sends 601 to view 5. The two other key
   * codes cancel only when the popup is cancellable and has a task.
   */
  public boolean handleKey(int keyCode, boolean repeat)
    {
    if (keyCode == Canvas.KEY_NUM0 && task != null && task.requestType == 8)
      task.cancel();
    else if (keyCode == Canvas.KEY_NUM5 && task != null && task.requestType == 8)
      {
      task.cancel();
      ((GuidanceScreen)Lightpilot.getView(5)).onCode((short)601);
      }
    else if ((keyCode == 268435204 || keyCode == 268435205)
      && task != null && cancellable)
      {
      onCode((short)7);
      return false;
      }
    else
      return super.handleKey(keyCode, repeat);
    return false;
    }

  public void onCode(short command)
    {
    switch (command)
      {
      case 7:
        if (task != null)
          task.cancel();
        else if (listener != null)
          listener.onCode(resultCode);
        break;
        
      case 114:
        if (Lightpilot.currentDialog == this)
          {
          Lightpilot.controller.schedule(1000L, (short)114, this);
          // Steps through 10, 20 up to 100, then wraps back to 10.
          updateProgress((progress < 100 ? progress + 10 : 10), 100);
          }
        break;
      }
    }
  }

/*
 * Shows a modal popup while a server request runs, with a centered message and a progress bar
 * sized from the shared scroll metrics. updateProgress records progress and repaints at most about
 * every 200 ms; while progress is negative, the text "Ansluter..." is drawn instead of the bar.
 * Command 7 cancels the attached request, or, when there is none, sends the stored cancel command
 * to the parent screen. Command 114 reschedules itself every second and advances a simulated
 * progress while this popup is the current dialog.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Colors;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.TextBlock;

public class ConnectingPopup extends DialogScreen
{
  private String    message = null;
  private TextBlock messageLabel = null;
  /**
   * A negative value means no known progress: paintExtra then draws the connecting text in place
   * of the bar.
   */
  private int       progress  = -1;
  /**
   * Divides the fill width in paintExtra; it starts at 1 so the division has a nonzero divisor
   * before the first updateProgress.
   */
  private int       maxProgress = 1;

  private long      lastUpdate = 0;
  private ServerRequest event = null;
  private boolean   cancellable = false;
  private short     cancelCommand = -1;
  private ListScreen parentScreen = null;
  
  private boolean   showingExtra = false;
  
  private int barHeight = 0;
  private int barTop = 0;
  private static String connectingText = "Ansluter...";
  
  public ConnectingPopup(String message, ServerRequest event, boolean cancellable, short cancelCommand, ListScreen parentScreen)
  {
    super(1, "");
    this.message = message;
    this.event = event;
    this.cancellable = cancellable;
    this.cancelCommand = cancelCommand;
    this.parentScreen = parentScreen;
    
    if (cancellable) menuItems = new ActionCommand[] { ActionCommand.create("Avbryt", (short) 7, 1) }; 
    else menuItems = null; 
    
    layoutPopup();
  }  

  public boolean layoutPopup()
  {
    width = DialogScreen.defaultWidth();
    barHeight = ListScreen.scrollMetrics.lineHeight / 2;
        
    messageLabel = new TextBlock(message + "...", ListScreen.scrollMetrics, width - 20);
    height = 3 + 10 + messageLabel.getHeight() + 10 + barHeight + 10;
    // The bar sits above the 10 px bottom margin, raised by a further quarter bar. With a 20 px
    // line height, barHeight is 10, and a 40 px message gives height 83 and barTop 61. The extra
    // line is added after this, so it never moves the bar.
    barTop = height - barHeight - 10 - barHeight / 4;
    if (showingExtra) height += ListScreen.lineHeight + 5;
    return true;
  }
  
  // Give a progress interval of [0, maxProgress]
  public boolean updateProgress(int progress, int maxProgress)
  {
    // The values are stored even when the repaint is skipped, so the next paint uses the latest
    // progress.
    this.progress = progress;
    this.maxProgress = maxProgress;
    long now = System.currentTimeMillis();
    
    int interval = 200;
    if (event != null) event.isAvailable();
      
    // The return value tells whether this call repainted. lastUpdate starts at 0, so the first
    // call always repaints.
    if (now - lastUpdate > interval) 
    {
      updateDisplay(true);
      lastUpdate = now;
      return true;
    }
    
    return false;
  }
  
  public void paintExtra(Graphics g)
  {
    // Draw with highlighted style
    g.setColor(Colors.palette[7]);
    messageLabel.centered = true;
    messageLabel.paintItems(g, originX + 5, originY + 3 + 10);
    
    if (progress >= 0)
    {
      int bl = originY + barTop;
      int bt = originX + 10;
      int bw = width - 20;
      int br = bt + bw;
      int bb = bl + barHeight;
      // bt holds the bar's left x and bl its top y. The fill is scaled to the inner width: with bw
      // 100 and progress 30 of 100, it is 98 * 30 / 100 = 29 px.
      int iw = (bw - 2) * progress / maxProgress;
      
      // Draw box
      g.setColor(Colors.palette[201]);
      g.drawLine(bt, bl, br, bl);
      g.drawLine(bt, bl, bt, bb);

      g.setColor(Colors.palette[202]);
      g.drawLine(br, bl + 1, br, bb);
      g.drawLine(bt + 1, bb, br, bb);
      
      // Background
      g.setColor(Colors.palette[203]);
      g.fillRect(bt + 1, bl + 1, bw - 1, barHeight - 1);
      
      if (iw > 0)
      {
        // Turns the fill width into an absolute right x, which the bevel lines and the fill width
        // below rely on.
        iw += bt;
        
        g.setColor(Colors.palette[202]);
        g.drawLine(bt + 1, bb - 1, bt + 1, bl + 1);
        g.drawLine(bt + 1, bl + 1, iw + 1, bl + 1);

        g.setColor(Colors.palette[201]);
        g.drawLine(iw + 1, bl + 1, iw + 1, bb - 1);
        g.drawLine(iw, bb - 1, bt + 2, bb - 1);

        g.setColor(Colors.palette[204]);
        g.fillRect(bt + 2, bl + 2, iw - bt - 1, barHeight - 3);
      }
    }
    else
    {
      ListScreen.scrollMetrics.drawCentered(g, connectingText, originX + width / 2, originY + barTop + 1);
    }
  }
  
  public boolean handleKey(int key, boolean repeat)
  {
    // KEY_NUM0 and KEY_NUM5 act only on events of type 7; KEY_NUM5 also sends command 601 to guidance, view 5. Handled
    // keys return false, and only unhandled ones reach super.
    if (key == Canvas.KEY_NUM0 && event != null && event.requestType == 7)
    {
      event.cancel();
    }
    else if (key == Canvas.KEY_NUM5 && event != null && event.requestType == 7)
    {
      event.cancel();
      ((GuidanceScreen)Lightpilot.getView(5)).onCode((short) 601);
    }
    else if ((key == 268435204 || key == 268435205) && event != null && cancellable) 
    {
      onCode((short) 7);
    }
    else
    {
      return super.handleKey(key, repeat);
    }
    
    return false;
  }

  public void onCode(short command)
  {
    switch (command)
    {
      case 114:
        // Each tick adds 10 out of 100 and restarts at 10 once progress is at least 100, so from 0
        // it runs 10, 20, ..., 100, 10. The 1000 ms gap exceeds the 200 ms throttle, so every tick
        // repaints. Rescheduling stops once another dialog is current.
        if (Lightpilot.currentDialog == this) 
        {
          Lightpilot.controller.schedule(1000L, (short) 114, this);          
          updateProgress(progress >= 100 ? 10 : progress + 10, 100);
        }
        break;
      case 7:
        if (event != null)
        {
          // Ask to interrupt the connection event
          event.cancel();
        }
        else if (parentScreen != null)
        {
          // No connection to interrupt
          parentScreen.onCode(cancelCommand);
        }
        break;
      default:
        break;
    }
  }
}

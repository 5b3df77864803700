/*
 * Modal dialog that shows a message with either a progress bar or, while progressValue is
 * negative, a waiting text for a running ServerRequest. isModal sizes the dialog and places the
 * bar, updateProgress stores the value and repaints at most every 200 ms, and paintExtra draws it.
 * Cancelling by key or by command 7 cancels the task, or notifies cancelListener when there is no
 * task. startProgress begins a self-rescheduling loop on command 114 that cycles the bar while
 * this dialog is current.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.TextBlock;

/** Progress form. */
public class ProgressForm extends DialogScreen
{
   private String message = null;
   private TextBlock progressText = null;
   /**
    * Negative means indefinite: paintExtra shows the waiting text instead of a bar.
    */
   private int progressValue = -1;
   /**
    * Divisor for the bar fill, so it must not be zero.
    */
   private int progressMax = 1;
   private long lastUpdateTime = 0;
   protected ServerRequest task = null;
   private boolean cancellable = false;
   /**
    * Command sent to cancelListener when cancelling with no task.
    */
   private short cancelCommand = -1;
   private ListScreen cancelListener = null;
   private boolean dismissed = false;
   private int barHeight = 0;
   /**
    * Bar top relative to the dialog's origin.
    */
   private int barY = 0;

   /** Creates a progress form and associates it with a task.  */
   public ProgressForm(String message, ServerRequest task, boolean cancellable, short cancelCommand, ListScreen cancelListener)
   {
      super(1, "");
      this.message = message;
      this.task = task;
      this.cancellable = cancellable;
      this.cancelCommand = cancelCommand;
      this.cancelListener = cancelListener;
      title = null;
      if (cancellable)
         menuItems = new ActionCommand[] { ActionCommand.create(StringTable.strings[157], (short) 7, 1) };
      else
         menuItems = null;
      // Only cancellable forms got cancel command 7 in their menu above; this call performs the
      // initial layout.
      isModal();
   }

   /**
    * Recomputes width, text and height and always returns true: the height stacks title, text and
    * bar with 8-pixel gaps, and barY puts the bar 8 pixels plus a quarter bar height above the
    * bottom, e.g. height 100 and barHeight 8 give barY 82.
    */
   public boolean isModal()
   {
      // Lays out the form for the current screen width
      width = DialogScreen.defaultWidth();
      barHeight = ListScreen.scrollMetrics.lineHeight / 2;
      progressText = new TextBlock(message + "...", ListScreen.scrollMetrics, width - 16);
      height = titleHeight + 8 + progressText.getHeight() + 8 + barHeight + 8;
      barY = height - barHeight - 8 - barHeight / 4;
      // Room for one more button row when dismissed is set.
      if (dismissed)
         height += ListScreen.spacing + 4;
      layoutButtons();
      return true;
   }

   /** Updates the progress indicator and repaints the form.
    * @return true if the progress was refreshed, or false if postponed
    */
   public boolean updateProgress(int value, int max)
   {
      progressValue = value;
      progressMax = max;
      long currentTime = System.currentTimeMillis();
      int minInterval = 200; // Max 5 updates per second
      if (task != null)
         task.isAvailable();
      // Value and max are stored even when the repaint is postponed, so the next paint shows them.
      if (currentTime - lastUpdateTime > minInterval)
      {
         updateDisplay(true);
         lastUpdateTime = currentTime;
         return true;
      }
      else
         return false;
   }

   public void paintExtra(Graphics context)
   {
      context.setColor(Colors.palette[7]);
      progressText.centered = true;
      progressText.paintItems(context, originX + 4, originY + titleHeight + 8);
      if (progressValue >= 0)
      {
         int py = originY + barY;
         int px = originX + 8;
         int plen = width - 16;
         int pheight = barHeight;
         int px2 = px + plen;
         int py2 = py + pheight;
         // The fill scales to the inner bar width: plen 200, value 50 and max 100 give 198 * 50 /
         // 100 = 99.
         int barSize = (plen - 2) * progressValue / progressMax;
         context.setColor(Colors.palette[217]);
         // Two-tone outline, with top and left in one colour and bottom and right in another, then
         // the track fill.
         context.drawLine(px, py, px2, py);
         context.drawLine(px, py, px, py2);
         context.setColor(Colors.palette[218]);
         context.drawLine(px2, py + 1, px2, py2);
         context.drawLine(px + 1, py2, px2, py2);
         context.setColor(Colors.palette[219]);
         context.fillRect(px + 1, py + 1, plen - 1, pheight - 1);
         // The filled part gets its own reversed outline and fill.
         if (barSize > 0)
         {
            px2 = px + barSize;
            context.setColor(Colors.palette[218]);
            context.drawLine(px + 1, py2 - 1, px + 1, py + 1);
            context.drawLine(px + 1, py + 1, px2 + 1, py + 1);
            context.setColor(Colors.palette[217]);
            context.drawLine(px2 + 1, py + 1, px2 + 1, py2 - 1);
            context.drawLine(px2, py2 - 1, px + 2, py2 - 1);
            context.setColor(Colors.palette[220]);
            context.fillRect(px + 2, py + 2, barSize - 1, pheight - 3);
         }
      }
      else
      {
         // Autoprogress (indefinite waiting)
         String waitText = StringTable.strings[259] + "...";
         ListScreen.scrollMetrics.drawCentered(context, waitText, originX + width / 2, originY + barY + 1);
      }
   }

   public boolean handleKey(int code, boolean wasPointer)
   {
      // Keys 0 and 5 act only for requests of type 8: 0 cancels, and 5 cancels and sends command
      // 601 to the guidance view; two further key codes cancel through command 7 when cancellable.
      if (code == Canvas.KEY_NUM0 && task != null && task.requestType == 8)
         task.cancel();
      else if (code == Canvas.KEY_NUM5 && task != null && task.requestType == 8)
      {
         task.cancel();
         GuidanceScreen guid = (GuidanceScreen) Lightpilot.getView(5);
         guid.onCode((short) 601);
      }
      else if ((code == 268435204 || code == 268435205) && task != null && cancellable)
         onCode((short) 7);
      else
         return super.handleKey(code, wasPointer);
      // Returns false once a key is handled here; other keys go to the superclass.
      return false;
   }

   public void onCode(short id)
   {
      switch (id)
      {
      case 7:
         if (task != null)
            task.cancel();
         else if (cancelListener != null)
            cancelListener.onCode(cancelCommand);
         break;
      case 114:
         // Repeats once a second only while this is the current dialog, so the loop ends when it
         // closes; the value steps by 10 and wraps from 100 back to 10, e.g. 90, 100, 10.
         if (Lightpilot.currentDialog == this)
         {
            Lightpilot.controller.schedule(1000L, (short) 114, this);
            updateProgress(progressValue >= 100 ? 10 : progressValue + 10, 100);
         }
         break;
      }
   }

   /** Initializes and starts updating of progress forms with indefinite progress indicator. */
   public void startProgress()
   {
      // Value 0 switches from the waiting text to the bar before the loop starts.
      progressValue = 0;
      onCode((short) 114);
   }
}

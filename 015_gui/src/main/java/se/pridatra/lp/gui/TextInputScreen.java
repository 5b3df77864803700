/*
 * Collects one line of text in a native TextBox and hands it to a ListListener through
 * saveDestination, tagged with the id the caller passed to show(). show() loads the title, maximum
 * size, input constraints and starting text, rebuilds the soft commands, and then makes this box
 * the current display. commandAction then acts on the MenuItem id that was pressed. Id 6 submits
 * the text, id 19 clears the box and id 37 is forwarded to screen 0. Apart from a clear or a
 * rejected empty entry, every command returns the display to the main canvas.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import se.pridatra.lp.Lightpilot;

/**
 * Native text input screen
 */
public class TextInputScreen extends TextBox implements CommandListener {

     private se.pridatra.lp.widget.ListListener listener = null;//receives the entered text
     private short commandId = 0;
     private String defaultTitle = "tmp";
     private String errorMessage = null;
     private MenuItem[] commands = null;

     public TextInputScreen() {
          super("title", "text", 40, TextField.ANY);
          setCommandListener(this);
     }

     public void show(se.pridatra.lp.widget.ListListener listener, short id, String title, int inputType, int maxLength, String textDefaultTitle, String error, String text) {
          this.listener = listener;
          commandId = id;
          errorMessage = error;
          setTitle(title);
          setMaxSize(maxLength);
          // The box is emptied before the constraints change, so old content never has to fit the
          // new input type. The caller's text is set straight afterwards.
          if (getConstraints() != inputType) {
               setString("");
               setConstraints(inputType);
          }
          setString(text);
          int i = getCaretPosition();
          if (!defaultTitle.equals(textDefaultTitle)) {
               // The cancel (id 7) and delete (id 19) commands are created once. Later calls
               // remove all three commands before slot 1 is replaced.
               if (commands == null) {
                    commands = new MenuItem[3];
                    commands[0] = MenuItem.createCommand("Abbrechen", (short) 7, 1, true, 2);
                    commands[2] = MenuItem.createCommand("Löschen", (short) 19, 2, true, 8);
               }
               else {
                    for (i = 0; i < commands.length; i++)
                         removeCommand(commands[i]);
               }
               // Id 6 is the id that commandAction treats as submit.
               commands[1] = MenuItem.createCommand(textDefaultTitle, (short) 6, 1, true, 4);
               for (i = 0; i < commands.length; i++)
                    if (commands[i] != null) addCommand(commands[i]);
          }
          Lightpilot.midlet.display.setCurrent(this);
     }

     /**
      * Called when a command of this screen is pressed.
      *
      * @param c     Command instance of type MenuItem.
      * @param s     Screen
      */
     public void commandAction(Command c, Displayable s) {
         try {
             // A command that is not a MenuItem throws here; the catch logs it and the display
             // still returns to the canvas.
             MenuItem cmd = (MenuItem) c;
             if ((cmd.id == 6)) {
                 String text = getString();
                 // A blank check runs only when the caller supplied an error message, and
                 // whitespace-only input counts as blank. Returning keeps this box open behind the
                 // alert.
                 if (errorMessage != null && text.trim().length() == 0) {
                     Alert alert = new Alert(errorMessage);
                     Lightpilot.midlet.display.setCurrent(alert);
                     return;
                 }
                 listener.saveDestination(commandId, text);
             }
             else if (cmd.id == 19) {
                 setString("");
                 return;
             }
             else if (cmd.id == 37) {
                 Lightpilot.getScreen(0).handleCommand((short) 37);
             }

         }
         catch (Throwable error) {
             Lightpilot.logError("commandAction", error);
         }
         Lightpilot.midlet.display.setCurrent(Lightpilot.getCanvas());
     }

}

/*
 * Reusable full-screen MIDP text box that callers set up with configure before each use. configure
 * stores the listener and action id, applies title, size and input constraints, swaps in a new OK
 * label only when it changed, and shows the box. commandAction turns a command into an action
 * code: OK passes the text to the listener, and other codes clear the text or forward to the main
 * view. Except when an empty-input alert is shown or the text is cleared, control returns to the
 * current canvas afterward.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.widget.ActionHandler;

/**
 * A class for text input: sets options, shows the TextBox and passes the
 * entered text on to its listener.
 */
public class TextInputBox extends TextBox
    implements CommandListener {

    private ActionHandler listener = null;
    private short actionId = 0;

    /**
     * Any value that differs from the first OK label works here; it makes the first configure
     * build the commands.
     */
    private String lastLabel = "tmp";
    private String emptyError = null;
    /**
     * Slot 0 holds back, slot 1 holds OK, and slot 2 stays null.
     */
    private ActionCommand[] commands = null;

    public TextInputBox() {
        // The title, text and size are placeholders that configure replaces.
        super("title", "text", 40, TextField.ANY);
        super.setCommandListener( this );
    }

    public void configure(
        ActionHandler listener, short actionId, String title, int constraints,
        int max, String ok, String err, String text ) {

        this.listener = listener;
        this.actionId = actionId;
        this.emptyError = err;
        super.setTitle( title );
        super.setMaxSize( max );
        // The content is emptied before the constraints change, so the old text never has to
        // satisfy the new input mode.
        if ( super.getConstraints() != constraints ) {
            super.setString( "" );
            super.setConstraints( constraints );
        }
        // A null text shows an empty box. Text that breaks the constraints or the maximum size
        // makes TextBox.setString throw.
        super.setString( text != null ? text : "" );
        super.getCaretPosition();
        // Commands are rebuilt only when the OK label changes; the back command is created once
        // and reused.
        if ( !this.lastLabel.equals( ok ) ) {
            this.lastLabel = ok;
            if ( this.commands == null ) {
                this.commands = new ActionCommand[3];
                this.commands[0] = ActionCommand.create( StringTable.strings[149], (short) 7, 1, true, Command.BACK );
                this.commands[1] = ActionCommand.create( ok, (short) 6, 1, true, Command.OK );
            } else {
                for ( int i = 0; i < this.commands.length; i++ ) {
                    super.removeCommand( this.commands[i] );
                }
                this.commands[1] = ActionCommand.create( ok, (short) 6, 1, true, Command.OK );
            }
            // Null slots are skipped, so only back and OK are added.
            for ( int i = 0; i < this.commands.length; i++ ) {
                if ( this.commands[i] != null ) {
                    super.addCommand( commands[i] );
                }
            }
        }
        Lightpilot.instance.display.setCurrent( this );
    }

    public void commandAction( Command command, Displayable displayable ) {
        // Commands that are not ActionCommand are wrapped with code 6, so any such command acts as
        // OK.
        if ( !( command instanceof ActionCommand ) && command instanceof Command ) {
            Command base = command;
            command = ActionCommand.create( base.getLabel(), (short) 6, base.getPriority(), true, base.getCommandType() );
        }

        try {
            ActionCommand item = (ActionCommand) command;
            if ( item.actionCode == 6 ) {
                String text = super.getString();
                // When an empty-input error is set, blank or whitespace-only text shows an alert
                // and the box stays open.
                if ( this.emptyError != null && text.trim().length() == 0 ) {
                    Lightpilot.instance.display.setCurrent(
                        new Alert( this.emptyError ) );
                    return;
                } else {
                    this.listener.onCommand( this.actionId, text );
                }
            } else
            if ( item.actionCode == 19 ) {
                // Code 19 empties the field and keeps the box shown.
                super.setString( "" );
                return;
            } else
            if ( item.actionCode == 37 ) {
                Lightpilot.getView( 0 )
                    .onCode( (short) 37 );
            }
        } catch ( Throwable t ) {
            Lightpilot.logError( "commandAction", t );
        }
        // Back, OK, code 37 and any caught error all end by returning to the current canvas.
        Lightpilot.instance.display.setCurrent( Lightpilot.currentCanvas() );
    }
}

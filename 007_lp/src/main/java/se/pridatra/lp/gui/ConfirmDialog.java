package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.StringUtil;

public class ConfirmDialog extends Panel
{
    
    /** WidgetScreen owning this dialog */
    private WidgetScreen owner;
    
    /** Action that shall be sent to owner when user has selected to confirm */
    private short okAction, cancelAction;
    
    /** If true, pressing backspace or a character key confirms the dialog. */
    public boolean dismissOnBack;
    
    /**
     * Make a new ConfirmDialog
     */
    public ConfirmDialog(String title, String message, String textYes, String textNo, WidgetScreen owner, short yesAction, short noAction, Panel next)
    {
        super(2, title);
        setMessage(message, 0);
        this.owner = owner;
        this.okAction = yesAction;
        this.cancelAction = noAction;
        this.next = next;
        noExit = false;
        
        // Buttons or menu commands, both map yes to action 6 and no to action 7.
        if (Lightpilot.isLit())
        {
            setButtons(textYes, (short)6, textNo, (short)7);
        }
        else
        {
            commands = new MenuCommand[2];
            commands[0] = MenuCommand.create(textYes, (short)6, 1, true, 4);
            commands[1] = MenuCommand.create(textNo, (short)7, 2, true, 2);
        }
        
        refresh();
    }
    
    public void paintBody(Graphics g)
    {
    }
    
    public void handleCommand(short action)
    {
        // Scrolling keeps the dialog open. Every other action closes it first.
        if (action == 22)
        {
            scroll(8, false);
            return;
        }
        
        // The next panel, or none, is set before the owner's command runs.
        if (next != null)
        {
            Lightpilot.setPanel(next);
        }
        else
        {
            Lightpilot.clearPanel();
        }
        
        switch (action)
        {
            case 6:
                // Ok button was pressed, inform screen
                owner.handleCommand(okAction);
                break;
                
            // Every action other than 6 counts as cancel. A cancelAction of -1 sends nothing to
            // the owner.
            default:
                // No/Cancel button was pressed, inform screen
                if (cancelAction != -1)
                {
                    owner.handleCommand(cancelAction);
                }
                break;
        }
    }
    
    public boolean handleKeyEvent(int keyCode, boolean longPress)
    {
        // Typing confirms the dialog
        if (dismissOnBack && (keyCode == 8 || StringUtil.keyChar(keyCode) != null))
        {
            handleCommand((short)6);
            return false;
        }
        else if (keyCode == 48 && "Avbryt navigation".equals(caption))
        {
            // Accept the navigation cancellation
            handleCommand((short)6);
            return false;
        }
        
        return super.handleKeyEvent(keyCode, longPress);
    }
    
}

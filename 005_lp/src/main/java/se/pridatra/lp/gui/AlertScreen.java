package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.CommandTarget;
import se.pridatra.lp.gps.GpsState;
import se.pridatra.lp.util.TextBlock;

public class AlertScreen extends BaseFrame
{
    private String text = null;
    private short returnCommand = 0;
    private CommandTarget listener = null;
    
    public AlertScreen(String title, TextBlock msg, BaseFrame parent)
    {
        super(1, title);
        previous = parent; setBody(msg, 0);
        showTitle = false;
        relayout();
        setCommand(Strings.table[151], (short)0);
    }
    
    public AlertScreen(String title, String text, BaseFrame parent)
    {
        this(title, text, Strings.table[151], (short)0, null, parent);
    }
    
    public AlertScreen(String title, String text, String button, short command, CommandTarget lis, BaseFrame parent)
    {
        super(1, title);
        this.text = text;
        previous = parent;
        returnCommand = command;
        listener = lis;
        
        setText("", 0);
        setCommand(button, command);  
        reflow(); relayout();
    }
   
    public boolean reflow()
    {
        if (text != null)
        {
            body = BaseFrame.createBody();
            viewHeight = 0;
            setText(text, 0);
            return true;
        }
        return false;
    }
    
    public boolean onKey(int key, boolean longPress)
    {    	
        switch (key) {
        case 8:
        case 268435203:
        case 268435204:
        case 268435205:
            if (returnCommand == 47)
            {
                if (key != 268435205)
                    onEvent((short)47, null);
                else
                    return false;
            }
            else
                onEvent((short)returnCommand, null);
            return false;
        default:
            return super.onKey(key, longPress);
        }
    }

    public void onEvent(short command, Object source) {
        switch (command) {
        case 0:
            if (returnCommand == 109)
            {
            	GpsState.refreshRequested = true;
            }
            break;
        case 22:
            showScreen(8, false);
            return;
        case 47:
            Settings.exitRequested = true;
            Lightpilot.saveSettings();
            break;
        case 62:
            Lightpilot.getView(0).onEvent((short)62, null);
            break;
        case 109:
            GpsState.refreshRequested = true;
            break;
        case 901:
            if (Lightpilot.topFrame != this)
                return;
            break;
        }
        if (previous != null)
            Lightpilot.showFrame(previous);
        else
            Lightpilot.restoreScreen();
        layout();
        if (listener != null && command == returnCommand)
            listener.onEvent(command, null);
    }
}

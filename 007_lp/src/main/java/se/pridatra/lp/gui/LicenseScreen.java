package se.pridatra.lp.gui;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.Constants;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.DataRequest;
import se.pridatra.lp.util.AddressFormat;
import se.pridatra.lp.util.StringUtil;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.DropDownList;
import se.pridatra.lp.widget.InfoPanel;
import se.pridatra.lp.widget.ScreenListener;

/**
 * Implement license entry and selection of country and teleoperator.
 * 
 */
public class LicenseScreen extends BaseScreen implements ScreenListener
{
    /** Number of days that test accounts can use the system */
    public static String testDays = "5";
    
/** Text displayed to introduce the screen */
private InfoPanel contentWidget = null;

/** Current license key provided by user */
public String licenseKey = "";

/** Title for the info text */
public String title = null;

/** Info text */
public String message = null;

/** Mode of the screen */
public int mode = 0;

private boolean online = false;
private boolean activated = false;

/** Country list */
private DropDownList countryList = null;

/** Operator list */
private DropDownList operatorList = null;

/** If true, buttons are used instead of menu commands */
private boolean noBackButton = false;

private boolean ready = false;

/**
 * Show the welcome page of the license screen
 */
public static void showWelcome(boolean noExit, boolean animate)
{
    // All show methods reconfigure the one shared screen instance, so every field they rely on
    // must be reset here.
    LicenseScreen screen = (LicenseScreen)Lightpilot.getScreen(20);
    
    screen.mode = 0;
    screen.activated = false;
    // online keeps the connection mode at the start of the request. onMessage and onEvent compare
    // against it to detect a switch.
    screen.online = Constants.useAltConnection;
    
    screen.title = "Välkommen till Kartex Navi";
    screen.message = "För att använda Kartex Navi krävs korrekta inställningar för Internet.\n";
    screen.message += "\n" + StringUtil.format("Välj '%1' för att kontrollera dina internetinställningar.", "Fortsätt");
    
    screen.noExit = noExit;
    screen.commands = new MenuCommand[2];
    screen.commands[0] = MenuCommand.create("Fortsätt", (short)57, 1);
    // Slot 1 stays null when noExit is set.
    if (!noExit)
    {
        screen.commands[1] = MainMenu.createExitItem();
    }
    
    screen.addButton(null, (short)0, "Fortsätt", (short)57);
    
    screen.countryList.visible = false;
    screen.operatorList.visible = false;
    screen.layoutContent();
    screen.refresh();
    
    Lightpilot.pushScreen(20, animate);
}

public static void showLicenseInfo(String licenseKey, String info)
{
    LicenseScreen screen = (LicenseScreen)Lightpilot.getScreen(20);
    
    // Mode 1 adds the info text as an extra page after registration. Mode 2 does not. Only mode 0,
    // from showWelcome, pops the screen on success.
    screen.mode = (info == null) ? 2 : 1;
    screen.licenseKey = licenseKey;
    
    screen.title = null;
    screen.message = info;
    
    screen.online = Constants.useAltConnection;
    // Registration starts at once through command 15 with the given key.
    screen.handleCommand((short)15);
}

public LicenseScreen(MainCanvas canvas)
{
    super(canvas, 5, 20);
    contentWidget = new InfoPanel(this);
    addWidget(contentWidget);
    
    countryList = new DropDownList(this, "Land", true);
    countryList.framed = true;
    countryList.visible = false;
    addWidget(countryList);
    
    operatorList = new DropDownList(this, "Operatör", true);
    operatorList.framed = true;
    operatorList.visible = false;
    addWidget(operatorList);
    
    noBackButton = false;
    ready = !noBackButton;
}

private void addButton(String title, short panelIndex, String title2, short panelCommand)
{
}

/** Resize and reposition all content of the LicenseScreen */
public void layoutContent()
{
    int top = 0;
    if (!Lightpilot.isP990)
    {
    }
    
    // Put lists at the bottom
    int y = top;
    
    if (operatorList.visible)
    {
        // Move lists down
        y += WidgetScreen.lineHeight + 3;
        // Example: with WidgetScreen.lineHeight 20 and boldFont.lineHeight 16, the operator list
        // goes at height - 23 and the country list at height - 62. y ends at 78.
        operatorList.setBounds(6, height - y, width - 12, WidgetScreen.lineHeight);
        y += WidgetScreen.boldFont.lineHeight;
    }
    
    if (countryList.visible)
    {
        // Move other lists down
        y += WidgetScreen.lineHeight + 3;
        countryList.setBounds(6, height - y, width - 12, WidgetScreen.lineHeight);
        y += WidgetScreen.boldFont.lineHeight;
    }
    
    // Without a message the panel keeps its previous text.
    if (message != null)
    {
        // Put content at top
        TextBlock text = new TextBlock(WidgetScreen.titleFont, width - 6 - 1);
        if (title != null)
        {
            text.append(title, WidgetScreen.boldFont);
            text.addSpacing(WidgetScreen.titleFont.lineHeight);
        }
        
        text.append(message, WidgetScreen.titleFont);
        // The content starts below the top bar and stops 2 pixels above the lists.
        contentWidget.setBounds(0, 16, width, height - 15 - y - 2);
        contentWidget.setText(text);
    }
}

/** A license key was entered */
public void setLicenseKey(short cmd, String key)
{
    // Spaces are removed. A 20-character key is regrouped into blocks of five, so
    // "ABCDEFGHIJKLMNOPQRST" becomes "ABCDE FGHIJ KLMNO PQRST". Other lengths stay without spaces.
    licenseKey = StringUtil.removeSpaces(key);
    if (licenseKey.length() == 20)
    {
        StringBuffer buf = new StringBuffer(25);
        buf.append(licenseKey.substring(0, 5));
        buf.append(' ');
        buf.append(licenseKey.substring(5, 10));
        buf.append(' ');
        buf.append(licenseKey.substring(10, 15));
        buf.append(' ');
        buf.append(licenseKey.substring(15, 20));
        licenseKey = buf.toString();
    }
    
    handleCommand((short)15);
}

/**
 * Let the user change the license key while activating
 */
public boolean handleKeyEvent(int keyCode, boolean keyDown)
{
    String ps = StringUtil.keyChar(keyCode);
    // Once settings are verified, a character key or key 8 opens key entry with the current key
    // plus the typed character. Only keys 1 and 6 reach the base handler. Everything else returns
    // false.
    if (activated && (keyCode == 8 || ps != null))
    {
        String name = (licenseKey == null ? "" : licenseKey) + (ps == null ? "" : ps);
        Lightpilot.showWidget(this, (short)61, caption, 1572864, 24, "Skicka", name);
    }
    else if (keyCode == 1 || keyCode == 6)
    {
        return super.handleKeyEvent(keyCode, keyDown);
    }
    
    return false;
}

public void handleCommand(short cmd)
{
    switch (cmd)
    {
        case 0:
            if (noExit)
            {
                Lightpilot.popScreen();
            }
            break;

        case 15:
        {
            // Register the entered license key
            String key = StringUtil.removeSpaces(licenseKey);
            if (key.length() == 20)
            {
                try
                {
                    DataRequest loader = DataRequest.register(key, this, false);
                    if (loader == null)
                    {
                        Lightpilot.showAlert("Registrering", "Du har skrivit in en felaktig licensnyckel.\n\nVar god kontrollera att nyckeln matats in exakt som den anges med stora och små bokstäver.", null);
                        // The breaks leave the switch, so the alert below is shown only for a
                        // wrong length. An exception is only logged, with no alert.
                        break;
                    }
                    Lightpilot.showDevicePrompt("Hämtar data", loader);
                    break;
                }
                catch (Exception e)
                {
                    Lightpilot.logError("loader", e);
                    break;
                }
            }
            Lightpilot.showAlert("Registrering", "Du har skrivit in en felaktig licensnyckel.\n\nVar god kontrollera att nyckeln matats in exakt som den anges med stora och små bokstäver.", null);
            break;
        }

        case 37:
            Lightpilot.getScreen(0).handleCommand((short)37);
            break;

        case 44:
        {
            // Generate an activation SMS
            String country = ((AddressFormat)countryList.getSelected()).code;
            String operator = (String)operatorList.getSelected();
            
            // For example, country "swe" and operator "X" give "setup swe%X%".
            String data = "setup " + country + "%" + operator + "%";
            StringUtil.sendSms(data, "70000", 0);
            countryList.visible = false;
            operatorList.visible = false;
            
            title = null;
            message = "SMS have been sent to the server... blablabla....";
            if (noBackButton)
            {
                addButton(null, (short)0, "Ok", (short)62);
            }
            else
            {
                commands = new MenuCommand[1];
                commands[0] = MenuCommand.create("Ok", (short)62, 2);
                next.refresh();
            }
            
            layoutContent();
            refresh();
            invalidate(false);
            break;
        }

        case 57:
        {
            StringBuffer msg = new StringBuffer();
            msg.append("Hämtar data");

            DataRequest loader = DataRequest.checkSettings(this);
            Lightpilot.showDevicePrompt(msg.toString(), loader);

            break;
        }

        case 58:
        {
            String prompt = StringUtil.format("Testa i %1 dagar", testDays);
            String text = StringUtil.format("Vill du testa Kartex Navi i fem dagar? Notera att detta endast fungerar om du har ett telefonabonnemang från Kartex.", testDays);
            Lightpilot.setPanel(new ConfirmDialog(prompt, text, "Ja", "Nej", this, (short)59, (short)-1, null));
            break;
        }

        case 59:

            Constants.testMode = 1;
            // Request information from server
            Lightpilot.showDevicePrompt("Hämtar data", DataRequest.requestTest(this));
            break;
        
        case 61:
            Lightpilot.showWidget(this, (short)61, "Skriv in", 1572864, 24, "Skicka", licenseKey);
            break;
            
        case 62:
            Lightpilot.getScreen(0).handleCommand((short)62);
            break;
            
        case 78: // Select country and operator
        {
            countryList.visible = true;
            operatorList.visible = true;
            
            // Set up the country list
            Vector info = AddressFormat.getCountries();
            int i = 0;
            int selected = 0;
            // If no entry has code "swe", the first entry stays selected.
            for (i = 0; i < info.size(); i++)
            {
                // Preselect Sweden
                if ("swe".equals(((AddressFormat)info.elementAt(i)).code))
                {
                    selected = i;
                    break;
                }
            }
            
            countryList.setItems(info, selected, (short)501, true);
            
            title = null;
            message = StringUtil.format("Välj land och tele-operatör, och välj sedan '%1'.", "Hämta inst.");
            if (noBackButton)
            {
                addButton(null, (short)0, "Hämta inst.", (short)44);
            }
            else
            {
                commands = new MenuCommand[1];
                commands[0] = MenuCommand.create("Hämta inst.", (short)44, 2);
                next.refresh();
            }
            
            layoutContent();
            refresh();
            
            // Update list of operators
            handleCommand((short)501);
            
            break;
        }
            
        case 79:
            // Show the license entry info
            commands = new MenuCommand[3];
            if (!noBackButton)
            {
                commands[0] = MenuCommand.create("Skriv in", (short)61, 1, true, 4);
            }
            
            title = "Välkommen till Kartex Navi";
            message = StringUtil.format("Skriv in din licensnyckel och välj sedan '%1'.", "Skicka");
            
            if (!DataRequest.isTestUsed())
            {
                // Offer the test
                String prompt = StringUtil.format("Testa i %1 dagar", testDays);
                if (noBackButton)
                {
                    addButton(prompt, (short)58, "Skriv in", (short)61);
                }
                else
                {
                    commands[1] = MenuCommand.create(prompt, (short)58, 2);
                }
                
                message += "\n" + "\n" + StringUtil.format("Du kan även testa Kartex Navi i %1 dagar gratis genom att välja '%2'.", LicenseScreen.testDays, prompt);
            }
            else
            {
                addButton(null, (short)0, "Skriv in", (short)61);
            }
            if (!noExit)
            {
                commands[2] = MainMenu.createExitItem();
            }
            
            refresh();
            // '-' in the saved key becomes a space, matching the grouped form from setLicenseKey.
            licenseKey = Lightpilot.savedLicenseKey != null ? Lightpilot.savedLicenseKey.replace('-', ' ') : "";
            next.refresh();
            
            layoutContent();
            invalidate(false);
            break;
            
        case 501:
        {
            AddressFormat country = (AddressFormat)countryList.getSelected();
            Vector list = new Vector();
            String[] operators = country.operators;
            if (operators != null)
            {
                for (int i = 0; i < operators.length; i += 1)
                {
                    list.addElement(operators[i]);
                }
            }
            else
            {
                list.addElement("No operators");
            }
            operatorList.setItems(list, 0, (short)502);
            invalidate(false);
            break;
        }
        
        default:
            break;
    }
}

public void onMessage(int screenId, int code, Object message)
{
    // This branch catches every 1000 from screen 20 in any mode, before the connection retry
    // below.
    if (screenId == 20 && code == 1000)
    {
        // Download failed
        title = null;
        this.message = StringUtil.getMessage(1001);
        commands = new MenuCommand[2];
        if (noBackButton)
        {
            addButton(null, (short)0, "Försök igen", (short)57);
        }
        else
        {
            commands[0] = MenuCommand.create("Försök igen", (short)57, 2);
        }
        
        if (!noExit)
        {
            commands[1] = MainMenu.createExitItem();
        }
        
        layoutContent();
        refresh();
        Lightpilot.clearPanel();
    }
    else if (code == 70)
    {
        Lightpilot.setPanel(new MessageAlertPage(caption, (String)message, null));
    }
    else if (code == 1000 && mode == 0)
    {
        // Update the connection setup mode
        Constants.useAltConnection = !Constants.useAltConnection;
        boolean update = (online != Constants.useAltConnection);
        
        if (update)
        {
            // Retry the request with the other connection mode
            int retryCommand = -1;
            // Other screen ids get no retry and fall through to the error page.
            if (screenId == 12)
            {
                retryCommand = 15;
            }
            else if (screenId == 20)
            {
                retryCommand = 57;
            }
            else if (screenId == 21)
            {
                retryCommand = 59;
            }
            
            if (retryCommand != -1)
            {
                handleCommand((short)retryCommand);
                return;
            }
        }
        
        // Show errors
        Lightpilot.setPanel(new MessageAlertPage(caption, StringUtil.getMessage(code), null));
    }
    else
    {
        Lightpilot.setPanel(new MessageAlertPage(caption, StringUtil.getMessage(code), null));
    }
}

public void onEvent(int code, Object message)
{
    if (code == 12)
    {
        // Index 0 of the event array is not read here.
        Object[] aux = (Object[])message;
        String activation = (String)aux[1];
        String rules = (String)aux[2];
        String welcome = (String)aux[3];
        String warnings = (String)aux[4];
        
        Lightpilot.setStatus(0, 1);

        // Remember the connection mode for later
        if (online != Constants.useAltConnection)
        {
            Lightpilot.saveSettings();
        }

        // Terms warnings are shown only in mode 0.
        if (mode != 0)
        {
            warnings = null;
        }
        
        // Each new panel wraps the previous one as next. The display order is therefore info,
        // warnings, activation prompt, then welcome.
        Panel next = null;
        if (welcome != null)
        {
            next = new MessageAlertPage("Välkommen", welcome, null);
        }
        if (activation != null)
        {
            // Ask user to send activation SMS
            StringBuffer text = new StringBuffer();
            text.append(StringUtil.format("Innan du kan börja använda Kartex Navi måste din licens aktiveras genom att skicka ett SMS med din aktiveringskod till %1.", "70000"));
            text.append('\n');
            text.append("Kartex Navi kan skicka detta SMS automatiskt. Vill du tillåta detta?");
            // Confirming sends command 44 to screen 0, not to this screen.
            next = new ConfirmDialog("Licensaktivering", text.toString(), "Ok", "Avbryt", Lightpilot.getScreen(0), (short)44, (short)-1, next);
            Lightpilot.debugFlag = true;
        }
        if (warnings != null)
        {
            next = new MessageAlertPage("Välkommen", warnings, "Acceptera villkor", (short)47, next);
            next.commands = new MenuCommand[1];
            next.commands[0] = MenuCommand.create("Acceptera villkor", (short)47, 1, true, 4);
            next.noExit = false;
        }

        // In mode 0 the screen is popped before the panel chain is shown.
        if (mode == 0)
        {
            // Close
            Lightpilot.popScreen();
        }
        else if (mode == 1)
        {
            next = new MessageAlertPage("Information", this.message, next);
        }

        if (next != null)
        {
            Lightpilot.setPanel(next);
        }
        else
        {
            Lightpilot.clearPanel();
        }
        
        // Setup is finished here only when no activation SMS is pending.
        if (activation == null)
        {
            DataRequest.finishSetup();
        }
        
        Lightpilot.getScreen(14).handleCommand((short)72);
    }
    else if (code == 20)
    {
        // Internet settings verified
        activated = true;
        
        commands = new MenuCommand[2];
        
        if (!noBackButton)
        {
            commands[0] = MenuCommand.create("Fortsätt", (short)79, 1, true, 4);
        }
        
        if (!noExit)
        {
            commands[1] = MainMenu.createExitItem();
        }
        
        title = "Dina internetinställningar är korrekta för Kartex Navi.";
        this.message = StringUtil.format("Välj '%1' för att börja använda Kartex Navi.", "Fortsätt");
        
        if (noBackButton)
        {
            addButton(null, (short)0, "Fortsätt", (short)79);
        }
        
        refresh();
        layoutContent();
        Lightpilot.clearPanel();
    }
    else if (code == 21)
    {
        // Register the test account
        String user = (String)message;
        
        try
        {
            // The test account is registered with the string carried by the event as key.
            DataRequest loader = DataRequest.register(user, this, false);
            Lightpilot.showDevicePrompt("Hämtar data", loader);
        }
        catch (IOException e)
        {
            Lightpilot.logError("Failed to register test account", e);
        }
    }
}

}

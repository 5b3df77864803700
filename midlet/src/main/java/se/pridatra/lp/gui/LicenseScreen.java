/*
 * Runs a setup page in steps: a check of the internet connection, then entry of a license key or a
 * free trial, and optionally a choice of country and operator for an activation SMS. The static
 * showWelcome and showLicenseInfo methods fetch the single shared view 20, reset its mode and
 * texts, and start a navigation or a request. Commands pass through onCode, which rewrites the
 * title, message, menu items and list visibility and then calls layout. Server replies come back
 * through onData on success and onEvent on failure. The fields mode, activated and online carry
 * state between these calls.
 */
package se.pridatra.lp.gui;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ActionHandler;
import se.pridatra.lp.widget.Scrollbar;
import se.pridatra.lp.widget.SelectBox;

/**
 * Implement license entry and selection of country and teleoperator.
 * 
 */
public class LicenseScreen extends Page implements ActionHandler
{
    /** Number of days that test accounts can use the system */
    public static String testDays = "5";
    
/** Text displayed to introduce the screen */
private Scrollbar contentWidget = null;

/** Current license key provided by user */
public String licenseKey = "";

/** Title for the info text */
public String title = null;

/** Info text */
public String message = null;

/** Mode of the screen */
public int mode = 0;

private boolean online = false;
/**
 * Set only when onData receives code 20 and cleared by showWelcome; handleKey opens the key editor
 * only while it is true.
 */
private boolean activated = false;

/** Country list */
private SelectBox countryList = null;

/** Operator list */
private SelectBox operatorList = null;

/** If true, buttons are used instead of menu commands */
private boolean noBackButton = false;

private boolean ready = false;

/**
 * Show the welcome page of the license screen
 */
public static void showWelcome(boolean noExit, boolean animate)
{
    // The screen is one shared instance fetched by id, so each show method must reset every field
    // it relies on; a view 20 that is not a LicenseScreen would throw ClassCastException here.
    LicenseScreen screen = (LicenseScreen)Lightpilot.getView(20);
    
    // Mode 0 means the welcome flow; onEvent toggles the connection mode and retries only in mode
    // 0, and onData pops history and keeps the warnings text only in mode 0.
    screen.mode = 0;
    screen.activated = false;
    // online keeps the connection mode at the start of the request. onEvent and onData compare
    // against it to detect a switch.
    screen.online = Settings.useAltPort;
    
    screen.title = "Välkommen till Kartex Navi";
    screen.message = "För att använda Kartex Navi krävs korrekta inställningar för Internet.\n";
    screen.message += "\n" + NavigationUtils.fillFirstArg("Välj '%1' för att kontrollera dina internetinställningar.", "Fortsätt");
    
    // When closable, command 0 pops history; the exit item is added only when the screen is not
    // closable.
    screen.closable = noExit;
    // The second slot is filled only when exit is allowed; otherwise it stays null.
    screen.menuItems = new ActionCommand[2];
    screen.menuItems[0] = ActionCommand.create("Fortsätt", (short)57, 1);
    if (!noExit)
    {
        screen.menuItems[1] = MainMenu.createExitItem();
    }
    
    screen.addButton(null, (short)0, "Fortsätt", (short)57);
    
    // Hiding both lists makes layout reserve no space at the bottom, so the text can use the full
    // height.
    screen.countryList.visible = false;
    screen.operatorList.visible = false;
    screen.layout();
    screen.focusFirst();
    
    Lightpilot.navigateTo(20, animate);
}

public static void showLicenseInfo(String licenseKey, String info)
{
    LicenseScreen screen = (LicenseScreen)Lightpilot.getView(20);
    
    // Info text gives mode 1, and onData then puts an Information dialog in front of the chain; no
    // info gives mode 2; both drop the warnings text.
    screen.mode = (info == null) ? 2 : 1;
    screen.licenseKey = licenseKey;
    
    screen.title = null;
    screen.message = info;
    
    screen.online = Settings.useAltPort;
    // The key is registered at once through the same path as a typed key, so a key that is not 20
    // characters after removing separators shows the wrong-key message.
    screen.onCode((short)15);
}

public LicenseScreen(MainCanvas canvas)
{
    super(canvas, 5, 20);
    contentWidget = new Scrollbar(this);
    addItem(contentWidget);
    
    countryList = new SelectBox(this, "Land", true);
    countryList.visible = false;
    addItem(countryList);
    
    operatorList = new SelectBox(this, "Operatör", true);
    operatorList.visible = false;
    addItem(operatorList);
    
    noBackButton = false;
    ready = !noBackButton;
}

private void addButton(String title, short panelIndex, String title2, short panelCommand)
{
}

/** Resize and reposition all content of the LicenseScreen */
public void layout()
{
    int top = 0;
    if (!Lightpilot.touchMode)
    {
    }
    
    // Put lists at the bottom
    int y = top;
    
    // y counts the pixels used from the bottom of the screen; the operator list sits lowest and
    // the country list above it.
    if (operatorList.visible)
    {
        // Move lists down
        y += ListScreen.spacing + 3;
        // Example: with ListScreen.spacing 20 and titleStyle.lineHeight 16, the operator list
        // goes at height - 23 and the country list at height - 62. y ends at 78.
        operatorList.setBounds(6, height - y, width - 12, ListScreen.spacing);
        y += ListScreen.titleStyle.lineHeight;
    }
    
    // If the operator list is hidden, the country list takes the lowest slot at height - (spacing
    // + 3).
    if (countryList.visible)
    {
        // Move other lists down
        y += ListScreen.spacing + 3;
        countryList.setBounds(6, height - y, width - 12, ListScreen.spacing);
        y += ListScreen.titleStyle.lineHeight;
    }
    
    // With no message the content widget keeps its previous bounds and content.
    if (message != null)
    {
        // Put content at top
        TextBlock text = new TextBlock(ListScreen.scrollMetrics, width - 6 - 1);
        if (title != null)
        {
            text.layout(title, ListScreen.titleStyle);
            text.addSpacing(ListScreen.scrollMetrics.lineHeight);
        }
        
        text.layout(message, ListScreen.scrollMetrics);
        // The content starts at 16 and ends y + 2 pixels above the bottom edge: with height 320
        // and y 78 the height is 320 - 15 - 78 - 2 = 225.
        contentWidget.setBounds(0, 16, width, height - 15 - y - 2);
        contentWidget.setContent(text, true);
    }
}

/** A license key was entered */
public void onCommand(short cmd, String key)
{
    // After separators are removed, a 20-character key is regrouped into four blocks of five, for
    // example ABCDEFGHIJKLMNOPQRST becomes ABCDE FGHIJ KLMNO PQRST (23 characters); keys of any
    // other length are kept stripped.
    licenseKey = NavigationUtils.removeSeparators(key);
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
    
    // onCode removes the separators again, so the grouped form only affects how the key is shown
    // and edited.
    onCode((short)15);
}

/**
 * Let the user change the license key while activating
 */
public boolean handleKey(int keyCode, boolean keyDown)
{
    String ps = NavigationUtils.digitPrefix(keyCode);
    // Backspace or a key with a digit prefix opens the text editor prefilled with the current key
    // plus that prefix, so the first key press is kept rather than lost.
    if (activated && (keyCode == 8 || ps != null))
    {
        String name = (licenseKey == null ? "" : licenseKey) + (ps == null ? "" : ps);
        Lightpilot.showTextInput(this, (short)61, super.title, 1572864, 24, "Skicka", null, name);
    }
    else if (keyCode == 1 || keyCode == 6)
    {
        // Only key codes 1 and 6 reach the superclass; all other keys fall through and return
        // false.
        return super.handleKey(keyCode, keyDown);
    }
    
    return false;
}

public void onCode(short cmd)
{
    switch (cmd)
    {
        case 0:
            if (closable)
            {
                Lightpilot.popHistory();
            }
            break;

        case 15:
        {
            // Register the entered license key
            String key = NavigationUtils.removeSeparators(licenseKey);
            // Exactly 20 characters are needed after stripping; any other length skips the request
            // and shows the error message below.
            if (key.length() == 20)
            {
                try
                {
                    ServerRequest loader = ServerRequest.register(key, this, false);
                    // A null loader from register is reported the same way as a key of the wrong
                    // length.
                    if (loader == null)
                    {
                        Lightpilot.showMessage("Registrering", "Du har skrivit in en felaktig licensnyckel.\n\nVar god kontrollera att nyckeln matats in exakt som den anges med stora och små bokstäver.", null);
                        break;
                    }
                    Lightpilot.showRequest("Hämtar data", loader);
                    break;
                }
                catch (Exception e)
                {
                    // A failure is only logged; the user sees no message, because the break skips
                    // the error message below.
                    Lightpilot.logError("loader", e);
                    break;
                }
            }
            Lightpilot.showMessage("Registrering", "Du har skrivit in en felaktig licensnyckel.\n\nVar god kontrollera att nyckeln matats in exakt som den anges med stora och små bokstäver.", null);
            break;
        }

        case 37:
            Lightpilot.getView(0).onCode((short)37);
            break;

        case 44:
        {
            // Generate an activation SMS
            String country = ((Country)countryList.getValue()).code;
            String operator = (String)operatorList.getValue();
            
            // The SMS text joins the country code and operator with % signs, for example country
            // swe and operator X give "setup swe%X%".
            String data = "setup " + country + "%" + operator + "%";
            NavigationUtils.sendSms(data, "70000", 0);
            // The lists are hidden before layout so the status text gets the full height.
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
                menuItems = new ActionCommand[1];
                menuItems[0] = ActionCommand.create("Ok", (short)62, 2);
                // The menu array was just replaced, so the commands must be refreshed before the
                // new Ok item shows.
                midlet.refreshCommands();
            }
            
            layout();
            focusFirst();
            updateDisplay(false);
            break;
        }

        case 57:
        {
            StringBuffer msg = new StringBuffer();
            msg.append("Hämtar data");

            // The check uses the current transport and connection mode; success comes back as
            // onData code 20 and failure through onEvent.
            ServerRequest loader = ServerRequest.createComCheckRequest(this, Settings.transport, Settings.useAltPort);
            Lightpilot.showRequest(msg.toString(), loader);

            break;
        }

        case 58:
        {
            String prompt = NavigationUtils.fillFirstArg("Testa i %1 dagar", testDays);
            String text = NavigationUtils.fillFirstArg("Vill du testa Kartex Navi i fem dagar? Notera att detta endast fungerar om du har ett telefonabonnemang från Kartex.", testDays);
            // Confirming leads to command 59, which asks the server for a customer account.
            Lightpilot.showDialog(new ConfirmDialog(prompt, text, "Ja", "Nej", this, (short)59, (short)-1, (short)-1, null));
            break;
        }

        case 59:

            // The map type is set before the account request is sent.
            Settings.mapType = 1;
            // Request information from server
            Lightpilot.showRequest("Hämtar data", ServerRequest.createCustomerAccountRequest(this));
            break;
        
        // Reopens the text editor prefilled with the current key.
        case 61:
            Lightpilot.showTextInput(this, (short)61, "Skriv in", 1572864, 24, "Skicka", null, licenseKey);
            break;
            
        case 62:
            Lightpilot.getView(0).onCode((short)62);
            break;
            
        case 78: // Select country and operator
        {
            countryList.visible = true;
            operatorList.visible = true;
            
            // Set up the country list
            Vector info = Country.getWithAliases();
            // The loop stops at the first entry with code swe; if there is none, selected stays 0
            // and the first country is picked.
            int i = 0;
            int selected = 0;
            for (i = 0; i < info.size(); i++)
            {
                // Preselect Sweden
                if ("swe".equals(((Country)info.elementAt(i)).code))
                {
                    selected = i;
                    break;
                }
            }
            
            // Changing the country reports command 501, which refills the operator list.
            countryList.setItemsSearchable(info, selected, (short)501, true);
            
            title = null;
            message = NavigationUtils.fillFirstArg("Välj land och tele-operatör, och välj sedan '%1'.", "Hämta inst.");
            if (noBackButton)
            {
                addButton(null, (short)0, "Hämta inst.", (short)44);
            }
            else
            {
                menuItems = new ActionCommand[1];
                menuItems[0] = ActionCommand.create("Hämta inst.", (short)44, 2);
                midlet.refreshCommands();
            }
            
            layout();
            focusFirst();
            
            // Update list of operators
            onCode((short)501);
            
            break;
        }
            
        case 79:
            // Show the license entry info
            menuItems = new ActionCommand[3];
            if (!noBackButton)
            {
                menuItems[0] = ActionCommand.create("Skriv in", (short)61, 1, true, 4);
            }
            
            title = "Välkommen till Kartex Navi";
            message = NavigationUtils.fillFirstArg("Skriv in din licensnyckel och välj sedan '%1'.", "Skicka");
            
            // The trial is offered only when checkSession returns false.
            if (!ServerRequest.checkSession())
            {
                // Offer the test
                String prompt = NavigationUtils.fillFirstArg("Testa i %1 dagar", testDays);
                if (noBackButton)
                {
                    addButton(prompt, (short)58, "Skriv in", (short)61);
                }
                else
                {
                    menuItems[1] = ActionCommand.create(prompt, (short)58, 2);
                }
                
                message += "\n" + "\n" + NavigationUtils.fillPlaceholders("Du kan även testa Kartex Navi i %1 dagar gratis genom att välja '%2'.", LicenseScreen.testDays, prompt);
            }
            else
            {
                addButton(null, (short)0, "Skriv in", (short)61);
            }
            if (!closable)
            {
                menuItems[2] = MainMenu.createExitItem();
            }
            
            focusFirst();
            // A pending key has its dashes turned into spaces to match the grouped form; with no
            // pending key the field is cleared.
            licenseKey = Lightpilot.pendingLicenseKey != null ? Lightpilot.pendingLicenseKey.replace('-', ' ') : "";
            midlet.refreshCommands();
            
            layout();
            updateDisplay(false);
            break;
            
        case 501:
        {
            Country country = (Country)countryList.getValue();
            Vector list = new Vector();
            // A country's aliases act as its operator names; if they are null the list gets a
            // single placeholder entry, so it is never empty.
            String[] operators = country.aliases;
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
            // The first operator is selected, and later changes report command 502.
            operatorList.setItems(list, 0, (short)502);
            updateDisplay(false);
            break;
        }
        
        default:
            break;
    }
}

public void onEvent(int screenId, int code, Object message)
{
    // This branch is tested first, so code 1000 from screen 20 always shows the retry text here.
    if (screenId == 20 && code == 1000)
    {
        // Download failed
        title = null;
        this.message = NavigationUtils.getMessage(1001);
        menuItems = new ActionCommand[2];
        if (noBackButton)
        {
            addButton(null, (short)0, "Försök igen", (short)57);
        }
        else
        {
            menuItems[0] = ActionCommand.create("Försök igen", (short)57, 2);
        }
        
        if (!closable)
        {
            menuItems[1] = MainMenu.createExitItem();
        }
        
        layout();
        focusFirst();
        Lightpilot.clearDialog();
    }
    else if (code == 70)
    {
        // Code 70 carries its own text, which is shown as it is instead of being looked up by
        // code.
        Lightpilot.showDialog(new MessageAlertPage(super.title, (String)message, null));
    }
    else if (code == 1000 && mode == 0)
    {
        // Update the connection setup mode
        Settings.useAltPort = !Settings.useAltPort;
        boolean update = (online != Settings.useAltPort);
        
        if (update)
        {
            // Retry the request with the other connection mode
            int retryCommand = -1;
            // Each source screen maps to the command that restarts its request: 12 to registration
            // (15), 20 to the connection check (57), and 21 to the account request (59).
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
                onCode((short)retryCommand);
                return;
            }
        }
        
        // Show errors
        Lightpilot.showDialog(new MessageAlertPage(super.title, NavigationUtils.getMessage(code), null));
    }
    else
    {
        // Any other failure shows the text that getMessage returns for the code.
        Lightpilot.showDialog(new MessageAlertPage(super.title, NavigationUtils.getMessage(code), null));
    }
}

public void onData(int code, Object message)
{
    if (code == 12)
    {
        // The registration reply is an array; index 0 is not read here, and indices 1 to 4 hold
        // the activation, rules, welcome and warnings texts.
        Object[] aux = (Object[])message;
        String activation = (String)aux[1];
        String rules = (String)aux[2];
        String welcome = (String)aux[3];
        String warnings = (String)aux[4];
        
        Lightpilot.forwardKey(0, 1);

        // Remember the connection mode for later
        if (online != Settings.useAltPort)
        {
            Lightpilot.saveSettings();
        }

        if (mode != 0)
        {
            warnings = null;
        }
        
        // Each new dialog wraps the one before it as next, so they appear in the order Information
        // (mode 1 only), warnings, activation, welcome.
        DialogScreen next = null;
        if (welcome != null)
        {
            next = new MessageAlertPage("Välkommen", welcome, null);
        }
        if (activation != null)
        {
            // Ask user to send activation SMS
            StringBuffer text = new StringBuffer();
            text.append(NavigationUtils.fillFirstArg("Innan du kan börja använda Kartex Navi måste din licens aktiveras genom att skicka ett SMS med din aktiveringskod till %1.", "70000"));
            text.append('\n');
            text.append("Kartex Navi kan skicka detta SMS automatiskt. Vill du tillåta detta?");
            // Confirming sends command 44 to view 0.
            next = new ConfirmDialog("Licensaktivering", text.toString(), "Ok", "Avbryt", Lightpilot.getView(0), (short)44, (short)-1, (short)-1, next);
            Lightpilot.licenseRequests = 1;
        }
        if (warnings != null)
        {
            next = new MessageAlertPage("Välkommen", warnings, "Acceptera villkor", (short)47, next);
            next.menuItems = new ActionCommand[1];
            next.menuItems[0] = ActionCommand.create("Acceptera villkor", (short)47, 1, true, 4);
            // The terms dialog cannot be closed; the user has to accept it through command 47.
            next.closable = false;
        }

        if (mode == 0)
        {
            // Close
            Lightpilot.popHistory();
        }
        else if (mode == 1)
        {
            next = new MessageAlertPage("Information", this.message, next);
        }

        if (next != null)
        {
            Lightpilot.showDialog(next);
        }
        else
        {
            Lightpilot.clearDialog();
        }
        
        if (activation == null)
        {
            // The message request is made only when no activation SMS is needed.
            ServerRequest.createMessageRequest();
        }
        
        Lightpilot.getView(12).onCode((short)72);
    }
    else if (code == 20)
    {
        // Internet settings verified
        activated = true;
        
        menuItems = new ActionCommand[2];
        
        if (!noBackButton)
        {
            // Fortsätt leads to command 79, the license entry page.
            menuItems[0] = ActionCommand.create("Fortsätt", (short)79, 1, true, 4);
        }
        
        if (!closable)
        {
            menuItems[1] = MainMenu.createExitItem();
        }
        
        title = "Dina internetinställningar är korrekta för Kartex Navi.";
        this.message = NavigationUtils.fillFirstArg("Välj '%1' för att börja använda Kartex Navi.", "Fortsätt");
        
        if (noBackButton)
        {
            addButton(null, (short)0, "Fortsätt", (short)79);
        }
        
        focusFirst();
        layout();
        Lightpilot.clearDialog();
    }
    else if (code == 21)
    {
        // Register the test account
        String user = (String)message;
        
        try
        {
            // The returned test user name is registered just like a typed key; an IOException is
            // only logged.
            ServerRequest loader = ServerRequest.register(user, this, false);
            Lightpilot.showRequest("Hämtar data", loader);
        }
        catch (IOException e)
        {
            Lightpilot.logError("Failed to register test account", e);
        }
    }
}

}

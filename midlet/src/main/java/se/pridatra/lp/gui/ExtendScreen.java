package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.ServiceInfo;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ActionHandler;
import se.pridatra.lp.widget.Scrollbar;

/**
 * Screen 21: shows a message with a list of options and handles code entry; the options come from
 * onData(16, ...), either with fetched data or with the list built in onEvent.
 */
public class ExtendScreen extends Page implements ActionHandler {

    private String message = null;
    private Scrollbar menu = null;
    private Vector options = null;
    private String codeText = null;

    /**
     * With null data the data is requested through a device prompt; otherwise it is handled at
     * once as message 16.
     */
    public static void loadData(Object[] data) {
        ExtendScreen screen = (ExtendScreen) Lightpilot.getView(21);
        // Get the data from the device?
        if (data == null) {
            Lightpilot.showRequest("Hämtar data",
                                        ServerRequest.createSubscriptionInfoRequest(screen));
        } else {
            screen.onData(16, data);
        }
    }

    public ExtendScreen(MainCanvas canvas) {
        super(canvas, 10, 21);
        title = "Förläng";
        menu = new Scrollbar(this);
        addItem(menu);
    }

    public void layout() {
        int h = 0;

        if (message != null) {
            // The panel starts below the 15-pixel bar; height 320 gives it 303 rows. h is always 0
            // here.
            menu.setBounds(0, 16, width,
                           height - 15 - h - 2);
            // Add the message
            menu.setContent(new TextBlock(message, scrollMetrics, width - 6), false);
        }
        // Update the commands
        midlet.refreshCommands();
    }

    public void onCommand(short id, String code) {
        // Normalize the code
        codeText = NavigationUtils.removeSeparators(code);
        // A 20-character code is grouped as four blocks of five joined by spaces, 23 characters,
        // e.g. "ABCDE FGHIJ KLMNO PQRST".
        if (codeText.length() == 20) {
            // Format the key for readability
            StringBuffer b = new StringBuffer(25);
            b.append(codeText.substring(0, 5)).append(' ');
            b.append(codeText.substring(5, 10)).append(' ');
            b.append(codeText.substring(10, 15)).append(' ');
            b.append(codeText.substring(15, 20));
            codeText = b.toString();
        }
        // Redispatch the code input event to self
        onCode((short) 15);
    }

    public void onCode(short cmd) {
        switch (cmd) {
            case 0: {
                Lightpilot.popHistory();
            }
            break;
            case 5: {
                break;
            }
            case 15: {
                // Normalize code
                int len = NavigationUtils.removeSeparators(codeText).length();
                // Length 20 shows the license at once, any other non-empty length is sent for
                // lookup, and an empty code reports event 19.
                if (len == 20) {
                    // Show the new code
                    LicenseScreen.showLicenseInfo(codeText, null);
                } else if (len > 0) {
                    // Get data
                    Lightpilot.showRequest("Hämtar data",
                                                ServerRequest.createUpgradeRequest(codeText, this));
                } else {
                    // Report that a code is required
                    onEvent(19, 69, null);
                }
            }
            break;
            case 61: {
                Lightpilot.showTextInput(this, (short) 61, title,
                1572864, 24, "Skicka", null, codeText);
            }
            break;
            default: {
                // Get index
                int idx = cmd - 100;
                int linkIdx = cmd - 200;

                // Check if this is a known option
                if (options != null
                    && options.size() > idx
                    && idx >= 0) {
                    ServiceInfo e = (ServiceInfo) options.elementAt(idx);
                    short cmdId = (short) (200 + idx);

                    switch (e.category) {
                        case 0: {
                            Lightpilot.showMessage(e.name, e.website, null);
                        }
                        break;
                        case 1:
                        case 2:
                        case 3: {
                            // See if we should show prompt first
                            if (e.website != null) {
                                // With a message, a confirm dialog sends 200+idx on OK and -1 on
                                // cancel; type 1 relabels OK and is dismissed by back.
                                String ok = e.fax == null ? "Ok" : e.fax;
                                if (e.category == 1) {
                                    ok = "Ange kod";
                                }

                                ConfirmDialog d = new ConfirmDialog(e.name,
                                                                    e.website, ok, "Avbryt", this, cmdId, (short) -1, (short) -1, null);
                                d.dialOnDigits = e.category == 1;
                                Lightpilot.showDialog(d);
                                // This break leaves the inner switch, so the action runs only
                                // after confirmation.
                                break;
                            }
                            // Send the command
                            onCode(cmdId);
                        }
                        break;
                    }
                } else if (options != null
                           && options.size() > linkIdx
                           && linkIdx >= 0) {
                    ServiceInfo e = (ServiceInfo) options.elementAt(linkIdx);

                    // Handle
                    switch (e.category) {
                        case 1: {
                            // Same code input as command 61.
                            Lightpilot.showTextInput(this, (short) 61, "Ange kod",
                            1572864, 24, "Skicka", null, codeText);
                        }
                        break;
                        case 2: {
                            // Open a URL
                            NavigationUtils.openUrl(e.openingHours);
                            // Removes the current panel, such as the confirm dialog that sent this
                            // command.
                            Lightpilot.clearDialog();
                        }
                        break;
                        case 3: {
                            // Open a URL and make a call
                            NavigationUtils.sendSms(e.email, e.openingHours, 0);
                            Lightpilot.clearDialog();
                        }
                        break;
                    }
                }
            }
        }
    }

    public void onEvent(int eventId, int type, Object data) {
        // Lightpilot.dispatchCommand below runs for every event, including 16.
        if (eventId == 16) {
            String msg = "Skriv in förlängingskod eller licensnyckel för att förlänga eller uppgradera din prenumeration";
            if(Settings.mapType != 1) {
            	msg = "Så här förlänger du Nordmobil Kartguide:\n\n"
                + "1. Med 12-månaders förlängningskod. Koder säljs i Nordmobils butiker och hos återförsäljare. Välj 'Ange kod' och mata in din kod.\n\n"
                + "2. Via SurfPort. Välj 'Via SurfPort' så öppnas Nordmobil SurfPort automatiskt.";
            }
            
            
            // Type 1 opens code input and type 2 opens its URL, as handled in onCode.
            Vector menu = new Vector();
            menu.addElement(new ServiceInfo(1, "Ange kod", null, null, null, null, null, null, null));
            menu.addElement(new ServiceInfo(2, "Via SurfPort", null, null, "http://portal.example/redirect1/surfportRedirect.jsp", null, null, null, null));

            // Use the generic message handler
            onData(eventId, new Object[] {
                                  null, msg, menu
                          });
        }

        // Show the message
        Lightpilot.dispatchCommand(type, data);
    }

    public void onData(int code, Object data) {
        // Handle default commands first
        switch (code) {
            case 16: {
                // result[0] is not read; [1] is the message and [2] a Vector of ServiceInfo.
                Object[] result = (Object[]) data;
                // Get the title, message and entries
                message = (String) result[1];
                options = (Vector) result[2];
                // Create the commands for the options
                int n = options.size();
                // One spare slot: with more than one option, slot 0 holds a "-" command with id 5,
                // which onCode ignores, e.g. two options give "-", 100, 101. With one option
                // the last slot stays null and refreshCommands skips it.
                menuItems = new ActionCommand[n + 1];
                int offset = 0;
                if (n > 1) {
                    offset = 1;
                    menuItems[0] = ActionCommand.create("-", (short) 5,
                                                     Command.BACK);
                }
                // Set commands
                for (int i = 0; i < n; ++i) {
                    ServiceInfo e = (ServiceInfo) options.elementAt(i);
                    // Created as BACK commands, so MainCanvas routes them by id rather than by
                    // label.
                    menuItems[i + offset] = ActionCommand.create(e.name,
                                           (short) (100 + i), Command.BACK);
                }
                // Lay out options
                layout();
                // Push screen
                Lightpilot.navigateTo(21, true);
            }
            break;
            case 19: {
                // data is the message text; the screen is closed after showing it.
                Lightpilot.showMessage("Förläng", (String) data, null);
                Lightpilot.popHistory();
            }
            break;
        }
    }
}

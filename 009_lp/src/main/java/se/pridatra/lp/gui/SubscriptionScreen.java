/*
 * Screen that loads the user's subscription info from the server and shows it as a wrapped title,
 * one button per offered action, and a details block with the user number and message. onFrame
 * starts the info request when nothing is loaded; onResult unpacks the reply into actions and
 * buttons, rebuilds the layout, and can auto-click the action named in showWithAction. A button
 * press goes to handleEvent as event 200 + n. That either acts directly or shows a dialog which
 * later sends 300 + n, and the follow-up step (phone input, URL, SMS or upgrade request) runs
 * then. Phone numbers typed in come back through onAction and lead to registration or an upgrade
 * request.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.widget.ActionHandler;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.ChoiceRow;

/**
 * One screen has multiple states: getting current subscription, upgrading,
 * viewing result.
 */
public class SubscriptionScreen extends BaseScreen implements ActionHandler {

    /**
     * Text from the server reply. While it is null and no request is pending, onFrame sends a new
     * info request.
     */
    private String message = null;
    private String title3 = null;

    private ItemList titleText = null;
    private ItemList infoText = null;
    private int titleY = 0;
    private int infoY = 0;

    /**
     * Destination entries from the last reply; button n and event ids 200 + n and 300 + n all
     * index into this list.
     */
    private Vector actions = null;
    /**
     * Action name to click automatically once the reply arrives; it is compared with each
     * Destination's name.
     */
    private String selectedAction = null;

    private String phoneNumber = null;

    private ChoiceRow[] buttons = null;

    private ServerRequest request = null;

    /**
     * Shows this screen and, once the subscription info has arrived,
     * triggers the action whose name matches the given one.
     */
    public static void showWithAction(String preselect) {
        SubscriptionScreen screen =
            (SubscriptionScreen) Lightpilot.getScreen(15);
        // State from any earlier visit is cleared, so onFrame sees no message and fetches fresh
        // info.
        screen.selectedAction = preselect;
        screen.message = null;
        screen.title3 = null;
        screen.buttons = null;
        screen.clearItems();
        Lightpilot.showScreen(15, true);
    }

    public SubscriptionScreen(Display2 display) {
        super(display, 10, 15);
        this.smoothScroll = true;
        this.setTitle(StringTable.strings[223]);
    }

    /**
     * Rebuilds on every frame and resets scrolling; the request is created only once, because
     * this.request stays set until a result clears it.
     */
    public void onFrame(int f) {
        this.scrollOffset = 0;
        if (this.message == null && this.request == null) {
            this.request = ServerRequest.createSubscriptionInfoRequest(this);
        }
        this.shouldRebuild();
    }

    /**
     * Lays out top to bottom and stores the y positions that paintItems uses. Title text comes
     * first, then the buttons, each one row plus 1 px apart, then the details list starting at
     * infoY.
     */
    public boolean shouldRebuild() {
        int w = this.getContentWidth();
        int y = this.leftInset + 8;
        int iw = w - 4 - Fonts.margin - 2;
        int actions = 0;
        this.titleY = y;
        int rowh;
        int i;

        // Title
        if (this.title3 != null) {
            this.titleText = new ItemList(Fonts.regular, iw);
            this.titleText.addWrappedText(this.title3);
            y += this.titleText.contentHeight() + 4;
        } else {
            this.titleText = null;
        }
        // Upgrade buttons
        if (this.buttons != null) {
            actions = this.buttons.length;
            // Row height comes from the column width helper with argument 3.
            rowh = ChoiceRow.getColumnWidth(3);
            for (i = 0; i < actions; i++) {
                this.buttons[i].setBounds(0, y, w, rowh);
                y += rowh + 1;
            }
        }
        // Details
        this.infoText = new ItemList(Fonts.regular, iw);
        // The separator is added only when something sits above the details.
        if (actions > 0 || this.titleText != null) {
            this.infoText.addSpacing(4);
            this.infoText.addSeparator();
            this.infoText.addSpacing(4);
        }
        this.infoText.layoutText(StringTable.strings[64] + ":", Fonts.bold);
        this.infoText.addSpacing(3);
        this.infoText.addWrappedText("ID: " +
            ServerRequest.getUserNumber());
        this.infoText.addSpacing(4);

        if (this.message != null) {
            this.infoText.addWrappedText(this.message);
        } else {
            this.infoText.layoutText(
                StringTable.strings[250] + "...", Fonts.bold);
        }
        // With no buttons, the soft keys are set up fully; with buttons, only the left command is
        // changed so the rest stay as the button focus sets them.
        if (actions == 0) {
            this.setSoftKeys(StringTable.strings[139], (short) 0, null, (short) -1);
        } else {
            this.setLeftCommand(StringTable.strings[139]);
        }

        this.infoY = y;
        // Total scrollable height ends at the bottom of the details list.
        this.contentHeight = y + this.infoText.contentHeight();
        this.focusFirstEnabled();
        this.scrollOffset = 0;
        return true;
    }

    /**
     * Call-back for text fields once Enter is pressed
     * @param action A string with a phone number
     */
    public void onAction(short id, String action) {
        this.phoneNumber = MapUtil.stripPhoneFormat(action);
        // A 20-character result is treated as a raw ID and regrouped into four blocks of five. For
        // example, "12345678901234567890" becomes "12345 67890 12345 67890".
        if (this.phoneNumber.length() == 20) { // Raw ID number
            StringBuffer buf = new StringBuffer(25);
            buf.append(this.phoneNumber.substring(0, 5));
            buf.append(' ');
            buf.append(this.phoneNumber.substring(5, 10));
            buf.append(' ');
            buf.append(this.phoneNumber.substring(10, 15));
            buf.append(' ');
            buf.append(this.phoneNumber.substring(15, 20));
            this.phoneNumber = buf.toString();
        }
        // The length is counted again on the stripped form, so the spaces just added do not count.
        // A 20-digit ID goes to registration, any other non-empty number starts an upgrade
        // request, and an empty one shows message 69.
        int digits = MapUtil.stripPhoneFormat(this.phoneNumber).length();
        if (digits == 20) {
            RegistrationScreen.showWithNumber(this.phoneNumber, null);
        } else if (digits > 0) {
            ServerRequest req =
                ServerRequest.createUpgradeRequest(this.phoneNumber, this);
            Lightpilot.showProgress(StringTable.strings[250], req);
        } else {
            this.showMessage(null, 19, 69, null);
        }
    }

    public void handleEvent(short event, Object argument) {
        switch (event) {
            case 0: // Back
                Lightpilot.goBack();
                break;

            case 5:
                break;

            case 22:
                this.dispatchKey(8, false);
                break;

            case 61: // Ask phone number
                Lightpilot.showTextInput(this, (short) 61, this.title,
                    ChoiceBox.PHONE_INPUT, 24, StringTable.strings[156], null,
                    this.phoneNumber);
                break;

            case 69:
                super.handleEvent(event, argument);
                break;

            default:
                // 200 + n: top actions, 300 + n: actions that follow a dialog
                int index = event - 200;
                int dlgidx = event - 300;
                if (this.actions != null && this.actions.size() > index && index >= 0) {
                    Destination d = (Destination) this.actions.elementAt(index);
                    short dlgid = (short) (300 + index);
                    switch (d.type) {
                        // Type 0 is information only: it shows the entry's text and goes no
                        // further.
                        case 0:
                            Lightpilot.showInfo(d.shortName, d.zone, null);
                            return;

                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            // Show dialog and pass event when the user is ready
                            if (d.zone != null) {
                                // Missing labels fall back to table strings; type 1 always uses
                                // the same label as the phone-input title below.
                                String label = d.extra != null ? d.extra : StringTable.strings[143];
                                String url = d.url != null ? d.url : StringTable.strings[149];
                                if ( d.type == 1 ) {
                                    label = StringTable.strings[187];
                                }
                                MessageDialog md =
                                    new MessageDialog(
                                        d.shortName, d.zone, label, url,
                                        this, dlgid, (short) -1, (short) -1, null);

                                // Type 1 dialogs are put into call mode.
                                md.callMode = d.type == 1;
                                Lightpilot.showDialog(md);
                                return;
                            }
                            this.handleEvent(dlgid, argument);
                            return;

                        default:
                            return;
                    }
                }
                if (this.actions != null && this.actions.size() > dlgidx && dlgidx >= 0) {
                    Destination d = (Destination) this.actions.elementAt(dlgidx);
                    switch (d.type) {
                        case 1:
                            // Type 1 asks for a phone number; the typed text comes back as action
                            // 61.
                            Lightpilot.showTextInput(this,
                                (short) 61, StringTable.strings[187],
                                ChoiceBox.PHONE_INPUT, 24,
                                StringTable.strings[156],
                                null, this.phoneNumber);
                            break;
                        case 2:
                            // Type 2 opens the entry's code as a URL and then leaves this screen
                            // for the map.
                            MapUtil.openUrl(d.code);
                            Lightpilot.returnToMap();
                            Lightpilot.goBack();
                            break;
                        case 3:
                            // Type 3 sends the code as an SMS to the entry's detail. On success it
                            // records the send time, leaves the screen, and shows the retry
                            // screen, the note, or the map, in that order of preference.
                            if (MapUtil.sendSms(d.detail, d.code, 0)) {
                                Lightpilot.lastSmsTime = System.currentTimeMillis();
                                Lightpilot.goBack();
                                if (d.remark != null) {
                                    ConnectionRetryScreen.show(d.remark);
                                } else if (d.note != null) {
                                    Lightpilot.showInfo(d.shortName, d.note, null);
                                } else {
                                    Lightpilot.returnToMap();
                                }
                            } else {
                                Lightpilot.showInfo(StringTable.strings[3], "Failed to send SMS", Lightpilot.currentDialog);
                            }
                            break;
                        case 4:
                            // Type 4 sends the entry's code as the upgrade request, with a
                            // progress view.
                            ServerRequest req =
                                ServerRequest.createUpgradeRequest(d.code, this);
                            Lightpilot.showProgress(StringTable.strings[250], req);
                            break;

                        default:
                            break;
                    }
                }
                break;
        }
    }

    public void paintItems(Graphics g) {
        // Text is drawn 4 px from the left at its stored y minus the scroll; the base class then
        // draws the buttons.
        g.setColor(Colors.palette[3]);
        if (this.titleText != null) {
            this.titleText.drawItems(g, 4, this.titleY - this.scrollOffset);
        }
        if (this.infoText != null) {
            this.infoText.drawItems(g, 4, this.infoY - this.scrollOffset);
        }
        super.paintItems(g);
    }

    /**
     * Callback from the server: auth or upgrade subscription
     */
    public void onResult(ServerRequest req, int req_type, int status, Object result) {
        // Only failures of the info request are handled here. Status 1003 closes the screen if it
        // is still shown; any other status builds a fallback reply with no message and one
        // phone-entry action.
        if (req_type == 16) {
            this.request = null;
            if (status == 1003) {
                if (Lightpilot.getCurrentScreenId() == 15) { // Still showing
                    Lightpilot.goBack();
                }
            } else {
                String message = null;

                String title = null;

                Vector dests = new Vector();

                // The fallback title depends on the unit mode setting.
                title = Settings.unitMode == 1 ? StringTable.strings[568] : StringTable.strings[567];
                dests.addElement(new Destination(1, StringTable.strings[187], null, null, null, null, null, null, null, null));

                onResult(req, req_type, new Object[]{message, title, dests});
            }
        }
        // Called for every request type and status, after the screen may already have been closed.
        Lightpilot.handleResult(status, result); // Do this AFTER closing screen
    }

    public void onResult(ServerRequest req, int req_type, Object result) {
        switch (req_type) {
            // Reply layout is [message, title, Vector of Destination]. The list must not be null,
            // since its size is read straight away.
            case 16:
                this.request = null;
                Object[] res = (Object[]) result;
                this.message = (String) res[0];
                this.title3 = (String) res[1];
                this.actions = (Vector) res[2];

                int m = this.actions.size();
                this.clearItems();
                this.buttons = new ChoiceRow[m];
                short autoclick = -1;
                // Each action becomes a button whose event id is 200 plus its index, so
                // handleEvent can find the entry again. Only the first button is focused.
                for (int i = 0; i < m; i++) {
                    Destination d = (Destination) this.actions.elementAt(i);
                    short id = (short) (200 + i);
                    // If several names match, the last one wins.
                    if (this.selectedAction != null && this.selectedAction.equals(d.name)) {
                        autoclick = id;
                    }
                    this.buttons[i] = new ChoiceRow(this, "subscriptionAction_28x28", d.name, null, (short) (200 + i), 2);
                    this.addItem(this.buttons[i]);
                    if (i == 0) {
                        this.buttons[0].focused = true;
                    }
                }
                // The layout is rebuilt and redrawn before the auto-click, so the buttons exist
                // when the action runs.
                this.shouldRebuild();
                this.refreshDisplay(false);
                if (autoclick != -1) {
                    this.handleEvent(autoclick, null);
                }
                break;

            // Type 19 is a finished upgrade. It resets the map tiles, leaves the screen and shows
            // the returned text.
            case 19:
                TiledMapFrame map =
                    (TiledMapFrame) Lightpilot.getScreen(3);
                map.resetTiles();
                Lightpilot.goBack();

                Lightpilot.showInfo(StringTable.strings[180],
                    (String) result, null);
                break;

            default:
                break;
        }
    }
}

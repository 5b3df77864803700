/*
 * Shows subscription options fetched from the server as a scrollable list of action buttons, above
 * a body text with the client id. open resets the shared screen 15. onTimer starts a fetch when
 * nothing is loaded or pending. onReply then stores the heading, subtitle and actions, builds one
 * button per action with event 200+i, lays them out, and may fire the action matching selectedKey.
 * Pressing a button either shows a message or goes through an optional confirmation dialog, which
 * raises event 300+i. That event performs the step: number entry, subscribe, dial or SMS. When the
 * fetch fails, onRequestResult builds a fallback reply holding only a number-entry action.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.util.ListItem;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.TextUtil;
import se.pridatra.lp.widget.ActionListener;
import se.pridatra.lp.widget.ChoiceWidget;
import se.pridatra.lp.widget.MenuItem;

public class SubscriptionView extends TitledScreen implements ActionListener {

    /* text shown after the account id */
    private String heading = null;

    /* text shown above the action buttons */
    private String subtitle2 = null;

    /**
     * Built by layout, painted by paint at these y positions minus scrollY.
     */
    private TextBlock subtitleText = null;
    private TextBlock bodyText = null;
    private int subtitleY = 0;
    private int bodyY = 0;

    /**
     * ListItem entries from the reply; an entry's index fixes both of its event codes.
     */
    private Vector actions = null;

    /** which action to activate */
    private String selectedKey = null;

    /** number or registration key entered by the user */
    private String phoneNumber = null;

    private MenuItem[] actionButtons = null;

    /**
     * Non-null while a fetch is outstanding, which stops onTimer from starting a second one.
     */
    private Request pendingRequest = null;

    /**
     * Opens the subscription screen.
     * @param key key of subscription action to invoke, or null
     */
    public static void open (final String key) {
        // The screen instance is reused. Clearing heading makes the next onTimer fetch again, and
        // removeWidgets drops the old buttons.
        SubscriptionView v = (SubscriptionView) Lightpilot.getScreen (15);
        v.selectedKey = key;
        v.heading = null;
        v.subtitle2 = null;
        v.actionButtons = null;
        v.removeWidgets ();
        Lightpilot.showScreen (15, true);
    }

    public SubscriptionView (Display d) {
        super (d, 10, 15);
        scrollable = true;

        setScreenTitle (Strings.text[231]);
    }

    public void onTimer (int timerId) {
        // Each timer call resets scrolling; the fetch only starts when no reply has been stored
        // and none is running.
        scrollY = 0;

        if (heading == null && pendingRequest == null) {
            pendingRequest = Request.fetchSubscriptions (this);
        }

        layout ();
    }

    public boolean layout () {

        int w = contentWidth ();
        int y = headerHeight + 8;

        // Text wraps inside the content width minus the side margin and a 2 px border.
        int marginWidth = w - 4 - Theme.margin;
        int thick = 2;

        int numButtons = 0;

        int textWidth = marginWidth - thick;

        subtitleY = y;
        if (subtitle2 != null) {
            subtitleText = new TextBlock (Theme.font, textWidth);
            subtitleText.append (subtitle2);
            y += subtitleText.getHeight () + 4;
        } else {
            subtitleText = null;
        }

        if (actionButtons != null) {
            numButtons = actionButtons.length;

            // Buttons span the full width at the fixed height of style 3, stacked with a 1 px gap.
            int bh = MenuItem.heightForStyle (3);

            for (int i = 0; i < numButtons; ++i) {
                actionButtons[i].setBounds (0, y, w, bh);
                y += bh + 1;
            }
        }

        // get howto text
        TextBlock howto = bodyText = new TextBlock (Theme.font, textWidth);
        // The separator is only added when buttons or a subtitle sit above the body.
        if (numButtons > 0 || subtitleText != null) {

            // separator after the buttons or subtitle
            howto.addSpace (4);
            howto.addLine ();
            howto.addSpace (4);
        }

        howto.appendStyled (Strings.text[66] + ":", Theme.boldFont);
        howto.addSpace (3);
        howto.append ("ID: " + Request.getClientId ());
        howto.addSpace (4);
        // Until a reply arrives, a bold loading text is shown in place of the heading.
        if (heading != null) {
            howto.append (heading);
        } else {
            howto.appendStyled (Strings.text[260] + "...", Theme.boldFont);
        }

        // Without buttons the whole command is set; with buttons, only its label is updated.
        if (numButtons == 0) {
            setCommand (Strings.text[147], (short) 0, null, (short) -1);
        } else {
            setCommandLabel (Strings.text[147]);
        }

        // place howto
        bodyY = y;
        // Drives the scrollbar; the body is the last thing placed.
        contentHeight = y + howto.getHeight ();
        updateScrollbar ();
        scrollY = 0;
        return true;
    }

    /**
     * input control from number entry field
     * @param id event code
     * @param numberStr phone number
     */
    public void onTextEntered (final short id, String numberStr) {

        // A 20-digit key is split into four groups of five, e.g. "12345678901234567890" becomes
        // "12345 67890 12345 67890".
        phoneNumber = TextUtil.normalizeNumber (numberStr);

        /* format key for presentation to user */
        if (phoneNumber.length () == 20) {
            StringBuffer buf = new StringBuffer (25);
            buf.append (phoneNumber.substring (0, 5));
            buf.append (' ');
            buf.append (phoneNumber.substring (5, 10));
            buf.append (' ');
            buf.append (phoneNumber.substring (10, 15));
            buf.append (' ');
            buf.append (phoneNumber.substring (15, 20));
            phoneNumber = buf.toString ();
        }

        // length of the number without formatting
        int length = TextUtil.normalizeNumber (phoneNumber).length ();

        // The formatted key is normalized again before its length is checked, so the branch
        // depends on the unformatted digits.
        if (length == 20) {
            // a full registration key was entered
            RegistrationFrame.sendRegistrationKey (phoneNumber, null);
        } else if (length > 0) {
            // Any shorter non-empty number is sent as a subscription, with a progress view tied to
            // the request.
            Request req = Request.subscribe (phoneNumber, this);
            Lightpilot.showProgress (Strings.text[260], req);

        } else {
            // nothing entered, report as a failed subscription request
            onRequestResult (null, 19, 69, null);
        }

    }

    /**
     * Fixed codes are handled first. Other codes map to action buttons (200 + index) or confirmed
     * actions (300 + index).
     */
    public void onEvent (final short id, final Object sender) {
        switch (id) {

        case 61: {
            Lightpilot.showInputBox (this, (short) 61, title,
                    ChoiceWidget.PHONE_INPUT, 24,
                    Strings.text[164], null, phoneNumber);
        }
            break;

        case 5:
            break;

        case 0:
            Lightpilot.closeScreen ();
            break;

        case 22:
            goToScreen (8, false);
            break;

        case 69:
            super.onEvent (id, sender);
            break;

        default:
            // For example, id 201 gives actionIndex 1 and phoneIndex -99, while id 301 gives
            // phoneIndex 1.
            int actionIndex = id - 200;
            int phoneIndex = id - 300;

            if (actions != null && actions.size () > actionIndex
                && actionIndex >= 0) {
                ListItem item = (ListItem)actions.elementAt(actionIndex);

                short confirmedEvent = (short)(300 + actionIndex);

                // execute action
                switch (item.type) {
                // Type 0 only shows the item's message; it has no second step.
                case 0:
                    Lightpilot.showMessage (item.title, item.message, null);
                    break;

                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    // With no confirmation text the dialog is skipped, and the confirmed event is
                    // raised directly.
                    if (item.message == null) {
                        onEvent (confirmedEvent, sender);
                    } else {

                        // The dialog falls back to default button labels; number-entry items
                        // always use the number-entry title.
                        String title = item.confirmTitle == null ? Strings.text[151] : item.confirmTitle;
                        String msg = item.cancelLabel == null ? Strings.text[157] : item.cancelLabel;

                        // number entry actions use the number entry title
                        if (item.type == 1) {
                            title = Strings.text[195];
                        }

                        DialogFrame df = new DialogFrame(
                            item.title, item.message, title, msg,
                            this, confirmedEvent,
                            (short) -1,
                            (short) -1, null);
                        // Dialog keys are only enabled for number-entry items.
                        df.keysEnabled = item.type == 1;

                        Lightpilot.showDialog (df);
                    }
                    break;
                }
            } else if (actions != null && actions.size () > phoneIndex
                       && phoneIndex >= 0) {

                ListItem item = (ListItem)actions.elementAt(phoneIndex);

                switch (item.type) {
                /* enter phone number */
                case 1:
                    // Type 1 opens the same phone input as event 61, pre-filled with the last
                    // entered number.
                    Lightpilot.showInputBox (this, (short) 61,
                                  Strings.text[195], ChoiceWidget.PHONE_INPUT,
                                  24, Strings.text[164],
                                  null, phoneNumber);
                    break;

                case 4:
                    Request req = Request.subscribe (item.address, this);
                    Lightpilot.showProgress (Strings.text[260], req);
                    break;

                case 2:
                    // After dialling, the application is suspended and this screen is closed.
                    TextUtil.dial (item.address);
                    Lightpilot.suspend ();
                    Lightpilot.closeScreen ();
                    break;
                case 3:
                    // send the prepared SMS
                    if (TextUtil.sendSms (item.smsText, item.address, 0)) {
                        Lightpilot.lastSmsSent = System.currentTimeMillis ();
                        Lightpilot.closeScreen ();
                        if (item.followUp != null) {
                            RetryScreen.show (item.followUp);
                        } else if (item.sentMessage != null) {
                            Lightpilot.showMessage (item.title, item.sentMessage, null);
                        } else {
                            Lightpilot.suspend ();
                        }
                    } else {
                        Lightpilot.showMessage (Strings.text[5], "Failed to send SMS", Lightpilot.errorStyle);
                    }
                    break;
                }

            }
        }
    }

    public void paint (final Graphics g) {
        // One colour serves both text blocks; super.paint runs last, so widgets and the title draw
        // over them.
        g.setColor (Colors.palette[3]);

        if (subtitleText != null) {
            subtitleText.paint (g, 4, subtitleY - scrollY);
        }
        if (bodyText != null) {
            bodyText.paint (g, 4, bodyY - scrollY);
        }

        super.paint (g);
    }

    public void onRequestResult (final Request req, final int id,
        final int error, final Object result)
    {
        // For the subscription fetch, error 1003 only closes the screen if it is still the one
        // showing. Any other error builds a fallback reply.
        if (id == 16) {
            pendingRequest = null;

            if (error == 1003) {

                if (Lightpilot.currentScreenId () == 15) {

                    Lightpilot.closeScreen ();
                }
            } else {

                String res = "";

                // fall back to a single number entry action
                String text = null;

                // The fallback subtitle depends on the account type.
                if (Settings.accountType != 1) {
                    text = Strings.text[597];
                } else {
                    text = Strings.text[598];
                }

                Vector v = new Vector ();
                // A single type 1 item makes the only button open number entry; the fallback goes
                // through onReply with an empty heading.
                v.addElement (new ListItem (1,
                        Strings.text[195],
                        null, null, null,
                        null, null, null,
                        null, null));

                onReply (req, id, new Object[] {res, text, v});
            }

        }

        // let the application handle the result code
        Lightpilot.handleResult (error, result);
    }

    public void onReply (final Request req, final int id, final Object reply) {

        switch (id) {
        case 16:

            // The reply is an Object[] holding a heading String, a subtitle String and a Vector of
            // ListItem.
            pendingRequest = null;

            Object[] r = (Object[])reply;

            heading = (String)r[0];
            subtitle2 = (String)r[1];
            actions = (Vector)r[2];

            int numActions = actions.size ();

            removeWidgets ();

            actionButtons = new MenuItem[numActions];

            short byKey = -1;

            for (int i = 0; i < numActions; ++i) {
                ListItem item  = (ListItem)actions.elementAt(i);
                short evCode = (short)(200 + i);

                // If several labels match, the last match wins.
                if (selectedKey != null && selectedKey.equals(item.label)) {
                    byKey = evCode;
                }

                actionButtons[i] = new MenuItem (this,
                    "subscriptionAction_28x28", item.label,
                    null, (short)(200 + i), 2);

                addWidget (actionButtons[i]);

                if (i == 0) {
                    // The first button starts focused.
                    actionButtons[0].focused = true;
                }

            }

            layout ();
            refreshView (false);

            // jump directly to a selected action?
            if (byKey != -1) {
                // The matched action runs only after layout, as if its button had been pressed.
                onEvent (byKey, null);
            }

            break;

        case 19:
            // A completed subscription reloads screen 3, closes this screen, and shows the reply
            // text as a message.
            PremiumScreen subPage = (PremiumScreen)Lightpilot.getScreen (3);
            subPage.reload ();

            Lightpilot.closeScreen ();
            Lightpilot.showMessage (Strings.text[188], (String)reply, null);
            break;

        }
    }

}

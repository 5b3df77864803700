/*
 * Shows a subscription purchase page (view 19): a scrolling message with menu commands built from
 * a Vector of ServiceInfo entries. Data comes from onData types 16 or 28 as an Object array
 * holding the message and the Vector, either from a server request started by showLoading or from
 * a cached array. Menu code 200+i selects entry i. That may open a ConfirmDialog which answers
 * with 300+i, and onCode then carries out the entry's action according to its category. Codes
 * typed into the text input come back through onCommand and are sent as upgrade requests or passed
 * to ActivationScreen.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.ServiceInfo;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ActionHandler;
import se.pridatra.lp.widget.IconMenuItem;
import se.pridatra.lp.widget.Scrollbar;
import se.pridatra.lp.widget.SelectBox;

public class PurchaseScreen extends Page implements ActionHandler
{
    /**
     * message fills inputField, items is indexed by the 200+i and 300+i codes, and code is the
     * last entered code, prefilled into the text input.
     */
    private String message          = null;
    private Scrollbar inputField    = null;
    private Vector items            = null;
    private String code             = null;
    private IconMenuItem[] itemWidgets = null;

    /**
     * A null cache starts a server request with the view as listener; otherwise the cached array
     * goes straight into onData type 16.
     */
    public static void showLoading(Object[] cache)
    {
        PurchaseScreen view = (PurchaseScreen)Lightpilot.getView(19);
        if (cache == null)
        {
            Lightpilot.showRequest("Hämtar data", ServerRequest.createSubscriptionInfoRequest(view));
        }
        else view.onData(16, cache);
    }

    public PurchaseScreen(MainCanvas midlet)
    {
        super(midlet, 10, 19);
        title = "Köp";
        // Created once; onData adds it again after clearItems removes all widgets.
        inputField = new Scrollbar(this);
        addItem(inputField);
    }

    /**
     * Item rows are stacked at the bottom, rowHeight+1 apart, and the text area from y=27 takes
     * the rest. Two 30-pixel rows on height 320 start at y=258 and reserve 65 pixels, leaving a
     * 227-pixel text area.
     */
    public void layout()
    {
        int height = 0;
        if (itemWidgets != null)
        {
            int items = itemWidgets.length;
            int rowHeight = IconMenuItem.getRowHeight();
            height  = items*(rowHeight + 1);
            int y = this.height - height;
            for (int i = 0; i < items; i++) itemWidgets[i].setBounds(0, y + i*(rowHeight + 1), width - 3 , rowHeight);
            height += 3;
        }
        if (message != null)
        {
            inputField.setBounds(0, 27, this.width, this.height - 26 - height - 2);
            inputField.setContent(new TextBlock(message, scrollMetrics, width - 3 - stripeWidth - 2), false);
        }
        focusFirst();
    }

    public void onCommand(short widgetId, String code)
    {
        // Separators are stripped first. Exactly 20 characters are regrouped as four blocks of
        // five separated by spaces. The length without separators then decides the path: 20 goes
        // to ActivationScreen, 1 to 19 or more than 20 sends an upgrade request, and 0 calls
        // onEvent(19, 69, null).
        this.code = NavigationUtils.removeSeparators(code);
        if (this.code.length() == 20)
        {
            StringBuffer key = new StringBuffer(25);
            key.append(this.code.substring(0, 5));
            key.append(' ');
            key.append(this.code.substring(5, 10));
            key.append(' ');
            key.append(this.code.substring(10, 15));
            key.append(' ');
            key.append(this.code.substring(15, 20));
            this.code = key.toString();
        }
        int length = NavigationUtils.removeSeparators(this.code).length();
        if (length == 20) ActivationScreen.showMessage(this.code, null);
        else if (length > 0) Lightpilot.showRequest("Hämtar data", ServerRequest.createUpgradeRequest(this.code, this));
        else onEvent(19, 69, null);
    }

    public void onCode(short code)
    {
        switch (code)
        {
            case 0:  Lightpilot.popHistory(); break;
            // Code 5 is the "-" separator command that onData adds, so it does nothing.
            case 5:  break;
            case 61: Lightpilot.showTextInput(this, (short) 61, title, SelectBox.MODE_COMPACT, 24, "Skicka", null, this.code); break;
            default:
                // errCode is code-200 and code2 is code-300. Code 201 selects entry 1. Code 301
                // fails the first range check unless items has more than 101 entries, and then
                // reaches the second branch as entry 1.
                int offset = 200;
                int errCode = code - offset;
                offset += 100;
                int code2 = code - offset;
                if ((items != null) && (items.size() > errCode) && (errCode >= 0))
                {
                    ServiceInfo item =  (ServiceInfo)items.elementAt(errCode);
                    short confirmCode = (short)(300 + errCode);
                    // Category 0 only shows a message. Categories 1 to 5 with a website ask for
                    // confirmation first, with button texts from fax and description or their
                    // defaults. Without a website the confirm code is handled at once through
                    // onCode.
                    switch (item.category)
                    {
                        case 0:                            Lightpilot.showMessage(item.phone, item.website, null);
                                                           return;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:                            if (item.website != null)
                                                           {
                                                               String keyText = (item.fax == null) ? "Ok" : item.fax;
                                                               String cancelText = (item.description == null) ? "Avbryt" : item.description;
                                                               if (item.category == 1) keyText = "Ange kod";
                                                               ConfirmDialog dialog = new ConfirmDialog(item.phone, item.website, keyText, cancelText, this, confirmCode, (short)(-1), (short)(-1), null);
                                                               dialog.dialOnDigits = (item.category == 1);
                                                               Lightpilot.showDialog(dialog);
                                                               return;
                                                           }
                                                           onCode(confirmCode);
                                                           return;
                        default:                           return;
                    }
                }
                else if ((items != null) && (items.size() > code2) && (code2 >= 0))
                {
                    ServiceInfo item =  (ServiceInfo)items.elementAt(code2);
                    ServerRequest request = null;
                    switch (item.category)
                    {
                        // Category 1 asks for a code, which returns through onCommand. Category 2
                        // opens the URL held in openingHours. Category 3 sends openingHours as an
                        // SMS to the email field. Category 4 sends openingHours as the upgrade
                        // code.
                        case 1: Lightpilot.showTextInput(this, (short) 61, "Ange kod", SelectBox.MODE_COMPACT, 24, "Skicka", null, this.code); break;
                        case 2: NavigationUtils.openUrl(item.openingHours); Lightpilot.clearDialog(); Lightpilot.popHistory(); break;
                        case 3:      if (NavigationUtils.sendSms(item.email, item.openingHours, 0))
                                     {
                                         if (item.notes != null) Lightpilot.showMessage(item.phone, item.notes, null);
                                         else Lightpilot.clearDialog();
                                         Lightpilot.popHistory();
                                     }
                                     else  Lightpilot.showMessage("Information", "Failed to send SMS", Lightpilot.currentDialog);
                                     break;
                        case 4:  Lightpilot.showRequest("Hämtar data", ServerRequest.createUpgradeRequest(item.openingHours, this)); break;
                    }
                }
        }
    }

    public void onEvent(int what, int value, Object data)
    {
        // For what 16, value 1003 leaves the page if it is still showing. Any other value builds a
        // single "Ange kod" entry and shows it through onData, so the page still opens. Every
        // event is then passed on to dispatchCommand.
        if (what == 16)
        {
            if (value == 1003)
            {
                if (Lightpilot.getViewType() == 19) Lightpilot.popHistory();
            }
            else
            {
                String mess = Settings.mapType == 1 ? "Skriv in f\u00f6rl\u00e4ngingskod eller licensnyckel f\u00f6r att f\u00f6rl\u00e4nga eller uppgradera din prenumeration" : "Skriv in f\u00f6rl\u00e4ngingskod eller licensnyckel f\u00f6r att f\u00f6rl\u00e4nga eller uppgradera din prenumeration";
                Vector info = new Vector();
                info.addElement(new ServiceInfo(1, "Ange kod", null, null, null, null, null, null, null));
                onData(what, new Object[] { null, mess, info });
            }
        }
        Lightpilot.dispatchCommand(value, data);
    }

    public void onData(int type, Object data)
    {
        switch (type)
        {
            case 16:
            case 28:
                // Element 1 is the message and element 2 the Vector of ServiceInfo.
                Object[] cache = (Object[])data;
                message = (String)cache[1];
                items   = (Vector)cache[2];
                int itemCount = items.size();
                // One extra slot is allocated. With more than one entry, slot 0 holds the "-"
                // command and entries shift by one. With a single entry the last slot stays null,
                // which rebuildCommands skips.
                menuItems = new ActionCommand[itemCount + 1];
                int offset = 0;
                if (itemCount > 1)
                {
                    offset = 1;
                    menuItems[0] = ActionCommand.create("-", (short) 5, 2);
                }
                // clearItems drops every widget, so inputField has to be added again before the
                // new layout.
                clearItems();
                addItem(inputField);
                for (int i = 0; i < itemCount; i++)
                {
                    ServiceInfo info = (ServiceInfo)items.elementAt(i);
                    // Code 200+i is what onCode maps back to index i in items.
                    menuItems[i + offset] = ActionCommand.create(info.name, (short)(200 + i), 2);
                }
                layout();
                Lightpilot.navigateTo(19, true);
                break;
            // Type 19 shows the returned text and leaves the page.
            case 19:
                Lightpilot.showMessage("Köp", (String)data, null);
                Lightpilot.popHistory();
                break;
        }
    }
}

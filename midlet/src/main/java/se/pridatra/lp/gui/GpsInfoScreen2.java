/*
 * Page for finding and connecting a Bluetooth GPS device. onShow clears the device list and asks
 * for confirmation. Confirming (command 18) starts a device search, and onDeviceFound fills the
 * list and handles a null device as the end of results. Commands 1 or 0x16 connect to the selected
 * device and schedule command 30, which closes any dialog and leaves the page.
 */
package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.widget.ListBox;

public class GpsInfoScreen2 extends Page
{
    private ListBox gpsList = null;

    public GpsInfoScreen2(MainCanvas owner)
    {
        super(owner, 2, 16);
        this.gpsList = new ListBox(this);
        addItem(gpsList);
        title = "GPS-informatie";
        // The connect item uses id 1, which onCode handles like 0x16.
        menuItems = new ActionCommand[] { ActionCommand.create("Verbinden", (short) 1, 1) };
    }

    public void onShow()
    {
        boolean gpsExists = Lightpilot.locator.address != null;
        title = gpsExists ? "GPS wijzigen" : "Verbinden met GPS";
        gpsList.clearItems();
        // The popup gets this page with ids 18 and 0, which onCode handles as start search and
        // leave.
        Lightpilot.showDialog(new ConfirmPopup(
                title,
                NavigationUtils.fillFirstArg(
                        "Zet uw GPS-apparaat aan, controleer of Bluetooth is geactiveerd op uw telefoon en selecteer '%1'.",
                        "Doorgaan"
                ),
                "Doorgaan", "Annuleren",
                this, (short) 18, (short) 0,
                (short) 0,
                null
        ));
    }

    public void layout()
    {
        // The list starts one pixel below a 28-pixel top area and leaves one pixel free at the
        // bottom.
        int y = 28 + 1;
        int listHeight = height - y - 1;
        gpsList.setBounds(0, y, width, listHeight);
    }

    public void onDeviceFound(Object device, boolean first)
    {
        // Messages and history changes only happen while the view type is 16, the value this page
        // passes to Page.
        boolean selectMode = Lightpilot.getViewType() == 16;
        // A null device is treated as the end of results. With an empty list it reports that no
        // GPS was found and leaves; otherwise it only closes the dialog so a device can be picked.
        if (device == null)
        {
            if (gpsList.getCount() == 0)
            {
                if (selectMode)
                {
                    Lightpilot.showMessage("Informatie", "Geen GPS gevonden. Controleer of Bluetooth is geactiveerd.", null);
                    Lightpilot.popHistory();
                }
            }
            else 
            {
                if (selectMode)
                {
                    Lightpilot.clearDialog();
                }
            }
        }
        else if (device.toString() != null)
        {
            if (gpsList.getCount() == 0)
            {
                title = "Apparaat selecteren";
            }
            gpsList.addItem(device);
            int count = gpsList.getCount();
            // The newest device is selected when flagged as first or when it is the only entry, so
            // the first arrival always gets index 0.
            if (first || count == 1)
            {
                gpsList.setSelectedIndex(count - 1);
            }
            updateDisplay(false);
        }
    }

    public void onCode(short cmdId)
    {
        switch (cmdId)
        {
        case 18:
            if (Lightpilot.locator.startDeviceSearch())
            {
                Lightpilot.showRequest("Zoeken", (ServerRequest) null);
                Lightpilot.forwardKey(0, 1);
                updateDisplay(false);
            }
            break;
        case 30:
            if (Lightpilot.currentDialog != null)
            {
                Lightpilot.clearDialog();
            }
            Lightpilot.popHistory();
            break;
        case 1:
        case 0x0016:
            Lightpilot.showDialog(new ProgressPopup("Verbinden met GPS", null, false, (short) -1, null));
            // Command 30 comes back to onCode after 5000 ms, where it closes any dialog and pops
            // history.
            Lightpilot.controller.schedule(5000L, (short) 30, this);
            Object device = this.gpsList.getSelectedItem();
            Lightpilot.locator.connect(device);
            break;
        case 0:
            Lightpilot.popHistory();
            break;
        }
    }
}

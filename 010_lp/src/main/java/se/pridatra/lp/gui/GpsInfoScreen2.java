package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.RequestTask;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.widget.ListBox;

public class GpsInfoScreen2 extends BottomBarScreen
{
    private ListBox gpsList = null;

    /**
     * Mode 16 is what onDeviceFound compares against the current mode to tell whether device
     * selection is active.
     */
    public GpsInfoScreen2(ScreenHost owner)
    {
        super(owner, 2, 16);
        this.gpsList = ListBox.create(this);
        addItem(gpsList);
        setTitle("GPS-informatie", "settingsGps_28x28");
    }

    /**
     * Each showing clears earlier results and asks for confirmation. "Doorgaan" sends 18, which
     * starts the search, and "Annuleren" sends 0, which goes back.
     */
    public void onShow()
    {
        boolean gpsExists = Lightpilot.gps.getDevice() != null;
        title = gpsExists ? "GPS wijzigen" : "Verbinden met GPS";
        gpsList.clear();
        Lightpilot.showPopup(new ConfirmPopup(
                title,
                Formatter.format(
                        "Zet uw GPS-apparaat aan, controleer of Bluetooth is geactiveerd op uw telefoon en selecteer '%1'.",
                        "Doorgaan"
                ),
                "Doorgaan", "Annuleren",
                this, (short) 18, (short) 0,
                (short) 0,
                null
        ));
    }

    public boolean layoutContent()
    {
        int y = topMargin + 1;
        // The list fills the space between the title and the bottom margin, leaving a 1 px gap at
        // each end.
        int listHeight = viewHeight - bottomMargin - y - 1;
        gpsList.setBounds(0, y, getContentWidth(), listHeight);
        return true;
    }

    public Vector getMenuItems()
    {
        Vector items = new Vector();
        items.addElement(new MenuCommand("Verbinden", (short) 1));
        return items;
    }

    /**
     * A null device ends the search. With no results, the screen reports this and goes back. With
     * results, the popup is closed. Both happen only while mode 16 is current.
     */
    public void onDeviceFound(Object device, boolean first)
    {
        boolean selectMode = Lightpilot.getCurrentMode() == 16;
        if (device == null)
        {
            if (gpsList.size() == 0)
            {
                if (selectMode)
                {
                    Lightpilot.showMessage("Informatie", "Geen GPS gevonden. Controleer of Bluetooth is geactiveerd.", null);
                    Lightpilot.goBack();
                }
            }
            else 
            {
                if (selectMode)
                {
                    Lightpilot.closePopup();
                }
            }
        }
        else if (device.toString() != null)
        {
            if (gpsList.size() == 0)
            {
                setTitle("Apparaat selecteren", "settingsGps_28x28");
            }
            gpsList.add(device);
            int count = gpsList.size();
            // Selection moves to the newest device when the caller flags it, or when it is the
            // only entry.
            if (first || count == 1)
            {
                gpsList.select(count - 1);
            }
            setBacklight(false);
        }
    }

    public void handleCommand(short cmdId)
    {
        switch (cmdId)
        {
        case 18:
            if (Lightpilot.gps.startDeviceSearch())
            {
                Lightpilot.showProgress("Zoeken", (RequestTask) null);
                Lightpilot.setState(0, 1);
                setBacklight(false);
            }
            break;
        case 30:
            if (Lightpilot.isPopupShown())
            {
                Lightpilot.closePopup();
            }
            Lightpilot.goBack();
            break;
        case 1:
        // The popup and the 5000 ms timer for command 30 are set up before connecting. If command
        // 30 fires, it closes the popup and goes back.
        case 0x0016:
            Lightpilot.showPopup(new ProgressPopup("Verbinden met GPS", null, false, (short) -1, null));
            Lightpilot.timer.schedule(5000L, (short) 30, this);
            Object device = this.gpsList.getSelected();
            Lightpilot.gps.connect(device);
            break;
        case 0:
            Lightpilot.goBack();
            break;
        }
    }
}

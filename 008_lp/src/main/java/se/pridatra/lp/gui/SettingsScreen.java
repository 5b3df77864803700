/*
 * Shows settings as checkboxes that mirror fields of Settings: onShow() copies Settings values
 * into the widgets, and handleCommand(0) copies them back, saves them and applies them. Every
 * widget except autoRerouteCheck is null-checked before use, and the constructor creates only
 * tcpPortCheck and autoRerouteCheck. paint() draws section headings above the first widget present
 * and above autoRerouteCheck, then the base class paints the widgets.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.widget.Widget;

/** Settings screen. */
public class SettingsScreen extends BaseScreen
{

    /** General widget */
    private se.pridatra.lp.widget.CheckBox generalWidget;

    /** Primary checkbox */
    private se.pridatra.lp.widget.CheckBox primaryCheck;

    /** Secondary checkbox */
    private se.pridatra.lp.widget.CheckBox secondaryCheck;

    /** Alternative TCP port checkbox */
    private se.pridatra.lp.widget.CheckBox tcpPortCheck;

    /**
     * Bound to Settings.autoZoom, which NavigationScreen reads to restart a wrong-way route
     * without asking.
     */
    private se.pridatra.lp.widget.CheckBox autoRerouteCheck;

    /** Volume slider */
    private se.pridatra.lp.widget.Slider volumeSlider;

    /**
     * Constructs the screen.
     * @param   host    Host component
     */
    public SettingsScreen(MapCanvas host)
    {
        // Form id 8 and layout mode 15; layout() does nothing, so positions fixed here are final.
        super(host, 8, 15);

        title = "Asetukset";

        // create and add widgets
        int y = 18 + FormBase.defaultFont.height;
        // y starts one defaultFont line below 18, leaving room for the "Yleinen:" heading that
        // paint() draws above the first widget.
        int x = 6;

        // first field
        tcpPortCheck = new se.pridatra.lp.widget.CheckBox(this, "Vaihtoehtoinen TCP-portti");
        tcpPortCheck.setBounds(x, y, FormBase.checkBoxSize, FormBase.checkBoxSize);
        addWidget(tcpPortCheck);
        y += FormBase.checkBoxSize + 3;
        // This is true after any positive step, so a font line plus 3 pixels is added for the
        // "Navigointi:" heading above autoRerouteCheck.
        if (y > 18 + FormBase.defaultFont.height)
            y += FormBase.defaultFont.height + 3;


        autoRerouteCheck = new se.pridatra.lp.widget.CheckBox(this, "Autom. uudelleenreititys");
        autoRerouteCheck.setBounds(x, y, FormBase.checkBoxSize, FormBase.checkBoxSize);
        addWidget(autoRerouteCheck);
        y += FormBase.checkBoxSize + 3;
    }

    /**
     * {@inheritDoc}
     */
    public void layout()
    {
    }

    /**
     * {@inheritDoc}
     */
    public void onShow()
    {
        // sync widgets with settings
        if (primaryCheck != null)
        {
            primaryCheck.setChecked(Settings.showGrid);
            secondaryCheck.setChecked(Settings.showCompass);
        }

        if (tcpPortCheck != null)
            tcpPortCheck.setChecked(Settings.useGps);

        // Not null-checked, so the constructor must create this checkbox before onShow() runs.
        autoRerouteCheck.setChecked(Settings.autoZoom);

        // The slider works in tenths of the stored volume: 70 becomes 7.
        if (volumeSlider != null)
            volumeSlider.setValue(Settings.volume / 10);
    }

    /**
     * {@inheritDoc}
     */
    public void handleCommand(short itemId)
    {
        switch (itemId)
        {
            case 0:
                // sync settings with widgets
                if (primaryCheck != null)
                {
                    Settings.showGrid = primaryCheck.isChecked();
                    Settings.showCompass = secondaryCheck.isChecked();
                }
                if (tcpPortCheck != null)
                {
                    Settings.useGps = tcpPortCheck.isChecked();
                }
                Settings.autoZoom = autoRerouteCheck.isChecked();
                if (volumeSlider != null)
                    Settings.volume = (byte)(volumeSlider.getValue() * 10);

                // Settings are saved before they are applied.
                Lightpilot.saveSettings();

                Lightpilot.applySettings();

                break;
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void paint(Graphics g)
    {
        g.setColor(Skin.palette[3]);

        // check first fields from top that has any components
        Widget item = null;
        // The "Yleinen:" heading goes above the first present widget in the order generalWidget,
        // secondaryCheck, tcpPortCheck, 3 pixels left of it and one font line above.
        if (generalWidget != null)
            item = generalWidget;
        else if (secondaryCheck != null)
            item = secondaryCheck;
        else if (tcpPortCheck != null)
            item = tcpPortCheck;

        if (item != null)
            FormBase.defaultFont.drawString(g, "Yleinen:", item.posX - 3, item.posY - FormBase.defaultFont.height);

        FormBase.defaultFont.drawString(g, "Navigointi:", autoRerouteCheck.posX - 3, autoRerouteCheck.posY -
            FormBase.defaultFont.height);

        // volume field
        if (volumeSlider != null)
            FormBase.labelFont.drawString(g, "Äänenvoimakkuus:", autoRerouteCheck.posX, volumeSlider.posY + 3);

        // The base class paints the widgets after the headings, so widgets draw over any overlap.
        super.paint(g);
    }


}

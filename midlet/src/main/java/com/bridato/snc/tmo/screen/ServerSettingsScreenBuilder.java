/*
 * Builds the developer server settings screen and holds its edit state, which the helper classes
 * reach through static accessors. The screen lists site roots from a bundled properties file as
 * radio options and ticks the one equal to the current SETTINGS_SERVER site root. It also adds a
 * digit-mode field for the client IP. Options and the IP field set the changed flag and selected
 * option, SaveEnabledCheck reads the flag, and SaveSettingsAction and BackAction consume or reset
 * them.
 */
package com.bridato.snc.tmo.screen;

import com.bridato.snc.util.ResourceLoader;
import com.bridato.snc.a.flag.Toggle;
import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.ui.image.ImageUtils;
import com.bridato.snc.ui.image.Picture;
import com.bridato.snc.protocol.ProtocolConfig;
import com.bridato.snc.tmo.engine.UploadManager;
import com.bridato.ui.ScreenFactory;
import com.bridato.ui.Widget;
import com.bridato.ui.WidgetGroup;
import com.bridato.ui.command.Command2;
import com.bridato.keyboard.KeyMapper;
import com.bridato.keyboard.TextInputField;
import com.bridato.menu.LayoutContainer;
import com.bridato.menu.SelectableToggle;
import com.bridato.menu.ThreeSlotLayout;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ServerSettingsScreenBuilder implements ScreenBuilder
{
    public ServerSettingsScreenBuilder()
    {
        changed = false;
    }

    public WidgetGroup createScreen(UploadManager uploadmanager)
    {
        ThreeSlotLayout threeslotlayout = new ThreeSlotLayout();
        threeslotlayout.setSlotOne(ScreenFactory.createStyledScreen("lblEditAccountSettings", Localisation.translate("settings.editSettings"), Picture.loadPicture("/content_header.png")));
        LayoutContainer layoutcontainer = new LayoutContainer();
        Object obj = ScreenFactory.createScreen("Developer settings. This page is only for testing purpose!");
        layoutcontainer.addChild(((Widget) (obj)));
        // The current site root is read before the options are built, so each listed value can be
        // compared with it.
        String currentSiteRoot = (String)ProtocolConfig.forService("SETTINGS_SERVER").get("siteroot");
        System.out.println((new StringBuffer()).append("currentValue = ").append(currentSiteRoot).toString());
        Hashtable hashtable = ResourceLoader.loadProperties("/conf/tmo_test_protocols.properties");
        // Only the property values become site roots; the keys only drive the loop, and Hashtable
        // enumeration sets no fixed order for the options.
        Enumeration enumeration = hashtable.keys();
        boolean currentListed = false;
        while(enumeration.hasMoreElements()) 
        {
            String siteRoot = (String)hashtable.get(enumeration.nextElement());
            ProtocolOption protocoloption = new ProtocolOption(this, siteRoot);
            if(siteRoot.equals(currentSiteRoot))
            {
                // Enabling the matching option records it as selected, and as a side effect also
                // sets the changed flag.
                protocoloption.setEnabled(true);
                currentListed = true;
            }
            layoutcontainer.addChild(createOption(siteRoot, protocoloption));
        }
        // The current site root is not among the listed ones, so offer it as well
        if(!currentListed)
        {
            // If, for example, the current site root does not appear in the file, the list gets
            // one extra option for it, already ticked, so the active value stays visible.
            ProtocolOption protocoloption1 = new ProtocolOption(this, currentSiteRoot);
            protocoloption1.setEnabled(true);
            layoutcontainer.addChild(createOption(currentSiteRoot, protocoloption1));
        }
        // Ticking the initial option set the changed flag through setEnabled, so it is reset here;
        // otherwise Save would be enabled before any edit.
        changed = false;
        layoutcontainer.addChild(ScreenFactory.createScreen("Client IP:"));
        // A new field is made on each build and replaces the previous one, so Save and Back act on
        // the IP field of the most recently built screen.
        clientIpField = new ClientIpField(this);
        obj = new TextInputField(clientIpField, "Client IP address:");
        ((TextInputField) (obj)).setText("clientIPAddress");
        ((TextInputField) (obj)).setInputMode(KeyMapper.DIGIT_MODE);
        ((TextInputField) (obj)).setImages(Picture.loadPicture("/widgets/textbox_bg.png"), Picture.loadPicture("/widgets/textbox_bg_highlighted.png"));
        layoutcontainer.addChild(((Widget) (obj)));
        // Save is offered only while SaveEnabledCheck sees unsaved changes; Back reverts the IP
        // field and leaves the screen.
        Command2 command2 = new Command2(Localisation.translate("command.save"), 6, 0, new SaveSettingsAction(this));
        command2.setCondition(new SaveEnabledCheck(this));
        layoutcontainer.addDetail(command2);
        Command2 command2_1 = new Command2(Localisation.translate("command.back"), 9, 0, new BackAction(this));
        layoutcontainer.addDetail(command2_1);
        threeslotlayout.setSlotTwo(layoutcontainer);
        // This name matches the id the factory registers this builder under, and the
        // HeaderFooterScreen copies it.
        threeslotlayout.setName("SETTINGS_SERVER");
        return new HeaderFooterScreen(threeslotlayout);
    }

    /**
     * Wraps a text label and its toggle into a radio-style row with ticked and unticked icons,
     * label backgrounds and the localised select title on its button.
     */
    private SelectableToggle createOption(String s, Toggle toggle)
    {
        SelectableToggle selectabletoggle = new SelectableToggle(ScreenFactory.createScreen(s), toggle, Picture.fromImage(ImageUtils.loadCached("/icons/radio_ticked.png")), Picture.fromImage(ImageUtils.loadCached("/icons/radio_unticked.png")));
        selectabletoggle.setImages(Picture.loadPicture("/icons/label_bg.png"), Picture.loadPicture("/icons/label_bg_highlighted.png"));
        selectabletoggle.getButton().setTitleModel(new SelectCommandLabel(this));
        return selectabletoggle;
    }

    static ClientIpField getClientIpField(ServerSettingsScreenBuilder serversettingsscreenbuilder)
    {
        return serversettingsscreenbuilder.clientIpField;
    }

    /**
     * Returns the value just assigned, so callers may use the assignment inline.
     */
    static boolean setChanged(ServerSettingsScreenBuilder serversettingsscreenbuilder, boolean flag)
    {
        return serversettingsscreenbuilder.changed = flag;
    }

    static ProtocolOption getSelectedOption(ServerSettingsScreenBuilder serversettingsscreenbuilder)
    {
        return serversettingsscreenbuilder.selectedOption;
    }

    static boolean isChanged(ServerSettingsScreenBuilder serversettingsscreenbuilder)
    {
        return serversettingsscreenbuilder.changed;
    }

    static ProtocolOption setSelectedOption(ServerSettingsScreenBuilder serversettingsscreenbuilder, ProtocolOption protocoloption)
    {
        return serversettingsscreenbuilder.selectedOption = protocoloption;
    }

    private ProtocolOption selectedOption;
    private ClientIpField clientIpField;
    private boolean changed;
}

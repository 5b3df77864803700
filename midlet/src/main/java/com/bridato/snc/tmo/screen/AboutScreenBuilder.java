/*
 * Builds the about screen: a header with the translated title and header picture, then a body
 * holding a logo panel above centred, translated about text, all inside the shared header and
 * footer frame.
 */
package com.bridato.snc.tmo.screen;

import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.ui.image.Picture;
import com.bridato.snc.tmo.engine.UploadManager;
import com.bridato.ui.ScreenFactory;
import com.bridato.ui.WidgetGroup;
import com.bridato.menu.LayoutContainer;
import com.bridato.menu.ScrollContainer;
import com.bridato.menu.ThreeSlotLayout;
import com.bridato.ui.widget.ItemList;

public final class AboutScreenBuilder implements ScreenBuilder
{
    public WidgetGroup createScreen(UploadManager uploadmanager)
    {
        ThreeSlotLayout threeslotlayout = new ThreeSlotLayout();
        threeslotlayout.setName("ABOUT");
        threeslotlayout.setSlotOne(ScreenFactory.createStyledScreen("lblAboutScreen", Localisation.translate("about.title"), Picture.loadPicture("/content_header.png")));
        LayoutContainer layoutcontainer = new LayoutContainer();
        Picture picture = Picture.loadPicture("/bridato.png");
        layoutcontainer.addChild(ScreenFactory.createPanel(picture));
        ItemList itemlist = ScreenFactory.createScreen(Localisation.translate("about.text"));
        itemlist.setCentered(true);
        layoutcontainer.addChild(itemlist);
        // The logo and text go into a scroll container, so content taller than the middle slot can
        // still be reached.
        threeslotlayout.setSlotTwo(new ScrollContainer(layoutcontainer));
        // The finished layout becomes the middle slot of a HeaderFooterScreen, which adds the
        // application title bar and the tiled footer.
        return new HeaderFooterScreen(threeslotlayout);
    }
}

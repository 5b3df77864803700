/*
 * Frames a content widget in three slots: a centred, non-wrapping title bar with the translated
 * application title in bold white over a header icon, the widget itself in the middle, and a tiled
 * footer picture at the bottom.
 */
package com.bridato.snc.tmo.screen;

import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.ui.color.ColorRegistry;
import com.bridato.snc.ui.image.Picture;
import com.bridato.ui.ScreenFactory;
import com.bridato.ui.TextFont;
import com.bridato.ui.Widget;
import com.bridato.menu.ThreeSlotLayout;
import com.bridato.ui.widget.ItemList;
import com.bridato.ui.widget.TiledBackground;

public final class HeaderFooterScreen extends ThreeSlotLayout
{
    public HeaderFooterScreen(Widget widget)
    {
        ItemList itemlist = ScreenFactory.createScreenWithTitle("lbScreen", Localisation.translate("application.title"));
        itemlist.setMeasurer(TextFont.createBoldMedium());
        itemlist.setNormalColor(ColorRegistry.getColor("white"));
        itemlist.setIcon(Picture.loadPicture("/tmo_screen_header.png"));
        itemlist.setIconCentered(true);
        itemlist.setCentered(true);
        itemlist.setWrapping(false);
        setSlotOne(itemlist);
        setSlotTwo(widget);
        // The frame takes the inner widget's name, so the wrapped screen keeps being identified by
        // that name.
        setName(widget.getName());
        Picture picture = Picture.loadPicture("/tmo_screen_footer.png");
        setSlotThree(new TiledBackground(picture));
    }
}

package com.bridato.ui;

import com.bridato.snc.a.stringvalue.MutableStringValue;
import com.bridato.snc.ui.color.ColorRegistry;
import com.bridato.snc.ui.image.Picture;
import com.bridato.ui.widget.ImageBackground;
import com.bridato.ui.widget.ItemList;

/**
 * Builds the labels, headers and picture panels the screens are made of.
 */
public final class ScreenFactory {

    public static ItemList createScreen(String text) {
        ItemList itemList = new ItemList();
        itemList.setText(new MutableStringValue(text));
        return itemList;
    }

    public static ItemList createScreenWithTitle(String name, String text) {
        ItemList itemList = createScreen(text);
        itemList.setName(name);
        return itemList;
    }

    // A one-line bold white title centred on the picture, which is tiled across the width.
    public static ItemList createStyledScreen(String name, String text, Picture picture) {
        ItemList itemList = createScreenWithTitle(name, text);
        itemList.setMeasurer(TextFont.createBoldSmall());
        itemList.setNormalColor(ColorRegistry.getColor("white"));
        itemList.setIcon(picture);
        itemList.setIconCentered(true);
        itemList.setCentered(true);
        itemList.setWrapping(false);
        return itemList;
    }

    public static Widget createPanel(Picture picture) {
        return new ImageBackground(picture);
    }
}

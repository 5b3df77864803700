/*
 * Builds the splash screen: the splash picture in the middle slot on the splash background colour,
 * plus one command that moves on to the upload activity screen through the controller.
 */
package com.bridato.snc.tmo.screen;

import com.bridato.snc.ui.color.ColorRegistry;
import com.bridato.snc.ui.image.Picture;
import com.bridato.snc.tmo.TmoClientController;
import com.bridato.ui.ScreenFactory;
import com.bridato.ui.WidgetGroup;
import com.bridato.ui.command.Command2;
import com.bridato.menu.ThreeSlotLayout;

public final class SplashScreenBuilder
{
    public SplashScreenBuilder()
    {
    }

    public WidgetGroup createSplashScreen(TmoClientController tmoclientcontroller)
    {
        ThreeSlotLayout threeslotlayout = new ThreeSlotLayout();
        threeslotlayout.setName("SPLASH_SCREEN");
        threeslotlayout.setSlotTwo(ScreenFactory.createPanel(Picture.loadPicture("/splashscreen.png")));
        // The same colour is passed for both backgrounds, so the screen shows one uniform
        // backdrop.
        threeslotlayout.setBackgrounds(ColorRegistry.getColor("splashBackground"), ColorRegistry.getColor("splashBackground"));
        // The command label is a single space, so it shows no visible text; running it asks the
        // controller to show UPLOAD_ACTIVITY.
        Command2 command2 = new Command2(" ", 8, 0, new UploadActivityAction(this, tmoclientcontroller));
        threeslotlayout.addDetail(command2);
        return threeslotlayout;
    }
}

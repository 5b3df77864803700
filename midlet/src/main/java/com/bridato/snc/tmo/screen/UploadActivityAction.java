/*
 * Action behind the splash screen command. It asks the controller to show UPLOAD_ACTIVITY, the id
 * under which the fullscreen factory registers the upload screen.
 */
package com.bridato.snc.tmo.screen;

import com.bridato.snc.tmo.TmoClientController;
import com.bridato.ui.command.Action;

final class UploadActivityAction implements Action
{

    UploadActivityAction(SplashScreenBuilder splashscreenbuilder, TmoClientController tmoclientcontroller)
    {
        application = tmoclientcontroller;
    }

    public void run()
    {
        application.showApplicationScreen("UPLOAD_ACTIVITY");
    }

    private final TmoClientController application;
}

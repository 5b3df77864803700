/*
 * Contract for screens the fullscreen factory builds on demand, each given the upload manager.
 */
package com.bridato.snc.tmo.screen;

import com.bridato.snc.tmo.engine.UploadManager;
import com.bridato.ui.WidgetGroup;

public interface ScreenBuilder
{
    WidgetGroup createScreen(UploadManager uploadmanager);
}

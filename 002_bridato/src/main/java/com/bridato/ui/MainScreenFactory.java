package com.bridato.ui;

import com.bridato.a.menu.CommandMenuScreen;
import com.bridato.a.menu.GestureMenuScreen;
import com.bridato.a.menu.MenuScreen;
import com.bridato.a.popup.ErrorPopupScreen;
import com.bridato.a.popup.PopupErrorController;
import com.bridato.a.popup.PopupFactory;
import com.bridato.snc.a.config.AppProperties;
import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.core.repaint.RepaintManager;
import com.bridato.ui2.SliderView;

/**
 * Builds the canvas with its menu screen (touch, fixed-height command bar or soft-key bar), the
 * popup in slot 4 and the error popup in slot 3, and makes it the repaint target.
 */
public final class MainScreenFactory {

    public static MainCanvas createMainCanvas() {
        MainCanvas canvas = new MainCanvas();
        MenuScreen menuScreen;
        if (AppProperties.isTrue("touchscreen")) {
            menuScreen = new GestureMenuScreen();
        } else if (AppProperties.getIntOrDefault("commandMenuHeight", -1) >= 0) {
            menuScreen = new CommandMenuScreen();
        } else {
            menuScreen = new MenuScreen();
        }
        canvas.setLayer(0, menuScreen);
        ErrorPopupScreen errorScreen = new ErrorPopupScreen();
        SliderView errorStack = new SliderView();
        errorStack.setChild(0, errorScreen);
        PopupErrorController errors = new PopupErrorController(canvas, errorStack, errorScreen);
        EventBus.addListener("SHOW_ERROR", errors);
        EventBus.addListener("SHOW_ERROR_WITH_TRANSPARENT_BACKGROUND", errors);
        EventBus.addListener("HIDE_ERROR", errors);
        EventBus.addListener("SHOW_ALERT", errors);
        canvas.setLayer(3, errorStack);
        canvas.setLayer(4, PopupFactory.createPopup(canvas));
        EventBus.addListener("REPAINT", canvas);
        RepaintManager.getInstance().setRepaintTask(canvas);
        return canvas;
    }
}

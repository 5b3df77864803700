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
 * popup in slot 4 and the error popup in slot 3, each in a menu screen of its own so that its
 * commands get the soft keys, and makes it the repaint target.
 */
public final class MainScreenFactory {

    public static MainCanvas createMainCanvas() {
        MainCanvas canvas = new MainCanvas();
        canvas.setLayer(0, createMenuScreen());
        ErrorPopupScreen errorScreen = new ErrorPopupScreen();
        SliderView errorStack = new SliderView();
        errorStack.setChild(0, errorScreen);
        PopupErrorController errors = new PopupErrorController(canvas, errorStack, errorScreen);
        EventBus.addListener("SHOW_ERROR", errors);
        EventBus.addListener("SHOW_ERROR_WITH_TRANSPARENT_BACKGROUND", errors);
        EventBus.addListener("HIDE_ERROR", errors);
        EventBus.addListener("SHOW_ALERT", errors);
        MenuScreen errorMenu = createMenuScreen();
        errorMenu.setRootWidget(errorStack);
        canvas.setLayer(3, errorMenu);
        MenuScreen popupMenu = createMenuScreen();
        popupMenu.setRootWidget(PopupFactory.createPopup(canvas));
        canvas.setLayer(4, popupMenu);
        EventBus.addListener("REPAINT", canvas);
        RepaintManager.getInstance().setRepaintTask(canvas);
        return canvas;
    }

    private static MenuScreen createMenuScreen() {
        if (AppProperties.isTrue("touchscreen")) {
            return new GestureMenuScreen();
        } else if (AppProperties.getIntOrDefault("commandMenuHeight", -1) >= 0) {
            return new CommandMenuScreen();
        }
        return new MenuScreen();
    }
}

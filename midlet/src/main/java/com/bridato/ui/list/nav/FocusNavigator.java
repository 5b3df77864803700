package com.bridato.ui.list.nav;

import com.bridato.ui.WidgetGroup;

/**
 * Moves the focus of a group to the previous (key 1) or next (key 6) focusable child once the
 * current child has not used the key.
 */
public final class FocusNavigator {

    /** Returns 0 when the key was used, else the key for the group's parent. */
    public final int navigate(WidgetGroup group, int keyCode) {
        int result = group.getCurrent().mapKeyCode(keyCode);
        if (result == 0) {
            return 0;
        }
        int step = result == 1 ? -1 : result == 6 ? 1 : 0;
        if (step == 0) {
            return result;
        }
        for (int i = group.currentIndex() + step; i >= 0 && i < group.childCount(); i += step) {
            if (group.getChild(i).isFocusable()) {
                group.setCurrentIndex(i);
                return 0;
            }
        }
        return result;
    }
}

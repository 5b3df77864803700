/*
 * Builds the standard OK and Cancel commands with translated titles, both of kind 0; OK gets
 * priority 7, which findDefault accepts, and Cancel priority 3, which findSpecial accepts.
 */
package com.bridato.ui.command;

import com.bridato.snc.localisation.Localisation;

public final class CommandFactory {
    public static Command2 createOkCommand(Action action) {
        return new Command2(Localisation.translate("command.ok"), 7, 0, action);
    }

    public static Command2 createCancelCommand(Action action) {
        return new Command2(Localisation.translate("command.cancel"), 3, 0, action);
    }
}

/*
 * Title model that gives each radio option's button the translated select label, looked up again
 * on every read.
 */
package com.bridato.snc.tmo.screen;

import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.a.stringvalue.AbstractStringValue;

final class SelectCommandLabel extends AbstractStringValue
{

    SelectCommandLabel(ServerSettingsScreenBuilder settingsscreenbuilder)
    {
    }

    public String getValue()
    {
        return Localisation.translate("command.select");
    }
}

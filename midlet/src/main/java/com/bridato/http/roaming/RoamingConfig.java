/*
 * Exposes roaming settings through static methods. The static instance is an EmptyRoamingConfig,
 * so getDefaultOperatorName returns an empty string. Both roaming checks return true without
 * consulting any property.
 */
package com.bridato.http.roaming;

import com.bridato.snc.a.config.AppProperties;

public abstract class RoamingConfig {
    /**
     * This is the only assignment, so the default operator name always comes from
     * EmptyRoamingConfig.
     */
    private static RoamingConfig instance = new EmptyRoamingConfig();

    protected RoamingConfig(String operatorName) {
        // the roaming properties are read but their values are not kept
        if (!AppProperties.getString("roaming.property").equals("")) {
            String roamingPropertyName = AppProperties.getString("roaming.property");
            AppProperties.getString(roamingPropertyName).equals("");
        }

        AppProperties.getString("roaming.domestic");
        AppProperties.getString("roaming.nondomestic");
        AppProperties.getString("roaming.international");
        AppProperties.getString("roaming.noninternational");
    }

    public static boolean isDomesticRoaming() {
        return true;
    }

    public static boolean isInternationalRoaming() {
        return true;
    }

    public static String getDefaultOperatorName() {
        return instance.getOperatorName();
    }

    public abstract String getOperatorName();

}

/*
 * Builds a lowercased "platform/model" string from two system properties once at class load. It
 * then maps that string to a small numeric vendor code and also exposes the device locale.
 */
package com.bridato.snc.util;

import com.bridato.snc.log.Logger;

public final class Platform {
    private static String platform;
    static {
        String pl = System.getProperty("microedition.platform");
        String model = System.getProperty("device.model");
        // A missing platform property makes the whole string "null" whatever the model is; a
        // missing model gives "<platform>/null".
        platform = pl == null ? "null" :
            (new StringBuffer())
                .append(pl)
                .append('/')
                .append(model == null ? "null" : model)
                .toString()
                .toLowerCase(); 
    }

    // Maps the platform string to a vendor code, 0 when unknown
    public static int getPlatformType() {
        Logger.log("Platform = " + platform);
        // Codes come from substring tests in a fixed order that also search the model part, so the
        // first matching test wins; a string matching none returns 0.
        if (platform.equals("null")) {
            return 0;
        } else
        if (platform.indexOf("ericsson") != -1) {
            return 1;
        } else
        if (platform.indexOf("nokia") != -1) {
            return 2;
        } else
        if (platform.indexOf("moto") != -1) {
            return 3;
        } else
        if (platform.indexOf("sams") != -1) {
            return 4;
        } else
        if (platform.indexOf("lg") != -1) {
            return 5;
        } else
        if (platform.indexOf("sie") != -1) {
            return 6;
        } else 
        if (platform.indexOf("pana") != -1) {
            return 7;
        } else
        if (platform.indexOf("rim wireless") != -1) {
            return 8;
        } else
        if (platform.indexOf("sunmicrosystems_wtk") != -1) {
            return 9;
        } else
        if (platform.indexOf("pantech") != -1) {
            return 10;
        }
        return 0;
    }
    
    public static String getLocale() {
        // Yields null when the property is unset.
        return System.getProperty("microedition.locale");
    }
}

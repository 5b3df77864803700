/*
 * A RoamingConfig with an empty operator name, used as RoamingConfig's static instance.
 */
package com.bridato.http.roaming;

public final class EmptyRoamingConfig extends RoamingConfig {
    public EmptyRoamingConfig() {
        super("");
    }

    public final String getOperatorName() {
        return "";
    }
}

/*
 * Builds the ancillary update URL from the service site root, a two-letter country code and the
 * stored update version, then fetches it through a ServiceHttpClient and returns the response
 * text. The country comes from the updates.country app property when set, and otherwise from the
 * prefix of the SMSC number the platform reports.
 */
package com.bridato.snc.app.update.strategy;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.a.config.AppProperties;
import com.bridato.snc.log.Logger;
import com.bridato.snc.protocol.ServiceHttpClient;
import com.bridato.snc.settings.SettingsStore;

/**
 * Builds the ancillary update URL and fetches its content
 *
 */
public final class AncillaryUrlBuilder {
    private final ServiceHttpClient serviceClient;

    public AncillaryUrlBuilder(HttpConnector httpConnector) {
        serviceClient = new ServiceHttpClient(httpConnector,"ancillaryUpdate");
    }

    /**
     * Returns the fetched text, not the URL. For root "base", an SMSC of "+44..." and no stored
     * version, it requests "base/uk?version=0".
     */
    public String buildUrl() {
        StringBuffer url = new StringBuffer();

        String siteRoot = serviceClient.siteRoot();
        // A slash is added only when missing, so the country code becomes its own path segment.
        if (!siteRoot.endsWith("/")) {
            siteRoot = siteRoot + "/";
        }

        url.append(siteRoot);

        //Choose the right country code
        if (AppProperties.hasProperty("updates.country")) {
            url.append(AppProperties.getString("updates.country"));
        } else {
            // This is the standard wireless messaging system property, and it is null when the
            // device does not report it.
            String smscMsisdn = System.getProperty("wireless.messaging.sms.smsc");

            Logger.log("smscMsisdn: " + smscMsisdn);

            // Numbers that match no prefix fall back to "ie", while a null property gives "us".
            String countryCode = "ie";
            if (smscMsisdn == null) {
                countryCode = "us";
            } else if (smscMsisdn.startsWith("+1") || smscMsisdn.startsWith("001")) {
                countryCode = "us";
            } else if (smscMsisdn.startsWith("+44") || smscMsisdn.startsWith("0044")) {
                countryCode = "uk";
            } else if (smscMsisdn.startsWith("+33") || smscMsisdn.startsWith("0033")) {
                countryCode = "fr";
            } else if (smscMsisdn.startsWith("+49") || smscMsisdn.startsWith("0049")) {
                countryCode = "de";
            } else if (smscMsisdn.startsWith("+39") || smscMsisdn.startsWith("0039")) {
                countryCode = "it";
            } else if (smscMsisdn.startsWith("+34") || smscMsisdn.startsWith("0034")) {
            	countryCode = "es";
            } else if (smscMsisdn.startsWith("+353") || smscMsisdn.startsWith("00353")) {
               	countryCode = "ie";
            } else if (smscMsisdn.startsWith("+35") || smscMsisdn.startsWith("0035")) {
            	countryCode = "pt";
            }
            url.append(countryCode);
        }

        String version = SettingsStore.getInstance().getString("update.version");
        // An unset version reads as empty and is sent as "0".
        if (version.length() == 0) {
            version="0";
        }

        //Append version number
        url.append("?version="+version);
        return serviceClient.getText(url.toString());
    }
}

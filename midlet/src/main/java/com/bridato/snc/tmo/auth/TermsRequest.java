package com.bridato.snc.tmo.auth;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.a.recordstore.RmsStorage;
import com.bridato.snc.settings.AppSettings;
import com.bridato.snc.settings.SettingsStore;
import com.bridato.snc.c.c.b.sync.RegistrationClient;
import com.bridato.snc.upload.UploadManager;

/**
 * A request that sends the client IP address and accepts the terms and conditions.
 */
public final class TermsRequest extends RegistrationClient {

    /**
     * Constructor.
     * @param conn The http connector.
     */
    public TermsRequest(HttpConnector conn) {
        super(conn);
    }

    /**
     * Returns the auth URL of the base class.
     * @return The auth URL.
     */
    protected final String getAuthUrl() {
        return super.getAuthUrl();
    }

    /**
     * If an IP address is not found in the settings, then the default
     * 127.0.0.1 is stored, saved and used instead.
     * @return The request body.
     */
    protected final String getBody() {
        SettingsStore store = SettingsStore.getInstance();
        String ipAddress = store.getString("identity");

        // The fallback is stored and saved so that later bodies send the same address without
        // taking this branch again.
        if ((ipAddress == null) || ipAddress.equals("")) {
            ipAddress = "127.0.0.1";
            SettingsStore.getInstance().put("identity", ipAddress);
            AppSettings settings = new AppSettings(RmsStorage.getInstance(), SettingsStore.getInstance());
            settings.save();
        }

        StringBuffer body = new StringBuffer();

        body.append("ip=");
        body.append(ipAddress);
        body.append("&tandc=true");

        return body.toString();
    }


    /**
     * Parses the response from the webserver.
     */
    protected final void handleResponse(UploadManager uploadManager, String response) {
        SngErrorHandler errHandler = new SngErrorHandler(uploadManager);
        // Errors are checked first. parse throws ServerException when the response carries an
        // error code, so auth data is only stored from a response without one.
        errHandler.parse(response);

        AuthDataHandler parser = new AuthDataHandler(uploadManager);
        parser.parseResponse(response);
    }

}

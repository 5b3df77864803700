package com.bridato.snc.c.c.b.sync;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.a.recordstore.RmsStorage;
import com.bridato.snc.log.Logger;
import com.bridato.snc.populator.CommunityPopulator;
import com.bridato.snc.protocol.ServiceHttpClient;
import com.bridato.snc.upload.UploadManager;
import com.bridato.snc.util.StringUtils;

/**
 * Loads the user's social networks (the communities list) from the gateway, keeps the reply as
 * the stored Communities.xml and fills the registry from it.
 */
public final class SocialNetworkSync {

    private ServiceHttpClient client;

    public SocialNetworkSync(HttpConnector connector) {
        this.client = new ServiceHttpClient(connector, "snsAuth");
    }

    public final void loadSocialNetworks(UploadManager registry) {
        String url = new StringBuffer().append(client.siteRoot()).append("/sng/user/")
                .append(registry.getTag()).append("/sns").toString();
        Logger.log("Loading social networks from " + url);
        String xml = client.getText(url);
        RmsStorage.getInstance().write("Communities.xml", StringUtils.toUtf8Bytes(xml));
        new CommunityPopulator(RmsStorage.getInstance()).populate(registry);
    }
}

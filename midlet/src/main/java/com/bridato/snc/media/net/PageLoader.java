/*
 * Fetches one page of a media list's Atom feed over HTTP and parses it into a Vector of items. The
 * request goes to the list's getName value with its query removed, carrying a 1-based pageNum,
 * pageSize and the shared MediaList.sortOrder.
 */
package com.bridato.snc.media.net;

import com.bridato.http.client.HttpConnector;
import com.bridato.http.client.UrlUtils;
import com.bridato.snc.media.cache.MediaList;
import com.bridato.snc.app.media.feed.AtomFeedParser;
import com.bridato.snc.protocol.ServiceHttpClient;
import com.bridato.snc.util.ConnectionUtils;
import com.bridato.snc.log.Logger;

import java.io.InputStream;
import java.util.Vector;

public final class PageLoader {
    private final ServiceHttpClient client;
    private MediaList list;

    public PageLoader(HttpConnector conn, MediaList myList) {
        this.list = myList;
        this.client = new ServiceHttpClient(conn, "mediaDetailsLoadPage");
    }

    /**
     * Loads the page at the given index.
     *
     * @param pageIndex page index.
     * @param pageSize  number of items in one page.
     * @return list of parsed media items.
     */
    public final Vector loadPage(int pageIndex, int pageSize) {
        String stripQuery = UrlUtils.stripQuery(this.list.getName());
        // Page indices are 0-based here and 1-based on the wire: pageIndex 2 with size 20 sends
        // pageNum=3&pageSize=20&sort=newest.first by default.
        String str = "pageNum=" + (pageIndex + 1) + "&pageSize=" + pageSize + "&sort=" + MediaList.sortOrder;
        Logger.log("Sort parameter is: " + MediaList.sortOrder);
        InputStream inputStream = null;
        try {
            inputStream = this.client.getStream(stripQuery, str);
            Vector parse = new AtomFeedParser(this.list).parse(inputStream);
            ConnectionUtils.closeInputStream(inputStream);
            return parse;
        } finally {
            // Also runs when getStream or parse throws, so the stream is released before the
            // exception reaches the calling DownloadTask.
            ConnectionUtils.closeInputStream(inputStream);
        }
    }
}

/*
 * Shared placeholder that DownloadQueue returns when it has nothing at the requested position; it
 * is created on first use and starts with DownloadItem's empty defaults.
 */
package com.bridato.snc.download;

public final class EmptyDownloadItem extends DownloadItem {
    private EmptyDownloadItem() {
    }

    private static EmptyDownloadItem instance = null;

    public static EmptyDownloadItem getInstance() {
        if (instance == null) {
            instance = new EmptyDownloadItem();
        }
        return instance;
    }
}

/*
 * Coordinates downloads: it owns the queue and its XML persister, and its constructor starts a
 * DownloadWorker that takes items from the queue and calls back onDownloadComplete or
 * onDownloadFailed on the worker's thread. Both callbacks first take the item off the queue,
 * rewrite the saved list and fire DOWNLOAD_ADD_REMOVE. Then the first renames the finished .part
 * file to its final name, and the second deletes the partial file and shows an error.
 */
package com.bridato.snc.download;

import com.bridato.file.FileLister;
import com.bridato.http.client.HttpConnector;
import com.bridato.snc.util.StringUtils;
import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.log.Logger;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class DownloadManager {
	private DownloadListXml persister;
	private DownloadQueue queue;
	private FileLister fileSystem;
	private Vector listeners = new Vector();

	public DownloadManager(DownloadListXml persister, DownloadQueue queue, HttpConnector connector, 
			FileLister fileSystem) {
		new EmptyVectorHolder();
		this.persister = persister;
		this.queue = queue;
		this.fileSystem = fileSystem;
		// The worker is built and started here.
		new DownloadWorker(connector, this.queue, this, fileSystem).start();
	}

	private void removeDownload(DownloadItem item) {
		Logger.log(new StringBuffer().append("removing download - ").append(item.getMediaId()).toString());
		// The list is saved only when removal changed the queue, so an item already gone causes no
		// rewrite, but the event fires either way.
		if (queue.removeItem(item)) {
			saveQueue();
		}
		EventBus.fire("DOWNLOAD_ADD_REMOVE");
	}

	public final void saveQueue() {
		persister.writeDownloads(queue);
	}

	public final void onDownloadComplete(DownloadItem item) {
		Logger.log(new StringBuffer().append("Download complete + ").append(
				item.getMediaId()).toString());
		removeDownload(item);
		// try to get rid of the .part extension
		String base = item.getDownloadPath();
		base = base
				.substring(0, base.length() - DownloadItem.PART_EXTENSION.length());
		// try to get the correct mimeType extension
		String newName = base + "." + item.getMimeTypeName();
		// On a name collision it tries clip(0).mp4, clip(1).mp4 and so on, taking the first name
		// that does not exist.
		if (FileLister.exists(newName)) { // prev file exists. create a
											// new
											// name with integer increment
			int ct = 0;
			while (FileLister.exists(base 
					+ "(" + ct + ")" + "." + item.getMimeTypeName())) {
				ct++;
			}
			newName = base + "(" + ct + ")" + "."
					+ item.getMimeTypeName();
		}
		String oldpath = item.getDownloadPath();
		// FileConnection.rename takes a bare name in the same directory, not a full path, so only
		// the last segment is kept.
		newName = StringUtils.getLastSegment(newName);
		FileConnection fileConn = null;
		try {
			fileConn = (FileConnection) Connector.open(oldpath);
			fileConn.rename(newName);
			Logger.log(new StringBuffer().append(
					"Renamed file from: ").append(oldpath).append(
					"-> to: ").append(newName).toString());
		} catch (IOException e) {
			 // Only the message is kept; in the worker this lands in the catch-all that logs and
			 // rotates the queue, because the item has already left the queue.
			 throw new RuntimeException(e.getMessage());
		} finally {
			closeQuietly(fileConn);
		}
		notifyListeners(item);
		// Completion is announced after the rename, so listeners only see the item once its file
		// has its final name.
		EventBus.dispatch(new Event("EVENT_DOWNLOAD_COMPLETE", item));
	}

	private static void closeQuietly(FileConnection fileConn) {
		if (fileConn != null) {
			try {
				fileConn.close();
			} catch (IOException e) {
				Logger.log(new StringBuffer().append("close failed - ").append(e.getMessage()).toString());
			}
		}
	}

	private void notifyListeners(DownloadItem item) {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.elementAt(i);
		}
	}

	/**
	 * Removes the item and deletes any partial file before the error is shown, with the href and
	 * sns filled into the localised message.
	 */
	public final void onDownloadFailed(DownloadItem item) {
		removeDownload(item);
		String filePath = item.getDownloadPath();
		FileConnection fileConn = null;
		try {
			fileConn = (FileConnection) Connector.open(filePath);
			if (fileConn.exists()) {
				fileConn.delete();
			}
		} catch (IOException e) {
			 // As in onDownloadComplete, an IOException here surfaces as a RuntimeException
			 // carrying only its message.
			 throw new RuntimeException(e.getMessage());
		} finally {
			closeQuietly(fileConn);
		}
		EventBus.dispatch(new Event(
				"SHOW_ERROR_WITH_TRANSPARENT_BACKGROUND", Localisation
						.translateFormat("download.error",
								new String[] { item.getHref(), item.getSns() })));
	}
}

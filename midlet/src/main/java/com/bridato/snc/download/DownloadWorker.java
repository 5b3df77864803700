/*
 * Background thread that drains the download queue. It sleeps a second while the queue is empty;
 * otherwise it takes the head, resumes it if it has an eTag or starts it fresh, and reports the
 * outcome to the manager. Client errors and wrapped IOExceptions count as failures and drop the
 * item. Any other throwable is logged and the queue rotated, so the next item is tried.
 */
package com.bridato.snc.download;

import com.bridato.file.FileLister;
import com.bridato.http.client.HttpConnector;
import com.bridato.http.client.ProtocolException;
import com.bridato.snc.media.net.MediaDownloader;
import com.bridato.snc.util.ThreadUtils;
import com.bridato.snc.log.Logger;

// Used by DownloadManager.
public final class DownloadWorker extends Thread {
	private boolean running = false;
	private MediaDownloader processor;
	private DownloadQueue queue;
	private DownloadManager manager;

	public DownloadWorker(HttpConnector connector, DownloadQueue queue,
			DownloadManager manager, FileLister fileSystem) {
		this.queue = queue;
		this.manager = manager;
		this.processor = new MediaDownloader(connector, manager, fileSystem);
	}

	public final void run() {
		running = true;

		while (running) {
			if (queue.isEmpty()) {
				ThreadUtils.sleep(1000L);
			} else {
				DownloadItem item = queue.head();
				try {
					try {
						processor.setTask(item);
						if (item.hasETag()) {
							processor.resume(item);
						} else {
							processor.download(item);
						}
					} catch (ProtocolException e) {
						// Only 4xx statuses count as final: 404 drops the item via
						// onDownloadFailed, while 503 is rethrown and ends in a rotate, so it is
						// retried later; continue skips onDownloadComplete.
						if (e.getStatusCode() >= 400 && e.getStatusCode() < 500) {
							manager.onDownloadFailed(item);
							continue;
						} else {
							throw e;
						}
					} catch (RuntimeException e) {
						// Matched by message prefix; such a failure is handled like a client error
						// and the item is dropped.
						if (e.getMessage().startsWith("IOException:")) {
							// an IOException wrapped in a RuntimeException
							manager.onDownloadFailed(item);
							continue;
						} else {
							throw e;
						}
					}
					// Reached only when the transfer returned without an exception.
					manager.onDownloadComplete(item);
				} catch (Throwable e) {
					Logger.log(e.toString());
					// rotate the download queue so that the next download
					// is tried
					queue.rotate();
				}
			}
		}
	}
}

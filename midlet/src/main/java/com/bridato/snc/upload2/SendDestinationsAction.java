package com.bridato.snc.upload2;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.localmedia.LocalMedia;
import com.bridato.snc.sync.state.ItemInfo;
import com.bridato.snc.sync.state.RetryState;
import com.bridato.snc.upload.UploadManager;
import com.bridato.snc.protocol.ServiceHttpClient;
import com.bridato.snc.sharing.MediaSender;
import com.bridato.snc.log.Logger;

import java.util.Vector;

/**
 * Registers the upload destinations and the metadata for each file.
 */
public final class SendDestinationsAction implements UploadAction {
	/** The http connector. */
	private HttpConnector context;

	/** The http client for the data send. */
	private ServiceHttpClient sender;

	/** Was the transfer cancelled? */
	private boolean paused = false;

	/** The queue. */
	private UploadManager2 queue;

	/** The upload manager passed on to the media sender. */
	private UploadManager user;

	/**
	 * Constructor with http connector, queue and upload manager.
	 * 
	 * @param context an instance of HttpConnector
	 * @param queue the upload queue
	 * @param user the upload manager
	 */
	public SendDestinationsAction(HttpConnector context,
			UploadManager2 queue, final UploadManager user) {
		this.context = context;
		this.user = user;
		this.sender = new ServiceHttpClient(context,
				"sendUploadDestinationAndMetadataAction");
		this.queue = queue;
	}

	public void execute(LocalMedia item, UploadListener listener,
			UploadManager appStore) {
		// Cancellation is checked before the loop, before each destination and before the invite
		// send, so a cancel stops work at the next step boundary.
		if (paused) {
			return;
		}

		RetryState retry = item.getStatus();
		Vector destinations = retry.listEntryKeys();

		for (int i = 0; i < destinations.size(); i++) {
			if (paused) {
				return;
			}
			String destinationId = destinations.elementAt(i).toString();
			Logger.log("sendDestinations - " + destinationId);
			ItemInfo info = retry.getEntry(destinationId);
			String account = appStore.getItem(destinationId).getDescription();

			// Only loaded destinations without a batch id are sent, so one that already has a
			// batch id is skipped on a re-run.
			if (info.isLoaded() && !info.hasBatchId()) {
				String url;
				// With a folder the path ends in "/media/folder/" plus the folder; without one it
				// ends at "/media/folder".
				if (info.hasFolder()) {
					url = sender.siteRoot() + "/sng/user/"
							+ appStore.getTag() + "/sns/" + destinationId
							+ "/user/" + account + "/media/folder/"
							+ info.getFolder();
				} else {
					url = sender.siteRoot() + "/sng/user/"
							+ appStore.getTag() + "/sns/" + destinationId
							+ "/user/" + account + "/media/folder";
				}

				Logger.log("sendDestinations - url : " + url);

				new DestinationMetadataSender(context).sendDestinationMetadata(
						url, info, retry);

				// Persisted after each destination so progress made so far survives an
				// interruption part way through the loop.
				queue.persistQueue();
			}
		}

		if (paused) {
			return;
		}

		String[] sources = retry.getInviteEmails();
		String[] targets = retry.getInviteMsisdns();

		// Invites go out only when there is at least one email source or msisdn target.
		if (sources.length > 0 || targets.length > 0) {
			MediaSender sender = new MediaSender(HttpConnector.getInstance());

			sender.send(this.user, retry.getAccountId(), retry.getResult()
					.getUploadId(), sources, targets, retry.getInviteSubject(), retry
					.getInviteMessage());
		}

		// Status 4 is set only once every destination has a batch id; otherwise the status is left
		// as it is and a later run sends the rest.
		if (allDestinationsSent(retry, destinations)) {
			// DESTINATION_METADATA_SENT
			item.getStatus().setStatus(4);
			queue.persistQueue();
		}
	}

	/**
	 * Determine if all destinations have a batch id.
	 */
	private static boolean allDestinationsSent(RetryState retry,
			Vector destinations) {
		// An empty destination list counts as all sent.
		boolean allDestinationsSent = true;

		for (int i = 0; i < destinations.size(); i++) {
			String destinationId = destinations.elementAt(i).toString();
			ItemInfo destination = retry.getEntry(destinationId);

			if (!destination.hasBatchId()) {
				allDestinationsSent = false;
			}
		}

		return allDestinationsSent;
	}

	/**
	 * Set the action instance to paused. No more files will be uploaded.
	 */
	public void cancel() {
		// This only sets the flag that execute checks between steps.
		paused = true;
	}

	/**
	 * Set the action instance to be able to upload.
	 */
	public void clearCancel() {
		paused = false;
	}
}

/*
 * Action that inserts the item selected in the scroller back into the engine's uploader.
 */
package com.bridato.snc.tmo.ui;

import com.bridato.snc.localmedia.LocalMedia;
import com.bridato.snc.tmo.engine.UploadManager;
import com.bridato.ui.command.Action;
import com.bridato.menu.HorizontalScroller;

final class RetryCommand implements Action
{
	private final HorizontalScroller upload;
	private final UploadManager manager;

	RetryCommand(UploadScreenBuilder upScrnB, HorizontalScroller upload,
            UploadManager manager)
	{
		this.upload = upload;
		this.manager = manager;
	}

	public void run()
	{

		// The unchecked cast throws ClassCastException for a non-LocalMedia selection; the screen
		// pairs this action with CanRetryCondition, which tests that type.
		LocalMedia localMedia = ((LocalMedia) upload.getSelectedItem());
		manager.getEngine().getQueue().insertUpload(localMedia);

	}

}

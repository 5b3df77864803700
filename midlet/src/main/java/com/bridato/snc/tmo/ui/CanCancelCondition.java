/*
 * Enables Cancel only when the scroller's selected entry is a LocalMedia with progress below 1 and
 * a retryable status; any other selection, including none, gives false.
 */
package com.bridato.snc.tmo.ui;

import com.bridato.snc.localmedia.LocalMedia;
import com.bridato.ui.command.Condition;
import com.bridato.menu.HorizontalScroller;

final class CanCancelCondition implements Condition
{
	private final HorizontalScroller upload;

	/**
	 * Only the scroller is kept; the builder argument is not stored.
	 */
	CanCancelCondition(UploadScreenBuilder upScrnB, HorizontalScroller upload)
	{
		this.upload = upload;
	}

	public boolean check()
	{
		boolean result = false;
		Object item;

		if ((item = upload.getSelectedItem()) instanceof LocalMedia)
		{
			LocalMedia media;
			if ((media = (LocalMedia) item).getProgressFraction() >= 1)
			{
				// this item has been successfully sent to the server
				result = false;
			} else
			{
				if (media.getStatus().isRetryable())
				{
					// the user can cancel this item
					result = true;
				} else
				{
					result = false;
				}
			}
		}

		return result;
	}

}

/*
 * Enables Retry when the scroller's selected entry is a LocalMedia whose status reports
 * isAllFailed or isCancelled; any other selection, including none, gives false.
 */
package com.bridato.snc.tmo.ui;

import com.bridato.snc.localmedia.LocalMedia;
import com.bridato.ui.command.Condition;
import com.bridato.menu.HorizontalScroller;

final class CanRetryCondition implements Condition
{
	private final HorizontalScroller upload;

	CanRetryCondition(UploadScreenBuilder upScrnB, HorizontalScroller upload)
	{
		this.upload = upload;
	}

	public boolean check()
	{
		boolean result = false;
		Object item;

		if ((item = upload.getSelectedItem()) instanceof LocalMedia)
		{
			if (((LocalMedia) item).getStatus().isAllFailed()
					|| ((LocalMedia) item).getStatus().isCancelled())
			{
				result = true;
			}
		}

		return result;
	}

}

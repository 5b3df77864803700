/*
 * Creating it only calls NullUploadItem.getInstance() once, and it keeps nothing.
 */
package com.bridato.snc.app.update;

import com.bridato.snc.upload.NullUploadItem;
import com.bridato.snc.upload.UploadManager;

public final class UpdateBootstrap {
	/**
	 * @param uploadManager The uploadManager
	 */
	public UpdateBootstrap(UploadManager uploadManager) {
		NullUploadItem.getInstance();
	}

}

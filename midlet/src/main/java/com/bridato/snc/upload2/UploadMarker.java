/*
 * A Marker for an upload item, built from its runner, the item and a server fault.
 */
package com.bridato.snc.upload2;

import com.bridato.http.client.ServerFault;
import com.bridato.snc.localmedia.LocalMedia;
import com.bridato.snc.threads.Marker;

final class UploadMarker implements Marker {

    UploadMarker(UploadRunner runner, LocalMedia item, ServerFault serverFault) {
	}
}

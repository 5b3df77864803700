/*
 * A final subtype of ElementList that adds no members, so it behaves exactly like its parent.
 */
package com.bridato.snc.media.cache;

import com.bridato.snc.upload.ElementList;

public final class MediaItemStub extends ElementList {
}

/*
 * Returns the picture it was built with through the ImageProvider interface; ImageBackground wraps
 * its constructor picture in one.
 */
package com.bridato.ui.widget;

import com.bridato.snc.ui.image.ImageProvider;
import com.bridato.snc.ui.image.Picture;

final class FocusHolder implements ImageProvider {
    private final Picture picture;

    FocusHolder(ImageBackground background, Picture picture) {
        this.picture = picture;
    }

    public final Picture getPicture() {
        return this.picture;
    }
}

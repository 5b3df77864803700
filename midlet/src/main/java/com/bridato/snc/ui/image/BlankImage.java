/*
 * Zero-sized transparent Picture singleton whose image is /blank.png from the shared image cache.
 * Picture.loadPicture returns it when loading fails, and its fixed 0x0 size ignores the image's
 * real dimensions.
 */
package com.bridato.snc.ui.image;

import javax.microedition.lcdui.Image;

public final class BlankImage extends Picture {

    public boolean isTransparent() {

        return true;
    }

    @Override
    public Image getImage() {
        return ImageUtils.loadCached("/blank.png");
    }

    private static BlankImage instance;

    public static BlankImage getInstance(){
        if(instance==null){
            instance = new BlankImage();
        }
        return instance;
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

}

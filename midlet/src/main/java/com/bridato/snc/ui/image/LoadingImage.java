/*
 * Placeholder picture, loaded from /media_loading_main.png through the image cache, that reports
 * itself loading and transparent; getInstance shares one copy.
 */
package com.bridato.snc.ui.image;

public final class LoadingImage extends Picture {

    public LoadingImage() {
	    image = ImageUtils.loadCached("/media_loading_main.png");
    }
    public boolean isLoading(){
    return true;
    }
    public boolean isTransparent(){
        return true;
    }
    private static LoadingImage instance;
    public static Picture getInstance() {
	if(instance==null){
	    instance = new LoadingImage();	
	}
	return instance;
    }

}

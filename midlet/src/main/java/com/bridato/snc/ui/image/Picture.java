/*
 * Wraps a MIDP Image with transparency and loading flags that subclasses override. Width and
 * height come from getImage, so a subclass that overrides getImage changes them too.
 */
package com.bridato.snc.ui.image;

import javax.microedition.lcdui.Image;

public class Picture {
    Image image;

    public Image getImage(){
        return image;
    }
    public static Picture fromImage(Image img){
        Picture picture = new Picture();
        picture.image = img;
        return picture;
    }
    public boolean isTransparent(){
    return false;
    }
    public int getWidth(){
	return getImage().getWidth();	
    }
    public int getHeight(){
	return getImage().getHeight();	
    }
    /**
     * Any Throwable, including the Error that loadCached raises for a missing resource, yields the
     * BlankImage singleton.
     */
    public static Picture loadPicture(String str){
        try {
            return fromImage(ImageUtils.loadCached(str));
        } catch (Throwable e) {
            return BlankImage.getInstance();
        }
    }
    public boolean isLoading(){
    return false;
    }
}

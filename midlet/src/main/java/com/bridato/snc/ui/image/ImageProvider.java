/*
 * Lets any object hand out a Picture through one method.
 */
package com.bridato.snc.ui.image;

public interface ImageProvider {

    public Picture getPicture();
    
}

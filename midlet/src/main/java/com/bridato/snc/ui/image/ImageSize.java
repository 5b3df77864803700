/*
 * Width and height pair compared by value; ImageUtils reads the package-private fields directly
 * when computing scaled sizes.
 */
package com.bridato.snc.ui.image;

public final class ImageSize {

	int width;	
	int height;

	public ImageSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
	public boolean equals(Object obj) {
		if(obj instanceof ImageSize) {
			return ((ImageSize)obj).width == width && ((ImageSize)obj).height == height;
		}
		return false;
	}

        public String toString() {
            return "ImageSize : "+width+","+height;
        }

}

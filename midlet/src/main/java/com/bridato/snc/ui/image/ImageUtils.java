/*
 * Loads, caches, builds and resizes MIDP images. loadCached keeps a bounded table of images keyed
 * by resource path and evicts them in load order. scaleImage does nearest-neighbour resizing in
 * two passes. fitInside, shrinkToFit and scaleAndCrop each choose a target size and delegate to
 * scaleImage, with computeFitSize supplying aspect-preserving dimensions.
 */
package com.bridato.snc.ui.image;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.bridato.snc.ui.color.Color;

public final class ImageUtils {
    private static Hashtable imageCache = new Hashtable();
    private static Hashtable weakReferenceCache = new Hashtable();
    //the maximum number of images kept in the cache
    private static int availableResources = 40;
    /**
     * Holds paths in load order and is used as a queue, removing from index 0; cache hits do not
     * reorder it.
     */
    private static Stack cacheOrder = new Stack();
    public static Image loadCached(String str){
    try {
	
	// Eviction runs before a load, so after a miss the cache can hold availableResources plus one
	// images.
	while(cacheOrder.size()>availableResources){
	    String fileName = cacheOrder.elementAt(0).toString();
	    imageCache.remove(fileName);
        cacheOrder.removeElementAt(0);
    }
	
	if(!imageCache.containsKey(str)){
	    // Image.createImage throws IOException for a missing resource, which the catch turns into
	    // an Error naming the path.
	    Image img = Image.createImage(str);
	    imageCache.put(str,img);
        cacheOrder.push(str);
        
	}
	return (Image)imageCache.get(str);
    } catch (IOException e) {
	throw new Error("Cannot create image at "+str+" : "+e);
    }
    }
    public static Image createFilledImage(int width, int height, Color color,int alpha){
        final int paddedColor[] = new int[width*height];
        final int colorRgb = color.toRgb();
        for(int index = 0; index < paddedColor.length; index++){
        	// alpha is given in percent
        	int alphaValue = (int)(255.0 * alpha / 100.0);
            // The percentage becomes 0–255 by truncation, so 50 gives 127 and 100 gives 255. That
            // value fills the top byte above color.toRgb().
            paddedColor[index] = (alphaValue <<24)+colorRgb; 
        }
        // With processAlpha set to true, the alpha byte of each pixel is honoured.
        return Image.createRGBImage(paddedColor, width, height, true);
    }
     /**
     * Loads an image from a stream.
     * 
     * @param stream
     *            the stream.
     * @return the image loaded.
     */
    public static Image loadFromStream(final InputStream stream) {
        try {
            return Image.createImage(stream);
        } catch (IOException e) {
            throw new RuntimeException("Cannot create image :" + e.getMessage());
        }
    }
    
    public static Image scaleImage(Image source, int width, int height) {
		int x, y;
		final int srcWidth = source.getWidth();
		final int srcHeight = source.getHeight();
		// first pass scales the width, second pass the height
		Image widthScaled = Image.createImage(width, srcHeight);
		// The step is source pixels per target pixel in 16.16 fixed point, starting half a step in
		// so each pixel is sampled at its centre. Scaling 100 to 50 gives a step of 131072 (2.0),
		// so target columns take source columns 1, 3, 5 and so on.
		Graphics g = widthScaled.getGraphics();
		int numPixels = (srcWidth << 16) / width;
		int xPos = numPixels / 2;
		for (x = 0; x < width; x++) {
			g.setClip(x, 0, 1, srcHeight);
			int nx = xPos >> 16;
			// With the clip one column wide, drawing the source shifted by x - nx places source
			// column nx at target column x.
			g.drawImage(source,x - nx,0,Graphics.LEFT | Graphics.TOP);
			xPos += numPixels;
		}
		Image image2 = Image.createImage(width, height);
		g = image2.getGraphics();
		numPixels = (srcHeight << 16) / height;
		int yPos = numPixels / 2;
		for (y = 0; y < height; y++) {
			g.setClip(0, y, width, 1);
			int ny = yPos >> 16;
			// The same sampling applied to rows, reading the width-scaled intermediate rather than
			// the source.
			g.drawImage(widthScaled,0,y - ny,Graphics.LEFT | Graphics.TOP);
			yPos += numPixels;
		}
		return image2;
	}
   
   
    public static Image fitInside(Image image, int maxWidth, int maxHeight) {
    	// May enlarge as well as shrink, since computeFitSize fills the target width first.
    	ImageSize imageSize = new ImageSize(image.getWidth(), image.getHeight());
    	ImageSize maxDest = new ImageSize(maxWidth, maxHeight);
    	ImageSize destSize = computeFitSize(imageSize, maxDest);
        return scaleImage(image, destSize.width, destSize.height);
    }
    
    public static Image shrinkToFit(Image image, int maxWidth, int maxHeight) {
    	ImageSize imageSize = new ImageSize(image.getWidth(), image.getHeight());
    	ImageSize maxDest = new ImageSize(maxWidth, maxHeight);
    	
    	// Each bound the image already meets is replaced by its own size so that side is not
    	// enlarged. For example, 100x300 into 200x150 uses 100x150, and computeFitSize then gives
    	// 50x150.
    	if(image.getWidth() <= maxWidth && image.getHeight() <= maxHeight) {
    		return image;
    	}
    	else if(image.getWidth() <= maxWidth && image.getHeight() >= maxHeight) {
    		maxDest = new ImageSize(image.getWidth(), maxHeight);
    	}
    	else if(image.getWidth() > maxWidth && image.getHeight() < maxHeight) {
    		maxDest = new ImageSize(maxWidth, image.getHeight());
    	}
    	
    	ImageSize destSize = computeFitSize(imageSize, maxDest);
        return scaleImage(image, destSize.width, destSize.height);
    }
    
    public static Image scaleAndCrop(Image image, int width, int height) {
    	// An image already at the requested size is returned itself, not copied.
    	if(image.getHeight() == height && image.getWidth() == width) {
    		return image;
    	}
        Image scaledImage;
        // Images taller in proportion than the target are scaled to the target width and others to
        // the target height; then the centre is cropped. 200x400 to 100x100 scales to 100x200 and
        // crops from y 50; 100x100 to 200x50 scales to 200x200 and crops from y 75.
        if(image.getHeight() * width > image.getWidth() * height) {
            scaledImage = scaleImage(image, width,image.getHeight()*width/image.getWidth());
        } else {
            scaledImage = scaleImage(image, image.getWidth()*height/image.getHeight(),height);
        }
        
        // One scaled side equals the target and the other is at least the target, so the crop
        // comes out at the requested size. Math.max below keeps the offsets from going negative.
        int cropHeight = Math.min(scaledImage.getHeight(), height);
        int cropWidth = Math.min(scaledImage.getWidth(), width);
        Image croppedImage = Image.createImage(cropWidth, cropHeight);
        // crop the centre of the scaled image
        Graphics croppedImageGraphics = croppedImage.getGraphics();
        croppedImageGraphics.drawRegion(scaledImage,
                Math.max(0, scaledImage.getWidth() / 2 - cropWidth / 2),
                Math.max(0, scaledImage.getHeight() / 2 - cropHeight / 2),
                cropWidth, cropHeight, Sprite.TRANS_NONE, 0, 0, 0);
        return croppedImage;
    }
    /**
     * Scales to the full target width, then to the full target height if the result is too tall.
     * 200x100 into 50x50 gives 50x25; 100x200 gives 50x100, then 25x50. A zero source width throws
     * ArithmeticException.
     */
    private static ImageSize computeFitSize(ImageSize from, ImageSize to) {
    	
		ImageSize result = new ImageSize(to.width, (from.height * to.width) / from.width);
		
		if(result.height > to.height) {
			result = new ImageSize((result.width * to.height) / result.height, to.height); 
		}
		
    	return result;
    }
    
}

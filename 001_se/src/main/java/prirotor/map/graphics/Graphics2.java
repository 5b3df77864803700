package prirotor.map.graphics;

import prirotor.PointArray;

/**
 * Drawing target implemented per platform; setColor takes a packed rgb int.
 */
public interface Graphics2
{
    public void setColor(int rgb);
    
    public void setStyle(int solid);

    public void setFont(Font2 font);

    public void drawImage(PointArray barImage);
    
    public void drawBitmap(PointArray textBitmap);

    public void drawString(String ZOOM, int i, int i0, int left);
    
    public void drawStringClipped(String ZOOM,int w,int h,int a,int b,int left);
}

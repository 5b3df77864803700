/*
 * Drawing surface contract: color, line style and font are set first, then polylines, filled
 * polygons and strings are drawn from point arrays and anchored positions.
 */
package prirotor.map.graphics;

import prirotor.PointArray;

public interface Graphics2
{
    public void setColor(int rgb);
    
    public void setStyle(int lineStyle);

    public void setFont(Font2 font);

    public void drawPolyline(PointArray points);
    
    public void fillPolygon(PointArray points);

    public void drawString(String text, int x, int y, int anchor);
    
    public void drawStringClipped(String text,int x,int y,int anchor,int maxWidth,int maxLen);
}

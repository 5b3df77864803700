/*
 * Holds an opaque colour as separate red, green and blue components, either given directly or
 * unpacked from a packed 0xRRGGBB int, and packs them back with toRgb; equals compares all three
 * components.
 */
package com.bridato.snc.ui.color;

public class Color {
    private int red,green,blue;
    public Color(int r,int g,int b){
    red = r;
    green = g;
    blue = b;
    }
    /**
     * Masks each byte, so any top byte such as alpha is dropped: 0x7FFF8000 gives (255,128,0).
     */
    public Color(int color){
        red = (color>>16)&0xFF;
        green = (color>>8)&0xFF;
        blue = color&0xFF;
    }
    public boolean isTransparent(){
        return false;
    }
    /**
     * Packs 0xRRGGBB: (255,128,0) gives 0xFF8000. Values outside 0-255 spill into neighbouring
     * bytes.
     */
    public final int toRgb(){
        return (red<<16)+(green<<8)+blue;
    }
    public boolean equals(Object obj){
        Color col = (Color)obj;
        if(col.red==red && col.green==green && col.blue==blue){
            return true;
        }
        return false;
    }
    public String toString(){
        return new StringBuffer().append("[").append(red).append(",").append(green).append(",").append(blue).append("]").toString();
    }
}

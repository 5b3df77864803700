package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Skin;

/**
 * Base class for all application views.
 */
public abstract class Page extends ListScreen {

    public int     mode        = 0;

    public boolean visible     = true;

    public MainCanvas  midlet       = null;

    public int     lineY = -1;

    public boolean drawFirst   = false;

    protected Page( MainCanvas application, int capacity, int mode ) {
        super( capacity );
        midlet   = application;
        this.width  = midlet.getWidth();
        this.height = midlet.getHeight();
        this.mode = mode;
        this.title = "Route Guide";
    }

    public abstract void layout();

    public void onShow() {
    }

    public void onHide() {
    }

    /**
     * Fills the header band from y 26 down to y, draws its bottom border on row y-1, then leaves
     * palette entry 3 selected for following text. A y of 26 or less fills nothing.
     */
    protected void drawHeaderBar( Graphics g, int y ) {
        g.setColor( Skin.palette[ 121 ] );
        g.fillRect( 0, 26, width, y - 26 );

        g.setColor( Skin.palette[ 123 ] );
        g.drawLine( 0, y - 1, width, y - 1 );

        g.setColor( Skin.palette[ 3 ] );
    }

    /**
     * Help-page context number of a view id (the help pages of 001, 009 and 011): views 29 to 33
     * share 11, 2, 40 and 51 share 4, and any unlisted id gives -1.
     */
    public static int helpContext( int viewId ) {
        switch ( viewId ) {
            case 0: return 3;
            case 1: return 6;
            case 2: case 40: case 51: return 4;
            case 3: return 7;
            case 4: return 8;
            case 5: return 10;
            case 6: return 12;
            case 7: return 15;
            case 8: return 5;
            case 11: return 9;
            case 13: return 13;
            case 21: return 18;
            case 29: case 30: case 31: case 32: case 33: return 11;
            case 35: return 16;
            case 36: return 17;
            case 37: return 14;
            default: return -1;
        }
    }

    /**
     * A view is in front only while no dialog covers it.
     */
    public boolean canClose() {
        return se.pridatra.lp.Lightpilot.currentDialog == null;
    }
}

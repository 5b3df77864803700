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

    public int     selectedIndex = -1;

    public boolean drawFirst   = false;

    protected Page( MainCanvas application, int type, int mode ) {
        super( type );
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
}

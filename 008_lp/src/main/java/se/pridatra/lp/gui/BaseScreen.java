package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Skin;

/** A screen displayed in the LP application. */
public abstract class BaseScreen extends FormBase
{

    /** Size-based layout mode */
    public int layoutMode = 0;

    /** Needs repaint */
    public boolean needsRepaint = true;

    /** The host component */
    public MapCanvas host = null;

    /** Currently focused widget index */
    public int focusIndex = -1;

    /**
     * Protected constructor.
     * @param   host            Host component
     * @param   id              Form ID
     * @param   layoutMode      Size-based layout mode
     */
    protected BaseScreen(MapCanvas host, int id, int layoutMode)
    {
        super(id);

        this.host = host;
        // The size is copied from the host once, at construction; layout works from these values.
        width = host.getWidth();
        height = host.getHeight();
        // Default title; subclasses set their own after this constructor returns.
        title = "Example Navigator";

        // store requested layout mode
        this.layoutMode = layoutMode;
    }

    /**
     * Lays out the screen contents for the current screen size.
     */
    public abstract void layout();

    /**
    * Called when screen is shown.
    */
    public void onShow() {}

    /**
    * Called when screen is hidden.
    */
    public void onHide() {}

    /**
    * Paints a screen frame.
    * @param    g    Graphics context
    * @param    y2   Bottom y-coord y
    */
    protected void paintFrame(Graphics g, int y2)
    {
        g.setColor(Skin.palette[99]);
        // Fills from y 15, below the top strip, to y2; the separator then overwrites the last row
        // at y2 - 1.
        g.fillRect(0, 15,
            width, y2 - 15);
        g.setColor(Skin.palette[101]);
        g.drawLine(0, y2 - 1, width, y2 - 1);
        // Leaves palette 3 as the current colour for content drawn after the frame.
        g.setColor(Skin.palette[3]);
    }

}

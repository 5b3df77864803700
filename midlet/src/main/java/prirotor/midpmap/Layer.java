package prirotor.midpmap;

import javax.microedition.lcdui.Graphics;

import prirotor.map.graphics.Graphics2;
import prirotor.misc.Reporter;

/**
 * Abstract base class for all layer types, capable of displaying
 * map data.
 */
public abstract class Layer {


    private String name = "";
    private boolean visible = true;
    private boolean active = true;
    private boolean selectable = true;
    /**
     * The default range admits every zoom. MapLayer treats minScale as inclusive and maxScale as
     * exclusive.
     */
    private int minScale = 0;
    private int maxScale = Integer.MAX_VALUE;
    private boolean drawing = false;
    /** If this layer is prepared */
    private boolean prepared = true;
    private boolean keepPrepared = true;

    private String[] attributeNames = null, attributeValues = null;

    protected Layer() { }

    public void setName(String layerName) { name = layerName; }
    public String getName() { return name; }

    /**
     * Hiding a layer also deactivates it, and showing it reactivates it. setActive changes only
     * the active flag.
     */
    public void setVisible(boolean value) {
        visible = value;
        active  = value;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setActive(boolean value) {
        active = value;
    }

    public boolean isActive() {
        return active;
    }

    public void setMinScale(int value) {
        minScale = value;
    }

    public int getMinScale() {
        return minScale;
    }

    public void setMaxScale(int value) {
        maxScale = value;
    }

    public int getMaxScale() {
        return maxScale;
    }

    /** Prepares this layer for drawing at visible area described by view. */
    public abstract void prepare(boolean refresh, MapView view, Reporter reporter);

    /**
     * Draws an optional overlay. Does nothing by default.
     */
    public void drawOverlay(Graphics graphics) { }

    /**
     * Draws this layer.
     */
    public abstract void draw(Graphics2 graphics);

    /**
     * Releases an iterator. Does nothing by default.
     */
    public void releaseIterator() { }

    public final void setKeepPrepared(boolean value) {
        keepPrepared = value;
    }

    public final boolean isKeepPrepared() {
        return keepPrepared;
    }

    public final boolean isDrawing() {
        return drawing;
    }

    protected final void setDrawing(boolean value) {
        drawing = value;
    }

    public final boolean isPrepared() {
        return prepared;
    }

    /**
     * Package-private, so only classes in this package, such as MapLayer during prepare, change
     * it.
     */
    final void setPrepared(boolean value) {
        prepared = value;
    }

    public abstract boolean isEnabled();

    public abstract void setEnabled(boolean value);

    /** Background layers are drawn in the first pass, the others over them. */
    public boolean isBackground() {
        return true;
    }

    /**
     * Both arrays are stored as given; nothing here checks that their lengths match.
     */
    public void setAttributes(String[] names, String[] values) {
        attributeNames  = names;
        attributeValues = values;
    }
}

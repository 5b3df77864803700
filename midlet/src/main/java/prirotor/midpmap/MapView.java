/*
 * Holds the map viewport in map units (center plus vertical and horizontal extent), its pixel size
 * and its rotation, and keeps the bounds transform in step after every change. extentX follows
 * from extentY by the pixel aspect ratio times latScale, and the reverse applies when extentX is
 * set. A setter that changes a value marks the view dirty, which increments version, so callers
 * can detect changes by comparing numbers.
 */
package prirotor.midpmap;

import java.util.Vector;

import prirotor.misc.RotatedTransform;
import prirotor.misc.Transform;

public class MapView {

	private final int scaledSize;
	private final int lengthUnit;
	private final double scale;

	protected final Transform bounds;

	private double centerX;
	private double centerY;

	private double extentY = 0;
	private double extentX = 0;
	private int widthPx = 100;
	private int heightPx = 100;

	private double latScale = 1;
	private int ticks = 300;

	private boolean cosineCorrection = false;

	private int rotation = 0;

	private final Vector layers;

	private int version = 0;
	private int marginX = 0;
	private int maxDetail = Integer.MAX_VALUE;
	private int backgroundColor = 0xffffff;
	private boolean dirty;

	/**
	 * scale is 250 divided by unit, so scaledSize comes back to roughly 250. updateBounds divides
	 * coordinates by scale, so with unit 111111111 one map unit becomes about 444444 integer
	 * units.
	 */
	public MapView(int unit) {
		lengthUnit = unit;
		scale = 250.0 / lengthUnit;
		scaledSize = (int)(lengthUnit * scale);

		layers = new Vector();

		bounds = new RotatedTransform();
	}

	/**
	 * Uses the latitude of the view edge nearest the equator, or 0 when the view spans the
	 * equator, capped at 65 degrees. For centerY 50 and extentY 10, the edge is 45 and latScale is
	 * 1/cos 45, about 1.414. The cap keeps latScale at or below about 2.37.
	 */
	private void updateCosine() {
		double x;
		double fcut = extentY / 2;
		if ((centerY - fcut) * (centerY + fcut) < 0) {
			x = 0;
		} else if (centerY < 0)
			x = centerY + fcut;
		else
			x = centerY - fcut;
		if (Math.abs(x) > 65)
			x = 65;
		
		latScale = 1 / (Math.cos(Math.PI * x / 180));
	}
	
	public void setWidthPx(int w) {
		if (this.widthPx != w) setDirty(true);
		this.widthPx = w;
		updateBounds();
	}

	public void setHeightPx(int h) {
		if (this.heightPx != h) setDirty(true);
		this.heightPx = h;
		updateBounds();
	}
	
	public int getHeightPx() { return this.heightPx; }
	public final double getExtentY() {return this.extentY;}
	
	/**
	 * Take the default ticks of 300, level 10, heightPx 100 and scaledSize as 250. Then r =
	 * 10*30*100 = 30000 and l = 25000, so extentY is 1.2 times scale. getZoomLevel reverses this
	 * and yields 10 again.
	 */
	public void setZoomLevel(int lev) {
		long r = lev * ((ticks / 10L) * heightPx);
		long l = 100L * scaledSize;
		setExtentY(r * scale / l);
	}
	
	public int getZoomLevel() {
		return (int)(extentY * scaledSize * 1000.0 / (ticks * heightPx)/scale);
	}
	
	/**
	 * extentX is recomputed because, with cosine correction on, latScale depends on the center
	 * latitude.
	 */
	public void setCenterX(double x) {
		if (this.centerX != x) setDirty(true);
		this.centerX = x;
		updateExtentX();
		updateBounds();
	}

	public void setCenterY(double y) {
		if (this.centerY != y) setDirty(true);
		this.centerY = y;
		updateExtentX();
		updateBounds();
	}

	public void setExtentY(double y) {
		if (this.extentY != y) setDirty(true);
		this.extentY = y;
		if (widthPx == 0)
			extentX = extentY;
		else
			updateExtentX();
		updateBounds();
	}

	public void setExtentX(double x) {
		if (this.extentX != x) setDirty(true);
		this.extentX = x;
		if (widthPx == 0)
			extentY = extentX;
		else {
			if (cosineCorrection)
				updateCosine();
			extentY = extentX * heightPx / widthPx / latScale;
		}
		updateBounds();
	}

	private void updateExtentX() {
		if (cosineCorrection)
			updateCosine();
		extentX = latScale / heightPx * (extentY * widthPx);
	}
	
	public void setBackgroundColor(int c) {
		this.backgroundColor = c;
	}

	final Vector getLayers() {
		return layers;
	}

	public final void setLatScale (double l) {
		this.latScale = l;
	}

	public void addLayer(Layer renderer) {
		layers.addElement(renderer);
	}

	public int getLayerCount() {
		return layers.size();
	}

	public Layer getLayer(int idx) {
		return (Layer)layers.elementAt(idx);
	}
	
	public final void setCosineCorrection(boolean enabled) {
		// 111111111 is the length unit code for degrees
		if (enabled && this.lengthUnit != 111111111)
			throw new IllegalArgumentException(
					"Cannot use LoLaCenterProjection with length unit != DEGREE");
		this.cosineCorrection = enabled;
	}
	
	private void updateBounds() {
		int px1 = (int)((this.centerX - this.extentX / 2) / this.scale);
		int py1 = (int)((this.centerY - this.extentY / 2) / this.scale);
		int px2 = (int)((this.centerX + this.extentX / 2) / this.scale);
		int py2 = (int)((this.centerY + this.extentY / 2) / this.scale);
		((RotatedTransform)this.bounds).setup(px1, py1, px2, py2,
				this.widthPx, this.heightPx, -this.rotation);
	}
	
	/**
	 * Builds the same view box as updateBounds, but multiplies in separate x and y factors. It
	 * reuses building when that is a RotatedTransform and creates a new one otherwise.
	 */
	final Transform computeBounds(Transform building, double scaleX, double scaleY) {
		RotatedTransform t;
		if (building == null || !(building instanceof RotatedTransform))
			t = new RotatedTransform();
		else
			t = (RotatedTransform)building;
		double centerX, centerY;
		centerX = this.centerX * scaleX;
		centerY = this.centerY * scaleY;
		double extentX, extentY;
		extentX = this.extentX * scaleX;
		extentY = this.extentY * scaleY;
		t.setup((int)(centerX - extentX / 2), (int)(centerY - extentY / 2),
				(int)(centerX + extentX / 2), (int)(centerY + extentY / 2),
				this.widthPx, this.heightPx, -this.rotation);
		return t;
	}
	
	public void setDirty(boolean dirty) {
		if (dirty) {
			version++;
		}
		this.dirty = dirty;
	}
	
	public int getVersion() {
		return version;
	}
	
	public void setMarginX(int margin) {
		this.marginX = margin;
	}
	
	public void setMaxDetail(int i) {
		this.maxDetail = i;
	}

}

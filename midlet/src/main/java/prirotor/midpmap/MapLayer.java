/*
 * Draws map data read from a dataset, which subclasses render through drawTiles. prepare takes the
 * shared lock, rejects zoom levels outside the layer's scale range, and returns early when the
 * current cursor still fits the view version and flags. Otherwise it opens the dataset lazily,
 * turns the screen rectangle into a world box, picks a dataset level and asks the dataset for a
 * cursor, either synchronously or with a listener. draw hands that cursor to drawTiles and then
 * releases it, so each draw needs a fresh prepare.
 */
package prirotor.midpmap;

import com.mivalor.debug.DebugLog;

import prirotor.Cursor2;
import prirotor.DelegatingNode;
import prirotor.GeoDataset;
import prirotor.GeoException;
import prirotor.Loader;
import prirotor.Request;
import prirotor.TileLoader;
import prirotor.map.graphics.Graphics2;
import prirotor.misc.Reporter;
import prirotor.misc.Transform;

import se.pridatra.lp.Lightpilot;

/**
 * Abstract base class for layers drawing data from a dataset.
 */
public abstract class MapLayer extends Layer {

	/**
	 * Static, so a single monitor serializes dataset loading, iterator preparation and release
	 * across every MapLayer instance; PointLayer.drawTiles holds it too.
	 */
	protected static final Object lock = new Object();

	protected GeoDataset dataset = null;
	protected String className;
	protected Cursor2 cursor;
	protected MapView mapView;
	protected Transform transform;

	private LayerCache layerCache = null;
	/**
	 * Read by openDataset to load the dataset through the layer cache when it is still null.
	 */
	private String dataPath = null, datasetName = null, dataKey = null;

	private DelegatingNode tileLayer;
	/**
	 * A negative value means the chosen dataset level is not capped.
	 */
	private int maxZoom = -1;

	/** Scale factor used when choosing the dataset level. */
	private double scale = 1.0;
	private boolean enabled = true;

	/** Refresh listener for asynchronous iterators. */
	private final DataListener dataListener = new DataListener();
	private short[] tileData = null;
	/**
	 * Once set, openDataset throws a GeoException at once instead of trying the cache again.
	 */
	private boolean openFailed = false;

	/** Whether we should prefetch */
	private boolean prefetch = false;
	/** Refresh flag of the last prepare. */
	private boolean refreshing = false;
	/** View version of the last prepare. */
	private int lastViewVersion = 0;

	/**
	 * Passed to asynchronous iterate calls; refresh forwards a GEODATA_EVENT to the last set
	 * reporter and does nothing while the reporter is null.
	 */
	private final static class DataListener extends Request {
		private Reporter reporter;
		private Boolean flag;

		public final void refresh() {
			if (reporter == null) return;
			reporter.report(TileLoader.GEODATA_EVENT, null, null, flag);
		}

		public final void setReporter(Reporter newReporter) {
			reporter = newReporter;
		}
	}

	protected MapLayer(Loader loader, String key, String name, LayerCache cache) {
		// With keepPrepared false, prepare passes sync=false and gets an asynchronous cursor.
		setKeepPrepared(false);
		className = name;
		setName(name);
		synchronized (lock) {
			dataset = cache.getOrLoad(loader, key, key);
		}
		layerCache = cache;
	}

	public void setMaxZoom(int zoom) {
		maxZoom = zoom;
	}

	public void setScale(double scaleValue) {
		scale = scaleValue;
	}

	/**
	 * Opens the dataset unless it is already open.
	 */
	protected void openDataset() throws GeoException {
		if (dataset != null) return;
		// Checked only after the null test, so an already open dataset is returned even if an
		// earlier open failed.
		if (openFailed) throw new GeoException("Dataset not open " + getName());

		try {
			Loader loader = layerCache.findLayer(dataPath, "");

			/* Ensure no loading is done concurrently. */
			synchronized (lock) {
				dataset = layerCache.getOrLoad(loader, datasetName, dataKey);
			}
		} catch (IllegalArgumentException ex) {
			openFailed = true;
			throw ex;
		}
	}

	/**
	 * Transforms to screen coordinates.
	 */
	protected void toScreen(int x, int y, int[] out) {
		// out is both input and output of toScreenPoint, so the world point is replaced in place.
		out[0] = x;
		out[1] = y;
		transform.toScreenPoint(out, out);
	}

	public void prepare(boolean refresh, MapView view, Reporter reporter) {
		prepareIterator(refresh, view, reporter, true, isKeepPrepared());
		Lightpilot.log(System.currentTimeMillis() + ": prepare done " + getName());
	}

	private void prepareIterator(boolean refresh, MapView view,
	                             Reporter reporter, boolean wrap, boolean sync)
	{
		Lightpilot.log(System.currentTimeMillis() + ": prepare iterator " + getName());

		synchronized (lock) {
			int zoom = view.getZoomLevel();
			// Range is min inclusive, max exclusive: with minScale 3 and maxScale 10, zoom 10
			// clears the cursor.
			if (zoom < getMinScale() || zoom >= getMaxScale()) {
				Lightpilot.log(System.currentTimeMillis() + ": outside scale");
				setPrepared(false);
				setDrawing(false);
				cursor = null;
				return;
			}

			Lightpilot.log(System.currentTimeMillis() + ": scale ok");

			// True when the current cursor is the tile layer chain, that is, it was wrapped.
			boolean iteratorOk = tileLayer == cursor;
			// Reuse needs a cursor that is no longer drawing, an unchanged view version, a
			// matching refresh flag unless prefetch is off, and a matching wrap state when a tile
			// layer is set.
			if (cursor != null && (
					(!isDrawing() && (refresh == refreshing || !prefetch)) &&
					view.getVersion() == lastViewVersion) &&
					(tileLayer == null || wrap == iteratorOk)) {
				return; // Already prepared
			}

			// Stored so the next call can compare against them in the reuse test.
			refreshing = refresh;
			lastViewVersion = view.getVersion();
			setPrepared(true);

			if (dataset == null) {
				try {
					Lightpilot.log(System.currentTimeMillis() + ": initializing");
					openDataset();
				} catch (GeoException ex) {
					cursor = null;
					setDrawing(false);
					Lightpilot.log(System.currentTimeMillis() + ": init failed " + ex.getMessage());
					DebugLog.error("Failed to initialize layer " + getName(), ex);
					return;
				}
			}

			mapView = view;
			transform = view.computeBounds(transform,
				1.0 / dataset.getLevelRatio(0),
				1.0 / dataset.getLevelRatio(1));

			int[] rect = new int[4];
			transform.getScreenRect(rect);
			// Corners of the screen are mapped to a world bounding box, giving the min and max
			// query corners.
			transform.transformRect(rect);
			int[] min = new int[] { rect[0], rect[1] };
			int[] max = new int[] { rect[2], rect[3] };

			double extent = view.getExtentY();
			double scaleFactor = scale;
			// Example: scale 1.0, extent 1000 and height 200 px pass 5.0; with prefetch while
			// refreshing they pass 7.5.
			if (prefetch && refreshing) scaleFactor += 0.5;
			int level = dataset.getLevelForScale(
				scaleFactor * extent / view.getHeightPx());

			if (maxZoom >= 0 && level > maxZoom) {
				level = maxZoom;
			}

			try {
				// Subtraction binds tighter than the shift: at level 2 a width of 1000000 gives
				// 250000, above 200000, so the area is rejected.
				if (min[0] > max[0] || min[1] > max[1] ||
					level < dataset.getMaxLevel() &&
					(max[0] - min[0] >> level > 200000 ||
					max[1] - min[1] >> level > 200000))
				{
					throw new GeoException("Invalid area!");
				}

				// Cleared again after the try block, on success and after a GeoException alike.
				if (refreshing) dataset.setReadOnly(true);

				if (sync) { // Synchronous
					Lightpilot.log(System.currentTimeMillis() + ": get iterator");
					cursor = dataset.iterate(className, min, max, level);
				} else { // Asynchronous
					Lightpilot.log(System.currentTimeMillis() + ": get iterator async");
					dataListener.setReporter(reporter);
					cursor = dataset.iterate(className, min, max, level, dataListener);
				}

				// Drawing stays true while the cursor lacks data at this level, which also blocks
				// the early reuse return on the next prepare.
				setDrawing(!cursor.hasAtLeast(level));
				if (wrap) cursor = wrapIterator(cursor);
			} catch (GeoException ex) {
				Lightpilot.log(System.currentTimeMillis() + ": prepare failed, " + ex.getMessage());
				cursor = null;
				setDrawing(false);
				DebugLog.error("PrepareIterator", ex);
			}

			// Reached after a caught GeoException too, so readOnly never outlives this prepare on
			// that path.
			dataset.setReadOnly(false);
		}
	}

	/**
	 * Descends while the inner node is empty, plugs the cursor in at the first node whose inner is
	 * null or not empty, resets the chain and returns its head; without a tile layer the cursor is
	 * returned unchanged.
	 */
	private Cursor2 wrapIterator(Cursor2 cursor) throws GeoException {
		if (tileLayer == null) return cursor;
		DelegatingNode node = tileLayer;

		/* Intercept bottom of chain. */
		while (node.getInner() != null && node.getInner().isEmpty()) {
			node = (DelegatingNode) node.getInner();
		}
		node.setInner(cursor);
		tileLayer.resetAll();

		return tileLayer;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean value) {
		enabled = value;
	}

	public void setTileLayer(DelegatingNode node) {
		tileLayer = node;
	}

	public void releaseIterator() {
		synchronized (lock) {
			DelegatingNode node = tileLayer == null ? null : tileLayer;

			/* Intercept bottom of chain. */
			while (node != null && node.getInner() != null && node.getInner().isEmpty()) {
				node = (DelegatingNode) node.getInner();
			}

			if (node != null) {
				node.setInner((Cursor2) null);
			}
			cursor = null;
		}
	}

    /** Draws this layer. */
	public final void draw(Graphics2 graphics) {
		// Null when prepare was skipped, out of scale, failed, or the last draw already released
		// it.
		if (cursor == null) return;
		try {
			drawTiles(graphics, cursor);
		} catch (GeoException ex) {
			DebugLog.error("draw", ex);
		}

		// Clears the cursor, so a second draw without a new prepare draws nothing.
		releaseIterator();
	}

	public abstract void drawTiles(Graphics2 graphics, Cursor2 cursor) throws GeoException;

	public GeoDataset getDataset() throws GeoException {
		// May throw when the dataset cannot be opened.
		if (dataset == null) openDataset();
		return dataset;
	}

	public boolean isPrefetch() {
		return prefetch;
	}

    protected boolean isRefreshing() {
		return refreshing;
	}
}

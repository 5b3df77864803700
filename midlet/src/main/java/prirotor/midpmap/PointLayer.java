package prirotor.midpmap;

import prirotor.Cursor2;
import prirotor.Evaluator;
import prirotor.GeoException;
import prirotor.IntList;
import prirotor.Loader;
import prirotor.PointArray;
import prirotor.map.graphics.Graphics2;

/**
 * Draws the points of each feature, colored through the value store when one is set, otherwise
 * with the int passed as defaultColor.
 */
public class PointLayer extends MapLayer {
	/** Geometry color, changeable */
	private ValueStore valueMap = null;
	/** Color used as constant if no value mapping */
	private int defaultColor;

	/**
	 * @param defaultColor Default color
	 */
	public PointLayer(Loader loader, String key, String name, LayerCache cache, int defaultColor) {
		super(loader, key, name, cache);
		this.defaultColor = defaultColor;
	}

	/**
	 * Sets what value to use for point style.
	 * @param value Value as String, as encoded in dataset
	 */
	public void setValue(String value) {
		// The store is created on first use, with defaultColor boxed as its default value.
		if (valueMap == null)
			valueMap = new ValueStore(new Integer(defaultColor));

		valueMap.bind(dataset.findClassInfo(className), value);
	}

	/**
	 * Sets a point style at a specified index.
	 * Use setValue first to create the value mapping.
	 * @param index Index of point to style
	 * @param color Color to draw this point with
	 */
	public void setValueAt(int index, int color) {
		// Throws NullPointerException if setValue has not yet been called, because valueMap is
		// still null.
		valueMap.put(index, new Integer(color));
	}

	/** Draws the points of all features of the cursor. */
	public void drawTiles(Graphics2 graphics, Cursor2 cursor) throws GeoException {
		Evaluator evaluator = cursor.features();
		PointArray points = new PointArray();
		IntList indices = new IntList();

		// Holds the shared lock so no other layer can load or prepare while this cursor is read.
		synchronized (lock) {
			while (cursor.next(evaluator)) {
				if (valueMap != null) {
					graphics.setColor(((Integer) valueMap.lookup(evaluator)).intValue());
				} else {
					graphics.setColor(defaultColor);
				}

				evaluator.readPointsIndexed(points, indices);
				// Features without points draw nothing.
				if (points.getCount() == 0) continue;

				// Only the first indices.get(0) points are converted and drawn.
				int partCount = indices.get(0);
				PointArray out = new PointArray();
				out.setDimension(2);
				out.setCount(partCount);

				int[] coord = new int[2];
				toScreen(points.getX(0), points.getY(0), coord);
				out.setX(0, coord[0]);
				out.setY(0, coord[1]);

				for (int index = 1; index < partCount; index++) {
					toScreen(points.getX(index), points.getY(index), coord);
					out.setX(index, coord[0]);
					out.setY(index, coord[1]);
				}

				graphics.fillPolygon(out);
			}
		}
	}
}

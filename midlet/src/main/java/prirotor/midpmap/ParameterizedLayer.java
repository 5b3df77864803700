/*
 * A map layer that draws each feature as a polyline. Stroke width and color are either fixed or
 * looked up per feature from a ValueStore keyed on one bound attribute field. bind must run before
 * setValue, since setValue writes into the table that bind creates.
 */
package prirotor.midpmap;

import prirotor.Cursor2;
import prirotor.Evaluator;
import prirotor.GeoException;
import prirotor.Loader;
import prirotor.PointArray;
import prirotor.map.graphics.Graphics2;

public class ParameterizedLayer extends MapLayer {
	protected int strokeWidth = 1;
	protected int strokeColor = 0;
    protected ValueStore valueTable = null;
	
	public ParameterizedLayer(Loader loader, String key, String name, LayerCache cache, int strokeWidth, int strokeColor) {
		super(loader, key, name, cache);
		this.strokeWidth = strokeWidth;
		this.strokeColor = strokeColor;
	}
	
    public void bind(String field) {
		if (valueTable == null) {
			// The defaults are the stroke values at the first bind call; later binds keep this
			// table.
			valueTable = new ValueStore(new int[] {strokeWidth, strokeColor});
		}
		
		valueTable.bind(dataset.findClassInfo(className), field);
	}
	
	public void setValue (int iterator, int strokeWidth, int strokeColor) {
		int[] values = new int[] {strokeWidth, strokeColor};
		valueTable.put(iterator, values);
	}
	
	public void drawTiles(Graphics2 gfx, Cursor2 cursor) {
		if (cursor == null)
			return;
		synchronized (MapLayer.lock)
		{
			int penWidth = strokeWidth;
			// During a prefetch refresh the pen is forced to width 1 and the table's width is
			// ignored, though its color still applies.
			if (isRefreshing() && isPrefetch()) {
				penWidth = 1;
			}
			int penColor = strokeColor;
			
			PointArray array = new PointArray();
			int[] temp = new int[2];
			// A GeoException stops drawing the remaining features of this cursor; it is printed,
			// not rethrown.
			try {
				for (Evaluator e = cursor.features(); cursor.next(e);) {
					if (valueTable != null) {
						int[] values = (int[])valueTable.lookup(e);
						if (!isRefreshing() || !isPrefetch()) {
							penWidth = values[0];
						}
						penColor = values[1];
					}
					e.readPoints(array);
					for (int i = 0; i < array.getCount(); i++) {
						toScreen(array.getX(i), array.getY(i), temp);
						array.setX(i, temp[0]);
						array.setY(i, temp[1]);
					}
					gfx.setColor(penColor);
					gfx.setStyle(penWidth);
					gfx.drawPolyline(array);
				}
			} catch (GeoException e) {
				e.printStackTrace();
			}
		}
	}
}

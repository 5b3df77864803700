package prirotor.labeler;

import prirotor.Cursor2;
import prirotor.Evaluator;
import prirotor.GeoException;
import prirotor.PointArray;
import prirotor.misc.ObjectList;
import prirotor.misc.Transform;

/**
 * A cursor filter that places a label for each feature of its source cursor
 * and iterates over the rows whose labels could be placed.
 * <p>
 * Label text and size come from a LabelTextProvider, label positions from a
 * <a href="PositionTable.html">PositionTable</a>.  Labels can either be placed
 * around feature points or rotated along lines.
 */
public final class LabelPlacer extends LabelIterator {
	/**
	 * -1 means before the first row; next and hasNext increment before reading.
	 */
	private int index = -1;  // index of current object
	private final short priority;
	/**
	 * One entry per source row in cursor order, so index is also the row position.
	 */
	private ObjectList labels = new ObjectList();  // placed labels, null for skipped rows
	private LabelLayout source;
	private boolean rotated;
	private final Transform pointSource;
	private final LabelTextProvider textSource;
	private final PositionTable placement;
	private final boolean rotate;

	/**
	 * Constructor.
	 * @param sourceCursor The source cursor.
	 * @param labelPlacer Layout that places the labels.
	 * @param labelProvider The provider of label text and size.
	 * @param placement The label placement method.
	 * @param priority Priority passed on to every label.
	 * @param pointSource Transform of feature points to label coordinates.
	 * @param rotate True to rotate labels along lines.
	 */
	public LabelPlacer(Cursor2 sourceCursor, LabelLayout labelPlacer,
			LabelTextProvider labelProvider, PositionTable placement,
			short priority, Transform pointSource, boolean rotate)
			throws GeoException {
		super(sourceCursor);
		this.priority = priority;
		source = labelPlacer;
		textSource = labelProvider;
		this.placement = placement;
		this.pointSource = pointSource;
		this.rotate = rotate;
		init();
	}

	/**
	 * Resets the filter and places the labels again.
	 */
	@Override
	public final void resetAll() throws GeoException {
		super.resetAll();
		init();
	}

	private void init() throws GeoException {
		index = -1;
		labels = new ObjectList();
		if (getRootInner() == null) {
			return;
		}
		// place the labels
		int[] screen = new int[4];
		// Bounds are read again on every init, so resetAll picks up a changed view.
		pointSource.getScreenRect(screen);
		source.setBounds(screen[0], screen[1], screen[2], screen[3]);
		if (rotate) {
			layoutRotated();
		} else {
			layoutLabels();
		}
	}

	/**
	 * Layout the labels around the points.
	 */
	protected final void layoutLabels() throws GeoException {
		int[] screenPoint;
		PointArray points;
		int geometryType;
		Cursor2 cursor = getInner();
		// Both layouts set this, so next and hasNext always skip hidden labels.
		rotated = true;
		geometryType = cursor.schema().getDataOffset();
		// geometry types 1 and 4 are read as a single point
		points = (geometryType != 1 && geometryType != 4) ? (new PointArray())
				: null;
		source.invalidate();
		Evaluator row = cursor.features();
		// determine position of each label
		String text;
		// Only the first two entries are read, so the count must be at least 2.
		int[] point = new int[cursor.dataset().getLevelCount()];
		screenPoint = new int[cursor.dataset().getLevelCount()];
		int[] size = new int[2];
		TextLabel label;
		while (cursor.next(row)) {
			if ((text = textSource.labelText(row)).length() == 0) {
				// A null keeps labels aligned with the source rows.
				labels.add(null);
				continue;
			}
			int extent = 0;
			if (points != null) {
				// types 5 and 2 aim at the middle point; others at the centre of their bounds
				row.readPoints(points);
				int result;
				// A row without points gets extent 0.
				if (points.getCount() == 0) {
					result = 0;
				} else {
					int span;
					if (geometryType == 5 || geometryType == 2) {
						point[0] = points.getX(points.getCount() / 2);
						point[1] = points.getY(points.getCount() / 2);
						// For these types the extent is the larger axis distance between first and
						// last point.
						span = Math.max(Math.abs(points.getX(0) - points.getX(points.getCount() - 1)), Math.abs(points.getY(0) - points.getY(
								points.getCount() - 1)));
					} else {
						int sampleCount = points.getCount();
						// sampleCount equals the point count, so step is 1 and every point is
						// visited; 0.01 guards against float truncation.
						float step = points.getCount() / sampleCount;
						int minX = 0x7fffffff;
						int minY = 0x7fffffff;
						int maxX = -2147483648;
						int maxY = -2147483648;
						for (int n = 0; n < sampleCount; n++) {
							int at = (int)((float)n * step + 0.01F);
							int x = points.getX(at);
							int y = points.getY(at);
							if (x < minX) {
								minX = x;
							}
							if (x > maxX) {
								maxX = x;
							}
							if (y < minY) {
								minY = y;
							}
							if (y > maxY) {
								maxY = y;
							}
						}
						int centreX = (minX + maxX) / 2;
						int centreY = (minY + maxY) / 2;
						// The point averages the full and the screen-clipped bounds centres: x
						// 0..100 clipped to 50..200 gives (75+50)/2 = 62. The extent is the
						// shorter side of the clipped box.
						if (this.source.getReady()) {
							int[] screen = new int[4];
							this.pointSource.getScreenRect(screen);
							this.pointSource.transformRect(screen);
							minX = Math.max(minX, screen[0]);
							minY = Math.max(minY, screen[1]);
							maxX = Math.min(maxX, screen[2]);
							maxY = Math.min(maxY, screen[3]);
						}
						span = Math.min(maxX - minX, maxY - minY);
						point[0] = ((minX + maxX) / 2 + centreX) / 2;
						point[1] = ((minY + maxY) / 2 + centreY) / 2;
					}
					result = span;
				}
				extent = result;
			} else {
				row.readPoint(point);
			}
			pointSource.toScreenPoint(point, screenPoint);
			textSource.fillPosition(text, size);
			label = source.addGlyphLabel(screenPoint[0], screenPoint[1], (short) size[0], (short) size[1], text,
					priority, extent, placement);
			labels.add(label);
		}
		cursor.reset();
	}

	/**
	 * Layout the labels rotated along the lines.
	 */
	protected final void layoutRotated() throws GeoException {
		Cursor2 cursor = getInner();
		rotated = true;
		source.invalidate();
		Evaluator row = cursor.features();
		String text;
		int[] size = new int[2];
		int[] point = new int[2];
		PointArray points = new PointArray();
		LabelCandidate label;
		while (cursor.next(row)) {
			if ((text = textSource.labelText(row)).length() == 0) {
				labels.add(null);
				continue;
			}
			row.readPoints(points);
			if (points.getCount() < 2) {
				// Throwing stops the whole layout, not just this row.
				throw new GeoException("Rotated labels must have more than one point");
			}
			// A fresh array per row, since points is refilled for every row.
			PointArray screenPoints = new PointArray(2, points.getCount());
			for (int i=0; i<points.getCount(); i++) {
				pointSource.toScreenPoint(points.getPoint(i, point), point);
				screenPoints.setX(i, point[0]);
				screenPoints.setY(i, point[1]);
			}
			// skip two-point lines whose ends coincide
			if (screenPoints.getCount() == 2 && screenPoints.getX(0) == screenPoints.getX(screenPoints.getCount() - 1)
					&& screenPoints.getY(0) == screenPoints.getY(screenPoints.getCount() - 1)) {
				labels.add(null);
				continue;
			}
			textSource.fillPosition(text, size);
			label = source.addFeatureLabel(screenPoints, (short) size[0], (short) size[1], text,
					priority, placement);
			labels.add(label);
		}
		cursor.reset();
	}

	/**
	 * Moves to the next placed label and advances the source cursor to its row.
	 * You cannot intermix calls to next() and hasNext().
	 * @return True upon success, false upon failure.
	 */
	public final boolean next(Evaluator row) throws GeoException {
		// Hidden flags are read only after layout has run.
		source.layout();
		// move to next feature that isn't null and that isn't hidden
		index++;
		// The source cursor moves once per skipped entry, then once more below, so it stays on the
		// row of the current label. hasNext never moves it, which is why the two cannot be mixed.
		while (index < labels.size() &&
				(labels.get(index) == null || rotated && ((Label)labels.get(index)).hidden)) {
			index++;
			getInner().next(row);
		}
		// Also false if the source has fewer rows than labels.
		if (index<labels.size() && getInner().next(row)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Moves to the next placed label and returns true if there is one.
	 * You cannot intermix calls to next() and hasNext().
	 */
	public final boolean hasNext() {
		source.layout();
		// skip empty and hidden labels
		index++;
		while (index < labels.size() && (labels.get(index) == null || rotated && ((Label)labels.get(index)).hidden)) {
			index++;
		}
		if (index < labels.size()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Resets the cursor and the label index.
	 */
	@Override
	public final void reset() {
		// The placed labels are kept; only init places them again.
		super.reset();
		index = -1;
	}

	/**
	 * Returns the current label.
	 */
	public final LabelBase current() {
		// Valid only after next or hasNext returned true.
		return (Label) labels.get(index);
	}
}

/*
 * Steps through the rows of one class's table in each loaded tile, handing each row to an
 * Evaluator. With bounds filtering on, each tile gets its bounding boxes computed on arrival and
 * rows whose bounds fall outside the requested ranges are skipped. tileIndex, entryIndex and
 * currentEntry together mark the next row to return.
 */
package prirotor;

import prirotor.misc.ObjectList;

final class GeoIterator extends Cursor2 {
	private final int levelValue;
	private final short classId;
	private int tileIndex, entryIndex;

	private final ObjectList tiles;
	private final int levelRanges[];
	private final int levelRangesEnd[];
	private final int hitCounts[];
	private final int hitCounts2[];

	private ClassTable currentEntry;
	private final GeoDataset dataset;

	private final boolean isFinalFlag;
	private final boolean hasMore;

	public GeoIterator(ObjectList levels, short classId, int level, GeoDataset geo, int[] levelRanges,
			int[] levelRangesEnd, boolean isFinalFlag, boolean hasMore) {
		this.tiles = levels;
		tileIndex = 0;
		entryIndex = 0;
		this.classId = classId;
		this.levelValue = level;
		currentEntry = null;
		this.dataset = geo;
		this.levelRanges = levelRanges;
		this.levelRangesEnd = levelRangesEnd;
		this.isFinalFlag = isFinalFlag;
		this.hasMore = hasMore;

		// Bound buffers exist only when filtering is on, one slot per range value.
		if (hasMore) {
			hitCounts = new int[levelRanges.length];
			hitCounts2 = new int[levelRanges.length];
		} else {
			hitCounts = null;
			hitCounts2 = null;
		}
		advanceTile();
	}

	public final boolean next(Evaluator d) {
		while (true) {
			if (tileIndex >= tiles.size())
				return false;
			// advanceTile already skipped tiles lacking this class, so currentEntry is non-null
			// while tileIndex is in range.
			if (entryIndex >= currentEntry.getFirstCount()) {
				tileIndex++;
				advanceTile();
				entryIndex = 0;
				continue;
			}
			d.assign(currentEntry,
					(Level) tiles.get(tileIndex), (short) 0, entryIndex,
					(short) 0, null);
			entryIndex++;
			if (!hasMore)
				return true;
			// Reads the row's bounds and keeps looping until a row lies inside the requested
			// ranges.
			d.readBounds(hitCounts, hitCounts2);
			if (GeoCell.isInsideBounds(levelRanges, levelRangesEnd, hitCounts, hitCounts2))
				break;
		}
		return true;
	}

	public final void reset() {
		tileIndex = 0;
		entryIndex = 0;
		currentEntry = null;
		advanceTile();
	}

	private void advanceTile() {
		for (; tileIndex < tiles.size(); tileIndex++) {
			// Skips tiles without a table for this class; if none remain, tileIndex ends at the
			// tile count.
			currentEntry = ((Level) tiles.get(tileIndex)).findEntry(classId);
			if (currentEntry != null)
				break;
		}
		if (tileIndex < tiles.size() && hasMore)
			((RegionNode) tiles.get(tileIndex)).computeBoundingBoxes();
	}

	ObjectList getTiles() {
		return tiles;
	}

	public final int count() {
		return levelValue;
	}

	public final boolean hasMore() {
		return isFinalFlag;
	}

	public final GeoDataset dataset() {
		return dataset;
	}

	public final Evaluator features() {
		return dataset.createCursor();
	}

	public final ClassInfo schema() {
		return dataset.getClassInfo(classId);
	}

}

package prirotor.labeler;

import prirotor.Cursor2;
import prirotor.DelegatingNode;

/**
 * A cursor filter that places labels for the features of its source cursor
 * and iterates over the labels that were placed.
 */
public abstract class LabelIterator extends DelegatingNode {
	/**
	 * Moves to the next placed label and returns true if there is one.
	 */
	public abstract boolean hasNext();

	/**
	 * Returns the current label.
	 */
	public abstract LabelBase current();
	/**
	 * Constructor.
	 * @param cursor The source cursor.
	 */
	protected LabelIterator(Cursor2 cursor) {
		// hasNext both advances and tests, so each call moves past one label.
		super(cursor);
	}
}

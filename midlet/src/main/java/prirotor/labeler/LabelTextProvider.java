package prirotor.labeler;

import prirotor.Cursor;

/**
 * An object that returns label text for a given cursor row.
 * @hidden
 */
public abstract class LabelTextProvider {
	/**
	 * An empty string makes LabelPlacer store no label for that row.
	 */
	public abstract String labelText(Cursor cc);
	/**
	 * Fills the two-element array with the size of the given label text.
	 */
	public abstract void fillPosition(String name, int[] dimensions);
}

/*
 * Abstract row cursor: next steps through rows into an Evaluator, reset restarts, and schema and
 * dataset describe the rows; isEmpty returns false unless overridden.
 */
package prirotor;

public abstract class Cursor2 {

	Cursor2() {
	}

	public abstract Evaluator features();

	public abstract boolean next(Evaluator evaluator) throws GeoException;

	public abstract void reset();

	public abstract int count();

	public final boolean hasAtLeast(int limit) {
		return this.count() <= limit && this.hasMore()?true:false;
	}

	public abstract boolean hasMore();

	public abstract ClassInfo schema();

	public abstract GeoDataset dataset();

	public boolean isEmpty() {
		return false;
	}
}

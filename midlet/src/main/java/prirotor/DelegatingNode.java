/*
 * Wraps another Cursor2 and answers most cursor queries by forwarding to it, leaving next for
 * subclasses. Such nodes can be chained, and resetAll and getHandle walk the chain down to its
 * innermost cursor.
 */
package prirotor;

import prirotor.misc.ObjectList;

public abstract class DelegatingNode extends Cursor2 {
    private Cursor2 inner;

    protected DelegatingNode(Cursor2 inner) {
        this.inner = inner;
    }

    public abstract boolean next(Evaluator test) throws GeoException;

    public void reset() {
        inner.reset();
    }

    public ClassInfo schema() {
        return inner.schema();
    }

    public final int count() {
        return inner.count();
    }

    public final boolean hasMore() {
        return inner.hasMore();
    }

    public final GeoDataset dataset() {
        return inner.dataset();
    }

    public final Cursor2 getInner() { return inner; }

    public final void setInner(Cursor2 inner) { this.inner = inner; }

    /**
     * Only the innermost cursor that is not a delegating node gets reset(); the reset of the
     * delegating nodes along the way is not called.
     */
    public void resetAll() throws GeoException {
        Cursor2 inner;

        if (((inner = getInner()) != null)) {
            if (inner instanceof DelegatingNode) {
                ((DelegatingNode) inner).resetAll();
            } else {
                inner.reset();
            }
        }
    }

    public Evaluator features() {
        return getInner().features();
    }

    // Follows the chain of delegating nodes and returns the inner cursor of the last one
    protected final Cursor2 getRootInner() {
        DelegatingNode current = this;
        Cursor2 next;
        while ((next = current.getInner()) != null && next instanceof DelegatingNode) {
            current = (DelegatingNode) next;
        }
        return current.getInner();
    }

    /**
     * The innermost cursor must be a GeoIterator or the cast fails; returns null when the chain
     * ends in null.
     */
    final ObjectList getHandle() {
        GeoIterator it;

        if ((it = (GeoIterator) getRootInner()) == null) {
            return null;
        } else {
            return it.getTiles();
        }
    }

    /**
     * Returns true unless a subclass overrides it.
     */
    public boolean isEmpty() { return true; }
}

package se.pridatra.lp.gui.m3d;

/**
 * Sutherland-Hodgman clipping of a projected polygon against the view rectangle, where x lies
 * within ±aspect and z within ±1 (the bounds toScreen maps to the screen edges). The work buffers
 * are fields reused and grown on every call, so no method here is reentrant.
 */
public class Clipper {

    private Vec3[] src = new Vec3[0];
    private Vec3[] dst = new Vec3[0];
    private int dstCount = 0;

    /**
     * Clips the ring in[0..count-1] (the last point links back to the first) and writes the
     * result to out. Returns the number of points written, 0 when nothing is inside. Points that
     * do not fit in out are dropped.
     */
    public int clip(Vec3[] in, int count, float aspect, Vec3[] out) {
        src = grow(src, count);
        for (int i = 0; i < count; i++) {
            src[i].copyFrom(in[i]);
        }

        // Right, left, top and bottom edge in turn; each pass reads src and leaves its result there.
        count = clipEdge(count, true, aspect);
        count = clipEdge(count, true, -aspect);
        count = clipEdge(count, false, 1.0f);
        count = clipEdge(count, false, -1.0f);

        if (count > out.length) count = out.length;
        for (int i = 0; i < count; i++) {
            out[i].copyFrom(src[i]);
        }
        return count;
    }

    /**
     * Keeps the part of the ring on the centre side of the line x = limit (onX) or z = limit.
     */
    private int clipEdge(int count, boolean onX, float limit) {
        dstCount = 0;
        if (count > 0) {
            Vec3 prev = src[count - 1];
            boolean prevIn = isInside(prev, onX, limit);
            for (int i = 0; i < count; i++) {
                Vec3 cur = src[i];
                boolean curIn = isInside(cur, onX, limit);
                // An edge that crosses the line adds the crossing point; inside points are kept.
                if (curIn != prevIn) {
                    addCrossing(prev, cur, onX, limit);
                }
                if (curIn) {
                    nextSlot().copyFrom(cur);
                }
                prev = cur;
                prevIn = curIn;
            }
        }

        Vec3[] tmp = src;
        src = dst;
        dst = tmp;
        return dstCount;
    }

    private boolean isInside(Vec3 v, boolean onX, float limit) {
        float c = onX ? v.x : v.z;
        return (limit > 0) ? (c <= limit) : (c >= limit);
    }

    private void addCrossing(Vec3 a, Vec3 b, boolean onX, float limit) {
        // One end is inside and the other outside, so the two values differ.
        float ca = onX ? a.x : a.z;
        float cb = onX ? b.x : b.z;
        float t = (limit - ca) / (cb - ca);

        Vec3 v = nextSlot();
        v.x = a.x + t * (b.x - a.x);
        v.y = a.y + t * (b.y - a.y);
        v.z = a.z + t * (b.z - a.z);
        if (onX) {
            v.x = limit;
        } else {
            v.z = limit;
        }
    }

    private Vec3 nextSlot() {
        if (dstCount == dst.length) {
            dst = grow(dst, 2 * dstCount + 8);
        }
        return dst[dstCount++];
    }

    /**
     * Returns buf if it holds at least size vectors, else a larger copy that keeps the existing
     * vectors and creates only the new ones.
     */
    private static Vec3[] grow(Vec3[] buf, int size) {
        if (buf.length >= size) return buf;
        Vec3[] tmp = new Vec3[size];
        System.arraycopy(buf, 0, tmp, 0, buf.length);
        for (int i = buf.length; i < size; i++) {
            tmp[i] = new Vec3();
        }
        return tmp;
    }
}

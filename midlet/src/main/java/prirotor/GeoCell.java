/*
 * Holds a label, a short code, an index and two ClassInfo references, all set only in the
 * constructor. It also provides static box-geometry helpers that work on a RegionNode. These
 * helpers place points on a box's perimeter, walking its edges in the order min-y, max-x, max-y,
 * min-x, and report which edges a walk between two points passes.
 */
package prirotor;

final class GeoCell {
    private String label;
    private short code;
    private int index;
    private ClassInfo left;
    private ClassInfo right;

    public GeoCell(String label, short code, ClassInfo right, int index, ClassInfo left) {
        this.label = label;
        this.code = code;
        this.right = right;
        this.index = index;
        this.left = left;
    }

    public final String getLabel() { return label; }

    public final ClassInfo getRight() { return right; }

    public final int getIndex() { return index; }

    public final short getCode() { return code; }

    public final ClassInfo getLeft() { return left; }

    final boolean hasLeft() { return left != null; }

    /**
     * Compares by reference with the registry's type for this code, not by equality.
     */
    final boolean isRightMismatch() {
        return (right != TypeRegistry.typeAt((int) code));
    }

    private GeoCell() {
    }

    /**
     * Despite its name, this tests overlap: it is true only when the boxes share positive extent
     * on every axis counted by min, so boxes that merely touch give false.
     */
    static boolean isInsideBounds(int[] min, int[] max, int[] queryMin, int[] queryMax) {
        for (int i = 0; i < min.length; ++i) {
            if (max[i] <= queryMin[i] || min[i] >= queryMax[i]) {
                return false;
            }
        }
        return true;
    }

    // Edge of the node's box that the point lies on, in the order min-y, max-x, max-y, min-x; -1 if none
    private static int quadrantOf(int code, RegionNode h) {
        int x = h.getCoords().getInt(code, (short) 0x01);
        int y = h.getCoords().getInt(code, (short) 0x02);
        if (y == h.getMinBounds()[1]) {
            return 0;
        } else if (x == h.getMaxBounds()[0]) {
            return 1;
        } else if (y == h.getMaxBounds()[1]) {
            return 2;
        } else if (x == h.getMinBounds()[0]) {
            return 3;
        } else {
            return -1;
        }
    }

    // Position of a point along the box perimeter, each edge starting at its own quarter of the int range
    static int edgeDistance(int x, int y, int[] min, int[] max) {
        if (y == min[1]) {
            return x - min[0];
        } else if (x == max[0]) {
            return (1 << 29) + y - min[1];
        } else if (y == max[1]) {
            return (1 << 30) + max[0] - x;
        } else if (x == min[0]) {
            return (3 << 29) + max[1] - y;
        } else {
            return Integer.MAX_VALUE;
        }
    }

    // Bit mask of the edges walked along the perimeter from the first point to the second; 15 for a full wrap
    static byte sideMask(RegionNode h1, int code1, int code2) {
        int quad1;
        int quad2;
        if (code1 == 0 || code2 == 0) {
            return 0;
        }
        quad1 = quadrantOf(code1, h1);
        quad2 = quadrantOf(code2, h1);
        if (quad1 == -1 || quad2 == -1) {
            return 0;
        }
        byte mask = 0;
        // When both points are on the same edge and the first is ahead of the second in walking
        // order, the walk needs a full lap, hence 15. Otherwise the loop below does not run and
        // the mask is 0.
        if (quad1 == quad2) {
            switch (quad1) {
                case 0:
                    if (h1.getCoords().getInt(code1, (short) 0x01) > h1.getCoords().getInt(code2, (short) 0x01)) {
                        return 0xf;
                    }
                    break;
                case 1:
                    if (h1.getCoords().getInt(code1, (short) 0x02) > h1.getCoords().getInt(code2, (short) 0x02)) {
                        return 0xf;
                    }
                    break;
                case 2:
                    if (h1.getCoords().getInt(code1, (short) 0x01) < h1.getCoords().getInt(code2, (short) 0x01)) {
                        return 0xf;
                    }
                    break;
                case 3:
                    if (h1.getCoords().getInt(code1, (short) 0x02) < h1.getCoords().getInt(code2, (short) 0x02)) {
                        return 0xf;
                    }
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
        // Sets a bit for each edge from quad1 up to but not including quad2, wrapping past 3; for
        // example, quad1 3 and quad2 1 set bits 3 and 0, giving mask 9.
        for (int q = quad1; q != quad2; q = (q + 1) % 4) {
            mask |= (1 << (q % 4));
        }
        return mask;
    }
}

/*
 * Places a one-line label at one of the alternative positions listed in its glyph table, each an
 * offset from a fixed origin. place tries them in table order, first within the layout's bounds
 * and then anywhere, and takes the first that is free. If none is free, it may displace one
 * conflicting multi-part label and re-place that label elsewhere, undoing everything if that
 * fails. The swaps through replaceLabel keep the layout's lists and indexes consistent during the
 * displacement.
 */
package prirotor.labeler;

public final class TextLabel
        extends Label {
    /**
     * The label is a flat segment with top equal to bottom. originY sits half a height above y, so
     * an unmoved label draws at y. Example: y=100, height=12 gives originY 94 and drawY 100.
     */
    public TextLabel(int x, int y, short width, short height, String text, short priority, int score, PositionTable glyphs) {
        this.width = width;
        this.height = height;
        this.text = text;
        this.priority = priority;
        this.glyphs = glyphs;
        this.score = score;
        this.originX = x;
        this.originY = y - height / 2;
        this.left = this.originX;
        this.top = this.originY;
        this.right = this.left + this.width;
        this.bottom = this.top;
    }

    public final void attach(LabelLayout labelLayout) {
    }

    /**
     * step above 4 allows displacement; the recursive call passes -1, so a displaced label cannot
     * displace another.
     */
    public final boolean place(int index, LabelLayout r, int step) {
        // Stays hidden unless a position is accepted below.
        this.hidden = true;
        boolean placed = false;
        boolean trysimple = false;
        byte[] rowIndex = this.glyphs.rowIndex;
        byte[] colIndex = this.glyphs.colIndex;
        byte[] rowDeltas = this.glyphs.rowDelta;
        byte[] colDeltas = this.glyphs.colDelta;
        Label labelFound = null;
        int i = -1;
        if (step > 4)
            trysimple = true;
        boolean isInside = false;
        // With isInside set, the first pass skips any position whose box is not strictly inside
        // the layout bounds.
        if (r.getReady() || r.getBorder())
            isInside = true;
        for (int j = 0; j < rowIndex.length; j++) {
            // Position offsets are quarter widths and heights plus a pixel delta. Example: width
            // 40, a row offset of -2 and a delta of 3 give originX - 20 + 3.
            this.left = this.originX +
                    (this.width * this.glyphs.rowOffsets[rowIndex[j]]) / 4 +
                    rowDeltas[j];
            this.top = this.originY +
                    (this.height * this.glyphs.colOffsets[colIndex[j]]) / 4 + colDeltas[j];
            this.right = this.left + this.width;
            this.bottom = this.top;
            if (isInside &&
                    r.isRectOutside(this.left,
                            this.top - this.height / 2,
                            this.right,
                            this.top + this.height / 2)) {
            } else if (trysimple) {
                // A free position wins outright. The first conflict with a single displaceable
                // label is remembered with its position i, and later positions then use the plain
                // overlap test. A result equal to this means no displacement is possible here.
                labelFound = r.findConflict(this);
                if (labelFound == null) {
                    placed = true;
                    break;
                }
                if (labelFound != this) {
                    i = j;
                    trysimple = false;
                } else {
                    labelFound = null;
                }
            } else if (r.overlapsPlaced(this)) {
            } else {
                placed = true;
                break;
            }
            // Without border, the first pass ends by resetting j to -1, so every position is tried
            // again without the bounds check.
            if (isInside && !r.getBorder()) {
                if (j == rowIndex.length - 1) {
                    j = -1;
                    isInside = false;
                }
            }
        }
        boolean replaced = false;
        if (!placed && labelFound != null) {
            // Swapping puts the displaced label at index, so its recursive place and
            // hideDuplicates use its own text. this also takes its place in placedLabels at
            // position i, which the displaced label must then avoid.
            r.replaceLabel(labelFound, this, index, true);
            labelFound.placed = false;
            this.placed = true;
            // Saved because a failed place resets the displaced label to its origin.
            int oL = labelFound.left;
            int oR = labelFound.right;
            int oT = labelFound.top;
            int oB = labelFound.bottom;
            int oX = labelFound.drawX;
            int oY = labelFound.drawY;
            short oO = labelFound.offset;
            this.left = this.originX +
                    ((this.width * this.glyphs.rowOffsets[rowIndex[i]]) / 4) +
                    rowDeltas[i];
            this.top = this.originY +
                    ((this.height * this.glyphs.colOffsets[colIndex[i]]) / 4) +
                    colDeltas[i];
            this.right = this.left + this.width;
            this.bottom = this.top;
            // On success the displaced label adds itself to placedLabels through markPlaced.
            if (labelFound.place(index, r, -1)) {
                placed = true;
                replaced = true;
            } else {
                // Failure restores the displaced label's geometry and visible, placed state; this
                // stays unplaced.
                labelFound.left = oL;
                labelFound.right = oR;
                labelFound.top = oT;
                labelFound.bottom = oB;
                labelFound.drawX = oX;
                labelFound.drawY = oY;
                labelFound.offset = oO;
                labelFound.hidden = false;
                labelFound.placed = true;
                this.placed = false;
            }
            // Restores the order in labels; after a failure it also puts the displaced label back
            // in placedLabels in place of this.
            r.replaceLabel(this, labelFound, index, placed ? false : true);
        }
        if (!placed) {
            this.left = this.originX;
            this.top = this.originY;
            this.right = this.left + this.width;
            this.bottom = this.top;
            return false;
        }
        this.hidden = false;
        r.hideDuplicates(index, this.text);
        // A successful displacement already put this into placedLabels.
        if (!replaced)
            r.markPlaced(this);
        this.drawX = this.left;
        // drawY is the vertical centre, undoing the half-height shift of originY.
        this.drawY = this.top + this.height / 2;
        this.offset = 0;
        return true;
    }

    private final int originX;

    private final int originY;

    /**
     * Only labels with more than one candidate position can be displaced by findConflict's caller.
     */
    public final boolean isMultiPart() {
        if (this.glyphs.rowIndex.length > 1) {
            return true;
        }
        return false;
    }
}

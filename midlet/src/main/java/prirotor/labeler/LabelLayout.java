/*
 * Lays out labels greedily so they do not overlap. Labels are added through addGlyphLabel or
 * addFeatureLabel. layout attaches them, heapsorts them so the strongest comes first, and lets
 * each visible one try its positions. Label.place calls back into overlapsPlaced, findConflict,
 * markPlaced, hideDuplicates and replaceLabel. Accepted labels collect in placedLabels, and any
 * label still unplaced at the end is hidden. invalidate empties both lists and sets dirty, and
 * layout only works while dirty, so a new round is invalidate, add labels, then layout.
 */
package prirotor.labeler;

import prirotor.PointArray;
import prirotor.misc.GeometryUtil;
import prirotor.misc.ObjectList;

public class LabelLayout extends LabelContainer {
    /**
     * True until layout has processed the current labels; invalidate sets it again and layout
     * clears it.
     */
    private boolean dirty;
    private int padding;

    public boolean getReady() {
        return this.ready;
    }

    /**
     * A positive a.compareTo(b) means a ranks after b, so this max-heap keeps the latest-ranked
     * label at the root and each extraction moves it to the end. Index 0 ends as the highest
     * priority (then highest score, narrowest, largest left+top) label. The method also runs
     * placement.
     */
    private void sortLabels(LabelOrder[] sorted, int n) {
        // Heapsort in the order given by LabelOrder.compareTo
        if (n > 1) {
            int lastIdx = n - 1;
            // Bottom-up heap build, from the last parent down to the root, sifting each node until
            // neither child ranks after it.
            for (int i = n / 2; i-- > 0; ) {
                int sift = i;
                int parent;
                do {
                    parent = sift;
                    int left = 2 * sift + 1, right = 2 * sift + 2;
                    if (left <= lastIdx && sorted[left].compareTo(sorted[parent]) > 0) sift = left;
                    if (right <= lastIdx && sorted[right].compareTo(sorted[sift]) > 0) sift = right;
                    if (sift != parent) {
                        LabelOrder tmp = sorted[sift];
                        sorted[sift] = sorted[parent];
                        sorted[parent] = tmp;
                    }
                } while (sift != parent);
            }
            // lastIdx is decremented before each pass, so the root is swapped into sorted[outer]
            // and the sift covers only 0..lastIdx; n-1 passes finish the order. Example, n=3: the
            // first pass fills index 2 and sifts over 0..1.
            for (int outer = n; lastIdx-- > 0; ) {
                outer--;
                LabelOrder tmp = sorted[outer];
                sorted[outer] = sorted[0];
                sorted[0] = tmp;
                int sift = 0;
                int parent;
                do {
                    parent = sift;
                    int left = 2 * sift + 1, right = 2 * sift + 2;
                    if (left <= lastIdx && sorted[left].compareTo(sorted[parent]) > 0) sift = left;
                    if (right <= lastIdx && sorted[right].compareTo(sorted[sift]) > 0) sift = right;
                    if (sift != parent) {
                        LabelOrder tmp2 = sorted[sift];
                        sorted[sift] = sorted[parent];
                        sorted[parent] = tmp2;
                    }
                } while (sift != parent);
            }
        }
        // Writes the ranked order back into labels, so the indexes later passed to place,
        // hideDuplicates and replaceLabel follow rank order.
        System.arraycopy(sorted,
                0,
                this.labels.getArray(),
                0,
                this.labels.size());
        // Placement runs in rank order with the padding as step; labels already hidden, for
        // example as duplicates of an earlier placement, are skipped.
        for (int i = 0; i < n; i++) {
            Label label;
            if (!(label = (Label) this.labels.get(i)).hidden) {
                label.place(i, this, getPadding());
            }
        }
    }

    private ObjectList labels = new ObjectList();

    /**
     * Does nothing when already dirty, so labels added after an earlier invalidate survive a
     * second call.
     */
    final void invalidate() {
        if (!this.dirty) {
            this.labels.clear();
            this.placedLabels.clear();
            this.dirty = true;
        }
    }

    final void layout() {
        if (this.dirty) {
            this.placedLabels.clear();
            if (this.labels.size() != 0) {
                for (int i = 0; i < this.labels.size(); i++) {
                    ((Label) this.labels.get(i)).attach(this);
                }
                LabelOrder[] sorted = new LabelOrder[this.labels.size()];
                // A positive borderWidth stops layout with an Error after attach but before
                // sorting or placing.
                if (this.borderWidth > 0)
                    throw new Error("Border in labeler not supported on small devices!");
                System.arraycopy(this.labels.getArray(), 0, sorted, 0, this.labels.size());
                // findNearbyFeature searches only this many labels.
                this.labelCount = this.labels.size();
                this.sortLabels(sorted, this.labels.size());
                // Every label that no place call marked as placed ends hidden.
                for (int i = 0; i < this.labels.size(); i++) {
                    Label label = (Label) this.labels.get(i);
                    LabelBase label2 = label;
                    if (!label.placed)
                        label2.hidden = true;
                }
            }
            this.dirty = false;
        }
    }

    final TextLabel addGlyphLabel(int x, int y, short width, short height, String text, short priority, int score, PositionTable glyphs) {
        this.labels.add(new TextLabel(x, y, width, height, text, priority, score, glyphs));
        return (TextLabel) this.labels.last();
    }

    public LabelCandidate addFeatureLabel(PointArray line, short width, short height, String text, short priority, PositionTable glyphs) {
        this.labels.add(new LabelCandidate(line, width, height, text, priority, glyphs));
        return (LabelCandidate) this.labels.last();
    }

    private ObjectList placedLabels;

    /**
     * Tests two labels as thick segments. Each gets half its height plus one as thickness, and an
     * ALIGN_VERTICAL label (the default) has both x ends pulled in by that amount. Example: height
     * 12 gives 7, so left 100 and right 160 become 107 and 153.
     */
    private static boolean overlaps(Label a, Label b) {
        int threshold1 = a.height / 2 + 1;
        int threshold2 = b.height / 2 + 1;
        int align1 = a.alignment == Label.ALIGN_VERTICAL ? threshold1 : 0;
        int align2 = b.alignment == Label.ALIGN_VERTICAL ? threshold2 : 0;
        final boolean overlaps = GeometryUtil.segmentsIntersect(a.left + align1,
                a.top,
                a.right - align1,
                a.bottom,
                threshold1,
                a.alignment,
                b.left + align2,
                b.top,
                b.right - align2,
                b.bottom,
                threshold2,
                b.alignment);
        return overlaps;
    }

    final boolean overlapsPlaced(Label label) {
        for (int i = 0; i < this.placedLabels.size(); i++) {
            if (overlaps(label, (Label) this.placedLabels.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when nothing placed overlaps. It returns the label itself when two or more
     * placed labels overlap, or when the only one is not multi-part. Otherwise it returns that one
     * multi-part label, which TextLabel.place may displace.
     */
    final Label findConflict(Label label) {
        Label conflict1 = null;
        for (int i = 0; i < this.placedLabels.size(); i++) {
            Label other = (Label) this.placedLabels.get(i);
            if (overlaps(label, other)) {
                if (conflict1 != null || i < 0) return label;
                conflict1 = other;
            }
        }
        if (conflict1 != null && !conflict1.isMultiPart()) return label;
        return conflict1;
    }

    final void markPlaced(Label label) {
        label.placed = true;
        this.placedLabels.add(label);
    }

    /**
     * Hides lower-ranked labels (indexes after index) with the same text that lie too close. k,
     * the smaller glyph limit of the pair, is the clearance: the first label's box (line span plus
     * half a height above and below) is grown by k on every side, and any overlapping duplicate is
     * hidden. When k reaches limit, the larger side of the bounds, the duplicate is hidden anyway.
     * Example: bounds 240 by 320 and k 400 hide every later duplicate.
     */
    final void hideDuplicates(int index, String text) {
        Label label = (Label) this.labels.get(index);
        int limit = Math.max(this.boundsRight - this.boundsLeft,
                this.boundsBottom - this.boundsTop);
        for (int i = index + 1; i < this.labels.size(); i++) {
            Label other;
            if ((other = (Label) this.labels.get(i)).text.equals(text)) {
                int k = Math.min(label.glyphs.getLimit(),
                        other.glyphs.getLimit());
                if ((k < limit &&
                        !GeometryUtil.rectsOverlap(label.left - k,
                                Math.min(label.top, label.bottom) - label.height / 2 - k,
                                label.right + k,
                                Math.max(label.top, label.bottom) + label.height / 2 + k,
                                other.left,
                                Math.min(other.top, other.bottom) - other.height / 2,
                                other.right,
                                Math.max(other.top, other.bottom) + other.height / 2))) {
                } else {
                    other.hidden = true;
                }
            }
        }
    }

    private int boundsLeft;

    /**
     * Comparisons are strict, so a point on an edge counts as outside.
     */
    final boolean isPointOutside(int x, int y) {
        if (x > this.boundsLeft &&
                x < this.boundsRight &&
                y > this.boundsTop &&
                y < this.boundsBottom) {
            return false;
        }
        return true;
    }

    /**
     * True unless the whole rectangle lies strictly within the bounds; touching an edge counts as
     * outside.
     */
    final boolean isRectOutside(int l, int t, int r, int b) {
        if (l > this.boundsLeft &&
                r < this.boundsRight &&
                t > this.boundsTop &&
                b < this.boundsBottom)
            return false;
        return true;
    }

    /**
     * Top and bottom are ordered with min and max, so either vertical order works; left and right
     * are stored as given.
     */
    final void setBounds(int l, int t, int r, int b) {
        this.boundsLeft = l;
        this.boundsTop = Math.min(t, b);
        this.boundsRight = r;
        this.boundsBottom = Math.max(t, b);
    }

    private int boundsTop;

    private int boundsRight;

    private int boundsBottom;

    private int labelCount;

    /**
     * Finds an unvisited, unplaced, visible feature label with the same text whose line starts or
     * ends exactly at (x, y). Only labels present at the last layout are searched.
     */
    final LabelCandidate findNearbyFeature(int x, int y, LabelCandidate candidate) {
        for (int i = 0; i < this.labelCount; i++) {
            LabelCandidate labelCandidate;
            if ((this.labels.get(i) instanceof LabelCandidate) &&
                    (labelCandidate = (LabelCandidate) this.labels.get(i)) != candidate &&
                    !labelCandidate.visited &&
                    !labelCandidate.placed &&
                    !labelCandidate.hidden &&
                    labelCandidate.text.equals(candidate.text) &&
                    ((labelCandidate.line.getX(0) == x &&
                            labelCandidate.line.getY(0) == y) ||
                            (labelCandidate.line.getX(labelCandidate.line.getCount() -
                                    1) == x &&
                                    labelCandidate.line.getY(labelCandidate.line.getCount() -
                                            1) == y))) {
                return labelCandidate;
            }
        }
        return null;
    }

    public int getPadding() {
        return this.padding;
    }

    /**
     * Puts newLabel in oldLabel's slot and oldLabel in slot index. When newLabel was at index they
     * trade places, and a second call with the labels reversed restores the order. With placed,
     * newLabel also takes oldLabel's slot in placedLabels. An Error is thrown when oldLabel is
     * missing from a list it is looked up in.
     */
    final void replaceLabel(Label oldLabel, Label newLabel, int index, boolean placed) {
        int oldAt = -1;
        int n = this.labels.size();
        for (int j = 0; j < n; j++)
            if (this.labels.get(j) == oldLabel) {
                oldAt = j;
                break;
            }
        if (oldAt == -1) {
            throw new Error("Internal Error: Label not found in labels list.");
        }
        this.labels.set(oldAt, newLabel);
        this.labels.set(index, oldLabel);
        if (!placed)
            return;
        int oldAt2 = -1;
        for (int j = 0; j < this.placedLabels.size(); j++)
            if (this.placedLabels.get(j) == oldLabel) {
                oldAt2 = j;
                break;
            }
        if (oldAt2 == -1) {
            throw new Error("Internal Error: Label not found in placed labels list.");
        }
        this.placedLabels.set(oldAt2, newLabel);
    }

    private boolean border;

    private int borderWidth;

    public LabelLayout() {
        this.dirty = true;
        // This is the step each place call receives; TextLabel.place treats a step above 4 as
        // leave to displace a conflicting label.
        this.padding = 5;
        this.ready = true;
        this.border = false;
        this.borderWidth = 0;
        this.pendingCount = 0;
        this.placedLabels = new ObjectList();
        this.labelCount = 0;
    }

    public boolean getBorder() {
        return this.border;
    }

    public void setBorder(boolean border) {
        this.border = border;
        if (border) {
            this.ready = true;
        }
    }

    /**
     * Set true here and by setBorder(true); while it or border is true, TextLabel.place first
     * tries only positions inside the bounds.
     */
    private boolean ready;

    private int pendingCount;
}

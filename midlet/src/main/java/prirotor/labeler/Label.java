package prirotor.labeler;

/**
 * compareTo orders by higher priority, then higher score, then smaller width, then larger
 * left+top. The other object must be a Label.
 */
public abstract class Label
        extends LabelBase implements LabelOrder {
    public abstract void attach(LabelLayout labelLayout);

    public abstract boolean place(int index, LabelLayout parent, int step);

    int score;

    /**
     * Only a label returning true can be offered by findConflict for displacement.
     */
    public boolean isMultiPart() {
        return false;
    }

    byte alignment = ALIGN_VERTICAL;

    public int left;

    public int top;

    public int right;

    public int bottom;

    boolean placed = false;

    static final byte ALIGN_VERTICAL = 1;

    public int compareTo(LabelOrder other) {
        Label label;
        if ((label = (Label) other).priority != this.priority)
            return label.priority - this.priority;
        if (label.score != this.score)
            return label.score - this.score;
        if (this.width != label.width)
            return this.width - label.width;
        return (label.left + label.top) - (this.left + this.top);
    }

    public PositionTable glyphs;
}

/*
 * Holds the size, text, priority, draw point and offset common to labels; a new one starts visible
 * with zero offset.
 */
package prirotor.labeler;

public class LabelBase {
    public LabelBase() {
        super();
        this.hidden = false;
        this.offset = (short) 0;
    }

    public short width;

    public short height;

    public String text;

    public boolean hidden;

    public short priority;

    public int drawX;

    public int drawY;

    public short offset;
}

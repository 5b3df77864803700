/*
 * Holds a flags byte; isReady is true exactly when bit 0x2 is set.
 */
package prirotor;

public class Options {
    private byte flags;

    protected Options(final byte flags) {
        this.flags=flags;
    }

    public final boolean isReady() {
        if ((flags&0x2)>0) return true;
        return false;
    }

    private Options() {}
}

/*
 * Its constructor creates a Vector and keeps no reference to it.
 */
package com.bridato.snc.download;

import java.util.Vector;

public final class EmptyVectorHolder {
    public EmptyVectorHolder() {
        new Vector();
    }
}

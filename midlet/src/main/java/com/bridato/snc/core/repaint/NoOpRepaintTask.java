/*
 * Repaint task that does nothing; RepaintManager uses it until setRepaintTask is called.
 */
package com.bridato.snc.core.repaint;

public final class NoOpRepaintTask implements RepaintTask {

    public final void repaint() {
    }

}

/*
 * Work that RepaintManager.repaint runs, about every 200 ms.
 */
package com.bridato.snc.core.repaint;

public interface RepaintTask {

    void repaint();

}

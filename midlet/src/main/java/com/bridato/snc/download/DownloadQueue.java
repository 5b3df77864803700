/*
 * Synchronized FIFO list of pending downloads shared by the manager and its worker thread; every
 * method locks the queue, and membership goes by DownloadItem.equals, so items with the same href
 * are kept once.
 */
package com.bridato.snc.download;

import java.util.Vector;

public final class DownloadQueue {
    private Vector items = new Vector();

    public final synchronized void enqueue(DownloadItem item) {
        if (!items.contains(item)) {
            items.addElement(item);
        }
    }

    public final synchronized int size() {
        return items.size();
    }

    public final synchronized DownloadItem head() {
        if (items.isEmpty()) {
            // On an empty queue it returns the shared empty placeholder rather than null.
            return EmptyDownloadItem.getInstance();
        } else {
            return (DownloadItem) items.firstElement();
        }
    }

    public final synchronized DownloadItem get(int index) {
        DownloadItem item = EmptyDownloadItem.getInstance();
        // Out-of-range indexes, negatives included, also give the placeholder.
        if (index >= 0 && index < size()) {
            item = (DownloadItem) items.elementAt(index);
        }
        return item;
    }

    public final synchronized boolean removeItem(DownloadItem item) {
        return items.removeElement(item);
    }

    public final synchronized boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Moves the head to the tail so that a failing item stops blocking the rest; with zero or one
     * item there is nothing to move.
     */
    public final synchronized void rotate() {
        if (items.size() > 1) {
            Object head = items.elementAt(0);
            items.removeElementAt(0);
            items.addElement(head);
        }
    }
}

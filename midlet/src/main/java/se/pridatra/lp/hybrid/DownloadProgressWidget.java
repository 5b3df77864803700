package se.pridatra.lp.hybrid;

import javax.microedition.lcdui.Graphics;

import prirotor.maploader.PartitionEntry;

import se.pridatra.lp.TextTable;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.widget.ListItem;

/**
 * List item in the downloads view that represents a task.
 */
public class DownloadProgressWidget implements ListItem {

    private HybridItem download;

    /** Progress so far. */
    private long downloaded;

    /** Total length, or -1 if unknown. */
    private long total = -1;

    /** 0 = active, 1 = paused, 2 = done, 3 = failed */
    private int state;

    public DownloadProgressWidget(HybridItem tag) {
        this.download = tag;
        state = tag.isDone() ? 3 : 0;
    }

    public PartitionEntry createEntry() {
        return new PartitionEntry(download, download);
    }

    public int getItemType() {
        return 0;
    }

    public void paint(Graphics g, int x, int y, int anchor) {
        int state;
        int percent = 0;
        String text, text2 = null;
        // Reads everything under the same lock as the synchronized setters, so state, downloaded
        // and total are taken together.
        synchronized (this) {
            state = this.state;
            // A total of 0 shows 100%. An unknown total (-1) or nothing downloaded shows 0%. For
            // example 750 of 1000 bytes gives 75, and the value is capped at 100.
            if (total == 0) {
                percent = 100;
            } else if (downloaded > 0 && total > 0) {
                if (downloaded >= total) {
                    percent = 100;
                } else {
                    percent = (int) (100d * ((double) downloaded / total));
                }
            }
            text2 = percent + "%";
        }
        
        final int textX, y2;
        
        // The status and percent text is right-aligned with a 5 pixel margin.
        y2 = y - ListScreen.scrollMetrics.lineHeight / 2;
        
        // The last branch covers state 3 and any other value.
        if (state == 0) {
            text = TextTable.texts[711];
        } else if (state == 1) {
            text = TextTable.texts[712];
        } else if (state == 2) {
            text = TextTable.texts[673];
        } else {
            text = TextTable.texts[714];
        }
        
        text2 = text + " " + text2;
        textX = g.getClipX() + g.getClipWidth() - 5 - ListScreen.scrollMetrics.measureWidth(text2);
        ListScreen.scrollMetrics.drawText(g, text2, textX, y2);
    }

    public String getVersion() {
        return download.getVersion();
    }

    public String getName() {
        return download.getName();
    }

    public String getSubtext() {
        return null;
    }

    public String toString() {
        return download.getDisplayName();
    }

    public boolean isExpandable() {
        return false;
    }

    public boolean isHighlighted() {
        return false;
    }

    public short getCommand() {
        return 0;
    }

    public int getStyle() {
        return 0;
    }

    /**
     * No icon is drawn for this item.
     */
    public void drawIcon(Graphics g, int pLeft, int pTop, int pWidth) {
        // NOP
    }

    public boolean hasIcon() {
        return false;
    }

    public String getAltText() {
        return null;
    }

    /**
     * Set download progress.
     */
    public synchronized void setDownloaded(long pDownloaded) {
        downloaded = pDownloaded;
    }

    /**
     * Returns the current number of downloaded bytes.
     */
    public synchronized long getDownloaded() {
        return downloaded;
    }

    /**
     * Set total number of bytes to download. Set to -1 for
     * unknown.
     */
    public synchronized void setTotal(long pTotal) {
        total = pTotal;
    }

    /**
     * Is this task completed successfully?
     */
    public synchronized boolean isDone() {
        return state == 2;
    }

    /**
     * Is this task completed but failed?
     */
    public synchronized boolean isFailed() {
        return state == 3;
    }

    public synchronized void setPaused() {
        state = 1;
    }

    public synchronized void setDone() {
        state = 2;
    }

    public synchronized void setFailed() {
        state = 3;
    }

    /**
     * Finish the task; returns true if it had failed.
     */
    public synchronized boolean tryFinish() {
        // Any state other than failed, including active or paused, is marked as loaded.
        if (state == 3) {
            // failed map download
            download.markCompleted();
            return true;
        } else {
            download.markLoaded();
            return false;
        }
    }
}

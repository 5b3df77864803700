package com.bridato.snc.localmedia;

import com.bridato.snc.sync.state.RetryState;
import com.bridato.snc.upload.AtomElement;
import com.bridato.snc.upload.ItemGroup;
import com.bridato.snc.upload.NullItem;
import com.bridato.snc.util.StringUtils;

/**
 * A media file on the phone, named by its file URL (the element text), with its upload state, its
 * upload history group and the bytes sent so far.
 */
public class LocalMedia extends AtomElement {
    private RetryState status = new RetryState();
    private ItemGroup source = NullItem.getInstance();
    private int total;
    private int progress;

    public LocalMedia(String url) {
        super(url);
    }

    public RetryState getStatus() {
        return status;
    }

    /**
     * The file name, the last segment of the URL.
     */
    public String getName() {
        return StringUtils.getLastSegment(getText());
    }

    /**
     * The mime type, from the file extension.
     */
    public String getCategory() {
        return MediaTypeResolver.getInstance().getContentType(StringUtils.getExtension(getText()));
    }

    public final int getTotal() {
        return total;
    }

    public final void setTotal(int total) {
        this.total = total;
    }

    public final int getProgress() {
        return progress;
    }

    public final void setProgress(int progress) {
        this.progress = progress;
    }

    public final void addProgress(int bytes) {
        this.progress += bytes;
    }

    /**
     * Bytes sent over the file size, 0 for an empty file.
     */
    public final float getProgressFraction() {
        return total > 0 ? (float) progress / total : 0;
    }

    public final boolean isImage() {
        return MediaTypeResolver.getInstance().isImage(getCategory());
    }

    public final boolean isMovie() {
        return MediaTypeResolver.getInstance().isVideo(getCategory());
    }

    public final boolean isAudio() {
        return getCategory().startsWith("audio/");
    }

    public boolean isPlaceholder() {
        return false;
    }

    public final ItemGroup getSource() {
        return source;
    }

    public final void setSource(ItemGroup source) {
        this.source = source;
    }
}

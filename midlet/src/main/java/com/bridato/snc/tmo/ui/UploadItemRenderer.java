package com.bridato.snc.tmo.ui;

import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.core.repaint.RepaintManager;
import com.bridato.snc.ui.color.Color;
import com.bridato.snc.ui.color.ColorRegistry;
import com.bridato.snc.ui.image.Picture;
import com.bridato.snc.localmedia.LocalMedia;
import com.bridato.snc.thumbnail.ThumbnailCache;
import com.bridato.snc.tmo.engine.UploadManager;
import com.bridato.ui.DrawUtils;
import com.bridato.ui.PaintContext;
import com.bridato.ui.TextFont;
import com.bridato.ui.graphics.Painter;
import com.bridato.menu.ItemRenderer;

public final class UploadItemRenderer implements ItemRenderer
{
    /**
     * Icons and bar images are loaded once, when the class loads, and are shared by every
     * renderer.
     */
    private static Picture audioIcon = Picture
            .loadPicture("/audio_icon_small.png");
    private static Picture movieIcon = Picture.loadPicture("/movie_icon.png");
    private static Picture progressBackground = Picture
            .loadPicture("/widgets/progressbar_background.png");
    private static Picture progressForeground = Picture
            .loadPicture("/widgets/progressbar_foreground.png");
    /**
     * Label and status colour for the selected row; unselected rows use black.
     */
    private Color backgroundColor = new Color(0xe20074);

    /**
     * @param upload
     * @noinspection UnusedParameters
     */
    public UploadItemRenderer(UploadManager upload)
    {
    }

    /**
     * The x argument is passed on as the private painter's width, which sets both name truncation
     * and bar width.
     */
    public void paintItem(Object drawable, PaintContext graphics,
            int x, int y)
    {
        if (drawable instanceof LocalMedia)
        {
            paintItem((LocalMedia) drawable, graphics, x, y, ColorRegistry
                    .getColor("black"), ColorRegistry.getColor("black"));
        }
    }

    public void paintSelectedItem(Object drawable, PaintContext graphics,
            int x, int y)
    {
        // The highlight is loaded on each paint of a selected row and drawn before the item so the
        // item paints over it; a non-LocalMedia item gets only the strip.
        Picture bg = Picture.loadPicture("/folder_bg_highlighted.png");
        Painter.drawHorizontalStrip(graphics, bg, x - 10, 5, 0);
        if (drawable instanceof LocalMedia)
        {
            paintItem((LocalMedia) drawable, graphics, x, y, backgroundColor,
                    backgroundColor);
        }
    }

    private void paintItem(LocalMedia media, PaintContext g,
            int width, int y, Color labelColour, Color meterColour)
    {
        // width_ is the one-pixel step used for the shadow lines under the thumbnail.
        int thumbSize = 60;
        int width_ = 1;

        if (media.isAudio())
        {
            DrawUtils.drawImageCentered(g, audioIcon, 10, 10, thumbSize,
                    thumbSize, true);
        }
        else
        {
            DrawUtils.drawImageCentered(g, ThumbnailCache.getThumbnail(media
                    .getText(), media.isMovie(), thumbSize, thumbSize), 10, 10,
                    thumbSize, thumbSize, true);
        }

        DrawUtils.drawRectWithColor(g, ColorRegistry.getColor("black"),
                10, 10, thumbSize, thumbSize);

        // With thumbSize 60 and width_ 1, the grey line runs from x 11 to 69 at y 71 and the light
        // grey line from 12 to 68 at y 72.
        int from = 10 + width_;
        int to = 10 + thumbSize - width_;
        int baseline = 10 + thumbSize + width_;
        g.setColor(ColorRegistry.getColor("grey").toRgb());
        g.drawLine(from, baseline, to, baseline);
        baseline += width_;
        g.setColor(ColorRegistry.getColor("lightGrey").toRgb());
        g.drawLine(from + width_, baseline, to - width_, baseline);

        if (media.isMovie())
        {
            // The badge's right edge ends 7 pixels and its bottom 8 pixels short of point (80,
            // 80), near the thumbnail's lower right corner.
            DrawUtils.drawImageIfPresent(g, movieIcon, 80
                    - movieIcon.getWidth() - 7, 80
                    - movieIcon.getHeight() - 8);
        }

        TextFont nameFont = TextFont.createBoldSmall();
        DrawUtils.drawText(g, labelColour, nameFont,
                truncate(nameFont, media.getName(), width), 80, 10);

        // The branches are tested in order, so a retryable status shows the bar even if
        // isAllFailed or isCancelled would also be true.
        if (media.getStatus().isRetryable())
        {
            paintProgress(g, width, y - 25, media);
            // The percentage starts 45 pixels before the width, just past the bar, which ends at
            // most 50 pixels before it.
            int barTop = y - 25;
            drawPercentageText(g, meterColour, media,
                    (width - 45), barTop);
        }
        else if (media.getStatus().isAllFailed())
        {
            DrawUtils.drawFittedText(g,
                    meterColour,
                    TextFont.createBoldSmall(),
                    Localisation.translate("upload.failed"),
                    80,
                    y - 25,
                    progressWidth(width),
                    10, false);
        }
        else if (media.getStatus().isCancelled())
        {
            int barWidth = progressWidth(width);
            DrawUtils.drawFittedText(g,
                    meterColour,
                    TextFont.createBoldSmall(),
                    Localisation.translate("upload.cancelled"),
                    80,
                    y - 25,
                    barWidth,
                    10, true);
        }
        else
        {
            // Without a matching status, the source's last item name fills the status line.
            DrawUtils.drawFittedText(g,
                    meterColour,
                    TextFont.createBoldSmall(),
                    media.getSource().getLastItem().getName(),
                    80,
                    y - 25,
                    progressWidth(width),
                    10, false);
        }

        if (media.getStatus().isRetryable())
        {
            // Ensure we will be repainted in approximately one second
            RepaintManager.getInstance().scheduleRepaint(1000);
        }
    }

    // Shortens a name that is too wide to its start and its end
    private static String truncate(TextFont font, String name, int width)
    {
        // Shortens only names wider than the space right of x 80 and longer than 18 characters,
        // keeping the first 4 and last 12 around "..", 18 in all: a 30-character name becomes
        // characters 0 to 3, "..", then 18 to 29.
        if (font.getStringWidth(name) > width - 80 && name.length() > 18)
        {
            StringBuffer buffer = new StringBuffer(18);
            buffer.append(name.substring(0, 4));
            buffer.append("..");
            buffer.append(name.substring(name.length() - 18 + 6, name.length()));
            name = buffer.toString();
        }
        return name;
    }

    private void paintProgress(PaintContext g, int width,
            int y, LocalMedia media)
    {
        // Calculate the width of the progress bar
        int progressWidth = progressWidth(width);
        // Draw the image strip.
        Painter.drawHorizontalStrip(g, progressBackground, progressWidth, 80,
                y);
        //
        // Filled part of the meter
        //
        if (media.getProgressFraction() > 0)
        {
            // The fill is the bar width minus 10 times the fraction, drawn as whole tiles from x
            // 85, 3 pixels below the bar top; with a 100-pixel bar, fraction 0.5 and 10-pixel
            // tiles, the fill is 45 and tiles start at 85, 95, 105, 115 and 125.
            int dash = (int) ((progressWidth - 10) * media.getProgressFraction());
            int left = 85;
            for (int i = left; i < left + dash; i += progressForeground
                    .getWidth())
            {
                int top = y + 3;
                g.drawImage(progressForeground.getImage(), i, top, 0);
            }
        }
    }

    private void drawPercentageText(PaintContext g, Color colour,
            LocalMedia media, int x, int barTop)
    {
        TextFont font = TextFont.createBoldSmall();
        int imageHeight = progressBackground.getHeight();
        // Half the height difference centres the text vertically on the bar image; the percentage
        // is truncated, so 0.999 shows 99%.
        int halfGap = ((imageHeight - font.getHeight()) >> 1);
        String percent = String.valueOf((int) (100 * media
                .getProgressFraction()));
        DrawUtils.drawText(g,
                colour,
                font,
                percent + "%",
                x,
                barTop + halfGap);
    }

    /**
     * Subtracts 130 from the width and rounds down to whole foreground tiles: 240 with 8-pixel
     * tiles gives 110, then 104.
     */
    private static int progressWidth(int maxWidth)
    {
        int leftX = 80;
        int extraSpace = 50; // empty space after the progress bar
        int width = maxWidth - leftX - extraSpace;
        return width
                / progressForeground.getWidth()
                * progressForeground.getWidth();
    }

    /**
     * Every row has a fixed extent of 80 pixels, matching the 80-pixel layout offsets used when
     * painting.
     */
    public int getItemExtent(Object item, int position)
    {
        return 80;
    }
}

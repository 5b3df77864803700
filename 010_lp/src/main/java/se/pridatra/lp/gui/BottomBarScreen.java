/*
 * Base for list screens that share a title band, soft-key margins and a background image anchored
 * at the bottom right. resize recomputes margins and asks the subclass's layoutContent whether to
 * reset scrolling. setTitleWithIcon sizes topMargin so that the band drawn by drawTitleBar fits
 * the title, optional subtitle and border line. drawBottomBar keeps one static image cache for
 * mode 0 and another for every other mode, so all instances share them and a size change swaps the
 * image. handleCommand maps shared menu command ids to screens and searches.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.ScreenImageOption;

public abstract class BottomBarScreen extends ListScreen
{
    /**
     * Chooses the background cache in drawBottomBar: 0 uses the first static set, any other value
     * the second.
     */
    public int mode = 0;
    public boolean barVisible = true;
    /**
     * Host whose yOffset shifts the bottom image vertically in drawBottomBar.
     */
    public ScreenHost owner = null;
    public int lastIndex = -1;
    public String subtitle = null;
    public String iconName = Colors.noIcon;

    public static int maxItems = 0;
    /**
     * Extra space added to bottomMargin when soft keys sit at the bottom; it is static, so every
     * screen uses the same value.
     */
    public static int extraOffset = 0;

    /**
     * Static caches holding the key of the loaded background, the image itself and the strip built
     * from it, one trio per mode set, shared by all instances.
     */
    private static String cachedImageKey = null;
    private static Image cachedImage = null;
    private static Image cachedPattern = null;
    private static String cachedImageKeyNight = null;
    private static Image cachedImageNight = null;
    private static Image cachedPatternNight = null;

    protected BottomBarScreen(ScreenHost owner, int id, int mode)
    {
        super(id);
        this.owner = owner;
        // 26 matches the band's y in drawTitleBar, so the title band has zero height until
        // setTitleWithIcon runs.
        topMargin = 26;
        title = "RouteBuddy";
        this.mode = mode;
        scrollStep = 2;
        // Left command id 0 is the one handleKey triggers for key code 2.
        setLeftCommand("Terug", (short) 0, "Opties", (short) 66);
    }

    public final void resize(int w, int h)
    {
        // Returns early when the size is unchanged, so repeated calls with the same size keep the
        // scroll position.
        if (w == width && h == viewHeight) return;
        width = w;
        viewHeight = h;
        
        // Margins are only recomputed when some soft-key label exists; otherwise the previous
        // values stay.
        if (leftText != null || centerText != null || rightText != null)
        {
            Font2 hint = hintFont;
            // Bottom soft keys reserve hint height + 5 + extraOffset below the content, side ones
            // the same height without extraOffset at the right; e.g. hint height 12 and
            // extraOffset 3 give 20 at the bottom or 17 at the right.
            if (ScreenHost.softkeysAtBottom(this))
            {
                rightMargin = 0;
                bottomMargin = hint.height + 5 + extraOffset;
            }
            else
            {
                rightMargin = hint.height + 5;
                bottomMargin = 0;
            }
        }

        // A true result from the subclass scrolls back to the top and brings the selected item
        // into view.
        if (layoutContent())
        {
            scrollY = 0;
            focusItem(getSelectedItem());
        }
    }

    /**
     * Called after width and viewHeight are set; return true to reset scrolling and refocus the
     * selected item.
     */
    public abstract boolean layoutContent();

    public void onShow()
    {
    }

    public void onHide()
    {
    }

    public void drawTitleBar(Graphics g, int titleColor, int titleColorEnd, int textColor, Image icon)
    {
        int iconSize = 28;
        int y = 26;
        // The band runs from y 26 down to topMargin; e.g. topMargin 59 gives a 33-pixel band.
        int titleHeight = topMargin - y;
        int contentWidth = getContentWidth();
        // The 28-pixel icon plus 4 gives a 32-pixel row that centres the title and icon; with
        // contentWidth 240 the title may use 197 pixels with an icon or 230 without.
        int textHeight = iconSize + 4;
        // Colors.noIcon marks a title without an icon, leaving more room for the text
        int textWidth = iconName != Colors.noIcon ? contentWidth - iconSize - 15 : contentWidth - 10;
        
        // Equal start and end colours use a plain fill; otherwise Formatter.fillGradient blends
        // between them.
        if (titleColor == titleColorEnd) {
            g.setColor(titleColor);
            g.fillRect(0, y, contentWidth, titleHeight);
        } else {
            Formatter.fillGradient(g, 0, y, contentWidth, titleHeight, titleColor, titleColorEnd);
        }
        
        int borderColor = Colors.palette[215];
        
        // Palette entry 215 of -1 means no border line; setTitleWithIcon adds one pixel to
        // topMargin under the same test, so the line lands on the band's last row.
        if (borderColor != -1) {
            g.setColor(borderColor);
            g.drawLine(0, y + titleHeight - 1, contentWidth, y + titleHeight - 1);
        }

        g.setColor(textColor);
        // The title is cut to textWidth and centred in the 32-pixel row; e.g. font height 20 puts
        // its top at 26 + 1 + 6 = 33.
        font.drawString(g, font.truncate(title, textWidth), 5, y + 1 + (textHeight - font.height) / 2);

        // A caller-supplied icon wins; otherwise the resource named by iconName is loaded, each
        // time drawTitleBar runs.
        if (icon == null && iconName != Colors.noIcon) {
            icon = Formatter.loadImage("/" + iconName + ".png");
        }
        
        if (icon != null) {
            // The icon centre sits 19 pixels left of the content's right edge (half of 28 plus 5)
            // and halfway down the 32-pixel row.
            g.drawImage(icon, contentWidth - iconSize / 2 - 5, y + textHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
        
        if (subtitle != null)
        {
            // The subtitle sits directly below the text row, which is why setTitleWithIcon adds
            // its font height plus 4.
            scrollUnits.drawString(g, subtitle, 5, y + textHeight);
        }
    }

    public void setTitle(String title, String iconName)
    {
        setTitleWithIcon(title, null, iconName);
    }

    public void setTitleWithIcon(String title, String subtitle, String iconName)
    {
        this.title = title;
        this.subtitle = subtitle;
        this.iconName = iconName;
        // The band is at least 32 high, or font height + 5 if taller; e.g. font height 20 gives 26
        // + 32 = 58, and font height 30 gives 61.
        topMargin = 26 + Math.max(5 + font.height, 32);
        if (subtitle != null) topMargin = topMargin + scrollUnits.height + 4;      
        if (Colors.palette[215] != -1) topMargin++;
    }

    public boolean isScrollable()
    {
        // Scrolling is blocked while any popup is shown.
        return Lightpilot.activePopup == null;
    }

    public void drawBottomBar(Graphics g)
    {
        if (!barVisible) return;
        Image pattern = null;
        Image img;
        if (mode == 0)
        {
            // The key names the background chosen for the current size. A new key frees the old
            // image through Formatter.releaseImage before loading, and the strip is dropped so it
            // is rebuilt from the new image.
            String key = ScreenImageOption.pickBackground(width, viewHeight, true);
            if (cachedImage == null || !key.equals(cachedImageKey))
            {
                if (cachedImageKey != null)
                {
                    Formatter.releaseImage(cachedImageKey);
                }
                cachedImageKey = key;
                cachedImage = Formatter.loadImage(cachedImageKey);
                cachedPattern = null;
            }
            int imgW = cachedImage.getWidth();
            // A strip is only needed when the image is narrower than the screen; it is cut once
            // per loaded image and reused.
            if (cachedPattern == null && imgW < width)
            {
                cachedPattern = Formatter.createRegion(
                        cachedImage,
                        1, 0,
                        20,
                        cachedImage.getHeight(),
                        2
                );
            }
            pattern = cachedPattern;
            img = cachedImage;
        }
        else
        {
            // Same caching as above, in separate static fields, so switching modes does not evict
            // the other set's image.
            String key = ScreenImageOption.pickBackground(width, viewHeight, false);
            if (cachedImageNight == null || !key.equals(cachedImageKeyNight))
            {
                if (cachedImageKeyNight != null)
                {
                    Formatter.releaseImage(cachedImageKeyNight);
                }
                cachedImageKeyNight = key;
                cachedImageNight = Formatter.loadImage(cachedImageKeyNight);
                cachedPatternNight = null;
            }
            int imgW = cachedImageNight.getWidth();
            if (cachedPatternNight == null && imgW < width)
            {
                cachedPatternNight = Formatter.createRegion(
                        cachedImageNight,
                        1, 0,
                        20,
                        cachedImageNight.getHeight(),
                        2
                );
            }
            pattern = cachedPatternNight;
            img = cachedImageNight;
        }

        g.setColor(Colors.palette[2]);
        // The background colour fills from topMargin to viewHeight - imageHeight + 1 regardless of
        // bottomMargin. The image is drawn right-aligned with its bottom at viewHeight -
        // bottomMargin, shifted by owner.yOffset.
        g.fillRect(0, topMargin, width, viewHeight - topMargin - img.getHeight() + 1);
        g.drawImage(img, width - img.getWidth(), viewHeight - bottomMargin + owner.yOffset - img.getHeight(), 0);
        // Strips are right-anchored from the image's left edge leftwards in 20-pixel steps and
        // ignore owner.yOffset; e.g. width 240 and a 200-wide image give x = 41, 21, 1.
        if (pattern != null)
        {
            // fill the space left of the image with the repeated strip
            for (int x = width - img.getWidth() + 1; x >= 0; x -= 20)
            {
                g.drawImage(pattern, x, viewHeight - bottomMargin, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    public void handleCommand(short cmdId)
    {
        // Unlisted ids are ignored.
        switch (cmdId)
        {
        case 18:
            // Opens the search menu for this screen's mode.
            SearchMenuScreen.openFor(this.mode);
            break;
        case 48:
            Lightpilot.showScreen(35, true);
            break;
        case 49:
            Lightpilot.showScreen(1, true);
            break;
        case 50:
            Lightpilot.showScreen(2, true);
            break;
        case 51:
            SearchScreen.setSearchType(0);
            break;
        case 52:
            SearchScreen.setSearchType(1);
            break;
        case 69:
            setBacklight(false);
            break;
        case 136:
            // The route searches pass a number (3000, 3500, 4000 or 4500) and a progress text
            // built by Formatter.format from a category name.
            NearbySearchScreen.startSearch(1, null, null, "Langs route zoeken");
            break;
        case 137:
            NearbySearchScreen.startRouteSearch(3000, Formatter.format("Zoekt %1 langs route", "tankstops"));
            break;
        case 138:
            NearbySearchScreen.startRouteSearch(4000, Formatter.format("Zoekt %1 langs route", "eetstops"));
            break;
        case 139:
            Lightpilot.showScreen(37, true);
            break;
        case 152:
            // Reads the destination of Lightpilot.navigation.getRoute(), so it expects a route to
            // exist.
            NearbySearchScreen.startSearch(0, Lightpilot.navigation.getRoute().getDestination(), null, "Nabij bestemming zoeken");
            break;
        case 158:
            NearbySearchScreen.startSearch(0, null, null, "In mijn nabijheid zoeken");
            break;
        case 160:
            NearbySearchScreen.startRouteSearch(3500, Formatter.format("Zoekt %1 langs route", "Geldautomaat"));
            break;
        case 161:
            NearbySearchScreen.startRouteSearch(4500, Formatter.format("Zoekt %1 langs route", "eetstops"));
            break;
        default:
            break;
        }
    }

    public boolean handleKey(int keyCode, boolean longPress)
    {
        // Key code 2 acts as command 0, the back command set in the constructor, and never reaches
        // ListScreen's handling; since handleCommand is virtual, a subclass's override receives
        // it.
        if (keyCode == 2)
        {
            handleCommand((short) 0);
            return false;
        }
        else
        {
            return super.handleKey(keyCode, longPress);
        }
    }

    public static int keyToSlot(int keyCode)
    {
        // Several codes share a slot: 2 and 40 give 4, and 29 to 33 give 11. Code 38 and any
        // unlisted code give -1.
        switch (keyCode)
        {
        case 0:
            return 3;
        case 1:
            return 6;
        case 2:
        case 40:
            return 4;
        case 3:
            return 7;
        case 4:
            return 8;
        case 5:
            return 10;
        case 6:
            return 12;
        case 7:
            return 15;
        case 8:
            return 5;
        case 11:
            return 9;
        case 13:
            return 13;
        case 21:
            return 18;
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
            return 11;
        case 35:
            return 16;
        case 36:
            return 17;
        case 37:
            return 14;
        case 38:
            return -1;
        default:
            return -1;
        }
    }

    public int getExtraOffset()
    {
        return extraOffset;
    }
}

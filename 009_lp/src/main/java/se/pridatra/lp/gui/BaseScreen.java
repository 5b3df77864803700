/*
 * Provides the shared base for menu-style screens: it sets the insets for soft-key labels and the
 * title bar, paints the title bar and a background picture matched to the screen size, and routes
 * menu events to the screens they open. setTitleAndSubtitle computes leftInset, which
 * paintTitleBar and paintBackground then read to place the bar and the fill below it. Background
 * images live in static fields shared by every instance, one cache for mode2 0 and one for other
 * modes, so a resize swaps the image for all screens. Subclasses supply shouldRebuild, which
 * setSize consults after a size change.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.util.ImageNames;
import se.pridatra.lp.util.MapUtil;

public abstract class BaseScreen extends WidgetScreen {
  /**
   * Open mode from the constructor; 0 selects the first background cache in paintBackground, and
   * the value is forwarded to FindMenuScreen on event 18.
   */
  public int mode2 = 0;
  /**
   * When false, paintBackground returns without drawing anything.
   */
  public boolean showGradient = true;

  public GameScreen panel = null;
  public int index = -1;
  public String subtitle = null;
  /**
   * Stays 0 until setItemId gets a value other than -1; handleEvent passes it to each screen it
   * opens.
   */
  private int itemId = 0;

  public static int screenCount = 0;
  /**
   * Added to rightInset when soft-key labels sit at the side; static, so shared by every screen.
   */
  public static int sideOffset = 0;

  /**
   * Cache for mode2 0: file name, loaded image and the strip cut from it; the name is kept so a
   * size change can unload the old image.
   */
  private static String cachedMmName = null;
  private static Image cachedMmImage = null;
  private static Image cachedMmGradient = null;

  private static String cachedName = null;
  private static Image cachedImage = null;
  private static Image cachedGradient = null;

  protected BaseScreen(GameScreen panel, int id, int openMode) {
    super(id);
    this.panel = panel;
    // 26 is the top of the title bar; setTitleAndSubtitle grows this inset so it covers the bar.
    leftInset = 26;
    title = "Wisepilot";
    mode2 = openMode;
    mode = 2;
    setSoftKeys(StringTable.strings[139], (short) 0, StringTable.strings[145], (short) 66);
  }

  public final void setSize(int w, int h) {
    // Only a real change of size reworks the layout; a call with the same width and height does
    // nothing.
    if (w != width || h != height) {
      width = w;
      height = h;
      // Soft-key labels take a strip of lineHeight + 4 pixels, at the right edge plus sideOffset
      // when GameScreen.needsScroll says so, else at the bottom; with no label set the insets keep
      // their old values.
      if (leftLabel != null || rightLabel != null || centerLabel != null) {
        TextRenderer f = hintFont;
        if (GameScreen.needsScroll(this)) {
          rightInset = f.lineHeight + 4 + sideOffset;
          bottomInset = 0;
        } else {
          bottomInset = f.lineHeight + 4;
          rightInset = 0;
        }
      }
      modalWidget = null;
      // The focused item is selected again (removeItem selects it), so it scrolls into view.
      if (shouldRebuild()) {
        scrollOffset = 0;
        removeItem(getFocusItem());
      }
    }
  }

  public abstract boolean shouldRebuild();

  public void refreshLayout() {
    focusFirstEnabled();
  }

  public void onFrame(int frameNumber) {
  }

  public void onResume() {
  }

  /**
   * Draws the bar between y 26 and leftInset: background, fading strip, optional border on its
   * last row, then title, icon and subtitle, mirrored for right-to-left locales; equal gradient
   * colours give a flat fill. Example with a bold lineHeight of 14, no subtitle and no border:
   * leftInset is 48, so h is 22, th is 22 and the title is drawn at y 26 + 1 + 4 = 31.
   */
  public void paintTitleBar(final Graphics g, final int gradientStart, final int gradientEnd, final int textColor, final Image titleIcon) {
    final int h = leftInset - 26;
    final int w = getContentWidth();
    final int th = boldFont.lineHeight + 8;
    // Title text is truncated to the content width minus 4 pixels on each side.
    final int tw = w - 8;

    // Background, plain or gradient
    if (gradientStart == gradientEnd) {
      g.setColor(gradientStart);
      g.fillRect(0, 26, w, h);
    } else {
      MapUtil.drawGradient(g, 0, 26, w, h, gradientStart, gradientEnd);
    }

    // Fading strip below the title bar
    MapUtil.tileImage(g, "/titleFading.png", 0, 26 + h, w, 0);

    // Border line
    boolean border = Colors.palette[227] != -1;
    // A palette entry of -1 means no border; otherwise the line sits on the bar's last row, the
    // extra pixel setTitleAndSubtitle added to leftInset.
    if (border) {
      g.setColor(Colors.palette[227]);
      g.drawLine(0, 26 + h - 1, w, 26 + h - 1);
    }

    g.setColor(textColor);
    // In right-to-left locales the title is right-aligned 5 pixels from the edge, the icon moves
    // to the left and the subtitle is right-aligned too.
    if (Settings.getLocale().rtl) {
      String str = boldFont.truncateText(title, tw);
      boldFont.drawText(g, str, w - 4 - 1 - boldFont.measureWidth(str), 26 + 1 + (th - boldFont.lineHeight) / 2);
      final Image icon = titleIcon;
      if (icon != null) {
        g.drawImage(icon, 4 + icon.getWidth() / 2, 26 + th / 2, Graphics.VCENTER | Graphics.HCENTER);
      }
      if (subtitle != null) {
        scrollMetrics.drawText(g, subtitle, w - 4 - scrollMetrics.measureWidth(subtitle), 26 + th);
      }
    } else {
      boldFont.drawText(g, boldFont.truncateText(title, tw), 5, 26 + 1 + (th - boldFont.lineHeight) / 2);
      final Image icon = titleIcon;
      if (icon != null) {
        g.drawImage(icon, w - 4 - icon.getWidth() / 2, 26 + th / 2, Graphics.VCENTER | Graphics.HCENTER);
      }
      if (subtitle != null) {
        scrollMetrics.drawText(g, subtitle, 4, 26 + th);
      }
    }
  }

  public void setTitle(String text) {
    setTitleAndSubtitle(text, null);
  }

  public void setTitleAndSubtitle(String text, String subtitlex) {
    title = text;
    subtitle = subtitlex;
    // Bar height plus its 26-pixel top: the bold line with 8 pixels of padding, then one subtitle
    // line with 3 more pixels, then one row for the border.
    leftInset = (26 + 8) + boldFont.lineHeight;
    if (subtitlex != null) {
      leftInset += scrollMetrics.lineHeight + 3;
    }
    if (Colors.palette[227] != -1) {
      leftInset++;
    }
  }

  public boolean canGoBack() {
    // Going back is refused while a dialog is open.
    return Lightpilot.currentDialog == null;
  }

  /**
   * Fills the area under the title bar with palette colour 2 and draws the size-matched background
   * image at the bottom right; when the image is narrower than the screen, a 20-pixel strip cut
   * from it is repeated to its left.
   */
  public void paintBackground(final Graphics g) {
    if (!showGradient) {
      return;
    }
    Image filler = null;
    Image image = null;
    if (mode2 == 0) {
      final String name = ImageNames.mapImageName(width, height, true);
      // A different name means the screen size changed; the old image is dropped here and from the
      // MapUtil cache before the new one is fetched.
      if (cachedMmName != null && !name.equals(cachedMmName)) {
        Lightpilot.log("unload mm:" + cachedMmName);
        cachedMmImage = null;
        MapUtil.removeCachedImage(cachedMmName);
      }
      if (cachedMmImage == null) {
        Lightpilot.log("Get mm:" + name);
        cachedMmName = name;
        cachedMmImage = MapUtil.getCachedImage(cachedMmName);
        // Cleared so the strip is cut again from the newly loaded image.
        cachedMmGradient = null;
      }
      int w = cachedMmImage.getWidth();
      // The strip is cut once per loaded image and only when the image does not span the screen
      // width.
      if (cachedMmGradient == null && w < width) {
        Lightpilot.log("create mmgradient");
        cachedMmGradient = MapUtil.cropImage(cachedMmImage, 1, 0, 20, cachedMmImage.getHeight(), 2);
      }
      filler = cachedMmGradient;
      image = cachedMmImage;
    } else {
      final String name = ImageNames.mapImageName(width, height, false);
      if (cachedName != null && !name.equals(cachedName)) {
        Lightpilot.log("unload:" + cachedName);
        cachedImage = null;
        MapUtil.removeCachedImage(cachedName);
      }
      if (cachedImage == null) {
        Lightpilot.log("Get:" + name);
        cachedName = name;
        cachedImage = MapUtil.getCachedImage(cachedName);
        cachedGradient = null;
      }
      int w = cachedImage.getWidth();
      if (cachedGradient == null && w < width) {
        Lightpilot.log("create gradient");
        cachedGradient = MapUtil.cropImage(cachedImage, 1, 0, 20, cachedImage.getHeight(), 2);
      }
      filler = cachedGradient;
      image = cachedImage;
    }
    g.setColor(Colors.palette[2]);
    // The fill runs from leftInset down to one row below height minus the image height.
    g.fillRect(0, leftInset, width, 1 + height - leftInset - image.getHeight());
    g.drawImage(image, width - image.getWidth(), height - rightInset + panel.bottomBarHeight - image.getHeight(), 0);
    if (filler != null) {
      // Tile the filler strip leftwards over the area not covered by the image
      for (int xpos = width - image.getWidth() + 1; xpos >= 0; xpos -= 20) {
        // Strips are right-anchored, so each covers the 20 pixels left of xpos; with width 240 and
        // a 200-pixel image xpos runs 41, 21, 1, reaching past the left edge and overlapping the
        // image by one pixel.
        g.drawImage(filler, xpos, height - rightInset, Graphics.BOTTOM | Graphics.RIGHT);
      }
    }
  }

  public void setItemId(int id) {
    // -1 is ignored, so it never replaces a stored id.
    if (id != -1) {
      itemId = id;
    }
  }

  public int getItemId() {
    return itemId;
  }

  /**
   * Maps menu event codes to the screens they open, passing the current item id; DestinationScreen
   * also gets a mode number and a title from the string table. Codes not listed go to
   * WidgetScreen.
   */
  public void handleEvent(final short event, final Object widget) {
    int id = getItemId();
    switch (event) {
      case 48:
        NameEntryScreen.open(id);
        break;
      case 49:
        AddressSearchScreen.open(id, null);
        break;
      case 50:
        FavouritesScreen.show(getItemId());
        break;
      case 51:
        DirectorySearchScreen.open(id, 0);
        break;
      case 52:
        DirectorySearchScreen.open(id, 1);
        break;
      case 69:
        refreshDisplay(false);
        break;
      case 108:
        ServiceListForm.open();
        break;
      case 136:
        DestinationScreen.open(id, 1, null, null, StringTable.strings[102]);
        break;
      case 138:
        DestinationScreen.openWithName(id, 4000, MapUtil.formatLocalized(256, StringTable.strings[125]));
        break;
      case 137:
        DestinationScreen.openWithName(id, 3000, MapUtil.formatLocalized(256, StringTable.strings[124]));
        break;
      case 139:
        LocationSettingsScreen.showScreen(id);
        break;
      case 158:
        DestinationScreen.open(id, 0, null, null, StringTable.strings[101]);
        break;
      case 160:
        DestinationScreen.openWithName(id, 3500, MapUtil.formatLocalized(256, StringTable.strings[126]));
        break;
      case 161:
        DestinationScreen.openWithName(id, 4500, MapUtil.formatLocalized(256, StringTable.strings[125]));
        break;
      case 180:
        DestinationScreen.open(id, 2, null, null, StringTable.strings[108]);
        break;
      case 152:
        // Pre-fills the destination with the current name taken from the navigation route.
        DestinationScreen.open(id, 0, Lightpilot.navigation.getRoute().getCurrentName(), null, StringTable.strings[103]);
        break;
      case 18:
        FindMenuScreen.showMode(mode2);
        break;
      default:
        super.handleEvent(event, widget);
        break;
    }
  }

  public boolean handleKey(final int key, final boolean fromMouse) {
    switch (key) {
      case 2:
        // Key 2 is handled as event 0 and the method then returns false; other keys go to
        // WidgetScreen.
        handleEvent((short) 0, null);
        break;
      default:
        return super.handleKey(key, fromMouse);
    }
    return false;
  }

  /**
   * Translates an icon id into a second id; 29 to 33 all give 11, 2 and 40 both give 4, and 38 or
   * any unlisted id gives -1.
   */
  public static int mapIconId(final int iconId) {
    switch (iconId) {
      case 0:
        return 3;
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
      case 1:
        return 6;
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
        return 11;
      case 30:
        return 11;
      case 31:
        return 11;
      case 32:
        return 11;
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
    }
    return -1;
  }

  public int getSideOffset() {
    return sideOffset;
  }
}

/*
 * Abstract base for full-screen pages that draw a title bar, a footer or header command bar and a
 * size-dependent background picture. The constructor sets defaults, and setSize recomputes the bar
 * heights before calling the subclass's layout. paintTitle and paintBackground draw the header
 * band and the picture below it. Background pictures and their gradient strips live in static
 * fields, so every instance shares one cached set per variant and reloads it only when the screen
 * size picks a different picture. onEvent turns event ids into calls that open other screens,
 * passing along the stored command id, and hands any other id to the superclass.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.Colors;
import se.pridatra.lp.util.ImageNames;
import se.pridatra.lp.util.TextUtil;
import se.pridatra.lp.Settings;

/**
 * Graphics panel with footer commands and title
 */
public abstract class TitledScreen extends Theme {

  /** selects the background picture set; 0 uses the first one */
  public int variant = 0;
  /** paints the background when set */
  public boolean visible = true;

  /** Parent display */
  public Display parent = null;

  public int selectedIndex = -1;
  /** shown below the title */
  public String subtitle = null;
  /** id that some events are forwarded to */
  private int commandId = 0;

  public static int sharedCounter = 0;

  /** added to the bottom bar height when the bar is at the bottom */
  public static int menuBarOffset = 0;

  // ---------------------------------------- shared background pictures
  /** picture name of the cached first background */
  private static String mapName = null;
  /**
   * Cached picture and gradient strip for variant 0; being static, they are shared by every screen
   * and survive screen changes.
   */
  private static Image mapImage = null, mapGradient = null;
  /** picture name of the cached second background */
  private static String imageName = null;
  /**
   * Same cache for any non-zero variant, kept apart so switching variants does not evict the
   * variant 0 picture.
   */
  private static Image image = null, gradient = null;

  protected TitledScreen(Display parent, int pageId, int variant) {
    super(pageId);

    this.parent = parent;
    // 26 is the top band reserved above the title bar; paintTitle starts drawing at this offset.
    headerHeight = 26;
    title = "Navigator";
    this.variant = variant;
    focusMode = 2;

    // Left command shows text 147 and sends event 0, which onKey also uses for the back key; right
    // command shows text 153 and sends event 66.
    setCommands(Strings.text[147], (short)0,
                      Strings.text[153],
                      (short) 66);
  }

  /** changes size and lays the screen out again */
  public final void setSize(int w, int h) {
    // Does nothing when the size is unchanged, so repeated calls keep the scroll position and
    // focus.
    if (w != width || h != height) {
      width = w;
      height = h;

      // Bar heights are recomputed only when at least one command exists; otherwise the previous
      // heights stay in place.
      if (leftCommand != null || centerCommand != null || rightCommand != null) {
        final Font f = Theme.menuFont;

        // Only one bar is non-zero at a time; for example, a 16 pixel menu font with menuBarOffset
        // 0 gives a bottom bar of 20 and a top bar of 0.
        if (Display.hasBottomBar(this)) {
          bottomBarHeight = f.height + 4 + menuBarOffset;
          topBarHeight = 0;
        } else {
          topBarHeight = f.height + 4;
          bottomBarHeight = 0;
        }
      }

      {
        // The keyboard is cleared before the new layout is built.
        keyboard = null;
        // Only when layout returns true is the view scrolled back to the top and the current focus
        // applied again, so widget positions are refreshed.
        if (layout()) {
          scrollOffset = 0;
          setFocus(getFocus());
        }
      }
    }
  }

  /** lays out the widgets; returns true when scrolling and focus should be reset */
  public abstract boolean layout();

  public void refresh() { redraw(); }

  public void onTimer(int timeOutCode) { /* empty */ }

  public void onHide() {  /* empty */ }

  /** paints the title bar below the top 26 pixels with title, optional icon and subtitle */
  public void paintTitle(Graphics g, int topColor, int bottomColor, int textColor, Image icon) {
    // The bar fills from y 26 down to headerHeight. For example, a title font of height 18 with no
    // subtitle and a separator colour set gives headerHeight 53, so the bar is 27 pixels tall.
    int top = 26;
    int barHeight = headerHeight - top;
    int w = getContentWidth();
    int lineHeight = Theme.titleFont.height + 8;
    int maxTitleWidth = w - 8;
    // Equal colours give a plain fill; otherwise a vertical gradient is drawn from topColor to
    // bottomColor.
    if (topColor == bottomColor) {
      g.setColor(topColor);
      g.fillRect(0, top, w, barHeight);
    } else {
      TextUtil.fillGradient(g, 0, top, w, barHeight, topColor, bottomColor);
    }
    TextUtil.drawResource(g, "/titleFading.png", 0, top + barHeight, w, 0);
    // A palette value of -1 means no separator line is drawn at the bottom of the bar.
    int lineColor = Colors.palette[237];
    if (lineColor != -1) {
      g.setColor(lineColor);
      g.drawLine(0, top + barHeight - 1, w, top + barHeight - 1);
    }
    g.setColor(textColor);
    // In right-to-left mode the title and subtitle are right-aligned and the icon moves to the
    // left edge; otherwise the mirror image is drawn.
    if (Settings.getInstance().rightToLeft) {
      String text = Theme.titleFont.truncate(title, maxTitleWidth);
      // x leaves a 5 pixel right margin after the truncated text's width; y centres the font
      // inside a line that is 8 pixels taller than the font.
      Theme.titleFont.drawString(g, text, w - 4 - 1 - Theme.titleFont.stringWidth(text), 1 + top + (lineHeight - Theme.titleFont.height) / 2);
      Image img = icon;
      if (img != null) {
        g.drawImage(img, 4 + img.getWidth() / 2, top + lineHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
      if (subtitle != null) {
        Theme.smallFont.drawString(g, subtitle, w - 4 - Theme.smallFont.stringWidth(subtitle), top + lineHeight);
      }
    } else {
      // The title is truncated to the width minus 8 so it keeps clear of both side margins.
      Theme.titleFont.drawString(g, Theme.titleFont.truncate(title, maxTitleWidth), 5, 1 + top + (lineHeight - Theme.titleFont.height) / 2);
      Image img = icon;
      if (img != null) {
        g.drawImage(img, w - 4 - img.getWidth() / 2, top + lineHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
      if (subtitle != null) {
        Theme.smallFont.drawString(g, subtitle, 4, top + lineHeight);
      }
    }
  }

  public void setTitle(String text) {
    setTitleAndSubtitle(text, null);
  }

  /** sets title and subtitle and recomputes the header height */
  public void setTitleAndSubtitle(String text, String sub) {
    title = text;
    subtitle = sub;
    // 34 covers the 26 pixel top band plus the 8 pixels of padding around the title line. A
    // subtitle adds the small font height plus 3, and a separator colour adds 1 pixel.
    headerHeight = 34 + Theme.titleFont.height;
    if (sub != null) {
      headerHeight += Theme.smallFont.height + 3;
    }
    if (Colors.palette[237] != -1) {
      headerHeight++;
    }
  }

  public boolean acceptsInput() {
    // Input is refused while any dialog is active.
    return Lightpilot.activeDialog == null;
  }

  /**
   * ImageNames.forSize chooses a picture name from the screen size, with the third argument true
   * for variant 0. When that name differs from the cached one, the old picture is dropped and
   * unloaded before the new one is loaded, and the gradient is cleared so it is rebuilt for the
   * new picture.
   */
  public void paintBackground(Graphics g) {
        if (visible) {
            Image img = null, grd = null;
            
            if (variant == 0) {
                final String name = ImageNames.forSize(width, height, true);
                if (mapName != null && !name.equals(mapName)) { //unload old
                     Lightpilot.log("unload mm:" + mapName);
                     mapImage = null;
                     TextUtil.unloadImage(mapName);
                }

                if (mapImage == null) { //---- get new
                     Lightpilot.log("Get mm:" + name);
                     mapName = name;
                     mapImage = TextUtil.loadImage(mapName);

                     mapGradient = null;
                }
                
                final int imageWidth = mapImage.getWidth();
                
                // The gradient strip is needed only when the picture is narrower than the screen,
                // to fill the area to its left.
                if (mapGradient == null && imageWidth < width) { //picture narrower than the screen
                        Lightpilot.log("create mmgradient");
                        mapGradient = TextUtil.createGradient(mapImage, 1, 0, 20, mapImage.getHeight(), 2);
                }
                
                grd = mapGradient;
                img = mapImage;

                
            } else {
                final String name = ImageNames.forSize(width, height, false);
                if (imageName != null && !name.equals(imageName)) { //unload old
                        Lightpilot.log("unload:" + imageName);
                        image = null;
                        TextUtil.unloadImage(imageName);
                }

                if (image == null) { //---- get new
                        Lightpilot.log("Get:" + name);
                        imageName = name;
                        image = TextUtil.loadImage(imageName);

                        gradient = null;
                }

                final int imageWidth = image.getWidth();
                if (gradient == null && imageWidth < width) { //picture narrower than the screen
                        Lightpilot.log("create gradient");
                        gradient = TextUtil.createGradient(image, 1, 0, 20, image.getHeight(), 2);
                }

                grd = gradient;
                img = image;
            }
    
          // Palette colour 2 fills the area between the header and the top of the picture.
          g.setColor (Colors.palette[2]);
          g.fillRect(0, headerHeight, width, height - headerHeight + 1 -img.getHeight());

          //---------------- draw image and gradient
          g.drawImage(img, width-img.getWidth(), parent.offsetY - bottomBarHeight + height - img.getHeight(), 0);
          if (grd != null) {
                // Strips are tiled leftward in steps of 20 pixels, each anchored by its right and
                // bottom edges at the top of the bottom bar. For example, a width of 240 and a 200
                // pixel picture give right edges 41, 21 and 1.
                for (int xOff = width - img.getWidth() + 1; xOff >= 0; xOff-=20 ) {
                   g.drawImage(grd, xOff, height - bottomBarHeight, Graphics.RIGHT | Graphics.BOTTOM);
                }
          }
        }
  }


  /** Change id to which some events should be forwarded; -1 keeps the current one */
  public void setCommandId(int commandId) {
    if (commandId != -1) this.commandId = commandId;
  }

  public int getCommandId() { return commandId; }

  public void onEvent(short id, Object param) {
    // destId is passed to the screens opened below so that they can send their results to that id.
    int destId = getCommandId();
    switch (id) {
    case 18: {
      NavMenuScreen.open(variant);
      break;
    }

    case 48: {
      LoginScreen.open(destId);
      break;
    }
      
    case 49: {
      AddressSearchScreen.open(destId, null);
      break;
    }

    case 50: {
      FavouritesScreen.showFavourites(getCommandId());
      break;
    }

    case 51: {
      TelegateScreen.open(destId, 0);
      break;
    }

    case 52: {
      TelegateScreen.open(destId, 1);
      break;
    }

    case 69: {
      invalidate(false);
      break;
    }

    case 108: {
      ServiceListForm.open();
      break;
    }

    case 136: {
      SearchScreen.openSearch(destId, 1, null, null, Strings.text[110]);
      break;
    }

    case 137: {
      // Cases 137, 138, 160 and 161 differ only in the numeric code and the string passed to
      // sendSearch; 138 and 161 both use text 133.
      SearchScreen.sendSearch(destId, 3000, TextUtil.withCode(266, Strings.text[132]));
      break;
    }

    case 138: {
      SearchScreen.sendSearch(destId, 4000, TextUtil.withCode(266, Strings.text[133]));
      break;
    }

    case 139: {
      RouteSearchScreen.show(destId);
      break;
    }

    case 152: {
      SearchScreen.openSearch(destId, 0, Lightpilot.session.getCurrent().getSearchParameter(), null, Strings.text[111]);
      break;
    }

    case 158: {
      SearchScreen.openSearch(destId, 0, null, null, Strings.text[109]);
      break;
    }

    case 160: {
      SearchScreen.sendSearch(destId, 3500, TextUtil.withCode(266, Strings.text[134]));
      break;
    }

    case 161: {
      SearchScreen.sendSearch(destId, 4500, TextUtil.withCode(266, Strings.text[133]));
      break;
    }

    case 180: {
      SearchScreen.openSearch(destId, 2, null, null, Strings.text[116]);
      break;
    }

    default: {
      super.onEvent(id, param);
    }
    }
  }

  public boolean onKey(int key, boolean down) {

    // Key 2 is turned into event 0, the same event the left command sends, and returns false
    // without reaching the superclass handler.
    if (key == 2) { //--- back/discard
      onEvent((short)0, null);
      return false;
    }
    return super.onKey(key, down);
  }



  /** Returns the mapped code, or -1 when there is none */
  public static int mapKeyCode(int keyCode) {
    // Several inputs share one result: 2 and 40 both map to 4, and 29 through 33 all map to 11.
    // Any code that is not listed maps to -1.
    switch (keyCode) {
    case 0: return 3;
    case 1: return 6;
    case 2: case 40: return 4;
    case 3: return 7;
    case 4: return 8;
    case 5: return 10;
    case 6: return 12;
    case 7: return 15;
    case 8: return 5;
    case 11: return 9;
    case 13: return 13;
    case 21: return 18;
    case 29: return 11;
    case 30: return 11;
    case 31: return 11;
    case 32: return 11;
    case 33: return 11;
    case 35: return 16;
    case 36: return 17;
    case 37: return 14;
    case 38: return -1;

    default: return -1;
    }
  }

  public int getMenuBarOffset() { return menuBarOffset; }
}

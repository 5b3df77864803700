package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Config;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.gps.GpsManager;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Favourite;
import se.pridatra.lp.util.StringUtil;
import se.pridatra.lp.util.TextLayout;
import se.pridatra.lp.widget.DetailsWidget;

public class RouteSummaryPage extends BaseScreen {
    private static boolean returnToMenu;

    private DetailsWidget listWidget = null;

    private boolean showSpeeds = true;


    private FontRenderer labelFont = Fonts.normal;

    /**
     * Fills the static fields that prepare and paintContent read, so it must run before screen 21
     * is shown. The router must already hold a route, because it is dereferenced without a check.
     */
    public static void prepareSummary(boolean reached,boolean toMenu){
      RouteSummaryPage.reached=reached;
      RouteSummaryPage.returnToMenu=toMenu;
      Route route=Lightpilot.router.getRoute();
      destination=Lightpilot.router.getRoute().destination;
      averageSpeed=GpsManager.getAverageSpeed();
      maxSpeed=GpsManager.maxSpeed;
      routeTypeName=Route.getTypeName(route.type);
      travelTime=GpsManager.getTravelTime();
      remainingDistance=route.length;
      // On an early stop this gives the distance covered, not the distance left. For example, a
      // 12000 route with 4500 left shows 7500.
      if(!reached){
        remainingDistance-=Lightpilot.router.getDistanceLeft();
      }
      if(Config.trackingMode && Config.autoStopTracking){
    	  GpsManager.stopTracking();
      }
      Lightpilot.showScreen(21,false);
    }

    public RouteSummaryPage(Display display) {
        super(display, 2, 21);
        showStatusBar = false;
        menuItems = new MenuItem[2];
        menuItems[0] = MenuItem.create("Ok", (short) 0, 1, true, 2);

        listWidget = new DetailsWidget(this);
        addWidget(listWidget);
        // speed statistics are switched off for this language build
        showSpeeds = !"de".equals("de");
    }

    public void layout() {
        listWidget.setBounds(0, 26, screenWidth, screenHeight - 26);
    }

    /**
     * The second soft key depends on the tracking state and is cleared to null when there is
     * nothing to stop or save.
     */
    public void prepare() {
        caption = reached ? "Ziel erreicht" : "Navigation abbrechen";
        if (Config.trackingMode) {
            menuItems[1] = MenuItem.create("Beenden", (short) 87, 2);
        } else if (GpsManager.getTrackPointCount() > 0) {
            menuItems[1] = MenuItem.create("Speichern", (short) 88, 2);
        } else {
            menuItems[1] = null;
        }

        // With a null Graphics this only rebuilds the text layout, and nothing is drawn.
        paintContent(null);
        refresh();
    }

    private static boolean reached;
    private static String routeTypeName;
    private static Favourite destination;
    private static int remainingDistance;
    private static int travelTime;
    private static int maxSpeed;
    private static int averageSpeed;

    public void paintContent(Graphics g) {
        int width = 0;

        boolean showTypeName = false;
        // The route type stays on the label's line only if the label and the name fit within the
        // screen minus both 3-pixel margins. Line 116 breaks the line otherwise.
        if (labelFont.stringWidth("Einstellung:") + Fonts.normal.stringWidth(routeTypeName) < screenWidth - 2 * 3) {
            showTypeName = true;
            width = Math.max(labelFont.stringWidth("Einstellung"), width);
        }
        width = Math.max(labelFont.stringWidth("Fahrtzeit"), width);
        width = Math.max(labelFont.stringWidth("Distanz"), width);
        width = Math.max(labelFont.stringWidth("Ziel"), width);
        if (showSpeeds) {
            width = Math.max(labelFont.stringWidth("Durchschnittsgeschw."), width);
            width = Math.max(labelFont.stringWidth("H\u00f6chstgeschwindigkeit"), width);
        }
        // width becomes the x position where every value starts, so labels and values line up in
        // columns.
        width += 2 * 3;

        TextLayout text = new TextLayout(Fonts.normal, screenWidth - 2 * 3 - Fonts.scrollBarWidth);
        // A value wider than this gets its own line, indented by 9 instead of width.
        int textWidth = screenWidth - width - 3 - 1;

        if (reached) {
            text.addParagraph("Sie haben Ihr Ziel erreicht.", Fonts.bold);
            text.addSpacing(5);
        }

        if (destination != null) {
            String name = destination.getName();
            boolean twoLines = Fonts.normal.stringWidth(name) >= textWidth;
            text.addText("Ziel:", labelFont, 0, twoLines);
            text.addText(name, Fonts.normal, twoLines ? 9 : width, true);
        }
        text.addSpacing(5);

        boolean twoLines = Fonts.normal.stringWidth(routeTypeName) >= textWidth;
        text.addText("Einstellung:", labelFont, 0, !showTypeName);
        text.addText(routeTypeName, Fonts.normal, twoLines ? 9 : width, true);

        text.addText("Fahrtzeit:", labelFont, 0, false);
        text.addText(StringUtil.formatTime(travelTime, false), Fonts.normal, width, true);

        text.addText("Distanz:", labelFont, 0, false);
        text.addText(StringUtil.formatDistance(remainingDistance, false), Fonts.normal, width, true);

        if (showSpeeds) {
            text.addSpacing(5);

            // A negative average speed leaves out the whole row, while the maximum speed is always
            // listed.
            if (averageSpeed > -1) {
                text.addText("Durchschnittsgeschw.:", labelFont, 0, false);
                text.addText(StringUtil.formatSpeed(averageSpeed, true), Fonts.normal, width, true);

            }

            text.addText("H\u00f6chstgeschwindigkeit:", labelFont, 0, false);
            text.addText(StringUtil.formatSpeed(maxSpeed, true), Fonts.normal, width, true);
        }

        if (Config.trackingMode || Config.trackingId != 0L) {
            GpsInfoScreen.appendInfo(text);
        }

        listWidget.setContent(text, false);

        if (g != null) {
            super.paintContent(g);
        }
    }

    /**
     * Command 7 is ignored. Any unlisted command behaves like the close key 8.
     */
    public void handleCommand(short cmdId) {
        switch (cmdId) {
            case 7:
                break;
            case 87:
                GpsManager.stopTracking();
                Lightpilot.showScreen(25, true);
                break;
            case 88:
                Lightpilot.showScreen(25, true);
                break;
            default:
                handleKey(8, false);
                break;
        }
    }

    /**
     * Only keys 8 and 48 close the summary, and all other keys go to the base screen.
     */
    public boolean handleKey(int keyCode, boolean repeated) {
        if (keyCode != 8 && keyCode != 48) {
            return super.handleKey(keyCode, repeated);
        } else if (returnToMenu) {
            Lightpilot.showMenu(0);
        } else {
            Lightpilot.goBack();
            // leave the routing screen as well
            if (Lightpilot.getCurrentScreenId() == 6) {
                Lightpilot.goBack();
            }
        }
        return false;
    }
}

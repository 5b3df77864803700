package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Navigation;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.ScreenWriter;

public class NavigationSummaryScreen extends PopupDialog {
    private boolean returnToMenu;
    private Font font = FormBase.font;

    public NavigationSummaryScreen(boolean arrived, boolean returnToMenu) {
        super(1, arrived ? "Perillä" : "Lopeta navigointi");
        this.returnToMenu = returnToMenu;

        // Two different literals are compared, so this is always true. The speed rows are always
        // measured and shown.
        boolean testBunny = !"fi".equals("de");

        // This is the widest label plus 6px. Values are drawn at this x.
        int labelWidth = Math.max(font.stringWidth("Reittityyppi"), 0);
        labelWidth = Math.max(font.stringWidth("Ajoaika"), labelWidth);
        labelWidth = Math.max(font.stringWidth("Ajomatka"), labelWidth);
        labelWidth = Math.max(font.stringWidth("Määränpää"), labelWidth);
        if (testBunny) {
            labelWidth = Math.max(font.stringWidth("Keskinopeus"), labelWidth);
            labelWidth = Math.max(font.stringWidth("Huippunop."), labelWidth);
        }
        labelWidth += 6;

        Route route = Lightpilot.routeController.getRoute();
        Navigation nav = Lightpilot.navigation;
        ScreenWriter writer = new ScreenWriter(FormBase.valueFont, width-6);
        int maxLen = width - labelWidth - 3 - 1;

        if (arrived) {
            writer.write("Olet määränpäässä");
            writer.skip(5);
        }

        String omaahs = "Määränpää";
        String cheeks = route.summary.text();
        // A value narrower than maxLen is drawn at labelWidth beside its label. A wider one is
        // drawn at x 9, and the label's last argument flips with the same test.
        boolean withBrunch = FormBase.valueFont.stringWidth(cheeks) < maxLen;
        writer.writeAt(omaahs + ":", font, 0, !withBrunch);
        writer.writeAt(cheeks, FormBase.valueFont, withBrunch ? labelWidth : 9, true);
        writer.skip(5);

        String reittityypit = Route.typeName(route.type);
        boolean narrowScreenEtc = FormBase.valueFont.stringWidth(reittityypit) < maxLen;
        writer.writeAt("Reittityyppi:", font, 0, !narrowScreenEtc);
        writer.writeAt(reittityypit, FormBase.valueFont, narrowScreenEtc ? labelWidth : 9, true);

        writer.writeAt("Ajoaika:", font, 0, false);
        writer.writeAt(Formatter.formatTime(nav.elapsed()), FormBase.valueFont, labelWidth, true);

        writer.writeAt("Ajomatka:", font, 0, false);
        int distance = route.distance;
        // When navigation is stopped before arrival, the route distance is reduced by the
        // controller's distance offset.
        if (!arrived) distance -= Lightpilot.routeController.getDistanceOffset();
        writer.writeAt(Formatter.formatDistance(distance, false), FormBase.valueFont, labelWidth, true);

        if (testBunny) {
            writer.skip(5);
            int avg = nav.averageSpeed();
            // A negative average means none is available, so its row is left out. Top speed is
            // always shown.
            if (avg > -1) {
                writer.writeAt("Keskinopeus:", font, 0, false);
                writer.writeAt(Formatter.formatSpeed(avg, true), FormBase.valueFont, labelWidth, true);
            }
            writer.writeAt("Huippunop.:", font, 0, false);
            writer.writeAt(Formatter.formatSpeed(nav.maxSpeed(), true), FormBase.valueFont, labelWidth, true);
        }

        setTextBlock(writer, 0);
        if (Lightpilot.isTouchScreen()) addButton("OK", (short) 0);
    }

    public void onCommand(short command) {
        // Every command is handled as key 8, which closes the dialog.
        handleKey(8, false);
    }

    public boolean handleKey(int key, boolean repeat) {
        // Key 8 or '0' closes the dialog. With returnToMenu set, screen 0 is shown afterwards.
        if (key == 8 || key == 48) {
            Lightpilot.closeDialog();
            if (returnToMenu) Lightpilot.showScreen(0);
            return false;
        }
        return super.handleKey(key, repeat);
    }
}

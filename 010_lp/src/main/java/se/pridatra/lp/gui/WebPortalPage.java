/*
 * Shows the result of a web portal request: a status line, optional info text and optional login
 * name and password. startLogin resets these fields, starts the request with this page as listener
 * and shows screen 41. onEvent copies elements 3 to 6 of the result array into the fields, and
 * paint lays them out afresh on each frame. Back cancels a request that is still running before
 * leaving.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.RequestTask;
import se.pridatra.lp.util.TextLayout;

public class WebPortalPage extends BottomBarScreen {
    /**
     * Kept so that Back can cancel it; Back is the only place that clears it.
     */
    private RequestTask request = null;
    private String statusMessage = null;
    private String infoText = null;
    private String username = null;
    private String password = null;

    public WebPortalPage(ScreenHost screenHost) {
        super(screenHost, 4, 41);
        scrollable = true;
        scrollStep = 0;
        setTitle("Mijn webportal", "webPortal_28x28");
    }

    /**
     * Static entry point. It requires screen 41 to be this page and clears old results, so stale
     * credentials are never shown while loading.
     */
    public static void startLogin() {
        WebPortalPage page = (WebPortalPage) Lightpilot.getScreen(41);
        page.statusMessage = "Gegevens ophalen...";
        page.infoText = null;
        page.password = null;
        page.username = null;
        page.request = RequestTask.requestWebPortal(page);
        Lightpilot.showScreen(41, true);
    }

    public boolean layoutContent() {
        return true;
    }

    public void handleCommand(short cmd) {
        switch (cmd) {
        case 0:
            if (request != null) {
                request.cancel();
                request = null;
            }
            Lightpilot.goBack();
            return;
        default:
            super.handleCommand(cmd);
            return;
        }
    }

    public void paint(Graphics g) {
        TextLayout layout = new TextLayout(ListScreen.scrollUnits, getContentWidth() - 20);
        int indent = 10;
        int y = topMargin + 10;
        layout.addText(statusMessage);
        if (infoText != null) {
            layout.addSpacing(10);
            layout.addStyledText(infoText, ListScreen.font, Colors.palette[4], 0);
            layout.addSpacing(5);
        }
        // The values start after the widest label that is present, plus indent and 10. With labels
        // 60 and 80 px wide, that gives 10 + 10 + 80 = 100. A label counts as soon as its value is
        // non-null, even when the value is empty.
        int credentialsWidth = indent + 10 + Math.max(username == null ? 0 : ListScreen.scrollUnits.textWidth("Inloggen:"), password == null ? 0 : ListScreen.scrollUnits.textWidth("Wachtwoord:"));
        if (!(username == null || username.length() <= 0)) {
            layout.addCell("Inloggen:", ListScreen.scrollUnits, indent, false);
            layout.addCell(username, ListScreen.scrollUnits, credentialsWidth, true);
        }
        if (!(password == null || password.length() <= 0)) {
            layout.addCell("Wachtwoord:", ListScreen.scrollUnits, indent, false);
            layout.addCell(password, ListScreen.scrollUnits, credentialsWidth, true);
        }
        g.setColor(Colors.palette[3]);
        // contentHeight is the top offset plus the laid-out text height plus 10. The text is drawn
        // shifted by scrollY so that the base class can scroll it.
        contentHeight = y + layout.paint(g, 10, y - scrollY) + 10;
        super.paint(g);
    }

    /**
     * Leaves the page first, then forwards the value to the base class without the task.
     */
    public void onEventValue(RequestTask task, int idx, int value, Object obj) {
        Lightpilot.goBack();
        super.onEventValue(null, idx, value, obj);
    }

    public void onEvent(RequestTask task, int idx, Object obj) {
        // Expects an array of at least seven elements. A null in elements 4 to 6 hides that part
        // of the page, and an empty login or password also hides its row.
        Object[] args = (Object[]) obj;
        statusMessage = (String) args[3];
        infoText = (String) args[4];
        username = (String) args[5];
        password = (String) args[6];
        setBacklight(false);
    }
}

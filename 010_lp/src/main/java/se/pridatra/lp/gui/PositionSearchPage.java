package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.RequestTask;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceBox;

public class PositionSearchPage extends BottomBarScreen {
    private ChoiceBox longitudeField;
    private ChoiceBox latitudeField;
    private Button searchButton;

    public PositionSearchPage(ScreenHost screenHost) {
        super(screenHost, 7, 35);
        this.longitudeField = null;
        this.latitudeField = null;
        scrollable = true;
        String longitudeLabel = "Lengtegraad";
        String latitudeLabel = "Breedtegraad";
        this.longitudeField = ChoiceBox.create(this, longitudeLabel, true, ChoiceBox.DEFAULT_TYPE);
        this.longitudeField.hint = "B.v. E 11 57.740";
        super.addItem(this.longitudeField);
        this.latitudeField = ChoiceBox.create(this, latitudeLabel, true, ChoiceBox.DEFAULT_TYPE);
        this.latitudeField.hint = "B.v. N 57 42.223";
        super.addItem(this.latitudeField);
        this.searchButton = new Button(this, "Zoeken", (short) 18);
        super.addItem(this.searchButton);
        setTitle("Positie zoeken", "findPosition_28x28");
        setSelectedIndex(0);
    }

    public Vector getExtraCommands() {
        Vector cmds = new Vector();
        cmds.addElement(new MenuCommand("Zoeken", (short) 18));
        cmds.addElement(new MenuCommand("Wissen", (short) 19));
        return cmds;
    }

    public boolean layoutContent() {
        int w = getContentWidth();
        int bh = ListScreen.statusBarHeight;
        int w2 = w - 20;
        // Each field is placed one text line plus 10 px lower than the edge above it.
        int y = topMargin + ListScreen.scrollUnits.lineHeight + 10;
        this.longitudeField.setBounds(10, y, w2, bh);
        y += ListScreen.statusBarHeight + ListScreen.scrollUnits.lineHeight + ListScreen.menuFont.lineHeight + 5 + 3;
        this.latitudeField.setBounds(10, y, w2, bh);
        y += ListScreen.statusBarHeight + ListScreen.menuFont.lineHeight + 5;
        int fw = this.searchButton.preferredWidth(w / 3);
        // The button sits 50 px above the bottom bar area, but never above the end of the fields.
        int buttonY = Math.max(viewHeight - bottomMargin - ListScreen.headerHeight - 50, y);
        // The page scrolls only when the button runs past the view. Content height is set only
        // when the button's bottom plus 10 px passes the bottom margin.
        this.scrollable = buttonY + ListScreen.headerHeight + 5 > viewHeight;
        this.contentHeight = -1;
        this.searchButton.setBounds((w - fw) / 2, buttonY, fw, ListScreen.headerHeight);
        int top2 = this.searchButton.y + this.searchButton.height + 10;
        if (top2 > viewHeight - bottomMargin) {
            this.scrollable = true;
            this.contentHeight = top2;
        }
        return true;
    }

    public void handleCommand(short cmd) {
        switch (cmd) {
        case 0:
            // Back closes an open overlay first, then any overlay closeOverlay handles, and only
            // then leaves the page.
            if (this.overlay != null) {
                this.overlay = null;
                setBacklight(false);
                return;
            } else if (!closeOverlay()) {
                Lightpilot.goBack();
                return;
            } else {
                return;
            }
        case 18:
            String lonInfo = this.longitudeField.getText().trim();
            String latInfo = this.latitudeField.getText().trim();
            // Only emptiness after trimming is checked here. Either field empty shows the message
            // and sends no request.
            if (lonInfo.length() == 0 || latInfo.length() == 0) {
                Lightpilot.showMessage("Informatie", "De positie is niet aangegeven in een bekend formaat.", null);
                return;
            } else {
                Lightpilot.showProgress("Zoekt positie", RequestTask.requestPosition(lonInfo, latInfo, this));
                return;
            }
        case 19:
            this.longitudeField.setText("");
            this.latitudeField.setText("");
            setBacklight(false);
            return;
        default:
            return;
        }
    }

    public void onEvent(RequestTask task, int idx, Object arg) {
        // The reply is a GeoPoint, wrapped as a type 3 destination for the detail screen.
        Destination poi = new Destination((byte) 3, "Kaartpositie", null, (GeoPoint) arg);
        ItemDetailScreen.showSingleItem(poi, true, 0);
    }

    public void paint(Graphics g) {
        this.scrollStep = getSelectedItem().getScrollStep();
        super.paint(g);
    }

    public void onShow() {
        // The longitude field takes focus every time the page is shown.
        super.focusItem(this.longitudeField);
    }
}

/*
 * Trip report page: an odometer field, a description field, a trip-type list, two action buttons
 * and a statistics or instructions block below them. onShow reads the trip state in Settings
 * (active, paused, started-but-unsaved, and the confirmingStart flag) and from it sets the button
 * labels, the action codes, menu items 1 and 2, and the focus. layout stacks the widgets and
 * computes the scroll height. onCode runs the trip lifecycle through PositionTracker: start (86,
 * then 112), pause (106), resume (107) and end (87, then 88, then 89). The save request returns in
 * onData. validateInputs copies the odometer and description into Settings before a trip starts or
 * is saved.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.TextInputWidget;

/**
 * User interface for showing the current report menu.
 */
public class ReportMenuScreen extends Page {

    private SelectBox odometerField;
    private SelectBox infoField;
    private SelectBox resetTypeField;
    private Button pauseButton;
    private Button endButton;
    private Button saveButton;
    /**
     * Top of the info block; set by layout and read by paint.
     */
    private int listY;
    /**
     * Text shown in the info block when no trip exists; its first argument is filled with the
     * start label.
     */
    public String description;
    /**
     * When true, layout scrolls so that the focused button is in view.
     */
    private boolean stopAvailable;
    /**
     * Set by open before navigation; when true and no trip is active, onShow turns the right
     * button into a cancel button.
     */
    private boolean confirmingStart;

    /**
     * Sets the flag on the shared view instance before navigating, so the next onShow on that
     * instance sees it.
     */
    public static void open(boolean confirming, boolean closeDialog) {
        ((ReportMenuScreen)Lightpilot.getView(25)).
            confirmingStart = confirming;
        Lightpilot.navigateTo(25, closeDialog);
    }

    public ReportMenuScreen(MainCanvas canvas) {
        super(canvas, 6, 25);

        scrolling = true;

        // Slot 0 is fixed here; onShow replaces slots 1 and 2 each time the page is shown.
        menuItems = new ActionCommand[4];
        title = "Reserapport";
        menuItems[0] = ActionCommand.create("Välj", (short)22, 1);

        odometerField = SelectBox.create(this,
            "Mätarställning", true, SelectBox.NUMERIC);
        infoField = SelectBox.create(this,
            "Information", true, SelectBox.CAPS_SENTENCE);
        // Predictive text is turned off for the odometer only when the field is a TextInputWidget.
        if (odometerField instanceof TextInputWidget) {
            ((TextInputWidget)odometerField).modeSwitchable = false;
        }
        resetTypeField = new SelectBox(this, "Resetyp", true);
        Vector v = new Vector();
        v.addElement("Privat bil");
        v.addElement("Företag bil");
        v.addElement("Till fots");
        v.addElement("Cykel");
        v.addElement("Löpning");
        v.addElement("Övrigt 1");
        v.addElement("Övrigt 2");
        // The saved trip type is the initial selection, and each change sends command 39, which
        // stores the new index.
        resetTypeField.setItems(v, Settings.tripType,
            (short)39);
        odometerField.hint =
        infoField.hint = "(Ej krav)";
        addItem(odometerField);
        addItem(infoField);
        addItem(resetTypeField);

        // Labels and menuItems are assigned in onShow(). saveButton is never created in this class,
        // so every use checks for null.
        endButton = new Button(this, "", (short)-1);
        addItem(endButton);
        pauseButton = new Button(this, "", (short)-1);
        addItem(pauseButton);
        setFocus(0);
    }

    /**
     * Pre-fills the description only if the user has not typed one, so user text is kept.
     */
    public void fillInfoIfEmpty(String s) {
        if (infoField.getText().length() == 0) {
            infoField.setValue(s);
        }
    }

    public void onShow() {
        Button default_widget = null;
        // Every flag and button visibility is reset first, so no state from the previous display
        // remains.
        stopAvailable = false;
        endButton.visible = false;
        pauseButton.visible = false;
        if (saveButton != null) {
            saveButton.visible = true;
        }
        if (!Settings.tripActive) {
            // Not active but with a start time means a trip has ended and is not yet saved; the
            // left button then offers saving.
            if (Settings.tripStartTime > 0L) {
                // Show the save command
                menuItems[1] = ActionCommand.create("Spara", (short)89, 3);
                endButton.label = "Spara";
                endButton.actionCode = 89;
                endButton.visible = true;
                default_widget = endButton;
                stopAvailable = true;
            }
            else {
                menuItems[1] = null;
            }
            // When a start is being confirmed, the right button closes the page through code 0
            // instead of starting a trip.
            if (confirmingStart) {
                menuItems[2] = null;
                pauseButton.label = "Avbryt";
                pauseButton.actionCode = 0;
                pauseButton.visible = true;
                if (saveButton != null) {
                    saveButton.visible = false;
                }
            }
            else {
                menuItems[2] = ActionCommand.create("Starta", (short)86, 4);
                pauseButton.label = "Starta";
                pauseButton.actionCode = 86;
                pauseButton.visible = true;
            }
        }
        else {
            menuItems[1] = ActionCommand.create("Avsluta", (short)87, 3);
            endButton.label = "Avsluta";
            endButton.actionCode = 87;
            endButton.visible = true;
            default_widget = endButton;
            stopAvailable = true;

            // A paused trip puts the default focus on Resume, which overrides the focus on the end
            // button.
            if (Settings.tripPaused) {
                menuItems[2] = ActionCommand.create("Återuppta", (short)107, 2);
                pauseButton.label = "Återuppta";
                pauseButton.actionCode = 107;
                pauseButton.visible = true;
                default_widget = pauseButton;
            }
            else {
                menuItems[2] = ActionCommand.create("Pausa", (short)106, 4);
                pauseButton.label = "Pausa";
                pauseButton.actionCode = 106;
                pauseButton.visible = true;
            }
        }

        // Falls back to the first item when no button was chosen, for example before any trip
        // exists.
        if (default_widget != null) {
            focusItem(default_widget);
        }
        else {
            focusFirst();
        }
        layout();
    }

    public void layout() {
        int x = 6;

        int tx = x + ListScreen.scrollBarWidth + 1 + 3;
        // The header height is the taller of the menu icon sheet and a title line, plus fixed
        // margins and one caption line.
        int ty = 26 + Math.max(NavigationUtils.loadImage(
            "/mainMenuIcons.png").getHeight(), ListScreen.titleStyle.lineHeight) + 9 + ListScreen.scrollMetrics.lineHeight + 0;
        int inputWidth = width - tx;

        // The odometer is asked for only while no trip is active, so it is hidden during a trip
        // and skipped by validateInputs.
        if (!Settings.tripActive) {
            odometerField.setBounds(x, ty, inputWidth, ListScreen.spacing);
            odometerField.visible = true;
            ty += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + ListScreen.selectedStyle.lineHeight + 3 + 0;
        }
        else {
            odometerField.visible = false;
        }

        infoField.setBounds(x, ty, inputWidth, ListScreen.spacing);
        ty += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + ListScreen.selectedStyle.lineHeight + 3 + 0;
        resetTypeField.setBounds(x, ty, inputWidth, ListScreen.spacing);
        ty += ListScreen.spacing + 3 + 0;

        // The two buttons share the width left after margins and the scroll bar, placed against
        // the left and right edges.
        int buttonWidth = (width - 9 - 2 -
            ListScreen.scrollBarWidth - 1) / 2;
        int tx2 = 3;

        endButton.setBounds(tx2, ty, buttonWidth, ListScreen.lineHeight);
        pauseButton.setBounds(width - buttonWidth - ListScreen.scrollBarWidth - 2, ty,
            buttonWidth, ListScreen.lineHeight);

        if (endButton.visible || saveButton == null) {
            ty += ListScreen.lineHeight + 3;
        }
        if (saveButton != null && saveButton.visible) {
            saveButton.setBounds(tx2, ty, buttonWidth, ListScreen.lineHeight);
            ty += ListScreen.lineHeight + 3;
        }

        // contentHeight uses a freshly built info block here; paint recomputes it from the drawn
        // height.
        listY = ty + 3;
        contentHeight = listY + 3 + buildInfoBlock().getHeight();
        if (stopAvailable) {
            // Scrolls the focused button into view, but not past the content. With contentHeight
            // 400, height 300 and the focused item at posY 350, the offset is min(100, 347) = 100.
            scrollOffset = Math.max(0, Math.min(contentHeight - height,
                getFocusedItem().posY - 3));
        }
    }

    public void onCode(short cmd) {
        switch (cmd) {
            case 0: {
                // Back first closes an open overlay; the page itself is left only when it is not
                // closable.
                if (overlay != null) {
                    overlay = null;
                    updateDisplay(false);
                }
                else if (!isClosable()) {
                    Lightpilot.popHistory();
                }
                break;
            }
            case 22: {
                dispatchKey(8, false);
                break;
            }
            case 87: {
                // A zero start latitude is taken as no valid GPS fix since the start; confirming
                // (111) resets the tracker and leaves the page, so nothing is saved.
                if (Settings.tripStartLatitude == 0) {
                    ConfirmDialog dialog = new ConfirmDialog(
                        "Avsluta",
                        "Inga giltiga GPS-positioner har rapporterats sedan resans start. \n\n" +
                        "Resan raderas.", "Ok", "Avbryt", this, (short)111, (short)-1, (short)-1, null);
                    Lightpilot.showDialog(dialog);
                    break;
                }
                // After the tracker call, onShow rebuilds the buttons from the new trip state. If
                // the inputs are valid the save confirmation follows; otherwise the page is laid
                // out again with the message shown.
                PositionTracker.startTrip();
                onShow();
                if (validateInputs()) {
                    onCode((short)88);
                }
                else {
                    layout();
                }
                updateDisplay(false);
                break;
            }
            case 88: {
                // Yes leads to 89; No and dismissal send 7, which this switch does not handle, so
                // the trip stays unsaved.
                if (validateInputs()) {
                    ConfirmDialog dialog = new ConfirmDialog(
                        "Spara", "Vill du spara den här resan till ditt webbkonto?", "Ja", "Nej", this,
                        (short)89, (short)7, (short)7, null);
                    Lightpilot.showDialog(dialog);
                }
                break;
            }
            case 89: {
                // This page is the request listener, so the server reply arrives in onData.
                ServerRequest request = ServerRequest.createTripReportRequest(
                    Settings.tripDestination, this);
                Lightpilot.showRequest("Hämtar data", request);
                break;
            }
            case 106: {
                PositionTracker.pause();
                onShow();
                layout();
                updateDisplay(false);
                break;
            }
            case 107: {
                PositionTracker.resume();
                onShow();
                layout();
                updateDisplay(false);
                break;
            }
            case 86: {
                // A leftover unsaved trip (start time set) must be confirmed before 112 starts a
                // new recording over it.
                if (overlay != null) {
                    overlay = null;
                    updateDisplay(false);
                }
                else if (Settings.tripStartTime != 0L) {
                    ConfirmDialog dialog = new ConfirmDialog(
                        "Starta",
                        "Du försöker starta en ny reserapport utan att ha sparat den senaste. " +
                        "Om du fortsätter kommer din senaste reserapport att raderas. \n\n" +
                        "Vill du fortsätta?", "Ja", "Nej", this,
                        (short)112, (short)7, (short)7, null);
                    Lightpilot.showDialog(dialog);
                }
                else {
                    onCode((short)112);
                }
                break;
            }
            case 111: {
                PositionTracker.reset();
                Lightpilot.popHistory();
                break;
            }
            case 112: {
                // Recording starts only if the odometer parses, so a bad value keeps the page
                // unchanged with a message shown.
                if (validateInputs()) {
                    PositionTracker.startRecording(false);
                    onShow();
                    layout();
                    updateDisplay(false);
                }
                break;
            }
            case 39: {
                Settings.tripType = resetTypeField.getSelectedIndex();
                Lightpilot.saveSettings();
                break;
            }
        }
    }

    /**
     * Writes the inputs to Settings and returns false only for a non-numeric odometer. "12345 " is
     * trimmed and stored as 12345; an empty field stores -1; "12a" shows a message and returns
     * false. The description is stored only while its field is visible.
     */
    private boolean validateInputs() {
        if (odometerField.visible) {
            String odometerString = odometerField.getText().trim();
            if (odometerString.length() == 0) {
                Settings.startOdometer = -1;
            }
            else {
                try {
                    Settings.startOdometer = Integer.parseInt(odometerString);
                }
                catch (NumberFormatException e) {
                    Lightpilot.showMessage("Information", "Ange ett giltigt värde för mätarställningen.",
                        null);
                    return false;
                }
            }
        }
        if (infoField.visible) {
            Settings.tripDescription = infoField.getText();
        }
        return true;
    }

    /**
     * Runs for any reply without checking status or object: it clears both fields, resets the
     * tracker, leaves the page and shows a confirmation.
     */
    public void onData(int status, Object object) {
        infoField.setValue("");
        odometerField.setValue("");

        PositionTracker.reset();
        Lightpilot.popHistory();
        Lightpilot.showMessage("Spara",
            "Resan har sparats till ditt webbkonto.\n\n" +
            "Gå till Mina navigationssidor från Exempeltel Mina sidor för att se och hantera dina resor.", null);
    }

    private TextBlock buildInfoBlock() {

        final int tx = 3 + ListScreen.scrollBarWidth + 1;
        TextBlock tb = new TextBlock(ListScreen.selectedStyle, width - tx);

        // Statistics are shown for an active trip and for an ended, unsaved one; otherwise the
        // description template is shown.
        if (Settings.tripActive || Settings.tripStartTime != 0L) {
            GpsInfoScreen.drawReportStats(tb);
        }
        else {
            String text = description == null ?
                "" : description;
            tb.layoutText(NavigationUtils.fillFirstArg(text, "Starta"));
        }

        return tb;
    }

    public void paint(Graphics g) {
        int iy = 32;
        Image i = NavigationUtils.loadImage(
            "/mainMenuIcons.png");
        int iconHeight = i.getHeight();
        // The icon image is a strip of 12 equal frames; frame 11 is drawn next to the title, and
        // the pair is centred horizontally.
        int iconWidth = i.getWidth() / 12;
        int iconOffsety = 6;

        int th = Math.max(ListScreen.titleStyle.lineHeight, iconHeight);
        int tx = (width - (ListScreen.titleStyle.measureWidth(title) + iconOffsety + iconWidth)) / 2;

        g.setColor(Skin.palette[3]);
        NavigationUtils.drawSprite(g, i, 11, iconWidth, 0, tx, iy + th / 2 - scrollOffset,
            Graphics.VCENTER | Graphics.LEFT);
        ListScreen.titleStyle.drawText(g, title, tx + iconWidth + iconOffsety,
            iy + 2 + (th - ListScreen.titleStyle.lineHeight) / 2 - scrollOffset);

        TextBlock tb = buildInfoBlock();

        // Once painted we know the complete height
        contentHeight = listY + 3 + tb.paintItems(g, 3, listY - scrollOffset);

        super.paint(g);
    }
}

package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gps.GpsTracker;
import se.pridatra.lp.util.Format;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ButtonWidget;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.TextInputField;

/**
 * User interface for showing the current report menu.
 */
public class ReportMenuScreen extends BaseScreen {

    private ChoiceField odometerField;
    private ChoiceField infoField;
    private ChoiceField resetTypeField;
    private ButtonWidget pauseButton;
    private ButtonWidget endButton;
    private ButtonWidget saveButton;
    private int listY;
    public String description;
    private boolean stopAvailable;
    private boolean confirmingStart;

    public static void open(boolean confirming, boolean addToBackStack) {
        ((ReportMenuScreen)Lightpilot.getScreen(25)).
            confirmingStart = confirming;
        Lightpilot.showScreen(25, addToBackStack);
    }

    public ReportMenuScreen(GameCanvas canvas) {
        super(canvas, 6, 25);

        scrollable = true;

        // Slot 0 is fixed here; slots 1 and 2 are filled by onShow() from the trip state.
        commands = new MenuCommand[4];
        title = "Reserapport";
        commands[0] = MenuCommand.create("Välj", (short)22, 1);

        odometerField = ChoiceField.create(this,
            "Mätarställning", true, ChoiceField.INPUT_NUMBER);
        infoField = ChoiceField.create(this,
            "Information", true, ChoiceField.INPUT_TEXT);
        // Predictive text is turned off for the odometer only when the field is a TextInputField.
        if (odometerField instanceof TextInputField) {
            ((TextInputField)odometerField).predictiveText = false;
        }
        resetTypeField = new ChoiceField(this, "Resetyp", true);
        Vector v = new Vector();
        v.addElement("Privat bil");
        v.addElement("Företag bil");
        v.addElement("Till fots");
        v.addElement("Cykel");
        v.addElement("Löpning");
        v.addElement("Övrigt 1");
        v.addElement("Övrigt 2");
        // The list order is the index stored in Settings.tripType by command 39.
        resetTypeField.setChoices(v, Settings.tripType,
            (short)39);
        odometerField.hint =
        infoField.hint = "(Ej krav)";
        addWidget(odometerField);
        addWidget(infoField);
        addWidget(resetTypeField);

        // Labels and commands are assigned in onShow(). saveButton is never created in this class,
        // so every use checks for null.
        endButton = new ButtonWidget(this, "", (short)-1);
        addWidget(endButton);
        pauseButton = new ButtonWidget(this, "", (short)-1);
        addWidget(pauseButton);
        setMargin(0);
    }

    /**
     * Never overwrites text the user has already entered.
     */
    public void fillInfoIfEmpty(String s) {
        if (infoField.getText().length() == 0) {
            infoField.setText(s);
        }
    }

    public void onShow() {
        ButtonWidget default_widget = null;
        stopAvailable = false;
        endButton.visible = false;
        pauseButton.visible = false;
        if (saveButton != null) {
            saveButton.visible = true;
        }
        if (!Settings.tripActive) {
            // A stopped trip with a start time is finished but unsaved, so saving is offered.
            if (Settings.tripStart > 0L) {
                // Show the save command
                commands[1] = MenuCommand.create("Spara", (short)89, 3);
                endButton.label = "Spara";
                endButton.command = 89;
                endButton.visible = true;
                default_widget = endButton;
                stopAvailable = true;
            }
            else {
                commands[1] = null;
            }
            // While a start is being confirmed, the second button is "Avbryt" with command 0
            // (back), and there is no start menu command.
            if (confirmingStart) {
                commands[2] = null;
                pauseButton.label = "Avbryt";
                pauseButton.command = 0;
                pauseButton.visible = true;
                if (saveButton != null) {
                    saveButton.visible = false;
                }
            }
            else {
                commands[2] = MenuCommand.create("Starta", (short)86, 4);
                pauseButton.label = "Starta";
                pauseButton.command = 86;
                pauseButton.visible = true;
            }
        }
        else {
            commands[1] = MenuCommand.create("Avsluta", (short)87, 3);
            endButton.label = "Avsluta";
            endButton.command = 87;
            endButton.visible = true;
            default_widget = endButton;
            stopAvailable = true;

            if (Settings.tripPaused) {
                commands[2] = MenuCommand.create("Återuppta", (short)107, 2);
                pauseButton.label = "Återuppta";
                pauseButton.command = 107;
                pauseButton.visible = true;
                // When paused, focus goes to "Återuppta" instead of "Avsluta".
                default_widget = pauseButton;
            }
            else {
                commands[2] = MenuCommand.create("Pausa", (short)106, 4);
                pauseButton.label = "Pausa";
                pauseButton.command = 106;
                pauseButton.visible = true;
            }
        }

        if (default_widget != null) {
            focusWidget(default_widget);
        }
        else {
            resetFocus();
        }
        layout();
    }

    public boolean layout() {
        int x = 6;

        // Fields start below the title row, whose height is the larger of the icon strip and the
        // title font.
        int tx = x + Panel.scrollbarWidth + 1 + 3;
        int ty = 26 + Math.max(Format.loadImage(
            "/mainMenuIcons.png").getHeight(), Panel.titleFont.height) + 9 + Panel.labelFont.height + 0;
        int inputWidth = width - tx;

        // The odometer is only shown when no trip is running, so its starting value cannot change
        // mid-trip.
        if (!Settings.tripActive) {
            odometerField.setBounds(x, ty, inputWidth, Panel.fieldHeight);
            odometerField.visible = true;
            ty += Panel.fieldHeight + Panel.labelFont.height + Panel.textFont.height + 3 + 0;
        }
        else {
            odometerField.visible = false;
        }

        infoField.setBounds(x, ty, inputWidth, Panel.fieldHeight);
        ty += Panel.fieldHeight + Panel.labelFont.height + Panel.textFont.height + 3 + 0;
        resetTypeField.setBounds(x, ty, inputWidth, Panel.fieldHeight);
        ty += Panel.fieldHeight + 3 + 0;

        // Two buttons side by side. The second is right-aligned, clear of the scrollbar.
        int buttonWidth = (width - 9 - 2 -
            Panel.scrollbarWidth - 1) / 2;
        int tx2 = 3;

        endButton.setBounds(tx2, ty, buttonWidth, Panel.buttonHeight);
        pauseButton.setBounds(width - buttonWidth - Panel.scrollbarWidth - 2, ty,
            buttonWidth, Panel.buttonHeight);

        if (endButton.visible || saveButton == null) {
            ty += Panel.buttonHeight + 3;
        }
        if (saveButton != null && saveButton.visible) {
            saveButton.setBounds(tx2, ty, buttonWidth, Panel.buttonHeight);
            ty += Panel.buttonHeight + 3;
        }

        // The info text starts here; paint() recomputes contentHeight from the drawn height.
        listY = ty + 3;
        contentHeight = listY + 3 + buildInfoBlock().getHeight2();
        if (stopAvailable) {
            // Scrolls so the focused button is near the top, clamped between 0 and contentHeight -
            // height.
            scrollOffset = Math.max(0, Math.min(contentHeight - height,
                getFocusedWidget().y - 3));
        }

        // Always returns false, unlike SearchScreen.layout().
        return false;
    }

    public void handleCommand(short cmd) {
        switch (cmd) {
            case 0: {
                if (openMenu != null) {
                    openMenu = null;
                    repaint(false);
                }
                else if (!handleBack()) {
                    Lightpilot.goBack();
                }
                break;
            }
            case 22: {
                switchScreen(8, false);
                break;
            }
            case 87: {
                // With no valid positions the trip cannot be saved. "Ok" sends 111, which deletes
                // the session and goes back.
                if (Settings.validPositionCount == 0) {
                    ConfirmDialog dialog = new ConfirmDialog(
                        "Avsluta",
                        "Inga giltiga GPS-positioner har rapporterats sedan resans start. \n\n" +
                        "Resan raderas.", "Ok", "Avbryt", this, (short)111, (short)-1, (short)-1, null);
                    Lightpilot.showPopup(dialog);
                    break;
                }
                // onShow() refreshes the buttons for the stopped trip before the save question.
                GpsTracker.finishSession();
                onShow();
                if (validateInputs()) {
                    handleCommand((short)88);
                }
                else {
                    canvas.refresh();
                }
                repaint(false);
                break;
            }
            case 88: {
                if (validateInputs()) {
                    ConfirmDialog dialog = new ConfirmDialog(
                        "Spara", "Vill du spara den här resan till ditt webbkonto?", "Ja", "Nej", this,
                        (short)89, (short)7, (short)7, null);
                    Lightpilot.showPopup(dialog);
                }
                break;
            }
            case 89: {
                ServerRequest request = ServerRequest.createTripUpload(
                    Settings.tripLog, this);
                Lightpilot.showProgress("Hämtar data", request);
                break;
            }
            case 106: {
                GpsTracker.pauseSession();
                onShow();
                canvas.refresh();
                repaint(false);
                break;
            }
            case 107: {
                GpsTracker.resumeSession();
                onShow();
                canvas.refresh();
                repaint(false);
                break;
            }
            case 86: {
                if (openMenu != null) {
                    openMenu = null;
                    repaint(false);
                }
                else if (Settings.tripStart != 0L) {
                    ConfirmDialog dialog = new ConfirmDialog(
                        "Starta",
                        "Du försöker starta en ny reserapport utan att ha sparat den senaste. " +
                        "Om du fortsätter kommer din senaste reserapport att raderas. \n\n" +
                        "Vill du fortsätta?", "Ja", "Nej", this,
                        (short)112, (short)7, (short)7, null);
                    Lightpilot.showPopup(dialog);
                }
                else {
                    handleCommand((short)112);
                }
                break;
            }
            case 111: {
                GpsTracker.resetSession();
                Lightpilot.goBack();
                break;
            }
            case 112: {
                // Inputs are stored before the session starts; invalid odometer text blocks the
                // start.
                if (validateInputs()) {
                    GpsTracker.startSession(false);
                    onShow();
                    canvas.refresh();
                    canvas.repaint(false);
                }
                break;
            }
            case 39: {
                // Saved immediately on every selection change.
                Settings.tripType = resetTypeField.getSelectedIndex();
                Lightpilot.saveSettings();
                break;
            }
        }
    }

    private boolean validateInputs() {
        // Only visible fields are read. An empty odometer is stored as -1. Text that does not
        // parse shows a message, returns false and leaves the stored odometer unchanged.
        if (odometerField.visible) {
            String odometerString = odometerField.getText().trim();
            if (odometerString.length() == 0) {
                Settings.odometer = -1;
            }
            else {
                try {
                    Settings.odometer = Integer.parseInt(odometerString);
                }
                catch (NumberFormatException e) {
                    Lightpilot.showMessage("Information", "Ange ett giltigt värde för mätarställningen.",
                        null);
                    return false;
                }
            }
        }
        if (infoField.visible) {
            Settings.tripInfo = infoField.getText();
        }
        return true;
    }

    public void handleResult(int status, Object object) {
        // Status and object are not inspected. Any result clears the inputs, deletes the session
        // and goes back.
        infoField.setText("");
        odometerField.setText("");

        GpsTracker.resetSession();
        Lightpilot.goBack();
        Lightpilot.showMessage("Spara",
            "Resan har sparats till ditt webbkonto.\n\n" +
            "Gå till Mina navigationssidor från Exempeltel Mina sidor för att se och hantera dina resor.", null);
    }

    private TextBlock buildInfoBlock() {

        final int tx = 3 + Panel.scrollbarWidth + 1;
        TextBlock tb = new TextBlock(Panel.textFont, width - tx);

        // Stats are shown while a trip runs or an unsaved one exists. Otherwise the description is
        // shown, with "Starta" formatted in and null treated as empty.
        if (Settings.tripActive || Settings.tripStart != 0L) {
            GpsInfoScreen.drawReportStats(tb);
        }
        else {
            String text = description == null ?
                "" : description;
            tb.addText(Format.format(text, "Starta"));
        }

        return tb;
    }

    public void paint(Graphics g) {
        int iy = 32;
        Image i = Format.loadImage(
            "/mainMenuIcons.png");
        int iconHeight = i.getHeight();
        // The icon strip holds 12 equal frames; frame 11 is drawn.
        int iconWidth = i.getWidth() / 12;
        int iconOffsety = 6;

        int th = Math.max(Panel.titleFont.height, iconHeight);
        // Centres the icon, a 6 px gap and the title as one group.
        int tx = (width - (Panel.titleFont.stringWidth(title) + iconOffsety + iconWidth)) / 2;

        g.setColor(Palette.colors[3]);
        Format.drawImageFrame(g, i, 11, iconWidth, 0, tx, iy + th / 2 - scrollOffset,
            Graphics.VCENTER | Graphics.LEFT);
        Panel.titleFont.drawString(g, title, tx + iconWidth + iconOffsety,
            iy + 2 + (th - Panel.titleFont.height) / 2 - scrollOffset);

        TextBlock tb = buildInfoBlock();

        // Once painted we know the complete height
        contentHeight = listY + 3 + tb.draw(g, 3, listY - scrollOffset);

        super.paint(g);
    }
}

/*
 * A settings form for the GPS receiver, with a numeric receiver-number input, a log-path text
 * input, a receiver-type choice and two buttons. onTimer rebuilds each button's label, event and
 * visibility from Settings.needsRecalibration, Settings.calibrationTime and manualMode, then calls
 * layoutItems, which stacks the visible widgets and sets contentHeight. onEvent chains the button
 * and dialog events: 86 confirms and leads to 112, which starts GpsState. 87 either opens a dialog
 * leading to 111, which stops and leaves, or resets state and moves on to 88, then 89, which sends
 * a Request. validateInput copies the inputs into Settings before any GPS start or request, and
 * onFailure clears them if the request fails.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.gps.GpsState;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.TextUtil;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceWidget;
import se.pridatra.lp.widget.CheckableField;

public class GpsSettingsScreen extends TitledScreen {

    /**
     * Holds the receiver number, which validateInput parses as an integer into
     * Settings.receiverNumber; it is hidden while recalibration is needed.
     */
    private ChoiceWidget nameInput;
    private ChoiceWidget pathInput;
    private ChoiceWidget choiceInput;
    /**
     * The y just below the last widget plus 4, set by layoutItems and used by drawScreen as the
     * top of the info text; it stays 0 until layoutItems has run.
     */
    private int contentBottom;
    /**
     * Formatted into the info text together with Strings.text[208] when no recalibration is
     * pending and calibrationTime is 0; null is treated as an empty string.
     */
    public String text;
    /**
     * Changed only through setManualMode; onTimer reads it to choose between the back action
     * (event 0) and event 86 for actionButton.
     */
    private boolean manualMode = false;
    /**
     * Set by onTimer when warningButton is shown, so that layoutItems scrolls the view down toward
     * the buttons.
     */
    private boolean needsAction;
    private Button warningButton;
    private Button actionButton;

    /**
     * Fetches the screen registered as 21, the same id the constructor passes to super, and sets
     * its flag. The buttons change only on the next onTimer call. forwardFromGpsStatus is passed
     * unchanged as the second argument of showScreen.
     */
    public static void setManualMode(boolean manual, boolean forwardFromGpsStatus) {
        GpsSettingsScreen s = (GpsSettingsScreen) Lightpilot.getScreen(21);
        s.manualMode = manual;

        if (forwardFromGpsStatus) {
            Lightpilot.showScreen(21, true);
        } else {
            Lightpilot.showScreen(21, false);
        }
    }

    public GpsSettingsScreen(Display display) {
        super(display, 6, 21);

        scrollable = true;
        setTitle(Strings.text[441]);

        // create may return a CheckableField subclass; in that case the number field is made
        // non-editable.
        nameInput = ChoiceWidget.create(this, Strings.text[444], true, ChoiceWidget.NUMERIC);
        pathInput = ChoiceWidget.create(this, Strings.text[445], true, ChoiceWidget.TEXT);

        if (nameInput instanceof CheckableField) {
            ((CheckableField) nameInput).editable = false;
        }

        choiceInput = new ChoiceWidget(this, Strings.text[447], true);
        {
            Vector v = new Vector();
            v.addElement(Strings.text[448]);
            v.addElement(Strings.text[449]);
            v.addElement(Strings.text[450]);
            v.addElement(Strings.text[451]);
            v.addElement(Strings.text[452]);
            v.addElement(Strings.text[453]);
            v.addElement(Strings.text[454]);
            // Seven entries, indices 0 to 6, with Settings.receiverType preselected. Selecting one
            // raises event 39, which onEvent uses to write the index back and apply the settings.
            choiceInput.setChoices(v, Settings.receiverType, (short) 39);
        }

        nameInput.hint = Strings.text[60];
        pathInput.hint = Strings.text[60];

        addItem(nameInput);
        addItem(pathInput);
        addItem(choiceInput);
        // Both buttons start with an empty label and event -1; onTimer fills them in before they
        // become visible.
        warningButton = new Button(this, "", (short) -1);
        addItem(warningButton);
        actionButton = new Button(this, "", (short) -1);
        addItem(actionButton);

        setFocusIndex(0);
    }

    /**
     * Only fills an empty field, so a path the user typed or validated earlier is not overwritten.
     */
    public void fillPath(String defaultPath) {
        if (pathInput.getText().length() == 0) {
            pathInput.setText(defaultPath);
        }
    }

    /**
     * Resets both buttons and needsAction on every call and then rebuilds them. If recalibration
     * is needed, only the warning button (event 87) is shown. Otherwise the action button is
     * always shown, and the warning button (event 89) is added when calibrationTime > 0. Example:
     * calibrationTime 5 with manualMode true gives a warning with event 89, an action with event
     * 0, focus on the warning and needsAction true.
     */
    public void onTimer(int tick) {
        Button onlyDisplayed = null;

        needsAction = false;
        warningButton.visible = false;
        actionButton.visible = false;

        if (Settings.needsRecalibration) {
            warningButton.label = Strings.text[215];
            warningButton.event = 87;
            warningButton.visible = true;
            onlyDisplayed = warningButton;
            needsAction = true;
        } else {
            if (Settings.calibrationTime > 0) {
                warningButton.label = Strings.text[154];
                warningButton.event = 89;
                warningButton.visible = true;
                onlyDisplayed = warningButton;
                needsAction = true;
            }
            if (manualMode) {
                actionButton.label = Strings.text[157];
                actionButton.event = 0;
                actionButton.visible = true;
            } else {
                actionButton.label = Strings.text[214];
                actionButton.event = 86;
                actionButton.visible = true;
            }
        }

        // Focus goes to the warning button whenever it is shown; otherwise nothing keeps the
        // focus.
        if (onlyDisplayed != null) {
            focus(onlyDisplayed);
        } else {
            clearFocus();
        }

        layoutItems();
    }

    public Vector getItems() {
        return new Vector();
    }

    public boolean layoutItems() {
        int screenWidth = getContentWidth();

        // Leaves an 8 px margin on each side.
        int innerWidth = screenWidth - 16;

        int y = contentTop + 8 + Theme.mediumFont.height;

        if (!Settings.needsRecalibration) {
            nameInput.setBounds(8, y, innerWidth, Theme.inputHeight);
            nameInput.visible = true;
            // Each input row advances by the input height, one medium and one small font line, and
            // 7 px of spacing.
            y += Theme.inputHeight + Theme.mediumFont.height + Theme.smallFont.height + 4 + 3;
        } else {
            nameInput.visible = false;
        }

        pathInput.setBounds(8, y, innerWidth, Theme.inputHeight);
        y += Theme.inputHeight + Theme.mediumFont.height + Theme.smallFont.height + 4 + 3;

        choiceInput.setBounds(8, y, innerWidth, Theme.inputHeight);
        y += Theme.inputHeight + 4 + 3;

        if (warningButton.visible) {
            int buttonWidth = warningButton.getPreferredWidth(screenWidth / 3);
            // Centres the button within innerWidth measured from x 0. Example: innerWidth 224 and
            // buttonWidth 80 give buttonX 72.
            int buttonX = (innerWidth - buttonWidth) / 2;
            warningButton.setBounds(buttonX, y, buttonWidth, Theme.buttonHeight);
            y += Theme.buttonHeight + 4;
        }
        if (actionButton.visible) {
            int buttonWidth = actionButton.getPreferredWidth(screenWidth / 3);
            int buttonX = (innerWidth - buttonWidth) / 2;
            actionButton.setBounds(buttonX, y, buttonWidth, Theme.buttonHeight);
            y += Theme.buttonHeight + 4;
        }

        contentBottom = y + 4;
        // The info text is built anew here only to measure its height; drawScreen recomputes
        // contentHeight from the drawn text.
        contentHeight = contentBottom + buildInfoText().getHeight() + 8;

        if (needsAction) {
            // Scrolls to the lesser of the maximum scroll and the view height minus 4, never below
            // 0. Example: contentHeight 400, frameHeight 300 and view height 250 give min(100,
            // 246) = 100.
            scrollY = Math.max(0, Math.min(contentHeight - frameHeight, getView().height - 4));
        }

        return false;
    }

    public void onEvent(short event, Object arg) {
        switch (event) {
            case 22:
                navigate(8, false);
                break;

            case 86:
                // When a popup is open, event 86 only closes it and repaints.
                if (popup != null) {
                    popup = null;
                    refresh(false);
                } else {
                    // A running calibration (calibrationTime not 0) first asks for confirmation
                    // through a dialog whose accept event is 112; otherwise 112 runs directly.
                    if (Settings.calibrationTime != 0) {
                        Lightpilot.showDialog(new DialogFrame(
                                Strings.text[214],
                                Strings.text[414],
                                Strings.text[149],
                                Strings.text[150],
                                this,
                                (short) 112,
                                (short) 7,
                                (short) 7,
                                null
                                ));
                    } else {
                        onEvent((short) 112, arg);
                    }
                }
                break;

            case 87:
                // With provider 0, a dialog is shown whose accept event 111 stops GPS and leaves
                // the screen. Otherwise the GPS state is reset, the buttons are rebuilt, and after
                // validation the flow continues to 88.
                if (Settings.gpsProvider == 0) {
                    Lightpilot.showDialog(new DialogFrame(
                            Strings.text[215],
                            Strings.text[413],
                            Strings.text[151],
                            Strings.text[157],
                            this,
                            (short) 111,
                            (short) -1,
                            (short) -1,
                            null
                            ));
                } else {
                    GpsState.reset();
                    onTimer(1);
                    if (validateInput()) {
                        onEvent((short) 88, arg);
                    }
                    refresh(false);
                }
                break;

            case 112:
                // Invalid input shows a message inside validateInput and leaves GPS unstarted;
                // onTimer then refreshes the buttons for the new state.
                if (validateInput()) {
                    GpsState.start(false);
                    onTimer(1);
                    refresh(false);
                }
                break;

            case 88:
                if (validateInput()) {
                    // Asks for confirmation; accepting raises 89, which sends the report request.
                    Lightpilot.showDialog(new DialogFrame(
                            Strings.text[154],
                            Strings.text[405],
                            Strings.text[149],
                            Strings.text[150],
                            this,
                            (short) 89,
                            (short) 7,
                            (short) 7,
                            null
                            ));
                }
                break;

            case 111:
                GpsState.stop();
                Lightpilot.goBack();
                break;

            case 0:
                // Back closes an open popup first, then gives handleBack a chance, and only then
                // leaves the screen.
                if (popup != null) {
                    popup = null;
                    refresh(false);
                } else if (!handleBack()) {
                    Lightpilot.goBack();
                }
                break;

            case 39:
                Settings.receiverType = choiceInput.getSelectedIndex();
                Lightpilot.applySettings();
                break;

            case 89:
                if (validateInput()) {
                    // This screen is passed as the request listener, so a failed request arrives
                    // in onFailure.
                    Request r = Request.create(Settings.reportData, this);
                    Lightpilot.showProgress(Strings.text[273], r);
                }
                break;

            default:
                super.onEvent(event, arg);
                break;
        }
    }

    /**
     * Copies the visible inputs into Settings and returns false only when the number does not
     * parse. An empty number stores -1, and " 12 " stores 12. On a parse failure, logPath is left
     * unchanged because the method returns before reaching it.
     */
    private boolean validateInput() {
        if (nameInput.visible) {
            String s = nameInput.getText().trim();
            if (s.length() == 0) {
                Settings.receiverNumber = -1;
            } else {
                try {
                    Settings.receiverNumber = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    Lightpilot.showMessage(Strings.text[5], Strings.text[446], null);
                    return false;
                }
            }
        }

        if (pathInput.visible) {
            // The path is stored untrimmed, unlike the number.
            String s = pathInput.getText();
            Settings.logPath = s;
        }

        return true;
    }

    public void onFailure(Request connection, int responseCode, Object response) {
        // Clears both inputs and stops GPS before leaving, then shows the failure message on the
        // previous screen.
        pathInput.setText("");
        nameInput.setText("");
        GpsState.stop();
        Lightpilot.goBack();
        Lightpilot.showMessage(Strings.text[154],
                Strings.text[406],
                null);
    }

    private TextBlock buildInfoText() {
        // Matches the widgets' inner width (content width minus two 8 px margins). The plain text
        // is shown only when no recalibration or calibration is active; otherwise the GPS status
        // is drawn into the block.
        TextBlock txt = new TextBlock(Theme.smallFont, getContentWidth() - 16);

        if (!Settings.needsRecalibration && Settings.calibrationTime == 0) {
            txt.setText(TextUtil.format(text == null ? "" : text, Strings.text[208]));
        } else {
            GpsStatusScreen.drawGpsStatus(txt);
        }

        return txt;
    }

    public void drawScreen(Graphics g) {
        g.setColor(Colors.rgb[3]);

        TextBlock txt = buildInfoText();
        // Draws the info text below the widgets, shifted by scrollY, and corrects contentHeight
        // with the actual drawn height.
        contentHeight = contentBottom + 4 + txt.draw(g, 8, contentBottom - scrollY);

        viewMode = getView().getMode();
        // In view mode 2 only the command label is replaced; otherwise the full command is set
        // with event 0, which onEvent treats as back.
        if (viewMode == 2) {
            setCommandLabel(Strings.text[147]);
        } else {
            setCommand(Strings.text[147], (short) 0, null, (short) -1);
        }
        super.drawScreen(g);
    }
}

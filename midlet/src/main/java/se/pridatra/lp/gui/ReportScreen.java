/*
 * Lets the user start, pause, resume, end and upload a recorded trip. It has an odometer field,
 * shown only when no trip is running, and a free-text information field. onShow rebuilds the menu
 * from Settings.tripActive, Settings.tripPaused and Settings.tripStartTime. Every command then
 * goes through onCode, which checks the fields with applyInputs before starting or saving and
 * calls PositionTracker to change the recording state. Saving passes through a confirm dialog and
 * an upload request; its reply reaches onData, which clears the fields, resets the tracker and
 * leaves the screen.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.TextInputWidget;

/**
 * Vy för att starta, pausa, avsluta och spara reserapporter.
 */
public class ReportScreen extends Page {
    private SelectBox odometerBox;
    private SelectBox infoBox;
    /**
     * Top of the summary text under the fields. layout sets it and paint reads it, so layout must
     * run before the first paint.
     */
    private int summaryY;
    public String note;

    public ReportScreen(MainCanvas midlet) {
        super(midlet, 4, 25);
        scrolling = true;
        menuItems = new ActionCommand[4];
        title = "Reserapport";
        menuItems[0] = ActionCommand.create("V\u00e4lj", (short)22, 1);
        odometerBox = SelectBox.create(this, "M\u00e4tarst\u00e4llning", true, SelectBox.NUMERIC);
        infoBox = SelectBox.create(this, "Information", true, SelectBox.CAPS_SENTENCE);
        if(odometerBox instanceof TextInputWidget) {
            ((TextInputWidget)odometerBox).modeSwitchable = false;
        }
        odometerBox.hint = "(Ej krav)";
        infoBox.hint = "(Ej krav)";
        addItem(odometerBox);
        addItem(infoBox);
        setFocus(0);
    }

    /**
     * Update menu commands and layout.
     */
    public void onShow() {
        boolean loggedIn = Settings.tripActive;
        // When logged in, the menu offers end plus pause or resume depending on Settings.tripPaused.
        // Otherwise it offers save (only if tripStartTime > 0) and start.
        if(loggedIn) {
            menuItems[1] = ActionCommand.create("Avsluta reserapport", (short)87, 2);
            if(Settings.tripPaused) {
                menuItems[2] = ActionCommand.create("\u00c5teruppta reserapport", (short)107, 3);
            } else {
                menuItems[2] = ActionCommand.create("Pausa reserapport", (short)106, 3);
            }
        } else {
            if(Settings.tripStartTime > 0L) {
                menuItems[1] = ActionCommand.create("Spara reserapport", (short)88, 2);
            } else {
                menuItems[1] = null;
            }
            menuItems[2] = ActionCommand.create("Starta", (short)86, 3);
        }
        midlet.refreshCommands();
        layout();
    }

    /**
     * Layout handling.
     */
    public void layout() {
        int gap = 6;
        int boxWidth = width - gap * 2;
        int imageHeight = NavigationUtils.loadImage("/mainMenuIcons.png").getHeight();
        int headerHeight = Math.max(imageHeight, ListScreen.titleStyle.lineHeight) + 9;
        // With 20 pixel icons and a 16 pixel title line the header is 29, and with a 12 pixel
        // label line the first box starts at 26 + 29 + 12 = 67.
        int nextBoxY = 26 + headerHeight + ListScreen.scrollMetrics.lineHeight;
        boolean loggedIn = Settings.tripActive;
        // The odometer is entered only before a trip runs; during a trip it is hidden and the
        // information box moves up into its place.
        if(!loggedIn) {
            odometerBox.setBounds(gap, nextBoxY, boxWidth, ListScreen.spacing);
            odometerBox.visible = true;
            nextBoxY = nextBoxY + ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + ListScreen.selectedStyle.lineHeight + 3;
        } else {
            odometerBox.visible = false;
        }
        infoBox.setBounds(gap, nextBoxY, boxWidth, ListScreen.spacing);
        nextBoxY = nextBoxY + ListScreen.spacing + ListScreen.selectedStyle.lineHeight + 3;
        summaryY = nextBoxY + 3;
    }

    /** {@inheritDoc} */
    public void onCode(short command) {
        switch(command) {
            case 0:
                // Back first closes an open overlay; only with no overlay and a screen that is not
                // closable does it leave through the history.
                if(overlay != null) {
                    overlay = null;
                    updateDisplay(false);
                } else if(!isClosable()) {
                    Lightpilot.popHistory();
                }
                return;

            case 86:
                if(overlay != null) {
                    overlay = null;
                    updateDisplay(false);
                } else {
                    // A nonzero start time means an earlier trip is still stored and would be
                    // lost. The user is asked first, and the dialog gets this screen and code 112,
                    // the case below that performs the start.
                    if(Settings.tripStartTime != 0L) {
                        Lightpilot.showDialog(new ConfirmDialog("Starta", "Du f\u00f6rs\u00f6ker starta en ny reserapport utan att ha sparat den senaste. Om du forts\u00e4tter kommer din senaste reserapport att raderas. \n\nVill du forts\u00e4tta?", "Ja", "Nej", this, (short)112, (short)7, (short)7, null));
                    } else {
                        onCode((short)112);
                    }
                }
                break;

            case 112:
                // A bad odometer value stops the start here. Otherwise onShow and layout follow,
                // so the menu and odometer visibility match the new state.
                if(applyInputs()) {
                    PositionTracker.startRecording(false);
                    onShow();
                    layout();
                    updateDisplay(false);
                }
                break;

            case 87:
                // A zero start latitude is read as no GPS fix since the start, and the dialog then
                // leads to case 111, which resets the tracker and discards the trip.
                if(Settings.tripStartLatitude == 0) {
                    Lightpilot.showDialog(new ConfirmDialog("Avsluta reserapport", "Inga giltiga GPS-positioner har rapporterats sedan resans start. \n\nResan raderas.", "Ok", "Avbryt", this, (short)111, (short)-1, (short)-1, null));
                } else {
                    // After PositionTracker.startTrip the menu is rebuilt. Valid inputs continue
                    // straight into the save confirmation of case 88; otherwise only the layout is
                    // refreshed.
                    PositionTracker.startTrip();
                    onShow();
                    if(applyInputs()) {
                        onCode((short)88);
                    } else {
                        layout();
                    }
                    updateDisplay(false);
                }
                break;

            case 111:
                PositionTracker.reset();
                Lightpilot.popHistory();
                break;

            // Pause and resume both rebuild the menu, so its third entry switches between the two
            // commands.
            case 106:
                PositionTracker.pause();
                onShow();
                layout();
                updateDisplay(false);
                break;

            case 107:
                PositionTracker.resume();
                onShow();
                layout();
                updateDisplay(false);
                break;

            case 88:
                // Inputs are checked again because case 88 can also be chosen directly from the
                // menu.
                if(applyInputs()) {
                    Lightpilot.showDialog(new ConfirmDialog("Spara reserapport", "Vill du spara den h\u00e4r resan till ditt webbkonto?", "Ja", "Nej", this, (short)89, (short)7, (short)7, null));
                }
                break;

            // upload the trip report
            case 89:
                String dialogTitle = "H\u00e4mtar data";
                // The upload uses Settings.tripDestination, and onData runs when it completes.
                Lightpilot.showRequest(dialogTitle, ServerRequest.createTripReportRequest(Settings.tripDestination, this));
                break;

            default:
                break;
        }
    }

    /**
     * Copies the visible fields into Settings. It returns false only for an odometer that does not
     * parse, after showing a message, and callers then stop their action. Blank text stores -1, "
     * 1234 " trims to 1234, and "12a" fails.
     */
    private boolean applyInputs() {
        if(odometerBox.visible) {
            String odometerValue = odometerBox.getText().trim();
            if(odometerValue.length() == 0) {
                Settings.startOdometer = -1;
            } else {
                try {
                    Settings.startOdometer = Integer.parseInt(odometerValue);
                } catch(NumberFormatException e) {
                    Lightpilot.showMessage("Information", "Ange ett giltigt v\u00e4rde f\u00f6r m\u00e4tarst\u00e4llningen.", null);
                    return false;
                }
            }
        }
        if(infoBox.visible) {
            Settings.tripDescription = infoBox.getText();
        }
        return true;
    }

    /** {@inheritDoc} */
    public void onData(int dataType, Object data) {
        // Neither dataType nor data is examined, so each call is treated as a successful upload.
        String title = "Spara reserapport";
        String message = "Resan har sparats till ditt webbkonto.\n\nLogga in p\u00e5 resekonto.example f\u00f6r att se och hantera dina resor.";
        Lightpilot.showMessage(title, message, null);

        // clear recorded fields and reset
        infoBox.setValue("");
        odometerBox.setValue("");
        PositionTracker.reset();
        Lightpilot.popHistory();
    }

    public void paint(Graphics g) {
        int top = 32;
        int gap = 6;
        Image icons = NavigationUtils.loadImage("/mainMenuIcons.png");
        int imageHeight = icons.getHeight();
        // The icon sheet holds 12 equal frames side by side, so a 288 pixel sheet gives 24 pixel
        // frames. Frame 11 and the title are centred together as one header.
        int imageWidth = icons.getWidth() / 12;
        int headerHeight = Math.max(ListScreen.titleStyle.lineHeight, imageHeight);
        int headerWidth = ListScreen.titleStyle.measureWidth(title) + gap + imageWidth;
        int x = (width - headerWidth) / 2;
        g.setColor(Skin.palette[3]);
        NavigationUtils.drawSprite(g, icons, 11, imageWidth, 0, x, top + headerHeight / 2 - scrollOffset, Graphics.VCENTER | Graphics.LEFT);
        ListScreen.titleStyle.drawText(g, title, x + imageWidth + gap, 2 + top + (headerHeight - ListScreen.titleStyle.lineHeight) / 2 - scrollOffset);
        TextBlock block = new TextBlock(ListScreen.selectedStyle, width - 6);
        boolean loggedIn = Settings.tripActive;
        // Statistics appear for a running trip or a stored unsaved one. Otherwise the note, with
        // null treated as empty, has "Starta" filled in as its first argument.
        if(loggedIn || Settings.tripStartTime != 0L) {
            GpsInfoScreen.drawReportStats(block);
        } else {
            block.layoutText(NavigationUtils.fillFirstArg(note == null ? "" : note, "Starta"));
        }
        // contentHeight is the summary top plus 3 plus the value that paintItems returns.
        contentHeight = summaryY + 3 + block.paintItems(g, 3, summaryY - scrollOffset);
        super.paint(g);
    }

    // The trip's destination name for the information field (001's TripInfoForm at the trip's end)
    private String lastAddress;

    /**
     * An empty field receives "A"; if the user then types "B", a later "C" leaves "B", but a field
     * still showing "A" would become "C". lastAddress is updated either way.
     */
    public void setAddress(String address) {
        String text = infoBox.getText();
        // The name replaces the field only when it is empty or still holds the last name set, so
        // user edits survive.
        if (text.length() == 0 || text.equals(lastAddress)) {
            infoBox.setValue(address);
        }
        lastAddress = address;
    }
}

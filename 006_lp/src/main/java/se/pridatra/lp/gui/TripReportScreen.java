/*
 * Trip logging form. onShow rebuilds the soft-key commands from the trip state in Settings
 * (active, paused, unsaved time) and then runs layout. layout shows the odometer field only when
 * no trip is active, and records where the descriptive text starts. onCommand runs start, end,
 * pause, resume and save. saveInputs validates the fields into Settings before a trip is started
 * or saved. A save goes to Settings.tripSaveUrl, and onEvent reports success and clears the trip.
 * paint draws an icon and title header plus a text block that depends on the trip state.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.CommService;
import se.pridatra.lp.gps.Gps;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.ToggleField;

public class TripReportScreen extends BaseScreen {
    private ChoiceField kmField;
    private ChoiceField routeField;
    /**
     * The y position, in unscrolled coordinates, where paint starts the text block. layout sets
     * it.
     */
    private int contentY;
    public String description;
    
    public TripReportScreen(Navigator screenNum) {
        super(screenNum, 4, 25);
        scrollable = true;
        commands = new Command2[4];
        title = "Reisrapport";
        commands[0] = Command2.create("Selecteren", (short) 22, 1);
        
        kmField = ChoiceField.create(this, "Huidige km-stand", true, ChoiceField.TYPE_NUMBER);
        routeField = ChoiceField.create(this, "Beschrijving van route", true, ChoiceField.TYPE_TEXT);
        if (kmField instanceof ToggleField) {
            ((ToggleField)kmField).editable = false;
        }
        kmField.hint = "(Optioneel)";
        routeField.hint = "(Optioneel)";
        addWidget(kmField);
        addWidget(routeField);
        setFocusedIndex(0);
    }

    public void onShow() {
        // Commands slot 1 and slot 2 change with the trip state: end plus pause or resume while a
        // trip runs, otherwise an optional save plus start. applyCommands must follow to show
        // them.
        if (Settings.tripActive) {
            commands[1] = Command2.create("Be\u00ebindig", (short) 87, 3);
            if (Settings.tripPaused) {
                commands[2] = Command2.create("Hervat reis", (short) 107, 2);
            } else {
                commands[2] = Command2.create("Pauzeer reis", (short) 106, 4);
            }
        } else {
            if (Settings.unsavedTripTime > 0) {
                commands[1] = Command2.create("Bewaar reis", (short) 88, 3);
            } else {
                commands[1] = null;
            }
            commands[2] = Command2.create("Start reis", (short) 86, 4);
        }
        applyCommands();
        layout();
    }
    
    public void layout() {
        int i = 26;
        final int margin = 6;
        final int margin2 = 3;
        final int w = width - margin * 2;
        // The header row is as tall as the larger of the icon strip height and a body line. The
        // spacing and a label row are then added before the first field.
        final int imgSize = Math.max(NavUtils.loadImage("/mainMenuIcons.png").getHeight(), 
                ItemListScreen.bodyFont.height);
        final int imgSpacing = 9;
        i += imgSize + imgSpacing + ItemListScreen.scrollSettings.height + 0;
        
        // The odometer is only asked for when no trip is running, and its row is skipped
        // otherwise.
        if (Settings.tripActive == false) {
            kmField.setBounds(margin, i, w, ItemListScreen.marginTop);
            kmField.visible = true;
            i += ItemListScreen.marginTop + ItemListScreen.scrollSettings.height + ItemListScreen.titleFont.height + margin2 + 0; 
        } else {
            kmField.visible = false;
        }
        
        routeField.setBounds(margin, i, w, ItemListScreen.marginTop);
        // The text starts below the route field box, one title line and two 3 px gaps.
        contentY = i + ItemListScreen.marginTop + ItemListScreen.titleFont.height + margin2 + 0 + margin2; 
    }
    
    public void onCommand(short commandId) {
        switch (commandId) {
            case 0:
                if (popup != null) {
                    popup = null;
                    refresh(false);
                    break;
                }
                if (!isModal()) {
                    Lightpilot.closeDialog();
                }
                break;
                
            case 86:
                if (popup != null) {
                    popup = null;
                    refresh(false);
                    break;
                }
                // is there an unsaved trip left?
                if (Settings.unsavedTripTime != 0) { 
                    // "Ja" issues command 112 to start the trip. Both other choices issue command
                    // 7, which this handler does not handle.
                    Lightpilot.showDialog(new ConfirmDialog(
                        "Start reis", 
                        "U probeert een nieuwe route te starten, terwijl de vorige route nog niet is opgeslagen. Als u doorgaat wordt de laatste route niet opgeslagen.\n\nWilt u doorgaan?",
                        "Ja", 
                        "Nee",
                        this, (short) 112, (short) 7, (short) 7, null));
                    break;
                }
                onCommand((short) 112);
                break;
                    
            case 87:
                // With no GPS fix since the trip began, the user confirms with command 111, which
                // clears the trip instead of ending it normally.
                if (Settings.gpsFixes == 0) {
                        Lightpilot.showDialog(new ConfirmDialog("Be\u00ebindig", 
                                "Er is geen juist GPS signaal ontvangen sinds het begin van de route.\n\nDeze route zal worden beeindigd.", 
                                "OK", 
                                "Annuleren", 
                                this, (short) 111, 
                                (short)-1, (short)-1, null));
                } else {
                    // onShow runs right after the trip ends, so the commands and layout match the
                    // new state before the inputs are read. If the inputs are invalid, only the
                    // owner is refreshed and the save prompt is skipped.
                    Gps.endTrip();
                    onShow();
                    if (saveInputs()) {
                        onCommand((short) 88);
                    } else {
                        owner.refresh();
                    }
                   refresh(false);
                }
                break;
                    
            case 112:
                // The inputs are validated before the trip starts, so a bad odometer value leaves
                // no trip started.
                if (saveInputs()) {
                    Gps.startTrip(false);
                    onShow();
                    owner.refresh();
                    owner.setDirty(false);
                }
                break;
                    
            case 88:
                // The upload prompt appears only after valid inputs. "Ja" issues command 89.
                if (saveInputs()) {
                    Lightpilot.showDialog(new ConfirmDialog("Bewaar reis", 
                            "Wilt u deze route opslaan op uw persoonlijke Reiswijzer pagina op internet?", 
                            "Ja", 
                            "Nee", 
                            this, (short) 89, 
                            (short) 7, (short) 7, null));
                }
                break;
                
            case 89:
                // This screen is the listener, so a completed upload arrives in onEvent.
                CommService req = CommService.send(Settings.tripSaveUrl, this);
                Lightpilot.showProgress("Gegevens ophalen", req);
                break;
                
            case 106:
                Gps.pauseTrip();
                onShow();
                owner.refresh();
                refresh(false);
                break;
                    
            case 107:
                Gps.resumeTrip();
                onShow();
                owner.refresh();
                refresh(false);
                break;
                
            case 111:
                Gps.clearTrip();
                Lightpilot.closeDialog();
                break;
        }
    }
    
    /**
     * Copies the visible fields into Settings. It returns false and shows a message only when the
     * odometer text is not an integer.
     */
    private boolean saveInputs() {
        if (kmField.visible) {
            final String input = kmField.getText().trim();
            // An empty odometer, after trimming, is stored as -1. For example, "  " gives -1 and "
            // 12345 " gives 12345.
            if (input.length() == 0) {
                Settings.startOdometer = -1;
            } else {
                try {
                    Settings.startOdometer = Integer.parseInt(input);
                } catch (NumberFormatException e) {
                    Lightpilot.showMessage("Informatie", 
                            "Voer aub de juiste kilometerstand in", null);
                    return false;
                }
            }
        }
        if (routeField.visible) {
            Settings.tripDescription = routeField.getText();
        }
        return true;
    }
    
    /**
     * Called when the upload finishes. It clears both fields and the trip data so the next trip
     * starts fresh.
     */
    public void onEvent(int protocolId, Object extra) {
        Lightpilot.showMessage("Bewaar reis", 
                "Deze route is opgeslagen op uw persoonlijke Reiswijzer pagina op internet.\n\nLog in op www.reiswijzer.example om uw opgeslagen routes te bekijken en te beheren.", null);
        routeField.setText("");
        kmField.setText("");
        Gps.clearTrip();
        Lightpilot.closeDialog();
    }
    
    public void paint(Graphics g) {
        final int margin = 6;
        final Image mainMenuIcons = NavUtils.loadImage("/mainMenuIcons.png");
        final int iconHeight = mainMenuIcons.getHeight();
        // The icon image is a horizontal strip of 12 equal frames, and frame 11 is drawn.
        final int iconWidth = mainMenuIcons.getWidth() / 12;
        final int th = Math.max(ItemListScreen.bodyFont.height, iconHeight);
        int w = iconWidth + margin + ItemListScreen.bodyFont.stringWidth(title);
        final int rx = (width - w) / 2;
        g.setColor(Colors.palette[3]);
        // The icon and title are centred together as one row, and both move with scrollOffset.
        NavUtils.drawSpriteFrame(g, mainMenuIcons, 11, iconWidth, 0, rx, 
                32 + th / 2 - scrollOffset, 6);
        ItemListScreen.bodyFont.drawString(g, title, rx + iconWidth + margin,
                32 + 2 + (th - ItemListScreen.bodyFont.height) / 2 - scrollOffset);

        final TextBlock tmp = new TextBlock(ItemListScreen.titleFont, width - margin);
        // While a trip is running or unsaved, textRenderer fills the block. Otherwise the
        // description is shown, with null treated as empty and its first placeholder filled with
        // "Start reis".
        if (Settings.tripActive || (Settings.unsavedTripTime != 0)) {
            textRenderer.fillText(tmp);
        } else  {
            String h = description;
            if (h == null) {
                h = ""; 
            }
            tmp.setText(NavUtils.fillFirstPlaceholder(h, "Start reis"));
        }
        // textBottom is set to the drawn text's bottom plus 3 px, in unscrolled coordinates.
        textBottom = contentY + 3 + 
            tmp.draw(g, 3, contentY - scrollOffset);
        super.paint(g);
    }
}

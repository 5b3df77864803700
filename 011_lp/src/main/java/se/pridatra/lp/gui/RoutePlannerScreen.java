package se.pridatra.lp.gui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Connection;
import se.pridatra.lp.util.GpsState;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.Profile;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.LabelItem;

/**
 * Route form with profile, start, destination and note choice fields; the route is requested
 * through a Connection and the results go to navigation or the item picker.
 */
public class RoutePlannerScreen extends BaseScreen
{
    private ChoiceField profileField;
    private ChoiceField startField, endField, noteField;

    private LabelItem optionList;
    private boolean initialLoad = true;
    
    private static final short COMMAND_CALCULATE = 18;
    private static final short COMMAND_CLEAR = 19;
    private static final short COMMAND_SET_PROFILE = 26;
    private static final short COMMAND_EDIT_PROFILE = 134;
    private static final short COMMAND_CANCEL_EDITOR = 135;
    private static final short COMMAND_ROUTE = 162;
    private static final short COMMAND_TIMER = 166;

    public static void selectItem (int location)
    {
        Lightpilot.getScreen (37).setArgument (location);
        Lightpilot.setScreenVisible (37, true);
    }
    
    public RoutePlannerScreen (Context context)
    {
        super (context, 7, 37);

        scrollable = true;

        profileField = new ChoiceField
        (
            this,
            Strings.table[0],
            true
        );
        addWidget (profileField);

        startField = ChoiceField.create (this, Strings.table[459], true, ChoiceField.defaultStyle);
        startField.label = Strings.table[461];
        addWidget (startField);

        endField = ChoiceField.create (this, Strings.table[463], true, ChoiceField.defaultStyle);
        endField.label = Strings.table[465];
        addWidget (endField);
        
        noteField = ChoiceField.create (this, Strings.table[464], true, ChoiceField.defaultStyle);

        noteField.label = Strings.table[466];
        addWidget (noteField);

        setCommands (Strings.table[137], (short) 0, Strings.table[145], COMMAND_CALCULATE);
        setRightLabel (Strings.table[97]);
        setFocus (0);
    }

    /**
     * Lays out the fields top to bottom and sets contentHeight; always returns true. The profile
     * row takes space only while visible.
     */
    public boolean isDirty ()
    {
        int width = getWidth ();

        // top padding
        int y = topPad + Theme.styleMetrics.lineHeight + 8;
        
        // profile selector
        if (profileField.visible)
        {
            profileField.setBounds (8, y, width - 16, Theme.layoutVersion);
            y += Theme.layoutVersion + Theme.styleMetrics.lineHeight + 4 + 3;
        }
        
        // start location
        startField.setBounds (8, y, width - 16, Theme.screenCount);
        y += Theme.screenCount + Theme.styleMetrics.lineHeight + Theme.bodyStyle.bodyHeight + 4 + 3;
        
        // destination
        endField.setBounds (8, y, width - 16, Theme.screenCount);
        
        // note
        y += Theme.screenCount + Theme.styleMetrics.lineHeight + Theme.bodyStyle.bodyHeight + 4 + 3;
        noteField.setBounds (8, y, width - 16, Theme.screenCount);
        
        y += Theme.screenCount + Theme.bodyStyle.bodyHeight + 4;
        
        if (optionList != null)
        {
            int w = optionList.getPreferredWidth (width / 3);
            // The option list sits 40 px above the bottom area but never over the fields; e.g.
            // height 320, bottomPad 40, gapWidth 30 gives top 210 unless y is larger.
            int top = Math.max (height - bottomPad - Theme.gapWidth - 40, y);
            optionList.setBounds ((width - w) / 2, top, w, Theme.gapWidth);
            y = optionList.top + Theme.gapWidth + 8;
        }
        
        contentHeight = y;
        // Scrolls only when the content is taller than the area above bottomPad.
        scrollable = contentHeight > height - bottomPad;
        
        return true;
    }

    public Vector collectMenuItems ()
    {
        Vector items = new Vector ();
        items.addElement (new MenuCommand (Strings.table[145], COMMAND_CALCULATE));
        items.addElement (new MenuCommand (Strings.table[146], COMMAND_CLEAR));
        
        return items;
    }
    
    public void handleEvent (short eventId, Object eventData)
    {
        // handle soft keys etc
        
        switch (eventId)
        {
            // Event 0 is the left soft key set in the constructor.
            case 0:
                // close popup or menu, else go back
                if (popup != null)
                {
                    popup = null;
                    refresh (false);
                }
                else
                {
                    if (!closeMenu ())
                        Lightpilot.goBack ();
                }
                break;
                
            case COMMAND_TIMER:
                if (startField.count () >= 1)
                    removeWidget (endField);
                break;
                
            case COMMAND_SET_PROFILE:
                String newName = ((Profile) profileField.getSelected ()).name;
                // The profile is switched only when the name differs; the locations are refilled
                // and the start reset either way.
                if (!newName.equals (Settings.activeProfile))
                {
                    Settings.activeProfile = newName;
                    Profile.setActive (newName);
                    updateProfile ();
                    Lightpilot.refreshAll ();
                    refresh (false);
                }
                fillLocations ();
                // Index 0 is the empty entry that fillLocations puts first.
                startField.setSelected (0);
                refresh (false);
                break;
                
            case COMMAND_CALCULATE:
                // Calculation stops while the profile or start field reports changes.
                if (profileField.hasChanges ())
                    return;

                if (startField.hasChanges ())
                    return;

                // confirm before routing from the current location
                if (startField.getText ().equals (Strings.table[61]) && !GpsState.hasFix ())
                {
                    Lightpilot.openScreen (new ConfirmDialog (Strings.table[3], Strings.table[401], Strings.table[141],
                        Strings.table[147], this, COMMAND_ROUTE, (short) 7, (short) 7, null));
                    break;
                }
                handleEvent (COMMAND_ROUTE, eventData);
                break;

            case COMMAND_ROUTE:
                // calculate route
                String freshProfile = Settings.activeProfile, startText, endText, noteText;
                
                startText = startField.getText ().trim ();
                endText = endField.getText ().trim ();
                noteText = noteField.getText ().trim ();

                if (startText.equals (Strings.table[61]))
                {
                    // The current position is sent as text, e.g. "__myCurrentLocation,59.3,18.0",
                    // and no profile name goes with this request.
                    startText = "__myCurrentLocation," +
                        Lightpilot.locator.fix.getLatitude () + "," +
                        Lightpilot.locator.fix.getLongitude ();
                    
                    freshProfile = null;
                }
                
                // Only the destination is required; an empty one after trimming shows an error and
                // opens no connection.
                if (endText.length () > 0)
                {
                    Connection connection = Connection.create (freshProfile, startText, endText, noteText, this);
                    Lightpilot.startConnection (Strings.table[247], connection);
                }
                else
                    Lightpilot.showDialog (Strings.table[3], Strings.table[329], null);
                break;
                
            case COMMAND_CANCEL_EDITOR:
                // go back
                Lightpilot.goBack ();
                break;
                
            case COMMAND_EDIT_PROFILE:
                // reload profiles
                updateProfile ();
                refresh (false);
                break;
                
            case COMMAND_CLEAR:
                // clear
                startField.setText ("");
                endField.setText ("");
                noteField.setText ("");
                refresh (false);
                break;
                
            default:
                // handle anything else in base class
                super.handleEvent (eventId, eventData);
        }
    }

    public void onCallback (Connection connection, int operation, Object data)
    {
        // bring the result screen to focus
        boolean showResult = false;
        ItemList result = (ItemList) data;
        String errorMsg;
        
        // handle errors
        if (result.errorCode != 0)
        {
            errorMsg = Strings.table[336];

            Lightpilot.showDialog (Strings.table[3], errorMsg, null);
        }
        else
        {
            if (result.errorMessage != null)
            {
                Lightpilot.showDialog (Strings.table[3], result.errorMessage, null);
            }
            else
                showResult = true;
        }

        // A single result goes straight to navigation; any other count goes to picker screen 9
        // with this screen's argument.
        if (result.count () == 1)
            Navigator.navigateTo (result.itemAt (0), showResult, 0, getArgument ());
        else
        {
            ItemPickerScreen sl = (ItemPickerScreen) Lightpilot.getScreen (9);
            sl.showItems (result, getArgument ());
            Lightpilot.setScreenVisible (9, showResult);
        }
    }
    
    public void onTick (int ticks)
    {
        if (Profile.current != null || !FavouritesScreen.returnIfSearchIdle ())
            updateProfile ();

        // update locations
        fillLocations ();
    }
    
    private void updateProfile ()
    {
        // Layout depends on the profile field's visibility, so it is redone only when binding
        // changes it.
        boolean oldState = profileField.visible;
        Profile.bindField (profileField);
        if (oldState != profileField.visible)
            isDirty ();
        
        // The first bind also fills the location list once.
        if (initialLoad)
        {
            fillLocations ();
            initialLoad = false;
        }
    }

    private void fillLocations ()
    {
        Object sel = profileField.getSelected ();
        if (sel != null && sel instanceof Profile)
        {
            Enumeration enumeration = ((Profile) sel).locations.elements ();
            Vector locations = new Vector ();
            // The options always start with an empty entry and the current-location entry, then
            // the profile's own locations.
            locations.addElement ("");
            locations.addElement (Strings.table[61]);
            while (enumeration.hasMoreElements ())
                locations.addElement (enumeration.nextElement ());

            startField.setOptions (locations, -1, COMMAND_TIMER);
        }
        
        removeWidget (startField);
    }
    
    public void paint (Graphics g)
    {
        // Navigator text is read again before every paint.
        navigatorText = getNavigator ().getText ();
        super.paint (g);
    }

    public String getTitle ()
    {
        return ((Profile) profileField.getSelected ()).name;
    }
}

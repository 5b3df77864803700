/*
 * Runs an intersection search built from a country profile selector, a city field and two street
 * fields. onShow and updateProfile load the country list and the city choices, which are an empty
 * entry, a current-location entry and then the entries of Settings.history. onCode drives the
 * search: COMMAND_CALCULATE commits pending selections and may ask for confirmation before
 * COMMAND_ROUTE builds a crossing request with ServerRequest and shows it through
 * Lightpilot.showRequest. The reply reaches onData as a PoiGroup and goes to a message, the
 * destination view or the result list. layout has to run again whenever the profile row appears or
 * disappears.
 */
package se.pridatra.lp.gui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.UiUtil;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.Button;

/**
 * Intersection search form with country, city and two street fields; the lookup is requested
 * through a Connection and the results go to navigation or the item picker.
 */
public class RoutePlannerScreen extends Page
{
    /**
     * Holds Country values; COMMAND_SET_PROFILE and getTitle cast its value to Country and read
     * its code.
     */
    private SelectBox profileField;
    private SelectBox cityField, street1Field, street2Field;

    private Button optionList;
    /**
     * Stays true until the first updateProfile call, so that call also fills the city list exactly
     * once.
     */
    private boolean initialLoad = true;
    
    /**
     * Command ids that the widgets and dialogs send back to onCode: COMMAND_SET_PROFILE comes from
     * the profile selector, COMMAND_TIMER from the city field and COMMAND_ROUTE from the confirm
     * dialog.
     */
    private static final short COMMAND_CALCULATE = 18;
    private static final short COMMAND_CLEAR = 19;
    private static final short COMMAND_SET_PROFILE = 26;
    private static final short COMMAND_EDIT_PROFILE = 134;
    private static final short COMMAND_CANCEL_EDITOR = 135;
    private static final short COMMAND_ROUTE = 162;
    private static final short COMMAND_TIMER = 166;

    /**
     * The location argument is ignored; the call always navigates to view 37, the id this page
     * passes to its superclass.
     */
    public static void open (int location)
    {
        Lightpilot.navigateTo (37, true);
    }
    
    public RoutePlannerScreen (MainCanvas context)
    {
        super (context, 7, 37);

        scrolling = true;

        profileField = new SelectBox
        (
            this,
            StringTable.strings[0],
            true
        );
        addItem (profileField);

        cityField = SelectBox.create (this, StringTable.strings[466], true, SelectBox.CAPS_WORD);
        cityField.hint = StringTable.strings[468];
        addItem (cityField);

        street1Field = SelectBox.create (this, StringTable.strings[470], true, SelectBox.CAPS_WORD);
        street1Field.hint = StringTable.strings[472];
        addItem (street1Field);
        
        street2Field = SelectBox.create (this, StringTable.strings[471], true, SelectBox.CAPS_WORD);

        street2Field.hint = StringTable.strings[473];
        addItem (street2Field);

        // Code 0 on the first soft key closes an overlay or goes back (case 0 in onCode); the
        // second soft key starts the calculation.
        menuItems = new ActionCommand[] { ActionCommand.create (StringTable.strings[147], (short) 0, 2), ActionCommand.create (StringTable.strings[155], COMMAND_CALCULATE, 1) };
        title = StringTable.strings[99];
        setFocus (0);
    }

    /**
     * Lays out the fields top to bottom and sets contentHeight. The profile
     * row takes space only while visible.
     */
    public void layout ()
    {
        int width = this.width;

        // top padding
        int y = 26 + ListScreen.scrollMetrics.lineHeight + 8;
        
        // profile selector
        if (profileField.visible)
        {
            profileField.setBounds (8, y, width - 16, ListScreen.spacing);
            // The profile row moves y down by its own height plus a label line and 7 px of gap.
            y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 4 + 3;
        }
        
        // city
        cityField.setBounds (8, y, width - 16, ListScreen.lineHeight);
        y += ListScreen.lineHeight + ListScreen.scrollMetrics.lineHeight + ListScreen.selectedStyle.lineHeight + 4 + 3;
        
        // first street
        street1Field.setBounds (8, y, width - 16, ListScreen.lineHeight);
        
        // second street
        y += ListScreen.lineHeight + ListScreen.scrollMetrics.lineHeight + ListScreen.selectedStyle.lineHeight + 4 + 3;
        street2Field.setBounds (8, y, width - 16, ListScreen.lineHeight);
        
        y += ListScreen.lineHeight + ListScreen.selectedStyle.lineHeight + 4;
        
        if (optionList != null)
        {
            // The button is at least a third of the screen wide, or its label width plus 6 px if
            // that is wider.
            int w = Math.max (width / 3, ListScreen.titleStyle.measureWidth (optionList.label) + 6);
            // The option list sits 40 px above the bottom but never over the fields; e.g.
            // height 320 and spacing 30 give top 250 unless y is larger.
            int top = Math.max (height - ListScreen.spacing - 40, y);
            optionList.setBounds ((width - w) / 2, top, w, ListScreen.spacing);
            // y is read back from the button's stored position, so contentHeight includes a button
            // that was pushed below the bottom of the view.
            y = optionList.posY + ListScreen.spacing + 8;
        }
        
        contentHeight = y;
        // Scrolls only when the content is taller than the view.
        scrolling = contentHeight > height;
        
        return;
    }

    public Vector collectMenuItems ()
    {
        Vector items = new Vector ();
        items.addElement (new MenuCommand (StringTable.strings[155], COMMAND_CALCULATE));
        items.addElement (new MenuCommand (StringTable.strings[156], COMMAND_CLEAR));
        
        return items;
    }
    
    public void onCode (short eventId)
    {
        // handle soft keys etc
        
        switch (eventId)
        {
            case 0:
                // close popup or menu, else go back
                if (overlay != null)
                {
                    overlay = null;
                    updateDisplay (false);
                }
                else
                {
                    if (!isClosable ())
                        Lightpilot.popHistory ();
                }
                break;
                
            case COMMAND_TIMER:
                // Index 0 is the empty entry, so any real choice, either current location at 1 or
                // a history entry, moves focus to the first street.
                if (cityField.getSelectedIndex () >= 1)
                    focusItem (street1Field);
                break;
                
            case COMMAND_SET_PROFILE:
                // The country code is stored and saved only when it differs from
                // Settings.language, but the city list is always refilled and reset to its empty
                // first entry.
                String newName = ((Country) profileField.getValue ()).code;
                if (!newName.equals (Settings.language))
                {
                    Settings.language = newName;
                    Lightpilot.saveSettings ();
                    updateProfile ();
                    updateDisplay (true);
                    updateDisplay (false);
                }
                fillLocations ();
                cityField.selectItem (0);
                updateDisplay (false);
                break;
                
            case COMMAND_CALCULATE:
                // Calculation stops while the profile or city field reports changes.
                if (profileField.commitSelection ())
                    return;

                if (cityField.commitSelection ())
                    return;

                // confirm before searching around the current location
                if (cityField.getText ().equals (StringTable.strings[62]) && !UiUtil.isRecentUpdate ())
                {
                    Lightpilot.showDialog (new ConfirmDialog (StringTable.strings[5], StringTable.strings[420], StringTable.strings[151],
                        StringTable.strings[157], this, COMMAND_ROUTE, (short) 7, (short) 7, null));
                    break;
                }
                // No confirmation is needed, so the route step runs at once through a recursive
                // call.
                onCode (COMMAND_ROUTE);
                break;

            case COMMAND_ROUTE:
                // look up the intersection
                String freshProfile = Settings.language, cityText, street1Text, street2Text;
                
                cityText = cityField.getText ().trim ();
                street1Text = street1Field.getText ().trim ();
                street2Text = street2Field.getText ().trim ();

                if (cityText.equals (StringTable.strings[62]))
                {
                    // The position replaces the city name, e.g. "__myCurrentLocation,59.3,18.0",
                    // and the profile is sent as null in place of the language code.
                    cityText = "__myCurrentLocation," +
                        Lightpilot.locator.position.latitude + "," +
                        Lightpilot.locator.position.longitude;
                    
                    freshProfile = null;
                }
                
                // Only the first street is required; an empty one after trimming shows an error and
                // opens no connection.
                if (street1Text.length () > 0)
                {
                    ServerRequest connection = ServerRequest.createCrossingRequest (freshProfile, cityText, street1Text, street2Text, this);
                    Lightpilot.showRequest (StringTable.strings[253], connection);
                }
                else
                    Lightpilot.showMessage (StringTable.strings[5], StringTable.strings[335], null);
                break;
                
            case COMMAND_CANCEL_EDITOR:
                // go back
                Lightpilot.popHistory ();
                break;
                
            case COMMAND_EDIT_PROFILE:
                // reload profiles
                updateProfile ();
                updateDisplay (false);
                break;
                
            case COMMAND_CLEAR:
                // clear
                cityField.setValue ("");
                street1Field.setValue ("");
                street2Field.setValue ("");
                updateDisplay (false);
                break;
                
            default:
                // nothing else is handled here
                break;
        }
    }

    public void onData (int operation, Object data)
    {
        // bring the result screen to focus
        boolean showResult = false;
        // The operation code is ignored. A non-zero pageIndex counts as failure and shows a fixed
        // message, and a non-null sortLabel is shown as the message text. After either, the
        // results are still displayed, but showResult stays false.
        PoiGroup result = (PoiGroup) data;
        String errorMsg;
        
        // handle errors
        if (result.pageIndex != 0)
        {
            errorMsg = StringTable.strings[342];

            Lightpilot.showMessage (StringTable.strings[5], errorMsg, null);
        }
        else
        {
            if (result.sortLabel != null)
            {
                Lightpilot.showMessage (StringTable.strings[5], result.sortLabel, null);
            }
            else
                showResult = true;
        }

        // A single result goes straight to the destination view; any other count goes to the
        // result list, view 10.
        if (result.size () == 1)
            DestinationScreen.showDestination (result.getItem (0), showResult);
        else
        {
            // View 10 is cast to ResultListScreen and loaded with the group before navigation, so
            // the list is filled when it appears.
            ResultListScreen sl = (ResultListScreen) Lightpilot.getView (10);
            sl.showLocationList (result);
            Lightpilot.navigateTo (10, showResult);
        }
    }
    
    public void onShow ()
    {
        // Without a loaded country list the profile is not refreshed, but the city list is still
        // refilled, and this also moves focus to the city field.
        if (Country.listed != null)
            updateProfile ();

        // update locations
        fillLocations ();
    }
    
    private void updateProfile ()
    {
        boolean oldState = profileField.visible;
        // The preselected index is the position of the country matching Settings.language within
        // Country.getSelected.
        profileField.setItemsSearchable (Country.getSelected (), Country.getSelected ().indexOf (Country.findByCode (Settings.language)), COMMAND_SET_PROFILE, true);
        // Layout is redone only when loading the items changed the row's visibility, because the
        // row's height counts only while visible.
        if (oldState != profileField.visible)
            layout ();
        
        if (initialLoad)
        {
            fillLocations ();
            initialLoad = false;
        }
    }

    private void fillLocations ()
    {
        Object sel = profileField.getValue ();
        // The list is rebuilt only when a Country is selected. It has the empty entry, then
        // current location, then the history entries in order. It starts with selection -1 and
        // reports changes as COMMAND_TIMER.
        if (sel != null && sel instanceof Country)
        {
            Enumeration enumeration = Settings.history.elements ();
            Vector locations = new Vector ();
            locations.addElement ("");
            locations.addElement (StringTable.strings[62]);
            while (enumeration.hasMoreElements ())
                locations.addElement (enumeration.nextElement ());

            cityField.setItems (locations, -1, COMMAND_TIMER);
        }
        
        // The city field takes focus even when the list was not rebuilt.
        focusItem (cityField);
    }
    
    public void paint (Graphics g)
    {
        // Adds nothing to the drawing of the superclass.
        super.paint (g);
    }

    public String getTitle ()
    {
        // The title is the selected country's code, so a profile value that is not a Country fails
        // the cast.
        return ((Country) profileField.getValue ()).code;
    }
}

/*
 * Builds a form for searching points of interest by category, optional name and cost band, either
 * around a point or along the active route within a chosen distance. onShow fills the category
 * list and runs the category and mode handlers with repaints suppressed; those handlers show or
 * hide the name, cost and target rows, rebuild the distance list and store choices in Settings.
 * Command 18 builds a PoiSearchQuery from the controls and sends it with this page as listener,
 * and onData then opens the result list or a single destination.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.poi.PoiSearchQuery;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;

public class PoiSearchScreen extends Page {

    private SelectBox       poiChoice;
    private SelectBox       nameField;
    private SelectBox       targetChoice;
    private SelectBox       distanceChoice;
    private SelectBox       searchModeChoice;
    private SelectBox       costChoice;
    
    /**
     * While true, the combo handlers change controls without calling updateDisplay; onShow sets it
     * around its own calls.
     */
    private boolean         suppressUpdate;
    /**
     * Label of the all-categories entry; COMBO_TYPE recognises that entry by this text.
     */
    private String          defaultLabel;
    private Button          searchButton;

    /**
     * When non-null, the category list holds only these categories and those whose parent is one
     * of them, and the choice is saved in Settings.filteredSearchCategory.
     */
    private PoiCategory[]   filterTypes;

    public static void openSearch( int callback, RouteItem target, PoiCategory[] types, String title ) {
        // Delegates to RouteSearchScreen.open with the callback and target.
        RouteSearchScreen.open( callback, target, null, "Sök i närheten" );
    }

    public void layout() {

        int labelWidth = 6+scrollMetrics.measureWidth( "till" );

        int x           = 6;
        int offsetX     = 0;
        int y           = 28 + scrollMetrics.lineHeight;
        // X where the distance box starts, leaving room on the right for the widest label "100
        // yds" plus 27 pixels; the mode box fills the space to its left minus 9.
        int innerX      = width-titleStyle.measureWidth( "100 yds" )-24-3;

        poiChoice.setBounds( x, y, width-x*2, spacing );

        // Each captioned row advances by the box height, one text line for its caption and 2
        // pixels.
        y += spacing + scrollMetrics.lineHeight + 2 + offsetX;
        nameField.setBounds( x, y, width-x*2, spacing );

        // The cost row takes space only while visible, which is why COMBO_TYPE reruns layout when
        // that changes.
        if( costChoice.visible ) {
            y += spacing + scrollMetrics.lineHeight + 2 + offsetX;
            costChoice.setBounds( x, y, width-x*2, spacing );
        }

        y += spacing + 3 + offsetX;
        searchModeChoice.setBounds( x, y, innerX-9, spacing );
        distanceChoice.setBounds( innerX, y, width-x-innerX, spacing );

        y += spacing + 3 +offsetX;
        // Starts after the width of "till" plus 6 so paint can draw that label at x 3.
        targetChoice.setBounds( labelWidth, y, width-labelWidth-x, spacing );

        if( !Lightpilot.touchMode ) {
            // The button is a third of the width unless its label plus 6 pixels is wider than
            // that, then half; e.g. width 240 gives 80, or 120 for a label over 74 pixels.
            int buttonWidth = (6+titleStyle.measureWidth( searchButton.label )) > (width)/3 ? (width)/2 : (width)/3;
            
            // Placed a line height plus 30 pixels above the bottom, but never less than 6 pixels
            // below the target row.
            y = Math.max( height-lineHeight-30, targetChoice.posY+targetChoice.height+6 );

            // Scrolling turns on only when the button row would end below the page height.
            scrolling = y+lineHeight+3 > height;

            searchButton.setBounds( (width-buttonWidth)/2, y, buttonWidth, lineHeight );
        }
    }

    private static final short COMBO_NEARBY = 800;
    private static final short COMBO_TYPE = 801;
    private static final short COMBO_COST = 804;

    /**
     * With filterTypes, lists only categories that match a filter or whose parent does, restoring
     * Settings.filteredSearchCategory. Otherwise lists the user's selected categories behind "<Anpassa>" and
     * defaultLabel, restoring Settings.searchCategory.
     */
    public void onShow() {
        Vector values;
        int selected = -1;
        int currentValue;

        if( filterTypes != null ) {
            Vector poiTypes = PoiCategory.getCategories();
            values = new Vector();

            for( int i=0 ; i < poiTypes.size() ; i++ ) {
                PoiCategory type = (PoiCategory)poiTypes.elementAt( i );

                for( int j=0 ; j < filterTypes.length ; j++ ) {
                    // The break keeps a category from being added twice when several filters match
                    // it.
                    if( type == filterTypes[ j ] || type.getParent() == filterTypes[ j ] ) {
                        values.addElement( type );
                        break;
                    }
                }
            }

            currentValue = Settings.filteredSearchCategory;
        } else {
            values = PoiCategory.getSelected();

            currentValue = Settings.searchCategory;
        }

        // selected stays -1 when the stored code is not in the list.
        for( int i=0 ; i < values.size() ; i++ ) {
            if( ((PoiCategory)values.elementAt( i )).code == currentValue ) {
                selected = i;
                break;
            }
        }

        if( filterTypes == null ) {
            values.insertElementAt( "<Anpassa>", 0 );
            values.insertElementAt( defaultLabel, 1 );
            // Shifts past the two inserted entries, so a missing code (-1) lands on index 1, the
            // default label, and index 0 is never preselected.
            selected += 2;
        } else if( selected == -1 ) {
            // With a filter, an unknown stored code falls back to the first category.
            selected = 0;
        }

        poiChoice.setItemsSearchable( values, selected, COMBO_TYPE, true );

        suppressUpdate = true;

        // Runs the handlers the combo boxes would trigger, so row visibility and the distance list
        // match the restored values before the first paint.
        onCode( COMBO_TYPE );
        onCode( COMBO_NEARBY );

        suppressUpdate = false;

        focusItem( poiChoice );
    }

    public void paint( Graphics g ) {
        g.setColor( Skin.palette[ 3 ] );

        // Both labels sit 4 pixels into their row and follow scrollOffset, so they scroll with the
        // boxes.
        int y = 4;

        // "Närmaste" is drawn in the mode row only while the mode box is hidden.
        if( !searchModeChoice.visible ) {
            scrollMetrics.drawText( g, "Närmaste", 3, searchModeChoice.posY+y-scrollOffset );
        }

        if( targetChoice.visible ) {
            scrollMetrics.drawText( g, "till", 3, targetChoice.posY+y-scrollOffset );
        }

        super.paint( g );
    }

    public void onCode( short command ) {
        switch( command ) {
        	
            // The distance index is stored per mode: nearbyDistance for nearby, routeDistance for along.
            // COMBO_NEARBY reads them back.
            case 1: {
                int distance = distanceChoice.getSelectedIndex();

                switch( searchModeChoice.getSelectedIndex() ) {
                    case 0: // nearby
                        Settings.nearbyDistance = distance;
                        break;

                    case 1: // along
                        Settings.routeDistance = distance;
                        break;
                }
                break;
            }

            case 0: {
                // Back closes an open overlay first and only without one may leave the page.
                if( overlay != null ) {
                    overlay = null;
                    updateDisplay( false );
                } else if( !isClosable() ) {
                    Lightpilot.popHistory();
                }
                break;
            }

            case 18: {
                // If any box has a pending selection, commitSelection takes it and no search
                // starts; the chain stops at the first box that commits.
                if( !poiChoice.commitSelection() &&
                    !searchModeChoice.commitSelection() &&
                    !distanceChoice.commitSelection() &&
                    !targetChoice.commitSelection() ) {
                	
                    PoiSearchQuery query = new PoiSearchQuery();

                    Object poiType = poiChoice.getValue();
                    // A String entry gives limit 0; a category gives its code.
                    query.limit = (poiType instanceof String) ? 0 : ((PoiCategory)poiType).code;

                    if( nameField.visible ) {
                        query.pattern = nameField.getText();
                    }

                    switch( searchModeChoice.getSelectedIndex() ) {
                        case 0: { // nearby
                            query.index  = 1;
                            // Uses the same values as the labels "1", "5", "10" and "50" built in
                            // COMBO_NEARBY, picked by the distance index.
                            query.offset = new int[] { 1, 5, 10, 50 }[ distanceChoice.getSelectedIndex() ];
                            break;
                        }

                        case 1: { // along
                            int[] values;

                            if( Settings.useImperialUnits ) {
                                int[] imperialDistance = {
                                    46, 91, 1609, 3219
                                };

                                values = imperialDistance;
                            } else {
                                int[] metricDistance = {
                                    50, 100, 1000, 2000
                                };

                                values = metricDistance;
                            }

                            query.index  = 2;
                            // count carries the current route node index.
                            query.count  = Lightpilot.navigation.getNodeIndex();
                            // Takes the entry at the same index as the shown label, e.g. index 1
                            // gives 100 beside "100 m", or 91 beside "100 yds" with imperial
                            // units.
                            query.type   = values[ distanceChoice.getSelectedIndex() ];
                            query.offset = 50;
                            break;
                        }
                    }

                    // Persists the category and distance choices before the request goes out.
                    Lightpilot.saveSettings();

                    // A query that fails isPlainText gets the invalid-name message instead of a
                    // request.
                    if( query.isPlainText() ) {
                        // Index 0 of the target box searches around the current GPS position;
                        // other entries give a RouteItem or fall back to the route destination,
                        // whose location becomes the search position.
                        if( targetChoice.getSelectedIndex() == 0 ) {
                            query.position = Lightpilot.locator.position;
                        } else {
                            Object item = targetChoice.getValue();

                            if( item instanceof RouteItem ) {
                                query.target = (RouteItem)item;
                            } else {
                                query.target = Lightpilot.navigation.getRoute().destination;
                            }

                            query.position = query.target.location;
                        }

                        if( costChoice.visible ) {
                            // The cost band text becomes the title and its index the radius.
                            query.title  = costChoice.getText();
                            query.radius = costChoice.getSelectedIndex();
                        }

                        Lightpilot.showRequest( "Hämtar data", ServerRequest.createPoiRequest( query, this ) );
                        // Returning skips the invalid-name message below.
                        return;
                    }
                    Lightpilot.showMessage( "Information", "Ange ett giltigt söknamn.", null );
                }
                break;
            }

            case COMBO_NEARBY: {
                Vector values = new Vector();
                int    currentValue;

                if( searchModeChoice.getSelectedIndex() == 0 ) {
                    values.addElement( "1" );
                    values.addElement( "5" );
                    values.addElement( "10" );
                    values.addElement( "50" );

                    currentValue = Settings.nearbyDistance;

                    // In nearby mode the target box shows only when it has more than its first
                    // entry.
                    targetChoice.visible = targetChoice.getItemCount() > 1;
                } else {
                    if( Settings.useImperialUnits ) {
                        values.addElement( "50 yds" );
                        values.addElement( "100 yds" );
                        values.addElement( "1 mi" );
                        values.addElement( "2 mi" );
                    } else {
                        values.addElement( "50 m" );
                        values.addElement( "100 m" );
                        values.addElement( "1 km" );
                        values.addElement( "2 km" );
                    }
                    currentValue = Settings.routeDistance;

                    // The target box is hidden in along mode.
                    targetChoice.visible = false;
                }

                // Restores the index saved for this mode; later changes come back as command 1.
                distanceChoice.setItems( values, currentValue, (short) 1 );

                if( !suppressUpdate ) {
                    updateDisplay( false );
                }
                break;
            }

            case COMBO_TYPE: {
                boolean wasNameVisible = nameField.visible;
                boolean wasCostVisible = costChoice.visible;
                int     selectedCode = 0;

                // In the unfiltered list index 0 is "<Anpassa>", which opens view 12 instead of
                // changing the form, leaving selectedCode at 0.
                if( filterTypes == null && poiChoice.getSelectedIndex() == 0 ) {
                    Lightpilot.navigateTo( 12, false );
                } else if( filterTypes == null && poiChoice.getText().equals( defaultLabel )) {
                    // The default label shows the name field and stores -1 as the saved category,
                    // with selectedCode left at 0.
                    nameField.visible = true;
                    Settings.searchCategory = -1;
                } else {
                    PoiCategory poi = (PoiCategory)poiChoice.getValue();

                    // Name field visibility follows the category's selectable flag.
                    nameField.visible  = poi.selectable;
                    selectedCode = poi.code;

                    if( filterTypes == null ) {
                        Settings.searchCategory = selectedCode;
                    } else {
                        Settings.filteredSearchCategory = selectedCode;
                    }
                }

                // The cost row appears only for subcategories of -130; its list is rebuilt on each
                // call, keeping the current index.
                if( PoiCategory.isSubcategoryOf( selectedCode, -130 ) ) {
                    costChoice.visible = true;
                    costChoice.title = "Costo"; // "Cost"
                    
                    Vector items = new Vector();
                    items.addElement( "Tutti" ); // All
                    items.addElement( "< €30" );
                    items.addElement( "€30 - €50" );
                    items.addElement( "€51 - €70" );
                    items.addElement( "€71 - €90" );
                    items.addElement( "> €90" );

                    costChoice.setItems( items, costChoice.getSelectedIndex(), COMBO_COST );
                } else {
                    costChoice.visible = false;
                }

                // Only the cost row changes positions; the name row always has its place in
                // layout.
                if( wasCostVisible != costChoice.visible ) {
                    layout();
                }

                // Repaints when either row changed visibility, unless onShow suppressed updates.
                if( (wasNameVisible != nameField.visible || wasCostVisible != costChoice.visible) && !suppressUpdate ) {
                    updateDisplay( false );
                }
                break;
            }

            case 19: {
                nameField.setValue( "" );
                updateDisplay( false );
                break;
            }

            case 22: {
                // Passes key 8 to this page's own key handling.
                dispatchKey( 8, false );
                break;
            }
        }
    }

    public void onData( int callback, Object data ) {
        PoiGroup group = (PoiGroup)data;

        // No results give a message; otherwise the result list in view 10 is filled, and one
        // result goes straight to its destination while more open that list.
        int resultCount = group.size();

        if( resultCount == 0 ) {
            Lightpilot.showMessage( "Information", "Inga POI kunde hittas.", null );
        } else {
            ((ResultListScreen)Lightpilot.getView( 10 )).showLocationList( group );

            if( resultCount == 1 ) {
                DestinationScreen.showDestination( group.getItem( 0 ), true );
            } else {
                Lightpilot.navigateTo( 10, true );
            }
        }
    }

    public PoiSearchScreen( MainCanvas application ) {
        // Capacity 7 fits the six boxes plus the search button; 9 is the page mode.
        super( application, 7, 9 );

        defaultLabel = "<Alla>";
        suppressUpdate = false;

        poiChoice = new SelectBox( this, "Kategori", true );

        nameField = new SelectBox( this, null, true );

        targetChoice = new SelectBox( this, null, false );

        {
            Vector values = new Vector();

            values.addElement( "Nearby" );
            values.addElement( "Along" );

            searchModeChoice = new SelectBox( this, "S: points", false );
            
            // Mode changes come back as COMBO_NEARBY so the distance list follows the mode; the
            // box starts on index 0.
            searchModeChoice.setItems( values, 0, COMBO_NEARBY );
            distanceChoice = new SelectBox( this, "Fin.", false );
        }

        costChoice  = new SelectBox( this, "Se:", true );
        searchButton = new Button( this, "Sök", (short) 18 );

        addItem( poiChoice );
        addItem( nameField );
        addItem( costChoice );
        addItem( searchModeChoice );
        addItem( distanceChoice );
        addItem( targetChoice );

        if( !Lightpilot.touchMode ) {
            // The button exists only without touch mode, matching layout, which places it only
            // then.
            addItem( searchButton );
        }
    }

}

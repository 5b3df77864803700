/*
 * Shows a list of destinations or route elements one item at a time: a header with icon and
 * wrapped title, a scrollable description assembled into a TextBlock, and a "1 / n" page selector
 * when there is more than one item. The static entry points store a caller's Vector in the shared
 * screen with id 7 and show it. Each change of selection, key step or server reply ends in
 * updateView, which rebuilds the text, recomputes which menu entries are enabled and may start a
 * one-shot details request guarded by pendingFetch. Menu choices go through onCommand to other
 * screens or to server requests, and the replies come back through onDataReceived, dispatched by
 * request id.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.localsearch.LocalSearchResult;
import se.pridatra.lp.poi.Poi;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.DestinationList;
import se.pridatra.lp.util.Element;
import se.pridatra.lp.util.Format;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.Provider;
import se.pridatra.lp.util.Rect;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.OptionList;
import se.pridatra.lp.widget.Refreshable;
import se.pridatra.lp.widget.TextArea;

public class DestinationScreen extends BaseScreen implements Refreshable {
    /**
     * Holds Destination objects and Element objects mixed; every reader checks instanceof before
     * casting. The static entry points store the caller's Vector itself, so setElementAt here also
     * changes the caller's list.
     */
    private Vector destinations;
    /**
     * Index into destinations of the shown item; only updateView assigns it, and every command and
     * reply handler reads it to find its target.
     */
    private int selectedIndex;
    /**
     * Screen id captured by updateView; the value 26 switches off most menu entries and the
     * distance and coordinate lines, and the value 3 switches off the map entries.
     */
    private int mode;
    /**
     * Page selector whose labels are "1 / n" … "n / n"; it is active only when the list has more
     * than one item, and its selected index feeds updateView.
     */
    private OptionList listWidget;
    private TextBlock titleText;
    private int titleY;
    /**
     * Menu shown by key 8, indexed in the same order as the constructor fills it; updateView
     * recomputes each enabled flag. Slot 12 is not assigned, and slots 13 and 14 are read only
     * behind a null check.
     */
    private MenuCommand[] menuItems = new MenuCommand[15];
    /**
     * Command bar used instead of the "Meny" command when the shown item is an Element; its one
     * entry carries command 3.
     */
    private MenuCommand[] rootMenuItems;
    /**
     * One-shot guard for the details request: set when a new list is shown or after a generic
     * reply, and cleared by updateView as soon as it issues a request, so repeated re-renders of
     * the same item do not send it again.
     */
    private boolean pendingFetch;
    private Rect routeInfoLabel;
    private Rect addressLabel;
    /**
     * Description height measured before the "no position" notice and the trailing description are
     * added; reply 31 scrolls to the old value so newly added content comes into view.
     */
    private int textHeight;
    /**
     * Position that the server images belong to; updateView drops both images once the item's
     * position is more than 3000 away by GeoPoint.distanceTo, or when either point is null.
     */
    private GeoPoint mapRegion;
    /**
     * The first image received goes here and any later one into secondaryImage; the weather
     * command asks for 0 days while this is null and 1 day after, so the two menu entries fetch
     * the two images in turn.
     */
    private Image mainImage;
    private Image secondaryImage;
    private TextArea textArea;

    public DestinationScreen( GameCanvas i_canvas ) {
        // The order of addWidget matters for the widget list: the text area is added before the
        // page selector.
        super( i_canvas, 7, 7 );
        menuItems[0] = MenuCommand.create( "Navigera", ( short )2, 2 );
        menuItems[1] = MenuCommand.create( "Karta", ( short )3, 3 );
        menuItems[2] = MenuCommand.create( "S\u00f6k i n\u00e4rheten", ( short )20, 4 );
        menuItems[3] = MenuCommand.create( "H\u00e4mta adress", ( short )29, 6 );
        menuItems[4] = MenuCommand.create( "Ring", ( short )24, 6 );
        menuItems[5] = MenuCommand.create( "\u00d6ppna webadress", ( short )25, 6 );
        menuItems[6] = MenuCommand.create( "S\u00e4tt som start", ( short )23, 5 );
        menuItems[7] = MenuCommand.create( "\u00c4ndra info", ( short )94, 6 );
        menuItems[8] = MenuCommand.create( "Spara", ( short )8, 6 );
        menuItems[9] = MenuCommand.create( "Radera", ( short )12, 6 );
        menuItems[10] = MenuCommand.create( "Skicka som SMS", ( short )44, 6 );
        menuItems[11] = MenuCommand.create( "S\u00f6k position", ( short )18, 6 );
        menuItems[13] = MenuCommand.create( "V\u00e4der", ( short )110, 6 );
        menuItems[14] = MenuCommand.create( "Femdygnsprognos", ( short )110, 1 );
        rootMenuItems = new MenuCommand[1];
        rootMenuItems[0] = MenuCommand.create( "Karta", ( short )3, 1 );
        this.textArea = new TextArea( this );
        addWidget( this.textArea );
        this.listWidget = new OptionList( this );
        addWidget( this.listWidget );
    }

    public boolean layout() {
        // Only the width of the text area is set here; its height and y depend on the wrapped
        // title and are set in updateView. The selector sits 3 pixels in from the sides and
        // bottom, one item high.
        this.textArea.width = this.screenWidth;
        this.listWidget.setBounds( 3, this.screenHeight - 3 - Fonts.itemHeight, this.screenWidth - 6, Fonts.itemHeight );
        return true;
    }

    /**
     * Wraps a single destination in a new list and shows it, then remembers a non-empty street in
     * the settings and saves them. The map call is made only when the destination has an address,
     * a position, a type other than 6 and is not saved.
     */
    public static void showDestination( final Destination dest, final boolean goBack ) {
        final Vector v = new Vector();
        v.addElement( dest );
        showDestinationList( v, goBack );
        final Address a = dest.address;
        if( a != null ) {
            if( a.street != null && a.street.length() > 0 ) {
                Settings.setLastStreet( a.street );
                Lightpilot.saveSettings();
            }
            if( dest.position != null && dest.type != 6 && !dest.isSaved() ) {
                ( ( MapScreen )Lightpilot.getScreen( 2 ) ).showOnMap( dest );
            }
        }
    }

    public static void showRoute( final Element route, final boolean goBack ) {
        final Vector destinations = new Vector();
        destinations.addElement( route );
        showDestinationList( destinations, goBack );
    }

    /**
     * Resets the images and mapRegion so nothing left from the previous item is shown, and arms
     * pendingFetch so the first updateView may request details. With 3 items the labels are "1 /
     * 3", "2 / 3", "3 / 3", and the selection starts at 0 before the screen is shown.
     */
    public static void showDestinationList( final Vector destinations, final boolean back ) {
        final DestinationScreen screen = ( DestinationScreen )Lightpilot.getScreen( 7 );
        screen.destinations = destinations;
        screen.pendingFetch = true;
        screen.listWidget.active = ( destinations.size() > 1 );
        screen.mainImage = null;
        screen.secondaryImage = null;
        screen.mapRegion = null;
        final Vector items = new Vector();
        for( int i = 0; i < destinations.size(); ++i ) {
            items.addElement( "" + ( i + 1 ) + " / " + destinations.size() );
        }
        screen.listWidget.setItems( items );
        screen.listWidget.setSelected( 0 );
        Lightpilot.showScreen( 7, back );
    }

    /**
     * Overwrites the current slot and re-renders with resetScroll false, so mode is taken from the
     * current screen id instead of the previous one.
     */
    public static void replaceDestination( final Destination dest ) {
        final DestinationScreen screen = ( DestinationScreen )Lightpilot.getScreen( 7 );
        screen.destinations.setElementAt( dest, screen.selectedIndex );
        screen.updateView( screen.selectedIndex, false );
    }

    public void onCommand( final short cmd ) {
        if( cmd == 0 ) {
            Lightpilot.back();
        }
        else if( cmd == 39 ) {
            // selection in the list widget changed
            this.updateView( this.listWidget.getSelectedIndex(), Lightpilot.getCurrentScreenId() == 7 );
        }
        else {
            // The type of the current item chooses the switch; commands that do not match a case
            // in that switch are ignored.
            final Object obj = this.destinations.elementAt( this.selectedIndex );
            if( obj instanceof Destination ) {
                final Destination dest = ( Destination )obj;
                switch( cmd ) {
                    case 2: {
                        RouteScreen.openRoute( dest );
                        break;
                    }
                    case 3: {
                        ( ( BaseFrame )Lightpilot.getScreen( 3 ) ).navigate( dest, true );
                        break;
                    }
                    case 8: {
                        DestinationEditor.edit( dest );
                        break;
                    }
                    case 12: {
                        // The dialog is given this screen and command 38, so a confirmed deletion
                        // comes back through onCommand as case 38.
                        final ConfirmDialog dlg = new ConfirmDialog( "Ta bort destination", Format.substitute( "Vill du ta bort destinationen %1?", dest.getName() ), "Ja", "Nej", this, ( short )38, ( short )( -1 ), ( short )( -1 ), null );
                        Lightpilot.showDialog( dlg );
                        break;
                    }
                    case 18: {
                        final AddressSearch s = ( AddressSearch )Lightpilot.getScreen( 1 );
                        s.fillAddress( dest.address );
                        Lightpilot.showScreen( 1, false );
                        break;
                    }
                    case 20: {
                        PoiSearchScreen.startSearch( 0, dest, null, "S\u00f6k POI" );
                        break;
                    }
                    case 22: {
                        // Command 22 is the "Meny" soft key that updateView installs; it is turned
                        // into the key 8 path, which opens the menu.
                        this.handleKeyEvent( 8, false );
                        break;
                    }
                    case 23: {
                        final GeoPoint p = dest.position;
                        // Places the GPS fix at the destination with 0 as third argument, then
                        // re-renders so the menu flags reflect the new fix.
                        Lightpilot.gpsData.setFix( new GpsFix( p.latitude, p.longitude, 0 ) );
                        this.updateView( this.selectedIndex, true );
                        Lightpilot.showMessage( "S\u00e4tt som start", "Startpositionen har flyttats.", null ).scheduleTimer( 5000L );
                        break;
                    }
                    case 24: {
                        Format.callNumber( dest.phone );
                        break;
                    }
                    case 25: {
                        String url = dest.url;
                        if( !url.startsWith( "http://" ) && !url.startsWith( "https://" ) ) {
                            url = "http://" + url;
                        }
                        Format.openUrl( url );
                        break;
                    }
                    case 29: {
                        // This screen is passed as the receiver of the reply; onDataReceived
                        // treats request id 3 as an Address for the current item.
                        Lightpilot.showProgress( "H\u00e4mtar adress", ServerRequest.createPositionRequest( dest.position, this ) );
                        break;
                    }
                    case 38: {
                        try {
                            ( ( BaseFrame )Lightpilot.getScreen( 3 ) ).removeFromList( dest );
                            if( dest.type == 5 ) {
                                MapScreen.getInstance().removeFavorite( dest );
                            }
                            else {
                                MapScreen.getInstance().removeDestination( dest );
                            }
                            Lightpilot.back();
                            Lightpilot.showMessage( "Information", "Destinationen har blivit raderad.", null ).scheduleTimer( 5000L );
                            break;
                        }
                        catch( Exception e ) {
                            Lightpilot.showError( "Remove", e );
                            break;
                        }
                    }
                    case 44: {
                        // Opens a phone-number input for command 44; saveDestination handles
                        // command 44 by sending a transfer request with the entered text.
                        Lightpilot.showInput( this, ( short )44, "Telefonnummer", ChoiceField.PHONE_TYPE, 80, "Skicka", null, "" );
                        break;
                    }
                    case 55: {
                        Lightpilot.showProgress( "H\u00e4mtar data", ServerRequest.createAltPositionRequest( dest.position, this ) );
                        break;
                    }
                    case 94: {
                        DestinationEditor.edit( dest );
                        break;
                    }
                    case 110: {
                        // The requested image width matches the width of the description area.
                        // current is true only in mode 26 for an item with exactly that name.
                        final int width = this.screenWidth - Fonts.scrollBarWidth - 6;
                        final boolean current = this.mode == 26 && "Nuvarande position".equals( dest.getName() );
                        final int days = this.mainImage == null ? 0 : 1;
                        Lightpilot.showProgress( "H\u00e4mtar data", ServerRequest.createWeatherRequest( dest.position, days, width, Palette.colors[2], current, this ) );
                        break;
                    }
                }
            }
            else {
                // Anything that is not a Destination is treated as an Element, and only the map
                // and menu commands apply to it.
                final Element element = ( Element )obj;
                switch( cmd ) {
                    case 3: {
                        ( ( BaseFrame )Lightpilot.getScreen( 3 ) ).navigate( element.getDestination(), null );
                        break;
                    }
                    case 22: {
                        this.handleKeyEvent( 8, false );
                        break;
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the request id; any id without its own branch falls to the last branch, which
     * re-renders and re-arms the details fetch.
     */
    public void onDataReceived( final int requestId, final Object response ) {
        if( requestId == 4 ) {
            Lightpilot.showMessage( "Alt. koordinater", ( String )response, null );
        }
        else if( requestId == 3 ) {
            // address for the current destination
            final Address a = ( Address )response;
            // Assumes the current item is a Destination; the reply replaces its address.
            final Destination dest = ( Destination )this.destinations.elementAt( this.selectedIndex );
            dest.address = a;
            // Saved destinations are drawn on the map, so the map is refreshed to pick up the new
            // address.
            if( dest.isSaved() ) {
                MapScreen mapScreen = ( MapScreen )Lightpilot.getScreen( 2 );
                mapScreen.refresh();
            }
            this.updateView( this.selectedIndex, true );
            Lightpilot.hideDialog();
        }
        else if( requestId == 24 ) {
            // destination transfer: message, sms text, number, sms type
            final Object[] data = ( Object[] )response;
            final String m = ( String )data[0];
            // A message from the server replaces the progress dialog; without one the dialog is
            // simply closed.
            if( ( m != null ) ) {
                Lightpilot.showMessage( "Information", m, null );
            }
            else {
                Lightpilot.hideDialog();
            }
            // An SMS is sent only when a number came back; a failed send is reported on top of the
            // current screen.
            if( data[2] != null ) {
                final String number = ( String )data[2];
                final String text = ( String )data[1];
                final int type = ( ( Integer )data[3] ).intValue();
                if( !Format.sendSms( number, text, type ) ) {
                    Lightpilot.showMessage( "Information", "Failed to send SMS", Lightpilot.currentScreen );
                }
            }
        }
        else if( requestId == 25 ) {
            final Vector list = ( Vector )response;
            // A non-empty result is drawn on the map and becomes this screen's new list without a
            // back step; an empty one only closes a progress dialog that is showing.
            if( list.size() > 0 ) {
                ( ( MapScreen )Lightpilot.getScreen( 2 ) ).showOnMap( ( Vector )response );
                DestinationScreen.showDestinationList( ( Vector )response, false );
            }
            else if( Lightpilot.currentScreen instanceof ProgressScreen ) {
                Lightpilot.hideDialog();
            }
        }
        else if( requestId == 31 ) {
            // details: name, position and image
            final Object[] data = ( Object[] )response;
            // Kept so that the view can scroll to where the old content ended once the image has
            // been added.
            final int oldTextHeight = this.textHeight;
            if( data[0] != null ) {
                final Destination destination = ( Destination )this.destinations.elementAt( this.selectedIndex );
                destination.setName( ( String )data[0] );
            }
            this.mapRegion = ( GeoPoint )data[1];
            // The first image fills mainImage and the next one fills secondaryImage, matching the
            // 0-day then 1-day weather requests.
            if( this.mainImage == null ) {
                this.mainImage = ( Image )data[2];
            }
            else {
                this.secondaryImage = ( Image )data[2];
            }
            this.updateView( this.selectedIndex, true );
            this.textArea.setScroll( oldTextHeight );
            Lightpilot.hideDialog();
        }
        else if( requestId == 1 ) {
            final Object[] d = ( Object[] )response;
            // The position of the first entry in the returned list is copied onto the Place.
            // Clearing highlighted stops updateView from showing the fetch notice and from issuing
            // the address request again.
            final Destination dest = ( ( DestinationList )d[0] ).getDestination( 0 );
            final Place place = ( Place )d[1];
            place.highlighted = false;
            place.position = dest.position;
            // Compared by reference, so the view is re-rendered only if that same Place is still
            // the one shown.
            if( place == this.destinations.elementAt( this.selectedIndex ) ) {
                this.updateView( this.selectedIndex, true );
            }
        }
        else {
            // Re-renders first and only then re-arms pendingFetch, so this render cannot start a
            // new details request but the next one may.
            this.updateView( this.selectedIndex, true );
            this.pendingFetch = true;
            if( Lightpilot.currentScreen != null && Lightpilot.currentScreen instanceof ProgressScreen ) {
                Lightpilot.hideDialog();
            }
            this.refresh( false );
        }
    }

    public void onEvent( final int eventType, final int reason, final Object obj ) {
        // In mode 26 an event 31 before any main image has arrived leaves the screen; with an
        // image, or in another mode, it falls through to the superclass.
        if( eventType == 31 && this.mode == 26 && this.mainImage == null ) {
            Lightpilot.back();
        }
        else {
            if( eventType == 1 ) {
                // Event 1 assumes the current item is a Destination; it clears a Place's highlight
                // and re-renders without calling the superclass.
                final Destination dest = ( Destination )this.destinations.elementAt( this.selectedIndex );
                if( dest instanceof Place ) {
                    ( ( Place )dest ).highlighted = false;
                }
                this.updateView( this.selectedIndex, true );
                return;
            }
            // Event 23 closes a visible progress dialog and is consumed unless its reason is 70,
            // which goes on to the superclass.
            if( eventType == 23 && reason != 70 ) {
                if( Lightpilot.currentScreen != null && Lightpilot.currentScreen instanceof ProgressScreen ) {
                    Lightpilot.hideDialog();
                }
                return;
            }
        }
        super.onEvent( eventType, reason, obj );
    }

    public void setRouteNames( final int id, final String description, final String title, final boolean repaint ) {
        // Only the first Element with a matching id is updated; Destination items are skipped.
        for( int i = 0; i < this.destinations.size(); ++i ) {
            final Object obj = this.destinations.elementAt( i );
            if( obj instanceof Element ) {
                final Element element = ( Element )obj;
                if( element.id == id ) {
                    element.description = description;
                    element.title = title;
                    break;
                }
            }
        }
        // With repaint false the fields change but the view and any dialog stay as they are.
        if( repaint ) {
            this.updateView( this.selectedIndex, true );
            Lightpilot.hideDialog();
        }
    }

    public void paint( final Graphics g ) {
        // Nothing is drawn until the screen is scrollable; after that the background, icon at (3,
        // 29) and title at x 22 come before the widgets that the superclass paints.
        if( !this.scrollable ) {
            return;
        }
        this.paintBackground( g, this.textArea.height - 1 );
        final Object obj = this.destinations.elementAt( this.selectedIndex );
        if( obj instanceof Destination ) {
            ( ( Destination )obj ).drawIcon( g, 3, 29, 0 );
        }
        else {
            ( ( Element )obj ).drawIcon( g, 3, 29, 0 );
        }
        g.setColor( Palette.colors[3] );
        this.titleText.paintContent( g, 22, this.titleY );
        super.paint( g );
    }

    /**
     * Rebuilds everything for the item at index: mode, selectedIndex, menu flags, commands, the
     * description TextBlock, the title and the layout of the text area. The flag only chooses
     * which screen id becomes mode; setContent is always called with true.
     */
    private void updateView( final int index, final boolean resetScroll ) {
        final Object obj = this.destinations.elementAt( index );
        String title;
        TextBlock desc;
        this.mode = ( resetScroll ? Lightpilot.getPreviousScreenId() : Lightpilot.getCurrentScreenId() );
        // Mode 26 turns off almost every menu entry and hides the coordinate and distance lines.
        final boolean canEditSymbols = this.mode != 26;
        Object refPos = null;
        this.selectedIndex = index;
        if( obj instanceof Destination ) {
            final Destination item = ( Destination )obj;
            final Poi poi = ( item instanceof Poi ? ( Poi )item : null );
            final LocalSearchResult sr = ( item instanceof LocalSearchResult ? ( LocalSearchResult )item : null );
            final Address address = item.address;
            final GeoPoint pos = item.position;
            // Without a GPS fix yet the quality is taken as 0.
            final byte quality = ( Lightpilot.gpsData == null || Lightpilot.gpsData.fix == null ? 0 : Lightpilot.gpsData.fix.quality );
            final boolean canNavigate = pos != null;
            final boolean navigableResult = sr != null && sr.resultType == 2;
            final boolean isAddressSearchResult = sr != null && sr.resultType == 3;
            // A new command array is built on every render with the single "Meny" command 22.
            this.commands = new MenuCommand[1];
            this.commands[0] = MenuCommand.create( "Meny", ( short )22, 1 );
            // Example: an item 2500 away from mapRegion keeps its images, while one 3500 away
            // loses both and the weather entries are offered again.
            if( this.mapRegion == null || pos == null || this.mapRegion.distanceTo( pos ) > 3000 ) {
                this.mainImage = null;
                this.secondaryImage = null;
            }
            // For a positioned, unsaved item without an address, outside modes 3 and 26: navigate,
            // map, nearby search, fetch address and SMS are enabled; edit and search position are
            // not.
            this.menuItems[0].enabled = ( canNavigate && canEditSymbols );
            this.menuItems[1].enabled = ( this.mode != 3 && canNavigate && canEditSymbols );
            this.menuItems[2].enabled = ( canNavigate && canEditSymbols );
            this.menuItems[3].enabled = ( address == null && canNavigate && canEditSymbols );
            this.menuItems[4].enabled = ( item.phone != null && canEditSymbols );
            this.menuItems[5].enabled = ( item.url != null && canEditSymbols );
            // Setting the start needs a fix of quality 1 or 2 and an inactive GPS receiver,
            // besides a position.
            this.menuItems[6].enabled = ( ( quality == 2 || quality == 1 ) && canNavigate && canEditSymbols && ( !Lightpilot.gps.isActive() ) );
            this.menuItems[7].enabled = ( canNavigate && canEditSymbols && item.isSaved() );
            this.menuItems[8].enabled = ( canNavigate && canEditSymbols && !item.isSaved() );
            this.menuItems[9].enabled = ( ( item.type == 4 || item.type == 5 || item.type == 6 ) && canEditSymbols );
            this.menuItems[10].enabled = ( canNavigate && canEditSymbols );
            this.menuItems[11].enabled = ( address != null && canEditSymbols && !canNavigate );
            // Entry 13 is offered until the main image exists, and entry 14 only after the main
            // image but before the secondary one.
            if( this.menuItems[13] != null ) {
                this.menuItems[13].enabled = ( canNavigate && this.mainImage == null );
                this.menuItems[14].enabled = ( canNavigate && this.secondaryImage == null && this.mainImage != null );
            }
            // Commands are refreshed only while this screen is on display; a later render while
            // visible updates them.
            if( Lightpilot.getCurrentScreenId() == 7 ) {
                this.canvas.requestCommandUpdate();
            }
            // imageExpiry is compared with seconds since the epoch and 0 means no expiry; with
            // expiry 1000 and a clock at 1001 seconds the image is dropped and may be fetched
            // again.
            if( item.image != null && item.imageExpiry > 0 && System.currentTimeMillis() / 1000L > item.imageExpiry ) {
                item.image = null;
            }
            // receivedFrom and note are cleared after being shown, so the message appears only
            // once however often the item is rendered.
            if( ( item.receivedFrom != null || item.note != null ) ) {
                final StringBuffer s = new StringBuffer();
                if( item.receivedFrom != null ) {
                    s.append( Format.substitute( "Destination mottagen fr\u00e5n %1", item.receivedFrom ) );
                    if( item.note != null ) {
                        s.append( ":\n\n" );
                    }
                    item.receivedFrom = null;
                }
                if( item.note != null ) {
                    s.append( item.note );
                    item.note = null;
                }
                Lightpilot.showMessage( "Information", s.toString(), null );
            }
            // Details are requested when an item lacks its image or has pending POI or Place data,
            // at most once per arming of pendingFetch. A Place asks for 2/5 of the screen width
            // (240 gives 96) and other items for the full description width.
            if( ( ( item.detailState != 0 && item.image == null ) || ( poi != null && poi.dataState != 0 ) || ( item instanceof Place && item.dataState != 0 ) ) && this.pendingFetch ) {
                this.pendingFetch = false;
                final ServerRequest r = ServerRequest.createDestDetailsRequest( item, ( item instanceof Place ? ( this.screenWidth * 2 / 5 ) : ( this.screenWidth - Fonts.scrollBarWidth - 6 ) ), this );
                // For type 1 the request is created without a progress dialog being shown for it.
                if( item.type != 1 ) {
                    Lightpilot.showProgress( "H\u00e4mtar data", r );
                }
            }
            title = item.getName();
            // Text width is the screen minus 6 for margins, the scroll bar, 16 for the icon and 3;
            // with 240 and a 4-pixel bar that is 211.
            desc = new TextBlock( Fonts.mainFont, this.screenWidth - 6 - Fonts.scrollBarWidth - 16 - 3 );
            if( poi != null ) {
                final PoiCategory cat = poi.getCategory();
                if( cat != null ) {
                    desc.wrapText( "(" + cat.getName() + ")", Fonts.smallFont );
                }
            }
            if( sr != null && sr.getDescription() != null ) {
                desc.wrapText( sr.getDescription(), Fonts.smallFont );
            }
            // Place images go at the top and centred; images of other items are added further
            // down, after the URL.
            if( ( item instanceof Place ) && ( item.image != null ) ) {
                desc.centerImages = true;
                desc.addImage( item.image );
                desc.addSpacing( item.image.getHeight() + 3 );
                desc.addSpacing( 6 );
            }
            if( address != null ) {
                desc.addIndent( 3 );
                final Provider provider = Provider.forId( address.providerId );
                final String display = address.getDisplayLine();
                if( display.length() > 0 ) {
                    desc.addParagraph( display );
                }
                final String region = address.region;
                // region must be non-null here; it is shown only when it is not empty, not "-" and
                // not equal to the street.
                if( ( !region.equals( "" ) && !region.equals( address.street ) && !region.equals( "-" ) ) ) {
                    desc.wrapText( "(" + region + ")", Fonts.smallFont );
                }
                final String street = address.street;
                String streetAddr;
                // The provider's reversed flag puts the street before the house number; trim
                // removes the spare space when either part is empty, and an empty result adds no
                // paragraph.
                if( provider != null && provider.reversed ) {
                    streetAddr = street + " " + address.houseNumber;
                }
                else {
                    streetAddr = address.houseNumber + " " + street;
                }
                streetAddr = streetAddr.trim();
                if( streetAddr.length() > 0 ) {
                    desc.addParagraph( streetAddr );
                }
                // The city line is left out when the provider hides it, when it is empty or when
                // it repeats the street.
                if( provider == null || !provider.hideCity ) {
                    final String city = address.city;
                    if( city.length() > 0 && !city.equals( street ) ) {
                        desc.wrapText( city, Fonts.smallFont );
                    }
                }
                if( provider != null ) {
                    desc.addText( provider.footerText );
                }
            }
            else {
                // Without an address, coordinates are shown instead, except in mode 26 and for
                // local-search results of type 2 or 3.
                if( pos != null && canEditSymbols && !navigableResult && !isAddressSearchResult ) {
                    desc.addIndent( 6 );
                    desc.addText( pos.formatLatitude() );
                    desc.addText( pos.formatLongitude() );
                }
            }
            // Adds the distance row with its straight-line label, and for POIs on the route their
            // distance from the route.
            if( ( item.position != null ) && canEditSymbols && !navigableResult ) {
                desc.addSpacing( 6 );
                desc.addIndent( 10 );
                desc.addRow( item );
                desc.wrapText( "(F\u00e5gelv\u00e4gen)", Fonts.smallFont );
                if( poi != null && poi.isOnRoute() ) {
                    desc.addSpacing( 3 );
                    desc.addParagraph( Format.substitute( "%1 fr\u00e5n rutten", Format.formatDistance( poi.routeDistance, false ) ) );
                }
            }
            if( item.phone != null ) {
                desc.addSpacing( 6 );
                desc.addIndent( 1 );
                desc.addParagraph( item.phone );
            }
            else {
                // routeInfoLabel and addressLabel are cleared when there is no phone or URL
                // respectively; a null label is skipped when positions are set at the end.
                this.routeInfoLabel = null;
            }
            if( item.url != null ) {
                desc.addSpacing( 6 );
                desc.addIndent( 0 );
                desc.addParagraph( item.url );
            }
            else {
                this.addressLabel = null;
            }
            if( ( !( item instanceof Place ) ) && ( item.image != null ) ) {
                desc.addSpacing( 6 );
                desc.addImage( item.image );
                desc.addSpacing( item.image.getHeight() + 3 );
            }
            // An item that reports a description gets it here; otherwise a non-null description is
            // added at the very end, after the position notice.
            final boolean hasDescription = item.hasDescription();
            if( hasDescription ) {
                desc.addSpacing( 6 );
                desc.addIndent( 0 );
                desc.wrapText( item.description, Fonts.smallFont );
            }
            if( this.mainImage != null ) {
                desc.addSpacing( 6 );
                desc.addImage( this.mainImage );
                desc.addSpacing( this.mainImage.getHeight() + 3 );
            }
            if( this.secondaryImage != null ) {
                desc.addSpacing( 3 );
                desc.addImage( this.secondaryImage );
                desc.addSpacing( this.secondaryImage.getHeight() + 3 );
            }
            // Measured before the notice below, so reply 31 scrolls to the end of the real
            // content.
            this.textHeight = desc.getHeight();
            if( pos == null ) {
                desc.addSpacing( 6 );
                desc.addIndent( 6 );
                // A highlighted Place with no data yet shows a fetch notice and starts an address
                // request on every render until the highlight is cleared by reply 1 or event 1.
                if( item instanceof Place && ( ( Place )item ).highlighted && item.dataState == 0 ) {
                    desc.wrapText( "H\u00e4mtar data...", Fonts.smallFont );
                    ServerRequest.createAddressRequest( item.address, true, item, this );
                }
                else {
                    desc.wrapText( "Ingen positionsinformation.", Fonts.smallFont );
                }
            }
            if( !hasDescription && item.description != null ) {
                desc.addSpacing( 6 );
                desc.addIndent( 0 );
                desc.wrapText( item.description, Fonts.smallFont );
            }
        }
        else {
            final Element route = ( Element )obj;
            title = route.getTitle();
            this.commands = this.rootMenuItems;
            // The map entry needs route parts and a mode other than 3.
            this.commands[0].enabled = ( this.mode != 3 && route.routeParts != null );
            this.canvas.requestCommandUpdate();
            desc = new TextBlock( Fonts.smallFont, this.screenWidth - 6 - Fonts.scrollBarWidth - 16 - 3 );
            // A null description means the route names are not loaded yet; setRouteNames is the
            // method here that fills description and title, and meanwhile one details request is
            // sent for the whole list.
            if( route.description != null ) {
                desc.addIndent( 3 );
                desc.addParagraph( route.title );
                // A non-negative index shows the element itself; otherwise its first route part is
                // shown with the straight-line label.
                if( route.index >= 0 ) {
                    desc.addSpacing( 3 );
                    desc.addIndent( 10 );
                    desc.addElement( route );
                }
                else {
                    desc.addSpacing( 3 );
                    desc.addIndent( 10 );
                    desc.addElement( route.routeParts[0] );
                    desc.wrapText( "(F\u00e5gelv\u00e4gen)", Fonts.smallFont );
                }
                final String routeDescription = route.description;
                if( routeDescription != null && routeDescription.length() > 0 ) {
                    desc.addSpacing( 6 );
                    desc.addIndent( 0 );
                    desc.addParagraph( routeDescription );
                }
                final String sub = route.getSubtitle();
                if( sub != null ) {
                    desc.addSpacing( 3 );
                    desc.addParagraph( sub );
                }
            }
            else if( this.pendingFetch ) {
                this.pendingFetch = false;
                final ServerRequest r2 = ServerRequest.createDetailsRequest( this.destinations, this );
                Lightpilot.showProgress( "H\u00e4mtar data", r2 );
            }
        }
        this.textArea.setContent( desc, true );
        this.titleText = new TextBlock( ( title == null ) ? "UNKNOWN" : title, Fonts.mainFont, this.screenWidth - 9 - 16 );
        final int titleHeight = this.titleText.getHeight();
        // Header height is 26 plus the larger of 22 and the title height plus 4; a 15-pixel title
        // gives 26 + 22 = 48, and titleY = (48 + 26 - 15) / 2 = 29.
        this.textArea.height = 26 + Math.max( 22, titleHeight + 4 );
        this.titleY = ( this.textArea.height + 26 - titleHeight ) / 2;
        if( this.addressLabel != null ) {
            this.addressLabel.setPosition( 3, this.textArea.height );
        }
        if( this.routeInfoLabel != null ) {
            this.routeInfoLabel.setPosition( 3, this.textArea.height );
        }
        // With a page selector the area moves up by one item height plus 4; for a 320-pixel
        // screen, height 48 and a 20-pixel item, y = 320 - 48 - 24 = 248.
        this.textArea.y = this.screenHeight - this.textArea.height - ( this.destinations.size() > 1 ? ( Fonts.itemHeight + 3 + 1 ) : 0 );
    }

    public boolean handleKeyEvent( final int keyCode, final boolean isRepeat ) {
        final Object obj = this.destinations.elementAt( this.selectedIndex );
        switch( keyCode ) {
            // scroll the text
            case 1:
            case 6: {
                this.textArea.handleKey( keyCode, isRepeat );
                return true;
            }
            // step between destinations
            case 2:
            case 5: {
                // Steps only when there are several items, and re-renders only if the selection
                // really moved.
                if( this.listWidget.active ) {
                    this.listWidget.handleKey( keyCode, isRepeat );
                    if( this.listWidget.getSelectedIndex() != this.selectedIndex ) {
                        this.updateView( this.listWidget.getSelectedIndex(), true );
                        this.refresh( false );
                    }
                }
                break;
            }
            // open the menu
            case 8: {
                // Only Destination items have this menu; for an Element the key falls to the break
                // and is still consumed.
                if( ( obj instanceof Destination ) ) {
                    final Destination item = ( Destination )obj;
                    final boolean hasAddress = item.position != null;
                    final boolean canEditSymbols = true;
                    if( canEditSymbols ) {
                        final MainMenuScreen menuScreen = new MainMenuScreen( item.getName(), this.menuItems );
                        // The menu is shown only when it has entries.
                        if( menuScreen.getCount() > 0 ) {
                            Lightpilot.showMenu( menuScreen );
                        }
                    }
                    return true;
                }
                break;
            }
            // delete a saved destination
            case 268435206: {
                if( ( obj instanceof Destination ) ) {
                    final Destination dest = ( Destination )obj;
                    // Only saved items of type 4 or 5 are deleted, through command 12, which first
                    // asks for confirmation.
                    if( ( dest.type == 4 || dest.type == 5 ) && dest.isSaved() ) {
                        this.onCommand( ( short )12 );
                    }
                    return true;
                }
                break;
            }
            default: {
                // Unhandled keys go to the superclass and are reported as not consumed.
                super.handleKeyEvent( keyCode, isRepeat );
                return false;
            }
        }
        return true;
    }

    public void saveDestination( final short cmd, final String userInput ) {
        final MapScreen mapScreen = ( MapScreen )Lightpilot.getScreen( 2 );
        final Destination dest = ( Destination )this.destinations.elementAt( this.selectedIndex );
        // Command 44 sends the current item to the entered number; any other command saves it as a
        // favourite under the entered name.
        if( cmd == 44 ) {
            final ServerRequest r = ServerRequest.createTransferDestSendRequest( this, dest, userInput );
            Lightpilot.showProgress( "H\u00e4mtar data", r );
        }
        else {
            Lightpilot.showMessage( "Information", "Destinationen har blivit sparad i favoritlistan.", null ).scheduleTimer( 5000L );
            dest.setName( userInput );
            Destination newDest = dest;
            // An item that is not yet type 4 is replaced in the list by a type-4 copy, so the
            // list, the map and any later navigation all use the same object.
            if( dest.type != 4 ) {
                newDest = new Destination( dest, ( byte )4 );
                this.destinations.setElementAt( newDest, this.selectedIndex );
            }
            mapScreen.addDestination( newDest );
            this.updateView( this.selectedIndex, true );
            this.refresh( false );
            // When the user came from screen 3, that frame is pointed at the newly saved item.
            if( Lightpilot.getPreviousScreenId() == 3 ) {
                ( ( BaseFrame )Lightpilot.getScreen( 3 ) ).navigate( newDest, false );
            }
        }
    }
}

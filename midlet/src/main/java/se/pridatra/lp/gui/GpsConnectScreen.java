/*
 * Lets the user pick a Bluetooth GPS receiver from a list and connect to it. Showing the page
 * opens a confirm dialog whose command 18 starts a device search, and each device found arrives
 * through onGpsFound and is added to the list. Connecting opens a progress dialog and schedules
 * command 30 after five seconds, which closes that dialog if it is still up and leaves the page.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.widget.ListBox;

public class GpsConnectScreen extends Page {

    private ListBox deviceList = null;

    public GpsConnectScreen( MainCanvas application ) {
        super( application, 2, 20 );
        menuItems = new ActionCommand[ 1 ];
        menuItems[ 0 ] = ActionCommand.create( "Anslut", (short) 1, 1 );

        deviceList = new ListBox( this, true );

        addItem( deviceList );
    }

    public void onShow() {
        // A stored locator address makes the title offer a change instead of a first connection.
        boolean change = Lightpilot.locator.address != null;

        title = change ? "Byt GPS" : "Anslut GPS";

        // Emptied on each show so a new search does not append to earlier results.
        deviceList.clearItems();

        String text = NavigationUtils.fillFirstArg( "Slå på din GPS-mottagare, kontrollera att Bluetooth är aktiverat på din telefon och välj sedan '%1'.", "Fortsätt" );

        Lightpilot.showDialog( new ConfirmDialog( title, text, 
                                          "Fortsätt",
                                          "Avbryt", this, (short) 18, (short) 0, (short) 0, null ));
    }

    public void layout() {
        // Leaves room for the header down to y 28, the "Välj enhet:" label drawn at y 29 and 3
        // more pixels.
        int y = 28 + scrollMetrics.lineHeight + 3;

        deviceList.setBounds( 0, y, width, height - y - 1 );
    }

    public void paint( Graphics g ) {
        // Label and separator appear only once the list has something to show; the line sits 2
        // pixels above the list.
        if( deviceList.getPreferredHeight() > 0 ) {
            g.setColor( Skin.palette[ 3 ] );
            scrollMetrics.drawText( g, "Välj enhet:", 3, 29 );

            g.drawLine( 0, deviceList.posY - 2, width, deviceList.posY - 2 );
        }
        super.paint( g );
    }

    public void onCode( short command ) {
        switch( command ) {
            case 0: {
                Lightpilot.popHistory();
                break;
            }

            case 22:
            case 1: {
                Lightpilot.showDialog( new ConnectingScreen( "Anslut GPS", null, false, (short) -1, null ) );
                // Command 30 fires after 5000 ms whether or not the connection has completed.
                Lightpilot.controller.schedule( 5000L, (short) 30, this );

                Object value = deviceList.getSelectedItem();
                Lightpilot.locator.connect( value );
                break;
            }

            case 18: {
                // The searching request, key forwarding and repaint happen only when the search
                // actually starts.
                if( Lightpilot.locator.startDeviceSearch() ) {
                    Lightpilot.showRequest( "Söker", (ServerRequest)null );
                    Lightpilot.forwardKey( 0, 1 );
                    updateDisplay( false );
                }
                break;
            }
            case 30: {
                // Only a ConnectingScreen is cleared, so another dialog shown in the meantime
                // stays.
                if( Lightpilot.currentDialog != null && Lightpilot.currentDialog instanceof ConnectingScreen ) {
                    Lightpilot.clearDialog();
                }
                Lightpilot.popHistory();
                break;
            }
        }
    }


    /**
     * Called by the Bluetooth GPS source for each device found, then with null when the search
     * ends. Messages and dialog handling happen only while this view is current.
     */
    public void onGpsFound( Object device, boolean finishedSearching ) {
        // Compares the current view type with 20, the mode this page is constructed with.
        boolean manual = Lightpilot.getViewType() == 20;

        if( device != null ) {
            // Devices whose toString is null are skipped.
            if( device.toString() != null ) {
                deviceList.addItem( device );

                int size = deviceList.getCount();
                // The first device found is selected at once; when finishedSearching is set, the
                // device just added becomes selected.
                if( finishedSearching || size == 1 )
                    deviceList.setSelectedIndex( size - 1 );
                updateDisplay( false );
            }
        } else if( deviceList.getCount() == 0 ) {
            if( manual ) {
                Lightpilot.showMessage( "Information", "Ingen GPS hittades. Kontrollera att Bluetooth är påslaget", null );
                Lightpilot.popHistory();
            }
        } else if( manual ) {
            Lightpilot.clearDialog();
        }
    }

}

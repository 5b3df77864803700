/*
 * Shows an about dialog built from the app version, the user number and an optional GPS interval
 * line, then asks the server for subscription info with itself as listener. The text field keeps
 * that base string so onEvent and onData can rebuild the whole message, first with a loading note
 * and later with the server's first reply element. The reply array is kept for the subscription
 * command.
 */
package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.NavigationUtils;

public class AboutScreen extends DialogScreen {

    private String   text = null;
    /**
     * Set only by onData, so it stays null until the server replies and an earlier subscription
     * command passes null on.
     */
    private Object[] args = null;
    
    public AboutScreen() {
        super( 2, "Om Route Guide" );

        text = "";
        text += NavigationUtils.fillFirstArg( "Route Guide version %1", Lightpilot.appVersion );

        text += "\n\nID: " + ServerRequest.getUserNumber();

        final String period = NavigationUtils.getGpsIntervalText();
        if( period != null ) {
            text += "\n\n" + period;
        }

        // The loading note stays until onData or onEvent replaces the whole message.
        addMessage( text + "\n\nHämtar data...", 0 );

        menuItems = new ActionCommand[ 3 ];
        menuItems[ 0 ] = ActionCommand.create( "Ok", (short) 0, 1, true, 4 );
        menuItems[ 1 ] = ActionCommand.create( "Prenumeration", (short) 45, 2 );
        focusFirst();

        ServerRequest.createSubscriptionInfoRequest( this );
    }

    public boolean handleKey( int key, boolean repeated ) {
        // Key 8 is routed as command 0, which falls to the default branch and clears the dialog;
        // other keys go to the parent, and the result is always false.
        switch( key ) {
            case 8: {
                onCode( (short) 0 );
                break;
            }

            default: {
                super.handleKey( key, repeated );
                break;
            }
        }

        return false;
    }

    public void onCode( short command ) {
        switch( command ) {
            case 45:
                PurchaseScreen.showLoading( args );
                break;
            case 80: {
                String title    = "Byt tfn-nummer";
                // This local shadows the field, so the about text stays intact.
                String text     = "Om det telefonnummer som är registrerat på din licens inte längre är korrekt, kan Route Guide skicka ett SMS och och registrera ditt nya nummer på din licens.\n\nVill du byta telefonnummer på din licens?";
                String posText  = "Ja";
                String negText  = "Nej";
                short  callback = 44;

                Lightpilot.showDialog( new ConfirmDialog( title, text, posText, negText, Lightpilot.getView( 0 ), callback, (short) -1, (short) -1, null ) );
                break;
            }
            default:
                Lightpilot.clearDialog();
                break;
        }
    }

    public void onEvent( final int clientID, int eventID, Object eventData ) {
        Lightpilot.dispatchCommand( eventID, eventData, this );

        // Drops the loading note but keeps the base text.
        addMessage( text + "\n\n", 0 );

        focusFirst();
        updateDisplay( false );
    }

    public void onData( int callback, Object data ) {
        args = (Object[])data;

        // The first reply element must be a String; it is appended after the base text.
        addMessage( text + "\n\n" + (String)args[ 0 ], 0 );

        focusFirst();
        updateDisplay( false );
    }
}

/*
 * A two-field address search screen: the first field offers recent searches, and the second takes
 * a street address. The search command builds search criteria from the current map country and
 * both field texts. It sends an address request with this screen as the listener. The reply
 * arrives in showResult, which shows a message if needed and then opens navigation or city
 * selection. onShow relabels command slot 3 before each display, and paint draws the country's
 * flag and name above the fields.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.com.CommandListener2;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.SearchCriteria;
import se.pridatra.lp.util.SearchResult;
import se.pridatra.lp.util.Utils;
import se.pridatra.lp.widget.ChoiceField;

public class AddressSearchScreen2 extends BaseScreen implements CommandListener2
{
  private ChoiceField cityField;
  private ChoiceField addressField;

  public AddressSearchScreen2( MainCanvas display )
  {
    // Slot 0 stays null and slot 3 is filled in onShow, so only Search and Clear exist until the
    // screen is first shown.
    super( display, 7, 1 );

    commands = new Command2[ 4 ];
    commands[ 1 ] = Command2.create( "Sök", (short)18, 2 );
    commands[ 2 ] = Command2.create( "Rensa", (short)19, 3 );
    commands[ 3 ] = null; // Set in onShow
    
    cityField = new ChoiceField( this, "Stad / Postnummer", true, 0 );
    cityField.setItems( Settings.recentSearches, -1, (short)1 );
    addWidget( cityField );

    addressField = new ChoiceField( this, "Gatuadress", true, 0 );
    addWidget( addressField );

    title = "Sök adress";
    setFocus( 0 );
  }

  public void layout()
  {
    int left = 6;
    int width = this.width - 12;
    // The fields start below the flag/country line that paint draws at y 21. For example, line
    // heights of 12 and 12 give top = 15 + 12 + 12 + 5 = 44.
    int top = 15 + settingsScreen.lineHeight + searchScreen.lineHeight + 5;

    cityField.setBounds( left, top, width, repaintCount );
    top += repaintCount + searchScreen.lineHeight + 3;

    addressField.setBounds( left, top, width, repaintCount );
  }

  public void onCommand( short commandID )
  {
    switch( commandID )
    {
      case 0:
      {
        // Back first closes an open overlay and stays on the screen; only a second Back leaves it.
        if( overlay != null )
        {
          overlay = null;
          setFullscreen( false );
        }
        else
          Lightpilot.back();
        break;
      }
      case 18:
      {
          
            
            // An empty first field ends the search silently, with no message.
            if( cityField.isEmpty() )
            {
              return;
            }
            
            SearchCriteria sc = new SearchCriteria();
            // Both field texts go into the criteria as they are, and isValid decides whether a
            // request is sent at all.
            sc.setCountry( Settings.mapLanguage );
            sc.setStreet( cityField.getText() );
            sc.setSurname( addressField.getText() );
            if( !sc.isValid() )
            {
              Lightpilot.showMessage( "Information", "Mata in en giltig adress.", null );
            }
            else
            {
              Lightpilot.showRequest( "Hämtar adress", ServerRequest.addressRequest( sc, false, this ) );
            }
        
        break;
      }
      case 19:
      {
        cityField.setText( "" );
        addressField.setText( "" );
        setFullscreen( false );
        break;
      }
      case 26:
      {
        Lightpilot.showScreen( 2 );
        break;
      }
    }
  }

  public void showResult( int request, Object result )
  {
    SearchResult sr = (SearchResult)result;
    
    // A non-zero length reports that the first 100 matches were returned out of 100 plus that
    // length; for example, a length of 25 gives "100 av 125".
    if( sr.getLength() != 0 )
    {
      Lightpilot.showMessage( "Information", 
          Utils.format( "Fick tillbaka %1 av %2 destinationer. Var god förfina din sökning.", "100", Integer.toString( 100 + sr.getLength()  ) ), null );
    }
    else
    {
      // With no overflow, kind 1 shows the nearby-places notice, and any other kind just closes
      // the progress dialog.
      if( sr.getKind() == 1 )
        Lightpilot.showMessage( "Information", "Adressen kunde inte hittas på den angivna platsen. Följande adresser hittades på närliggande platser.", null );
      else
        Lightpilot.dismissDialog();
    }
    
    // A version of 1 opens navigation straight to the single entry; any other value lets the user
    // choose among the results on the city screen.
    if( sr.getVersion() == 1 )
      NavigationScreen2.openWithTarget( sr.getEntry() );
    else 
      CitySelectScreen.open( sr );
  }
  
  public void showFailure( int request, int errorCode, Object details )
  {
    Lightpilot.handleFailure( errorCode, details );
  }

  public void onShow()
  {
    Country c = Country.findByCode( Settings.mapLanguage );
    // A visible country shows "Ändra delstat" and anything else shows "Ändra land"; both labels
    // send command 26, which opens screen 2.
    boolean admin = c != null && c.visible;
    commands[ 3 ] =  Command2.create( admin ? "Ändra delstat" :"Ändra land", (short)26, 3 );
  }

  public void paint( Graphics g )
  {
    Country c = Country.findByCode( Settings.mapLanguage );
    if( c != null )
    {
      g.drawImage( c.getFlag(), 6, 22, 0 );
      g.setColor( Skin.colors[ 3 ] );
      settingsScreen.drawText( g, c.name, 27, 21 );
    }
    else
    {
      // If the stored code matches no country, it is reset to "swe" and no flag is drawn in this
      // frame.
      Settings.mapLanguage = "swe";
    }
    // Widgets are painted after the flag and name, so they draw on top.
    super.paint( g );
  }
}

package se.pridatra.lp.gui;

import javax.microedition.midlet.MIDlet;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.util.TextBlock;

/**
 * Message dialog whose commands can dial phoneNumber, open url or show a license form, then return
 * to parent or close.
 */
public class ActionScreen extends TitledForm
{
  public String phoneNumber   = null;
  public String url  = null;
  
  public ActionScreen( String title, TextBlock tb, TitledForm returnTo )
  {
    super( 1, title );
    this.parent = returnTo;
    setTextBlock( tb, 0 );
  }

  public ActionScreen( String title, String message, TitledForm returnTo )
  {
    super( 1, title );
    this.parent = returnTo;
    setMessage( message, 0 );
  }

  public boolean onKey( int keyCode, boolean forwarding )
  {
    switch( keyCode )
    {
      case 8:
      {
        // Key 8 runs command 0 only when enabled, and is consumed either way.
        if( enabled ) onCommand( (short)0 );
        return false;
      }
      default:
        return super.onKey( keyCode, forwarding );
    }
  }

  public void onCommand( short commandID )
  {
    switch( commandID )
    {
      case 2:
      {
        Lightpilot.dismissDialog();
        // Forwarded to screen 5 after closing; the return skips the parent handling below.
        Lightpilot.getScreen( 5 ).onCommand( (short)2 );
        return;
      }
      case 24:
      {
        try
        {
          ( (MIDlet)Lightpilot.midlet ).platformRequest( "tel:" + phoneNumber );
        }
        catch( Throwable t )
        {
          Lightpilot.logError( "Call", t );
        }
        break;
      }
      case 25:
      {
        try
        {
          ( (MIDlet)Lightpilot.midlet ).platformRequest( url );
        }
        catch( Throwable t )
        {
          Lightpilot.logError( "Open " + url, t );
        }
        break;
      }
      case 45:
      {
        // The license form becomes the parent and is shown by the code below.
        parent = new LicenseForm( 1, null, null );
        break;
      }
      case 701:
      {
        if( Lightpilot.currentScreen == this )
        {
          Lightpilot.dismissDialog();
        }
        break;
      }
    }
    // Every command except 2 ends here, showing the parent or closing the dialog.
    if( parent != null ) 
      Lightpilot.showForm( parent );
    else
      Lightpilot.dismissDialog();
  }
}

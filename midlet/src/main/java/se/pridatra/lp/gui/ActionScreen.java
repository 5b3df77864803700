/*
 * A message dialog whose codes either act and then return, or hand control to screen 5. Code 2
 * clears the dialog and passes code 2 to screen 5. Every other code, including 0 from key 8,
 * reaches the final step, which shows parentDialog if set and otherwise clears the dialog. Codes
 * 24 and 25 open the phone number or URL through the MIDlet platform request. Any error there is
 * logged and the dialog still returns.
 */
package se.pridatra.lp.gui;

import javax.microedition.midlet.MIDlet;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.util.TextBlock;

public class ActionScreen extends DialogScreen
{
  public String phoneNumber   = null;
  public String url  = null;
  
  public ActionScreen( String title, TextBlock tb, DialogScreen returnTo )
  {
    super( 1, title );
    this.parentDialog = returnTo;
    addMessageBox( tb, 0 );
  }

  public ActionScreen( String title, String message, DialogScreen returnTo )
  {
    super( 1, title );
    this.parentDialog = returnTo;
    addMessage( message, 0 );
  }

  public boolean handleKey( int keyCode, boolean forwarding )
  {
    switch( keyCode )
    {
      case 8:
      {
        // Key 8 acts as code 0 only when the dialog is closable. The key is handled here either
        // way and never passed to the superclass.
        if( closable ) onCode( (short)0 );
        return false;
      }
      default:
        return super.handleKey( keyCode, forwarding );
    }
  }

  public void onCode(short commandID )
  {
    switch( commandID )
    {
      case 2:
      {
        se.pridatra.lp.Lightpilot.clearDialog();
        Lightpilot.getScreen( 5 ).onCode( (short)2 );
        // Returns early, so this path skips the parentDialog step below.
        return;
      }
      case 24:
      {
        try
        {
          ( (MIDlet)Lightpilot.instance ).platformRequest( "tel:" + phoneNumber );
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
          ( (MIDlet)Lightpilot.instance ).platformRequest( url );
        }
        catch( Throwable t )
        {
          Lightpilot.logError( "Open " + url, t );
        }
        break;
      }
      case 45:
      {
        // This replaces the return target, so the final step shows a new licence form.
        parentDialog = new LicenseForm( 1, null, null );
        break;
      }
      case 701:
      {
        // The dialog is cleared only while it is still the current one. The final step then shows
        // parentDialog or clears again.
        if( se.pridatra.lp.Lightpilot.currentDialog == this )
        {
          se.pridatra.lp.Lightpilot.clearDialog();
        }
        break;
      }
    }
    if( parentDialog != null ) 
      se.pridatra.lp.Lightpilot.showDialog( parentDialog );
    else
      se.pridatra.lp.Lightpilot.clearDialog();
  }
}

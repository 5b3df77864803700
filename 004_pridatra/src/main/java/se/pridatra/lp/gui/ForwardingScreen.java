package se.pridatra.lp.gui;

import se.pridatra.lightpilot.Lightpilot;

/**
 * Sub-menu: every command except command 32 closes the sub-menu, and all
 * commands are forwarded to the delegate.
 */
public class ForwardingScreen extends TitledForm
{
  private BaseScreen delegate;

  public boolean onKey( int keyCode, boolean forwarding )
  {
    if( keyCode == 2 )
    {
      // Key 2 closes the sub-menu without forwarding anything.
      Lightpilot.dismissDialog();
      return false;
    }
    // Key 5 is handled by the base form as key 8.
    if( keyCode == 5 )
    {
      keyCode = 8;
    }    
    return super.onKey( keyCode, forwarding );
  }

  public void onCommand( short commandID )
  {
    if( commandID != 32 ) Lightpilot.dismissDialog();
    // Forwarded after dismissing, so the delegate runs with the sub-menu already closed.
    delegate.onCommand( commandID );
  }
}

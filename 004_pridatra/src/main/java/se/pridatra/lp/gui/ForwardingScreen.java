package se.pridatra.lp.gui;

import se.pridatra.lightpilot.Lightpilot;

/**
 * Sub-menu: every command except command 32 closes the sub-menu, and all
 * menuItems are forwarded to the delegate.
 */
public class ForwardingScreen extends MessageScreen
{
  private Page delegate;

  public boolean handleKey( int keyCode, boolean forwarding )
  {
    if( keyCode == 2 )
    {
      // Key 2 closes the sub-menu without forwarding anything.
      Lightpilot.clearOverlay();
      return false;
    }
    // Key 5 is handled by the base form as key 8.
    if( keyCode == 5 )
    {
      keyCode = 8;
    }    
    return super.handleKey( keyCode, forwarding );
  }

  public void onCode(short commandID )
  {
    if( commandID != 32 ) Lightpilot.clearOverlay();
    // Forwarded after dismissing, so the delegate runs with the sub-menu already closed.
    delegate.onCode( commandID );
  }
}

/*
 * Shows GPS status and lets the user search for, choose and connect to a positioning device, or
 * simulate driving along the route. paint reads the PositionTracker on every frame. It switches
 * command visibility to match the keyboard overlay and the tracker's driving state, and draws the
 * status text, position, speed, direction and precision. Search starts a device inquiry,
 * setDevices receives the found devices, and choosing one calls connectTo and sets the connecting
 * flag that the status text shows.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.PositionTracker;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Compass;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.Utils;
import se.pridatra.lp.widget.ChoiceField;

public class GpsInfoScreen extends BaseScreen
{
  private ChoiceField deviceList = null;

  private int labelWidth = 0;
  private int valueColumn = 0;
  private int selectedIndex = -1;

  private boolean connecting = false;

  public GpsInfoScreen( MainCanvas display )
  {
    super( display, 3, 8 );

    title = "GPS-information";

    commands = new Command2[ 4 ];

    String deviceLabel = "Gps-enhet:";
    String accuracyLabel = "Precision:";
    // The device field starts after its label plus 6 pixels of padding. valueColumn places the
    // values 12 pixels past the "Precision:" label, so a 50-pixel label puts the values at x 62.
    labelWidth = 2 * 3 + searchScreen.measureWidth( deviceLabel );
    valueColumn = 4 * 3 + searchScreen.measureWidth( accuracyLabel );

    commands[ 0 ] = Command2.create( "Sök", (short)18, 1 );
    // Only Search starts visible. Choose, Simulate and Cancel are created hidden and are shown by
    // paint when they apply.
    commands[ 1 ] = Command2.create( "Välj", (short)22, 1, false, 8 );
    commands[ 2 ] = Command2.create( "Simulera", (short)16, 2, false, 8 );
    commands[ 3 ] = Command2.create( "Avbryt", (short)17, 2, false, 8 );

    deviceList = new ChoiceField( this, null, false );
    Vector items = new Vector();
    deviceList.setItems( items, -1, (short)1 );
    // Before any inquiry, the field shows the stored device name, or a "no device" text if no
    // address is stored.
    String text = Settings.deviceAddress == null ? "Ingen enhet funnen." : Settings.deviceName;
    deviceList.setText( text );
    addWidget( deviceList );
  }

  public void layout()
  {
    if( deviceList != null )
    {

      // The field sits below the status text, which paint draws two lines tall starting at y 17.
      int top = 15 + settingsScreen.lineHeight * 2 + 3;
      deviceList.setBounds( labelWidth, top, width - labelWidth - 3, repaintCount );
    }
  }

  public void paint( Graphics g )
  {
    PositionTracker pt = Lightpilot.positionTracker;
    Compass position = pt.currentPosition;
    boolean injected = pt.isDriving();

    if( commands[ 1 ] != null )
    {
      boolean isShowingKeyboard = overlay != null;
      // Search and Choose swap while the keyboard overlay is open. updateCommands is called only
      // when visibility actually changes.
      if( isShowingKeyboard != commands[ 1 ].visible )
      {
        commands[ 0 ].visible = !isShowingKeyboard;
        commands[ 1 ].visible = isShowingKeyboard;
        display.updateCommands();
      }
    }

    // Simulate and Cancel are shown only while the tracker is active and either driving or a
    // server request is active. Simulate is offered when not driving and Cancel when driving; in
    // any other case both are hidden.
    if( pt.isActive() && ( injected || Lightpilot.serverRequest.isActive() != null ) )
    {
      if( commands[ 2 ].visible == injected || commands[ 3 ].visible == !injected )
      {
        commands[ 2 ].visible = !injected;
        commands[ 3 ].visible = injected;
        display.updateCommands();
      }
    }
    else if( commands[ 2 ].visible || commands[ 3 ].visible )
    {
      commands[ 2 ].visible = false;
      commands[ 3 ].visible = false;
      display.updateCommands();
    }


    g.setColor( Skin.colors[ 3 ] );
    int lineY = 15 + settingsScreen.lineHeight * 2;

    int top = lineY + repaintCount + 6;

    searchScreen.drawText( g, "Gps-enhet:", 3, deviceList.y + 4 );
    String text = null;
    // State 2 shows "connecting" or "no GPS" from the local flag, and states 1 and 2 show no
    // position details.
    if( position.state == 2 )
    {
      if( connecting )
        text = "Ansluter till gps...";
      else
        text = "Ingen GPS är ansluten.";
    }
    else if( position.state == 1 )
    {
      // Once the state leaves 2, the connecting flag is cleared so it cannot reappear later.
      connecting = false;
      text = "Ingen GPS-täckning.";
    }
    else
    {
      connecting = false;
      if( position.state == 0 )
        text = "GPS är aktiv.";
      else
        text = "Simulerar positioner längs rutten";

      TextStyle t = searchScreen;
      t.drawText( g, "" + position.getLatitude() + ", " + position.getLongitude(), 9, top );
      top += searchScreen.lineHeight + 3;

      t.drawText( g, "Hastighet:", 9, top );
      t.drawText( g, Utils.formatSpeed( position.offset, true ), valueColumn, top );
      top += t.lineHeight;

      t.drawText( g, "Riktning:", 9, top );
      t.drawText( g, Integer.toString( position.directionOffset() ) + '\u00B0', valueColumn, top );

      int signal = position.getSignal();
      int satellites = position.getSatellites();
      // The precision line appears only if the signal or the satellite count is non-zero. Signal
      // 12 with 7 satellites gives "12 m (7 sat.)", and signal 0 with 5 gives "-- (5 sat.)".
      if( signal != 0 || satellites != 0 )
      {
        top += t.lineHeight;

        t.drawText( g, "Precision:", 9, top );
        StringBuffer sb = new StringBuffer( 25 );
        sb.append( signal == 0 ? "--" : Integer.toString( signal ) + " m" );
        if( satellites != 0 )
        {
          sb.append( " (" );
          sb.append( satellites );
          sb.append( " sat.)" );
        }
        t.drawText( g, sb.toString(), valueColumn, top );
      }
    }
    new TextBlock( text, settingsScreen, width - 6 ).draw( g, 3, 17 );

    super.paint( g );
  }

  public void setDevices( Vector devices, int lastSelect )
  {
    boolean setFocusAfter = false;

    // An empty result becomes a single placeholder string at index 0, and the field is not
    // focused.
    if( devices.size() == 0 )
    {
      devices = new Vector();
      devices.addElement( "Ingen enhet funnen." );
      lastSelect = 0;
    }
    else
    {
      // A "Välj enhet" prompt goes first when the first element is not a String. The last
      // selection is then shifted up by one, and -1 maps to the prompt at 0.
      if( !( devices.elementAt( 0 ) instanceof String ) ) devices.insertElementAt( "Välj enhet", 0 );
      lastSelect = lastSelect == -1 ? 0 : lastSelect + 1;
      setFocusAfter = true;
    }

    deviceList.setItems( devices, lastSelect, (short)1 );
    // Kept so that choosing a String entry in command 1 can restore this selection.
    selectedIndex = lastSelect;
    int state = Lightpilot.getConnectionState();
    // In connection state 8, a message is shown if nothing was found; otherwise the search dialog
    // is closed.
    boolean selectAfterInquiry = state == 8;

    if( selectAfterInquiry )
    {
      // No devices were found if the list holds only the placeholder
      if( !setFocusAfter )
        Lightpilot.showMessage( "Information", "Ingen GPS hittades. Kontrollera att Bluetooth är påslaget", null );
      else
        Lightpilot.dismissDialog();
    }

    if( setFocusAfter )
    {
      setFocus( 0 );
      if( selectAfterInquiry )
        deviceList.handleKey( 8, false );
    }
  }

  public void onCommand( short commandID )
  {
    switch( commandID )
    {
      case 18:
      {
        // Only a started inquiry shows the search dialog and clears the connecting flag.
        if( Lightpilot.positionTracker.startInquiry() )
        {
          connecting = false;
          Lightpilot.showRequest( "Söker", (ServerRequest)null );
          Lightpilot.showScreen( 0, 1 );
          setFullscreen( false );
        }
        break;
      }
      case 22:
      {

        if( overlay != null )
        {
          // Choose forwards key 8 to the open overlay.
          overlay.handleKey( 8, false );
        }
        break;
      }
      case 0:
      {
        if( overlay != null )
        {
          overlay = null;
          setFullscreen( false );
        }
        else
          Lightpilot.back();
        break;
      }
      case 1:
      {
        Object selected = deviceList.getSelected();
        // Device objects start a connection and record the index. Picking a String, which is the
        // prompt or placeholder, just restores the previous selection.
        if( !( selected instanceof String ) )
        {
          Lightpilot.positionTracker.connectTo( selected );
          connecting = true;
          setFullscreen( false );
          selectedIndex = deviceList.getSelectedIndex();
        }
        else
          deviceList.setSelectedIndex( selectedIndex );
        break;
      }
      case 17:
      {
        Lightpilot.positionTracker.stopDriving();
        Lightpilot.back();
        break;
      }
      case 16:
      {
        Lightpilot.back();
        ( (Canvas)display ).serviceRepaints();

        Lightpilot.positionTracker.startDriving();
        break;
      }
    }
  }

  public void setConnecting( boolean connecting )
  {
    // Acts only on a real change, and in connection state 8 it also calls setFullscreen(false).
    if( this.connecting != connecting )
    {
      this.connecting = connecting;
      if( Lightpilot.getConnectionState() == 8 )
        setFullscreen( false );
    }
  }
}

/*
 * Shows live compass readings and, when a target Location is set, a panel with the target's name,
 * distance, heading and a pointing arrow. openWithTarget stores the target on the shared screen
 * instance before showing it. paint reads Lightpilot.gps.compass on every redraw, so the figures
 * follow the latest GPS state. The two unit commands flip Settings.showRoadNames, which paint uses
 * both for the speed text and for the distance units. Alternative coordinates are fetched through
 * ServerRequest with this screen as the listener, and the reply arrives in onMessage or
 * onMessageCode.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.com.CommandListener2;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Bounds;
import se.pridatra.lp.util.Compass;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.Location;
import se.pridatra.lp.util.Utils;

public class NavigationScreen2 extends BaseScreen implements CommandListener2 {
	/**
	 * Target shown in the lower panel; null hides the panel, and the overview command then opens
	 * the plain map instead.
	 */
	private Location target = null;
	
	public static void openWithTarget(Location target) {
		((NavigationScreen2)Lightpilot.getScreen(18)).target = target; 
		Lightpilot.showScreen(18);
	}
	
	public NavigationScreen2(MainCanvas canvas) {
		super(canvas, 2, 18);
		
		commands = new Command2[5];
		commands[0] = Command2.create("Landenheter", (short) 53, 1);
		commands[1] = Command2.create("Nautiska enheter", (short) 54, 1);
		commands[2] = Command2.create("Visa översikt", (short) 403, 2);
		commands[3] = Command2.create("Alt. koordinater", (short) 55, 2); 
		commands[4] = Command2.create("Avbryt navigation", (short) 32, 2, true, 2);

		// The two unit commands act as a radio pair, so their checkmarks always start opposite and
		// are kept opposite in onCommand.
		commands[0].checked = Settings.showRoadNames;
		commands[1].checked = !Settings.showRoadNames;
	}
	
	public void layout() {
	}
	
	public void paint(Graphics g) {
		super.paint(g);

		Compass compass = Lightpilot.gps.compass;
		
		int y = 21;
		// Column centres sit at a quarter, half and three quarters of the width, e.g. 60, 120 and
		// 180 on a 240-pixel screen.
		int x1 = width/4;
		int x2 = width/2; 
		int x3 = width - width/4;
		
		int labelDiff = WidgetScreen.labelFont.height-1;
		
        String speed = null;
        if (Settings.showRoadNames) {
        	// The value is in tenths and is split by integer division and remainder, e.g. 123
        	// becomes "12.3 kn".
        	int a = compass.accuracy;
        	speed = "" + (a/10) + "." + (a%10) + " kn";
        }
        else {
            speed = Utils.formatSpeed(compass.offset, true);
        }
        
        
		g.setColor(Skin.colors[3]);

		WidgetScreen.valueFont.drawCentered(g, compass.getLine1(), x2, y);
		y += WidgetScreen.valueFont.height-1;
		WidgetScreen.valueFont.drawCentered(g, compass.getLine2(), x2, y);
		y += WidgetScreen.valueFont.height;
		
		WidgetScreen.labelFont.drawCentered(g, "Hastighet", x1, y);
		WidgetScreen.labelFont.drawCentered(g, "Färdriktning", x3, y);
		y += labelDiff;

        if (speed != null) WidgetScreen.valueFont.drawCentered(g, speed, x1, y);
        
        WidgetScreen.valueFont.drawCentered(g, Integer.toString(compass.directionOffset()) + (char)176, x3, y);
        y += WidgetScreen.valueFont.height;

		
		
		
		if (target != null) {
			GeoPoint targetPoint = target.point;
			int distance = compass.distanceTo(targetPoint);
	         
		    String dist = Utils.formatDistanceWithUnits(distance, Settings.showRoadNames);

		    int iLeft = 6;
		    int iTop = y + 4;
		    int iWidth = width - iLeft*2;
		    int iHeight = height - iTop - 6;
		      
		    // Height of the header strip holding the icon and name: the prefix font height plus
		    // one, but never below 19.
		    int poiHeight = Math.max(WidgetScreen.prefixFont.height + 1, 19); 
		    
		    g.setColor(Skin.colors[10]);
		    g.fillRect(iLeft, iTop, iWidth, iHeight);
		    g.setColor(Skin.colors[16]);
		    g.drawRect(iLeft, iTop, iWidth, iHeight);
		    
		    // Two lines offset one pixel right of and below the frame give it a shadow edge.
		    g.setColor(Skin.colors[24]);
		    g.drawLine(iLeft+iWidth+1, iTop+1, iLeft+iWidth+1, iTop+iHeight+1);
		    g.drawLine(iLeft+1, iTop+iHeight+1, iLeft+iWidth+1, iTop+iHeight+1);
		    
		    g.setColor(Skin.colors[14]);
		    g.fillRect(iLeft + 1, iTop + 1, iWidth - 1, poiHeight - 1);
		    g.setColor(Skin.colors[15]);

		    g.drawImage(Skin.getImage(3), iLeft + 2, iTop+2, 0);

			// The name is truncated to 38 pixels less than the panel width, leaving room beside
			// the icon drawn at the left.
			WidgetScreen.prefixFont.drawCentered(g, WidgetScreen.prefixFont.truncate(target.getName(), iWidth-38), width/2, iTop+2);
			
			g.setColor(Skin.colors[16]);
			g.drawLine(iLeft, iTop + poiHeight, iLeft + iWidth, iTop + poiHeight);
			
			int y2 = y + poiHeight + 12 - 1;
		    
			String heading = null;
		    	
	    	// Bearing, heading and arrow are computed only when the distance is above 10; closer
	    	// targets show just the distance, because heading stays null and its rows are skipped.
	    	if (distance > 10) {
				int bearing = compass.bearingTo(targetPoint);
		    	int relBearing = compass.bearingDelta(bearing);
		    	int mid = y2 + (height-y2)/2 - 6;
				// The heading is 90 minus the bearing, with 360 added when negative: a bearing of
				// 135 gives -45, shown as 315°.
				int angle = 90 - bearing;
				heading = Integer.toString(angle < 0 ? angle + 360 : angle) + (char)176;
				Utils.drawArrow(g, x1 + 6, mid, x1 - 12, relBearing);
		    }
			
			WidgetScreen.labelFont.drawCentered(g, "Avstånd", x3, y2);
			y2 += labelDiff;
			WidgetScreen.valueFont.drawCentered(g, dist, x3, y2);
			y2 += WidgetScreen.valueFont.height;
			
			if (heading != null) {
				WidgetScreen.labelFont.drawCentered(g, "Riktning", x3, y2);
				y2 += labelDiff;
				
				WidgetScreen.valueFont.drawCentered(g, heading, x3, y2);
				 
				y2 += WidgetScreen.valueFont.height;
			}
		}
		
		super.paint(g);
	}
	
	
	
    public void onCommand(short command) {
      switch (command) {
      case 55: { 
    	  	// This screen is passed as the listener, so the server reply is shown by onMessage as
    	  	// a popup or reported by onMessageCode as an error.
    	  	Lightpilot.showProgress("Hämtar data", ServerRequest.compassRequest(Lightpilot.gps.compass, this));
    	  	break;
      }
	  case 0:
		Lightpilot.goBack(0); 
		break;
      case 53:
      case 54:
	      // Either unit command flips the flag, whichever one is picked; then the checkmarks, the
	      // POI list screens and a command 69 scheduled back to this screen after 200 ms, which
	      // leaves fullscreen, are updated.
	      Settings.showRoadNames = !Settings.showRoadNames;
		  Lightpilot.refresh();
	      commands[0].checked = Settings.showRoadNames;
	      commands[1].checked = !Settings.showRoadNames;
		  PoiListScreen.invalidateAll();
	      Lightpilot.eventTimer.schedule(200L, (short)69, this);
	      break;
	  case 403:
		  // Without a target only the map is shown; otherwise the overview bounds cover both the
		  // current position and the target.
		  if (target == null) {
			  Lightpilot.showScreen(4);
			  break;
		  }
		  // Bounds is grown to enclose both points so the map overview shows the current position
		  // and the target together.
		  Bounds r = new Bounds();
		  r.include(Lightpilot.gps.compass);
		  r.include(target.point);
	      ((MapScreen)Lightpilot.getScreen(4)).showLocation(r, target);
		  break;
      case 30:
    	  Lightpilot.showScreen(8);
  		  break;
      case 31:
    	  Lightpilot.showScreen(15);
  		  break;
      case 32:
  		// The screen is left first and navigation stopped afterwards.
  		Lightpilot.goBack(0);
    	  Lightpilot.stopNavigation();
    	  break;
      case 69:
    	  setFullscreen(false);
    	  break;
      case 66:
    	  onKey(1, false);
    	  break;
      }
    }
    
    
    
    
    public void onMessage(int messageType, Object message) { 
    	// The reply text is shown unchanged in a popup titled like the command that requested it.
    	Lightpilot.showPopup("Alt. koordinater", (String)message, null);
    }

    public void onMessageCode(int messageType, int messageCode, Object errorMessage) { 
    	Lightpilot.showError(messageCode, errorMessage);
    }
    

}

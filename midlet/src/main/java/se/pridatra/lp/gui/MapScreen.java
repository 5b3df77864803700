/*
 * Shows a server-rendered map image with a movable cursor, the GPS position arrow, a selected item
 * and optional layers, and decides when a new map image has to be fetched. Every move goes through
 * moveTo. If the target is inside the current image at the same scale, it only moves the cursor;
 * otherwise it stores pendingPosition, pendingScale and pendingRoute and runs action code 3, which
 * sends the map request. The reply arrives in onData as type 0, which swaps in the new mapState
 * and resets the cursor to the view center. paint renders the layers, asks refreshLocation for
 * traffic data, and in follow mode queues run() when the position nears the border; run() then
 * calls moveTo again.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MapRenderer;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.Pointer;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.TrafficMessageList;

/**
 * Implements Runnable so that paint can hand the follow-mode recenter to the display thread
 * through callSerially instead of fetching during painting.
 */
public class MapScreen extends Page implements Runnable
{
	/* Display modes */
	private static final byte NORMAL					= 0;
	/**
	 * Values for mode; MODE_ROUTE makes paint reload routeItems from the active route's cache on
	 * every frame.
	 */
	private static final byte MODE_ITEM					= 1;
	private static final byte MODE_ITEM_LIST			= 2;
	private static final byte MODE_ROUTE				= 3;
	
	/* Constants */
	private static final int CURSOR_RADIUS_SQUARED		= 35;
	/**
	 * In follow mode, paint recenters when the position arrow comes within this many pixels of the
	 * view border; the margin drops to 0 when the shown map is the route's own view.
	 */
	private static final int EDGE_SNAP_SIZE				= 20; // in pixels
	/**
	 * Width of the follow-mode indicator button; with the margin it sits at x = width - 27 in
	 * portrait.
	 */
	private static final int BUTTON_WIDTH				= 22;
	private static final int BUTTON_MARGIN				= 5;
	
	protected byte mode=0;
	/**
	 * Current map image and projection; null until the first map arrives and while a resize forces
	 * a refetch. refreshLocation, run, collectItemsAt and the cursor branch of getTargetPoint
	 * dereference it directly, so they need a loaded map.
	 */
	private MapRenderer mapState=null;
	/**
	 * Cursor coordinates are relative to the map area, without the 26-pixel top offset that paint
	 * adds; onData resets them to the center of width by viewHeight.
	 */
	private int cursorX=width/2;
	private int cursorY=height/2;
	/**
	 * When false (follow mode), the cursor is hidden and onCode acts on the GPS position instead
	 * of the point under the cursor.
	 */
	private boolean cursorActive=true;
	private RouteItem selectedItem=null;
	/**
	 * Arrow-key step in pixels: 1 on a fresh press, then growing by one per repeat up to 15.
	 */
	private int keyRepeatCount=1;
	
	public PoiGroup routeItems=null; // Cached route items
	
	/**
	 * Height of the map area, height minus 26; set in layout and used as the map request height.
	 */
	private int viewHeight=0;
	
	/*
	 * Map flags
	 */
	public boolean showRouteItems=true;
	public boolean showOverlays=true;
	public boolean followMode=false;
	
	private SearchPositionScreen searchScreen=null;
	
	private boolean refreshPending=true;
	/**
	 * Cleared when paint queues a recenter so the same edge crossing is not queued again on every
	 * frame; run() sets it back.
	 */
	private boolean edgeCheckEnabled=true;
	/**
	 * Description of the next map request; action 3 consumes it and clears position and route, and
	 * does nothing while pendingPosition is null.
	 */
	private GeoPoint pendingPosition=null;
	private int pendingScale=0;
	private Route pendingRoute=null;
	
	/**
	 * While set, scale and cursorPosition describe a zoom that has not been applied yet, and paint
	 * previews it as a shrunk image or a rectangle.
	 */
	public boolean pointerSelecting=false;
	public int scale=ZoomScreen.zoomLevels[4]; // used in pointer select mode
	public GeoPoint cursorPosition=null; // used in pointer select mode
	
	/**
	 * Time of the outstanding traffic request, or 0 when none is outstanding; onData resets it on
	 * a new map, so a traffic answer arriving after that is ignored.
	 */
	private long lastRequestTime=0;
	/**
	 * Traffic requests stop after 300000 ms (five minutes) without key, show or map activity.
	 */
	private long lastActivityTime=0;
	/**
	 * Reused scratch points; selectionScreenPoint ends a paint pass holding the GPS arrow
	 * position, which the edge check then reads.
	 */
	private Pointer tmpScreenPoint=new Pointer();
	private Pointer selectionScreenPoint=new Pointer();;
	
	public MapScreen(MainCanvas midlet)
	{
		// Constructor: sets up the map page's title and its menu commands.
		super(midlet, 3, 3);
		
		title="Karta";
		menuItems=new ActionCommand[8];
		menuItems[0]=ActionCommand.create("Välj", (short)22, 1, true, Command.OK);
		menuItems[1]=ActionCommand.create("Zoom", (short)21, 2);
		menuItems[2]=ActionCommand.create("Visa", (short)41, 3);
		// Entries 3 and 4 are exclusive: setFollowMode enables one and disables the other, so only
		// the one that applies to the current follow state is offered.
		menuItems[3]=ActionCommand.create("Visa nuv. pos.", (short)503, 3, true, Command.ITEM);
		menuItems[4]=ActionCommand.create("Bilföljning av", (short)70, 3, false, Command.ITEM);
		menuItems[5]=ActionCommand.create("Sök position", (short)48, 3);
	}
	
	public void layout()
	{
		// Map area height in pixels; the 26 matches the top offset that paint draws the map at.
		viewHeight=height-26;
		
		if(mapState!=null)
		{
			/*
			 * Re-check the map view, it may no longer fit the new size.
			 */
			Lightpilot.controller.schedule(300L, (short)501, this);
		}
	}
	
	public void onShow()
	{
		// Counts showing the map as activity, so traffic requests resume after an idle period.
		lastActivityTime=System.currentTimeMillis();
		
		refreshPending=true;
		
		Lightpilot.getView(2);
	}
	
	public int getZoom()
	{
		// Before any map is loaded, zoom level 4 is reported.
		return (mapState!=null)?mapState.scaleY:ZoomScreen.zoomLevels[4];
	}
	
	public void deselect(RouteItem item)
	{
		// Compares by reference, so only the very item that is currently selected is cleared.
		if(item==selectedItem)
			selectedItem=null;
	}
	
	public void selectItem(RouteItem item, boolean center)
	{
		selectedItem=item;
		mode=MODE_ITEM;
		
		if(center)
		{
			// Moving with forceCenter false only moves the cursor if the item is already inside
			// the current image at this zoom; otherwise a map centered on it is fetched.
			Lightpilot.navigateTo(3, false);
			moveTo(item.location, getZoom(), false);
		}
	}

	public void showRoute(Route route)
	{
		selectedItem=route.destination;
		routeItems=route.cache;
		mode=MODE_ROUTE;
		
		Lightpilot.navigateTo(3, false);
		
		/*
		 * If map view already is precalculated we can store and show it immediately
		 */
		if(route.view==null)
		{
			BoundingBox bounds=route.bounds;
			GeoPoint center=bounds.getCenter();
			// Picks the scale at which the whole route bounds fit the map area, then fetches only
			// if there is no map or the current one differs in scale or center.
			int scale=bounds.computeZoom(width, viewHeight, 20, ZoomScreen.zoomLevels[5]);
			
			if(mapState==null || mapState.scaleY!=scale || !mapState.getCenter().equals(center))
			{
				pendingPosition=center;
				pendingScale=scale;
				pendingRoute=route;
				
				// With no map yet, the request is deferred 200 ms through the controller;
				// otherwise it is sent at once.
				if(mapState==null)
				{
					Lightpilot.controller.schedule(200L, (short)3, this);
				}
				else
				{
					onCode((short)3);
				}
			}
		}
		else
		{
			// Reuses the precomputed route view; onData drops route.view again once a different
			// map replaces it.
			mapState=route.view;
			updateDisplay(false);
		}
	}
	
	public void showItemList(PoiGroup items)
	{
		// Forces route items on so the listed group is drawn, then fetches a map that fits the
		// bounds of all its items.
		routeItems=items;
		showRouteItems=true;
		Lightpilot.navigateTo(3, false);
		mode=MODE_ITEM_LIST;
		
		BoundingBox bounds=items.getBounds();
		GeoPoint center=bounds.getCenter();
		moveTo(center, bounds.computeZoom(width, height, 20, ZoomScreen.zoomLevels[5]), false);
	}
	
	public void showSelection(BoundingBox area, RouteItem selected)
	{
		Lightpilot.navigateTo(3, false);
		mode=MODE_ITEM;
		selectedItem=selected;
		// Fits the given area and marks the item; like the other show methods, switches to view 3
		// first.
		moveTo(area.getCenter(), area.computeZoom(width, height, 20, ZoomScreen.zoomLevels[5]), false);
	}
	
	public void onData(int type, Object data)
	{
		if(type==0)
		{
			lastRequestTime=0;
			visible=false;
			lastActivityTime=System.currentTimeMillis();
			
			// A new map image: it is linked to the old one before the old one is cleared and
			// released.
			MapRenderer newMap=(MapRenderer)data;
			newMap.shareBufferWith(mapState);
			
			if(mapState!=null)
			{
				Route route=Lightpilot.navigation.getRoute();
				if(route!=null && route.view!=null)
				{
					/*
					 * Throw away reference to route view, we need just one at a time...
					 */
					route.view=null;
				}
				
				mapState.clear();
				mapState=null;
				
				System.gc();
			}
			
			mapState=newMap;
			
			// Sync the pending scale with the new map and cancel any zoom preview, so paint starts
			// from a plain image with the cursor at the center.
			scale=mapState.scaleY;
			
			pointerSelecting=false;
			
			cursorX=width/2;
			cursorY=viewHeight/2;
			
			Lightpilot.clearDialog();
		}
		else if(type==10 && lastRequestTime!=0L)
		{
			lastRequestTime=0L;
			mapState.overlay=(TrafficMessageList)data;
		}
		else if(type==2)
		{
			Lightpilot.clearDialog();
		}
		
		updateDisplay(false);
	}
	
	public void onEvent(int type, int subtype, Object data)
	{
		// Any event leaves follow mode and shows the cursor again.
		setFollowMode(false, false);
		
		if(mapState==null)
		{
			/*
			 * If map view is null, something is wrong, go back.
			 */
			Lightpilot.popHistory();
		}
		else
		{
			pointerSelecting=false;
			scale=mapState.scaleY;  // Clear pending selections
			// Puts the pending scale and center back to the current map, then clamps the cursor 5
			// pixels inside the map area if it was left outside.
			cursorPosition=mapState.getCenter();
			
			/*
			 * Correct cursor position before going back to original map view
			 */
			 
			if(cursorX<0)
				cursorX=5;
			else if(cursorX>width)
				cursorX=width-5;
			 
			if(cursorY<0)
				cursorY=5;
			else if(cursorY>viewHeight)
				cursorY=viewHeight-5;
		}
		
		Lightpilot.dispatchCommand(subtype, data);
	}
	
	public void centerAt(int scale)
	{
		// Acts only when the square roots of the scales differ by more than 5 percent; for
		// example, 100 to 144 gives 20 and moves, while smaller steps just cancel the preview.
		if(percentDiff(getZoom(), scale)>5)
		{
			GeoPoint target=getTargetPoint(scale);
			
			boolean recenter=true;
			
			// Zooming in while the cursor is in use keeps it where it is, since moveTo is called
			// with forceCenter false.
			if(getZoom()<scale && (!followMode || cursorActive))
			{
				recenter=false;
			}
			
			moveTo(target, scale, recenter);
		}
		else 
		{
			pointerSelecting=false; // Clear pending selection
		}
	}
	
	public MapRenderer getMapState()
	{
		return mapState;
	}
	
	public void followPosition()
	{
		mode=NORMAL;
		
		setFollowMode(true, false);
		// forceCenter true keeps follow mode on after the move.
		moveTo(Lightpilot.locator.position, getZoom(), true);
	}
	
	private void moveTo(GeoPoint pos, int scale, boolean forceCenter)
	{
		/*
		 * We may need to recenter, check if target point is already within
		 * rendered viewport.
		 */
		if(mapState!=null)
		{
			// Projects the target onto the current image; when there is no map, the short-circuit
			// below never reads tmpScreenPoint.
			mapState.projectTo(pos, tmpScreenPoint);
		}
		
		/*
		 * Check if new screen size requires new map view
		 */
		boolean resized=(mapState!=null && (mapState.height!=viewHeight || mapState.width!=width));
		
		/*
		 * If scale remains the same, use current image and just center on target point
		 */
		boolean repaint=true;
		// A new map is needed when there is none, the scale changes, the target falls outside the
		// image, or the map area size no longer matches the image.
		if(mapState==null || getZoom()!=scale || !mapState.isVisible(tmpScreenPoint) || resized)
		{
			pendingPosition=pos;
			pendingScale=scale;
			pendingRoute=null;
			
			if(mapState==null)
			{
				Lightpilot.controller.schedule(200L, (short)3, this);
			}
			else
			{
				// The request is sent before mapState is dropped for a resize, while onCode still
				// has a map to unproject the cursor against.
				onCode((short)3);
			}
			
			if(followMode && forceCenter)
			{
				setCursorActive(false);
			}
			
			// Dropping the map on resize makes paint draw no stale image until the new one
			// arrives.
			if(resized)
			{
				mapState=null;
				visible=true;
			}
			
			repaint=false;
		}
		else if(!forceCenter || !followMode)
		{
			cursorX=tmpScreenPoint.x;
			cursorY=tmpScreenPoint.y;
			cursorActive=true;
			updateDisplay(false);
		}
		
		// Any move that is not forced leaves follow mode; it repaints only when no fetch was
		// started.
		if(followMode && !forceCenter)
		{
			setFollowMode(false, repaint);
		}
	}
	
	/**
	 * Returns the current traffic list while it matches Settings.trafficFlags and is valid.
	 * Otherwise it may start a request and returns null; the answer arrives in onData() as type
	 * 10.
	 */
	public TrafficMessageList refreshLocation()
	{
		// Traffic is requested only for transparent maps with traffic flags set; otherwise the
		// overlay is dropped.
		if(mapState.transparent && Settings.trafficFlags!=0)
		{
			TrafficMessageList current=mapState.overlay;
			if(current!=null && current.applyFlags(Settings.trafficFlags) && current.isFresh())
			{
				return current;
			}
			
			long now=System.currentTimeMillis();
			boolean idle=now-lastActivityTime>300000L;
			
			/*
			 * Do not request too often, and not at all when the user is idle
			 */
			if(lastRequestTime!=0L && now-lastRequestTime<=TrafficMessageList.MIN_VALIDITY || idle)
			{
				return null;
			}
			
			lastRequestTime=now;
			// Requests traffic for the current map bounds and scale; the reply comes back through
			// onData type 10.
			ServerRequest.createTrafficRequest(new TrafficMessageList(Settings.trafficFlags), mapState.getBounds(), mapState.scaleY, this);
			return null;
		}
		
		mapState.overlay=null;
		return null;
	}
	
	public void paint(Graphics g)
	{
		// Map area starts 26 pixels down, matching viewHeight = height - 26.
		int offset=26;
		
		if(mapState!=null)
		{
			/*
			 * Initialize common variables
			 */
			CompassBar position=Lightpilot.locator.position;
			Route route=Lightpilot.navigation.getRoute();
			
			if(mode==MODE_ROUTE && route!=null)
			{
				routeItems=route.cache;
			}
			
			refreshLocation();
			
			/*
			 * Render view
			 */
			mapState.render(route, Skin.palette[73], (showRouteItems)?routeItems:null, (Settings.showFavourites)?FavouritesScreen.destinations:null, (showOverlays)?RouteNavigator.cameraPois:null, mapState.overlay);
			
			g.setClip(0, offset, width, viewHeight);
			
			// Relative change between the previewed and current scale, in percent of square roots
			// (see percentDiff).
			int deltaScale=percentDiff(getZoom(), scale);
			
			/*
			 * If in pointer selection mode; also check that scale was
			 * modified (zoom is smaller than current and new center 
			 * position is much different)			 
			 */
			boolean samePosition=(deltaScale<5);
			// Zoom-out preview: the current image is shrunk by scale/scaleY and drawn where its
			// center falls in the target view, which projectPoint centers on cursorPosition. For
			// example, a 240 by 294 map at scaleY 200 with target scale 100 becomes 120 by 147.
			if(pointerSelecting && scale<mapState.scaleY && !samePosition)
			{
				/*
				 * Paint all with one color
				 */
				g.setColor(Skin.palette[2]);
				
				g.fillRect(originX, originY, width, height);
				
				int scaledWidth=mapState.width*scale/mapState.scaleY;
				int scaledHeight=mapState.height*scale/mapState.scaleY;
				
				/*
				 * Paint partial map image
				 */
				projectPoint(tmpScreenPoint, mapState.getCenter());
				
				int dstX=tmpScreenPoint.x-scaledWidth/2;
				int dstY=offset+tmpScreenPoint.y-scaledHeight/2;
				
				Image image=mapState.image;
				int imgHeight=image.getHeight();;
				int imgWidth=image.getWidth();
				
				// Reads the image into a shared buffer and shrinks it in place; this relies on the
				// shrunk size being no larger than the image, so each write index stays at or
				// before the pixels still to be read.
				int[] rgb=VectorMapView.ensureBuffer(imgHeight*imgWidth);
				
				if(rgb!=null) // Should never be null, but still, we need to check...
				{
					image.getRGB(rgb, 0, imgWidth, 0, 0, imgWidth, imgHeight);
					
					/*
					 * Nearest-neighbour downscaling for zoom out, in place
					 */
					int i0=0;
					for(int y=0; y<scaledHeight; ++y)
					{
						// Start of the source row: output row y samples source row
						// y*imgHeight/scaledHeight.
						int i=y*imgHeight / scaledHeight * imgWidth;
						
						// t starts at -1 and grows by imgWidth per output pixel, so source column
						// x is (x+1)*imgWidth-1 divided by scaledWidth; at 240 to 120 this samples
						// columns 1, 3, 5 and so on.
						for(int x=0, t=-1; x<scaledWidth; ++x, i0++)
						{
							t+=imgWidth;
							rgb[i0]=rgb[i+t/scaledWidth];
						}
					}
					
					g.drawRGB(rgb, 0, scaledWidth, dstX, dstY, scaledWidth, scaledHeight, false);
				}
				else
				{
					/*
					 * No buffer available, fill the area green
					 */
					g.setColor(0x00FF00);
					g.fillRect(dstX, dstY, scaledWidth, scaledHeight);
				}
				
				/*
				 * Paint marker for current position
				 */
				projectPoint(tmpScreenPoint, position);
				// The arrow is placed with the target view's projection, so it matches the shrunk
				// image.
				drawArrow(g, position.bearing, tmpScreenPoint.x, offset+tmpScreenPoint.y);
			}
			else
			{
				// Normal view: the image is drawn unscaled, then the selected item, the position
				// arrow, the zoom rectangle or edge check, the follow button and the cursor are
				// drawn on top.
				g.drawImage(mapState.image, 0, offset, 0);
				
				/*
				 * Paint selected item name and icon
				 */
				if(selectedItem!=null)
				{
					mapState.projectTo(selectedItem.location, selectionScreenPoint);
					if(selectionScreenPoint.isInside())
					{
						selectedItem.paint(g, selectionScreenPoint.x, offset+selectionScreenPoint.y, Graphics.VCENTER|Graphics.HCENTER);
						// Label goes 9 pixels right and 8 down from the item's icon.
						ListScreen.selectedStyle.drawOutlinedText(g, selectedItem.getName(), false, selectionScreenPoint.x+9, offset+selectionScreenPoint.y+8, 81, 82);
					}
				}
				
				/*
				 * Paint current position arrow
				 */
				mapState.projectTo(position, selectionScreenPoint);
				
				// selectionScreenPoint keeps this GPS position for the edge check below.
				if(selectionScreenPoint.isInside())
				{
					drawArrow(g, position.bearing, selectionScreenPoint.x, offset+selectionScreenPoint.y);
				}
				
				/*
				 * Show cursor
				 */
				if(pointerSelecting)
				{
					/*
					 * Draw rectangle if seleection is not the same point
					 */
					if(!samePosition)
					{
						// Zoom-in preview: a rectangle of the target view size at the current
						// scale, for example 240*100/200 = 120 wide, centered on the pending
						// center.
						int scaledWidth=mapState.width*mapState.scaleY/scale;
						int scaledHeight=mapState.height*mapState.scaleY/scale;
						mapState.projectTo(cursorPosition, tmpScreenPoint);
						
						g.setColor(0x0000FF);
						g.drawRect(tmpScreenPoint.x-scaledWidth/2, offset+tmpScreenPoint.y-scaledHeight/2, scaledWidth, scaledHeight);
					}
				}
				else if(followMode && !(Lightpilot.currentDialog instanceof ConnectingScreen) && edgeCheckEnabled)
				{
					/*
					 * If gps position approach border -> recenter
					 */
					int edgeSpace=EDGE_SNAP_SIZE;
					
					int x=selectionScreenPoint.x;
					int y=selectionScreenPoint.y;
					
					/*
					 * If map view has route bounds also check if it is visible
					 */
					if(route!=null && route.view==mapState)
						edgeSpace=0;
					
					// When the arrow comes within the margin, or leaves the map area when
					// edgeSpace is 0, run() is queued on the display thread to recenter.
					if(x<edgeSpace || x>width-edgeSpace || y<edgeSpace || y>viewHeight-edgeSpace)
					{
						/*
						 * Do not try to recalculate view to many times within a short time period.
						 */
						edgeCheckEnabled=false;
						
						/*
						 * Perform recenter async.
						 */
						Lightpilot.instance.display.callSerially(this);
					}
				}
				
				if(followMode)
				{
					// Follow indicator in the top-right corner, shifted left by the corner image's
					// width in landscape.
					int x=width-BUTTON_WIDTH-BUTTON_MARGIN;
					int y=offset+5;
					
					/*
					 * Move button if on top of corner scroller in landscape mode
					 */
					if(!MainCanvas.isPortrait())
					{
						x-=NavigationUtils.loadImage("/corner_lr_cross.png").getWidth();
					}
				
					g.setColor(0xFFFFFF);
					g.fillRect(x, y, BUTTON_WIDTH, 20);
					g.setColor(0);
					g.drawRect(x, y, BUTTON_WIDTH, 20);
					
					NavigationUtils.drawSpriteByName(g, "/icons.png", 2, 16, 0, x+BUTTON_WIDTH/2, y+10+4, Graphics.VCENTER|Graphics.HCENTER);
				}
				
				// Cursor cross: a white cross one pixel wider on every side, drawn under a
				// palette-colored cross.
				if(cursorActive)
				{
					g.setColor(0xFFFFFF);
					g.fillRect(cursorX-2, offset+cursorY-5, 4, 10);
					g.fillRect(cursorX-5, offset+cursorY-2, 10, 4);
					
					g.setColor(Skin.palette[102]);
					g.fillRect(cursorX-1, offset+cursorY-4, 2, 8);
					g.fillRect(cursorX-4, offset+cursorY-1, 8, 2);
				}

			}
			
			// Restores the full clip before the page's own painting.
			g.setClip(0, 0, width, height);
		}
		
		super.paint(g);
	}
	
	private void projectPoint(Pointer p, GeoPoint gp)
	{
		// Equirectangular projection around cursorPosition at the pending scale: x is scaled by
		// cosScaledDegrees of the latitude divided by 127, and y is flipped so north is up. The
		// result is centered on the middle of the map area, and cursorPosition must be set.
		p.reset();
		int xScale=scale*NavigationUtils.cosScaledDegrees(cursorPosition.latitude)/127;
		p.x=(int)((long)(gp.longitude-cursorPosition.longitude)*xScale/10000000L)+width/2;
		p.y=(int)((long)(cursorPosition.latitude-gp.latitude)*scale/10000000L)+viewHeight/2;
	}
	
	private final void drawArrow(Graphics g, int bearing, int x, int y)
	{
		// Arrow size follows the screen: r is 1/20 of the shorter side, for example 12 for a
		// 240-wide screen.
		int border=Math.min(width, viewHeight);
		int r=border/20;
		
		// Bearing 0 points right and angles grow counter-clockwise, since screen y is inverted.
		// The tip lies about 1.5 times farther out than the wings (85 against 127), and the back
		// point about a third of r on the opposite side.
		int frontX=x + (r*NavigationUtils.cosDegrees(bearing)/85);
		int frontY=y - (r*NavigationUtils.sinDegrees(bearing)/85);
		
		int backX=x - (r*NavigationUtils.cosDegrees(bearing)/400);
		int backY=y + (r*NavigationUtils.sinDegrees(bearing)/400);
		
		int right1X=x+(r*NavigationUtils.cosDegrees(bearing+135)/127);
		int right1Y=y-(r*NavigationUtils.sinDegrees(bearing+135)/127);
		
		int left1X=x+(r*NavigationUtils.cosDegrees(bearing-135)/127);
		int left1Y=y-(r*NavigationUtils.sinDegrees(bearing-135)/127);
		
		// The two halves of the arrow get different colors, then a shared outline is drawn around
		// all four points.
		g.setColor(Skin.palette[75]);
		g.fillTriangle(frontX, frontY, left1X, left1Y, backX, backY);
		
		g.setColor(Skin.palette[74]);
		g.fillTriangle(frontX, frontY, right1X, right1Y, backX, backY);
		
		g.setColor(Skin.palette[76]);
		g.drawLine(frontX, frontY, right1X, right1Y);
		g.drawLine(right1X, right1Y, backX, backY);
		g.drawLine(backX, backY, left1X, left1Y);
		g.drawLine(left1X, left1Y, frontX, frontY);
	}
	
	public GeoPoint getTargetPoint(int scale)
	{
		// With the cursor in use, the target is the cursor point at the current map's projection,
		// whatever scale is asked for.
		if(!followMode || cursorActive)
		{
			return mapState.unproject(cursorX, cursorY);
		}
		else
		{
			RouteNavigator navigator=Lightpilot.navigation;
			Route route=navigator.getRoute();
			
			if(route!=null)
			{
				/*
				 * If on route, include as many upcoming route points as fit
				 */
				int dLat=(int)(10000000L*height/scale);
				// Screen span in coordinate units at the requested scale, kept to 70 percent. For
				// example, height 320 at scale 200000 gives dLat 16000, limited to 11200.
				int dLong=(int)(10000000L*width/(scale*NavigationUtils.cosScaledDegrees(mapState.getCenter().latitude)/127));
				
				dLat=dLat*7/10;
				dLong=dLong*7/10;
				BoundingBox bounds=new BoundingBox();
				bounds.includePoint(Lightpilot.locator.position);
				
				// Grows a box from the current position through the remaining route nodes,
				// stopping at the first node that would exceed the limits, and centers on it.
				for(int i=navigator.getNodeIndex(); i<route.getNodeCount(); ++i)
				{
					if(!bounds.expandLimited(route.getNode(i), dLat, dLong))
							break;
				}
				
				return bounds.getCenter();
			}
			else
			{
				CompassBar position=Lightpilot.locator.position;
				
				int lat=position.latitude;
				int lng=position.longitude;
				
				/*
				 * If current position is good, use this to anticipate next center
				 */
				if(position.state==0 && position.speed>20)
				{
					int xScale=scale*NavigationUtils.cosScaledDegrees(lat)/127;	
					
					int y=(int)(10000000L*(viewHeight/2-30)/scale);
					int x=(int)(10000000L*(width/2-30)/xScale);
					
					int angle=position.bearing;
					
					// Bearing uses the drawArrow convention (0 is +longitude, 90 is +latitude);
					// negative values are normalized first. The 30-degree sectors at 0, 90, 180
					// and 270 shift along one axis, and the 60-degree sectors between them shift
					// along both; for example, bearing 45 shifts north-east.
					if(angle<0)
						angle+=360;
					
					if(angle<15 || angle>345)
					{
						lng+=x;
					}
					else if(angle>=15 && angle<=75)
					{
						lat+=y;
						lng+=x;
					}
					else if(angle>75 && angle<105)
					{
						lat+=y;
					}
					else if(angle>=105 && angle<=165)
					{
						lat+=y;
						lng-=x;
					}
					else if(angle>165 && angle<195)
					{
						lng-=x;
					}
					else if(angle>=195 && angle<=255)
					{
						lat-=y;
						lng-=x;
					}
					else if(angle>255 && angle<285)
					{
						lat-=y;
					}
					else if(angle>=285 && angle<=345)
					{
						lat-=y;
						lng+=x;
					}				
				}
				
				return new GeoPoint(lat, lng);
			}
		}
	}
	
	/*
	 * Returns the difference between the square roots of the values, in percent
	 */
	
	public int percentDiff(int fromVal, int toVal)
	{
		// Compares square roots after 12 Newton steps, relative to the smaller root and truncated
		// to an int; for example, 100 and 144 give 10 and 12, so 20.
		float t=NavigationUtils.newtonSqrt((float)fromVal, 12);
		float c=NavigationUtils.newtonSqrt((float)toVal, 12);
		
		return (int)(100.0f*Math.abs(t-c)/Math.min(t, c));
	}
	
	/**
	 * Recenter for follow mode. Index 5 is used when the speed is 700 or more, otherwise 6. Taking
	 * the minimum scale means a recenter never zooms in.
	 */
	public void run()
	{
		int speed=Lightpilot.locator.position.speed;
		int index=5;
		
		/*
		 * Depending on speed, select most suitable zoom level
		 */
		if(speed<150)
		{
			index=6;
		}
		else if(speed<700)
		{
			index=6;
		}
		
		// The minimum keeps the current scale when the speed-based level would be larger.
		int minScale=Math.min(mapState.scaleY, ZoomScreen.zoomLevels[index]);
		
		// Re-enables the edge check before moving, so a later border crossing can queue another
		// recenter.
		edgeCheckEnabled=true;
		moveTo(getTargetPoint(minScale), minScale, true);
	}
	
	private void setCursorActive(boolean active)
	{
		cursorActive=active;
		if(!active)
		{
			// A hidden cursor sits at the view center, so unproject on it gives the center.
			cursorX=width/2;
			cursorY=viewHeight/2;
		}
	}
	
	private void setFollowMode(boolean value, boolean forceRepaint)
	{
		followMode=value;
		menuItems[3].enabled=!value; // Show
		menuItems[4].enabled=value; // DeactivateFollow
		
		// Follow mode hides the cursor; leaving it shows the cursor again.
		setCursorActive(!value);
		
		if(forceRepaint)
		{
			midlet.refreshCommands();
			updateDisplay(false);
		}
	}
	
	public boolean handleKey(int keyCode, boolean isRepeatEvent)
	{
		if(isRepeatEvent)
			refreshPending=false;
		
		// Repeats speed up the cursor: steps of 1, 2, 3 pixels and so on, up to 15 per event.
		keyRepeatCount=(isRepeatEvent)?Math.min(keyRepeatCount+1, 15):1;
		int offs=keyRepeatCount;
		
		lastActivityTime=System.currentTimeMillis();
			
		switch (keyCode)
		{
			case Canvas.UP:
			case 268435201:
			{
				cursorActive=true;
				cursorY-=offs;
				break;
			}
			
			case Canvas.LEFT:
			{
				cursorActive=true;
				cursorX-=offs;
				break;
			}
			
			case Canvas.RIGHT:
			{
				cursorActive=true;
				cursorX+=offs;
				break;
			}
			
			case Canvas.DOWN:
			case 268435202:
			{
				cursorActive=true;
				cursorY+=offs;
				break;
			}
			
			// Fire and the number keys are routed to the same action codes as the menu.
			case Canvas.FIRE:
			{
				onCode((short)22);
				return false;
			}
			
			case Canvas.KEY_NUM0:
			{
				onCode((short)503);
				return false;
			}
			
			case Canvas.KEY_NUM1:
			{
				onCode((short)63);
				return false;
			}
			
			case Canvas.KEY_NUM2:
			{
				onCode((short)21);
				return false;
			}
			
			case Canvas.KEY_NUM3:
			{
				onCode((short)64);
				return false;
			}
			
			case Canvas.KEY_NUM5:
			{
				onCode((short)41);
				return false;
			}
			
			case Canvas.KEY_NUM6:
			{
				// Key 6 toggles: it leaves follow mode when on, and shows the current position
				// otherwise.
				if(followMode)
				{
					onCode((short)70);
				}
				else
				{
					onCode((short)503);
				}
				
				return false;
			}
			
			case Canvas.KEY_NUM8:
			case 268435204:
			case 268435205:
			{
				onCode((short)0);
				return false;
			}
			
			case 268435203:
				Lightpilot.showDialog(new ContextMenu(this));
				return false;
		
			default:
				return true;
		}
		
		// Reaching the map border recenters at the cursor (action 501); resetting the count makes
		// the next repeat step 1 pixel again.
		if(cursorY<=0 || cursorY>=viewHeight || cursorX<=0 || cursorX>=width)
		{
			keyRepeatCount=0;
			
			onCode((short)501);
			return false;
		}
		
		updateDisplay(false);
		NavigationUtils.repaintAsync(midlet);
		
		return true;
	}
	
	public void onCode(short actionCode)
	{
		// Without a map only the fetch (3) runs; back (0) still pops history and every other code
		// is ignored.
		if(mapState==null && actionCode!=3)
		{
			if(actionCode==0)
				Lightpilot.popHistory();
				
			return;
		}
		
		// Actions use the GPS position unless the cursor is shown.
		GeoPoint clickPosition=Lightpilot.locator.position;
		
		if(cursorActive && mapState!=null)
		{
			clickPosition=mapState.unproject(cursorX, cursorY);
		}
		
		switch(actionCode)
		{
			case 0: // back
				Lightpilot.popHistory();
				break;
				
			case 3: // fetch map
			{
				/*
				 * If pending request exists, fetch map now.
				 */
				if(pendingPosition!=null)
				{
					// Consumes the pending description; the reply goes to onData type 0.
					ServerRequest request=ServerRequest.createMapRequest(pendingPosition, pendingScale, Settings.invertColors, width, viewHeight, pendingRoute, Settings.trafficFlags, this);
					pendingRoute=null;
					pendingPosition=null;
					
					Lightpilot.showRequest("Hämtar karta", request);
				}
				break;
			}
			
			case 21: // zoom
			{
				Lightpilot.showDialog(new ZoomScreen(this));
				break;
			}
			
			case 22: // select
			{
				// The first select while the cursor is hidden only shows it; the next one lists
				// what is under it, or a bare map position.
				if(cursorActive)
				{
					Vector selected=collectItemsAt(cursorX, cursorY);
					
					if(selected.size()==0)
					{
						/*
						 * Create an anonymous point of intereset and show in context menu
						 */
						selected.addElement(new RouteItem((byte)3, "Kartposition", null, clickPosition));
					}
					
					DestinationScreen.showList(selected, false);
				}
				else
				{
					cursorActive=true;
					updateDisplay(false);
				}
				
				break;
			}
			
			case 41: // show
			{
				lastActivityTime=System.currentTimeMillis();
				Lightpilot.showDialog(new VisaForm());
				break;
			}
			
			case 48: // search position
			{
				// Created once and kept, so the typed coordinates remain for the next search.
				if(searchScreen==null)
				{
					searchScreen=new SearchPositionScreen(width);
				}
				
				Lightpilot.showDialog(searchScreen);
				break;
			}
			
			case 63: // zoom out
			{
				ZoomScreen screen=new ZoomScreen(this);
				screen.zoomOut();
				Lightpilot.showDialog(screen);
				break;
			}
			
			case 64: // zoom in
			{
				ZoomScreen screen=new ZoomScreen(this);
				screen.zoomIn();
				Lightpilot.showDialog(screen);
				
				break;
			}
			
			case 70: // deactivate follow mode
			{
				setFollowMode(false, true);
				break;
			}
			
			case 501: // recenter
			{
				// Recenters on the cursor, or on the GPS position when the cursor is hidden, at
				// the current zoom.
				moveTo(clickPosition, getZoom(), false);
				
				break;
			}
			
			case 503: // show current position
			{
				setFollowMode(true, true);
				break;
			}
			
			case 603: // show route
			{
				RouteNavigator navigator=Lightpilot.navigation;
				// Shows the route only when the navigator exists and its state is neither 0 nor 1.
				if(navigator!=null && navigator.getState()!=0 && navigator.getState()!=1)
				{
					showRoute(navigator.getRoute());
				}
				
				break;
			}
			
			default:
				break;
		}
	}
	
	private Vector collectItemsAt(int x, int y)
	{
		Vector items        =new Vector();
		Route  route        =Lightpilot.navigation.getRoute();
		
		// When collectHits returns true, only those hits are returned and the point layers below
		// are not checked.
		if(mapState.collectHits(mapState.overlay, (route!=null)?route.traffic:null, x, y, items))
		{
			return items;
		}
		
		if(routeItems!=null && showRouteItems)
		{
			/*
			 * Show all points on route within tolerance
			 */
			for(int i=0; i<routeItems.size(); ++i)
			{
				RouteItem item=routeItems.getItem(i);
				GeoPoint pt=item.location;
				
				// Hit test is strictly below 35 squared pixels, within about 5.9 pixels of the
				// cursor.
				if(pt!=null && mapState.distanceSquaredTo(x, y, pt)<CURSOR_RADIUS_SQUARED)
				{
					items.addElement(item);
				}
			}
		}
		
		if(Settings.showFavourites)
		{
			/*
			 * Show destination list
			 */
			DestinationStore destinations=FavouritesScreen.destinations;
			for(int i=0; i<destinations.count(); ++i)
			{
				RouteItem item=destinations.getDestination(i);
				GeoPoint pt=item.location;
				
				if(pt!=null && mapState.distanceSquaredTo(x, y, pt)<CURSOR_RADIUS_SQUARED)
				{
					// Later layers skip items already in the list; the current position is always
					// added as a new item.
					if(!items.contains(item))
						items.addElement(item);
				}
			}
		}
		
		/*
		 * Collect incidents/alerts/warnings
		 */
		PoiGroup incidents=RouteNavigator.cameraPois;
		if(incidents!=null && showOverlays)
		{
			for(int i=0; i<incidents.size(); ++i)
			{
				RouteItem item=incidents.getItem(i);
				GeoPoint pt=item.location;
				
				if(pt!=null && mapState.distanceSquaredTo(x, y, pt)<CURSOR_RADIUS_SQUARED)
				{
					if(!items.contains(item))
						items.addElement(item);
				}
			}
		}
		
		if(selectedItem!=null && mapState.distanceSquaredTo(x, y, selectedItem.location)<CURSOR_RADIUS_SQUARED)
		{
			if(!items.contains(selectedItem))
				items.addElement(selectedItem);
		}
		
		CompassBar pos=Lightpilot.locator.position;
		if(mapState.distanceSquaredTo(x, y, pos)<CURSOR_RADIUS_SQUARED)
		{
			items.addElement(new RouteItem((byte)3, "Nuvarande position", null, pos));
		}
		
		return items;
	}
	
	/**
	 * Scale limits of the map layer shown, from the tile server's layers (013's TiledMapScreen).
	 */
	public static int layerScale=0;
	public static int layerLimit=0;
}

/*
 * Displays a scrollable, zoomable tiled map, drawing over it the route, search results,
 * favourites, traffic messages, the GPS marker, a selection popup and a scale bar. The map
 * position is a Mercator world-pixel centre (centerX/centerY) at the current scale. Key input
 * moves targetX/targetY under stateLock, and the synchronized paint copies the target into the
 * centre. Server tiles arrive through onData, wait in pendingResponses, and move into the tile
 * cache at the start of paint. Paint then requests any tiles still missing and prunes the cache to
 * maxTiles. Nothing is drawn until setCenter has set ready.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteNode;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.TypedCoord;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.MapSegment;
import se.pridatra.lp.util.TrafficMessageList;
import se.pridatra.lp.util.RoadWarning;
import se.pridatra.lp.util.Pointer;
import se.pridatra.lp.widget.ListItem;

public class TiledMapScreen extends MapScreen implements Runnable
{
	/**
	 * Tile request in flight. While it is non-null, paint asks for no more tiles and shows the
	 * loading text; onEvent and cancelRequest set it back to null.
	 */
	private ServerRequest request=null;
	/**
	 * Tiles delivered by onData and not yet shown; paint drains this queue into tiles before
	 * drawing.
	 */
	private Vector pendingResponses=new Vector();
	/**
	 * Tile cache. Paint draws only the tiles whose scale equals the current scale and trims the
	 * cache to maxTiles after each frame.
	 */
	private Vector tiles=new Vector();
	private int maxTiles=20;
	private boolean showCursor=true;
	private RouteItem target=null;
	/**
	 * Scroll distance per key event: starts at 1 and grows by 1 on each key repeat, up to 15.
	 */
	private int scrollStep=1;

	private int mapHeight=0;

	private SearchPositionScreen searchScreen=null;
	private boolean firstKey=true;
	/**
	 * Set by cancelRequest so that the 1003 error for the cancelled tile request is swallowed once
	 * in onEvent.
	 */
	private boolean ignoreLoadError=false;
	/**
	 * Set after a failed tile load. While it is true, paint stops requesting tiles; recentring and
	 * layer changes clear it.
	 */
	private boolean needsRefresh=false;
	private String copyright=null;

	private String lastMapName=null;
	private String infoUrl=null;

	private RoadWarning[] roadWarnings=null;

	/**
	 * Duration of the last paint in milliseconds.
	 */
	private int paintTime=10;
	private int spareCounter=0;
	private int spareIndex=0;
	/**
	 * Becomes true on the first setCenter. Until then paint returns at once and onCode ignores
	 * most commands.
	 */
	private boolean ready=false;

	/**
	 * Current zoom. projectX gives degrees*scale/100 world pixels, so doubling the scale doubles
	 * all map distances.
	 */
	private int scale=0;
	/**
	 * World-pixel coordinates of the screen centre at the current scale; Y grows northward.
	 */
	private int centerX=0;
	private int centerY=0;
	/**
	 * Guards scale, centre and target, which key handling and paint both change.
	 */
	private Object stateLock=new Object();

	/**
	 * Centre the map should move to. scroll and follow mode change it, and paint copies it into
	 * centerX/centerY.
	 */
	private int targetX=0, targetY=0;

	/**
	 * Set while the user is scrolling; paint skips the route while it is set. The timer and
	 * command 119 clear it.
	 */
	private boolean repaintPending=false;
	private boolean moving=false;
	private boolean zoomRequested=false;

	private TrafficMessageList navState=null; 
	/**
	 * Time of the last traffic request; 0 allows the next request at once.
	 */
	private long lastRequestTime=0L;
	/**
	 * Time of the last user input. Traffic is not refreshed once five minutes pass without input.
	 */
	private long lastInputTime=0L;

	private Pointer screenPoint=new Pointer();
	private Pointer screenPoint2=new Pointer();
	/**
	 * Bitmap of screen cells already holding an icon, so overlapping icons are drawn once; see
	 * resetDrawingData and markDrawn.
	 */
	private int[] drawingData=null; 

	public TiledMapScreen(MainCanvas canvas)
	{
		super(canvas);
		this.scrolling=false;

		MapScreen.layerLimit=256;
		menuItems=new ActionCommand[10];

		// A stored scale of 0 means unset, so the default 1<<18 = 262144 is used.
		if(Settings.mapScale==0)
			Settings.mapScale=1 << 18;

		scale=Settings.mapScale;

		// The short values are the command codes that onCode dispatches on. Slots 7 to 9 are
		// filled by applyLayer, and slot 5 is left empty.
		menuItems[0]=ActionCommand.create("Välj",(short)22,1,true,Command.OK);
		menuItems[1]=ActionCommand.create("Zoom",(short)21,2);
		menuItems[2]=ActionCommand.create("Visa",(short)41,3);
		// Entries 3 and 4 are enabled in opposite states, and setGpsMode keeps them that way when
		// follow mode changes.
		menuItems[3]=ActionCommand.create("Visa nuv. pos.",(short)503,3,!followMode,Command.ITEM);
		menuItems[4]=ActionCommand.create("Bilföljning av",(short)70,3,followMode,Command.ITEM);
		menuItems[6]=ActionCommand.create("Sök position",(short)48,3);
		
		this.initLayout();
		// Must run after the menu array exists, because applyLayer reads and replaces slots 7 to
		// 9.
		applyLayer(Settings.mapLayer);
	}

	public void layout()
	{
		// The map sits below a 26-pixel top strip; paint uses the same 26 as its top offset.
		this.mapHeight=this.height-26;
		// Allows three screens' worth of 100-pixel tile cells. Example: on a 240x320 screen,
		// mapHeight is 294, giving (1+2)*(1+2)*3 = 27 tiles.
		this.maxTiles=(1+mapHeight/100)*(1+width/100)*3;
	}

	public void onShow()
	{
		// Resets the idle timer and the scroll and selection state, so the screen reopens at rest
		// with the cursor hidden.
		this.lastInputTime=System.currentTimeMillis();
		this.firstKey=true;
		this.pointerSelecting=false;
		this.repaintPending=false;
		this.moving=false;
		this.showCursor=false;
		Lightpilot.getView(2);
	}

	private void initLayout()
	{
	}

	public void shutdown()
	{
		// Saves the current centre and scale into Settings. A failure is logged and not thrown, so
		// shutdown can continue.
		try
		{
			GeoPoint p=this.getCenter();
			Settings.mapScale=scale;
			Settings.mapLatitude=p.latitude;
			Settings.mapLongitude=p.longitude;
		}
		catch(Throwable t)
		{
			Lightpilot.logError("TiledMapFrame.shutdown",t);
		}
	}

	public int getZoom()
	{
		 return this.scale;
	}

	public void deselect(RouteItem d)
	{
		// Clears the target only when it is the same instance that is being deselected.
		if(d==target)
		{
			target=null;
		}
	}

	public void selectItem(RouteItem d,boolean center)
	{
		this.target=d;
		// Mode 1 marks a single selected item. Follow mode is switched off so the GPS position
		// does not pull the map away.
		this.mode=1;
		setGpsMode(false,true);

		if(center)
		{
			Lightpilot.navigateTo(3,false);
			this.setCenter(d.location,this.scale);
		}
	}

	public void showRoute(Route route)
	{
		this.target=route.destination;
		this.routeItems=route.cache;
		// In mode 3, paint reloads routeItems from the active route's cache on every frame.
		this.mode=3;
		needsRefresh=false;
		
		setGpsMode(false,true);
		Lightpilot.navigateTo(3,false);
		BoundingBox b=route.bounds;
		// The route bounds' zoom is snapped by getZoomFor to a power-of-two step from the current
		// scale.
		setCenter(b.getCenter(),getZoomFor(b.computeZoom(this.width,this.mapHeight,20,2270000)));		
	}

	public void showItemList(PoiGroup routeItems)
	{
		this.routeItems=routeItems;
		this.showRouteItems=true;
		this.needsRefresh=false;

		Lightpilot.navigateTo(3,false);
		// Mode 2 shows a list of items, fitted to their bounding box.
		this.mode=2;
		setGpsMode(false,true);

		BoundingBox b=routeItems.getBounds();
		int zoom=getZoomFor(b.computeZoom(width,mapHeight,20,2270000));
		this.setCenter(b.getCenter(),zoom);
	}

	/**
	 * Sets map to show region specified by 'box'.
	 */
	public void showSelection(BoundingBox box,RouteItem d)
	{
		Lightpilot.navigateTo(3,false);
		this.mode=1;
		this.needsRefresh=false;
		setGpsMode(false,true);

		this.target=d;

		// The 20 and 2270000 passed to computeZoom are the same values that showRoute and
		// showItemList use.
		int zoom=getZoomFor(box.computeZoom(width,mapHeight,20,2270000));

		this.setCenter(box.getCenter(),zoom);
	}

	private int getZoomFor(int lmpRange)
	{
		// Steps from the current scale by factors of two. The result is the largest scale*2^k not
		// above lmpRange, unless the two differ by less than 5 percent. Example: scale 262144 and
		// lmpRange 600000 doubles to 1048576, then halves back to 524288.
		int newScale=this.scale;
		int ratio=scaleRatio(lmpRange,this.scale);
		if(ratio>=5)
		{
			while(newScale<lmpRange)
				newScale*=2;
			while(newScale>lmpRange)
				newScale/=2;
		}
		else
			newScale=this.scale;
		return newScale;
	}

	public void onData(int seq,Object result)
	{
		// Sequence 32 carries a tile answer as an 11-element array in fixed order. Sequence 10
		// carries a traffic list, and sequence 2 clears the dialog.
		if(seq==32)
		{
			lastRequestTime=0;

			if(result==null)
			{
				// A null tile answer ends the request with nothing to add and triggers a redraw.
				request=null;
				this.updateDisplay(false);
			}
			else
			{
				Object[] res=(Object[])result;

				int layers=((Integer)res[0]).intValue();

				boolean hasGps=((Boolean)res[1]).booleanValue();
				this.copyright=(String)res[2];
				int seconds=((Integer)res[3]).intValue();
				String title=(String)res[4];
				String mapName=(String)res[5];
				String footer=(String)res[6];
				String message=(String)res[7];
				String url=(String)res[8];
				RoadWarning[] warnings=(RoadWarning[])res[9];
				MapSegment tile=(MapSegment)res[10];

				this.roadWarnings=warnings;

				if(followMode)
				{
					if(!hasGps)
						this.setGpsMode(false,true);
				}

				// A tile at a different scale is adopted as the new scale only before the first
				// setCenter; after that, paint ignores such tiles.
				if(tile.scale!=scale)
				{
					if(!this.isReady())
					{
						scale=tile.scale;
						Settings.mapScale=scale;
					}
				}

				applyLayer(layers);

				if(mapName!=null)
				{
					// The info dialog is shown when the map name changes, or every time when
					// seconds is -1. A positive seconds value schedules the dialog at seconds*1000
					// ms.
					if(!mapName.equals(lastMapName) || seconds==-1)
					{
						this.lastMapName=mapName;

						DialogScreen f;

						if(message!=null)
						{
							f=new ConfirmDialog(title,mapName,footer,message,this,(short)-1,(short)45,(short)-1,null);
							infoUrl=url;
						}
						else
						{
							f=new MessageDialog(title,mapName,null);
						}

						int minimumTime=seconds;
						if(minimumTime>0)
							f.scheduleAt(minimumTime*1000);
						Lightpilot.showDialog(f);
					}
				}

				// The tile is queued rather than added to tiles, so the cache is changed inside
				// the synchronized paint and not from this callback.
				this.pendingResponses.addElement(tile);
				this.updateDisplay(false);
				Thread.yield();
			}
		}
		else if(seq==2)
			Lightpilot.clearDialog();
		else if(seq==10)
		{
			// Resetting lastRequestTime lets requestTraffic ask again as soon as the rules there
			// allow.
			this.navState=(TrafficMessageList)result;
			this.lastRequestTime=0;
		}
		this.updateDisplay(false);
	}

	public void onEvent(int seq,int error,Object info)
	{
		if(seq==32)
		{
			// Any tile request event ends the request. A load error sets needsRefresh, which stops
			// automatic re-requests, and leaves follow mode without refreshing commands.
			request=null;

			if(this.ignoreLoadError && error==1003)
			{
				ignoreLoadError=false;
				return;
			}
			needsRefresh=true;
			setGpsMode(false,false);
		}

		// Every event, including tile errors, is passed on to the global command dispatcher.
		Lightpilot.dispatchCommand(error,info);
	}

	public void centerAt(int newScale)
	{
		// Recentres only when the new scale differs by more than 5 percent. The open request is
		// cancelled because it was made for the old scale.
		if(this.scaleRatio(this.getZoom(),newScale)>5)
		{
			GeoPoint p=getTargetPoint(newScale);
			if(moving)
				setGpsMode(false,true);
			this.cancelRequest();
			this.pointerSelecting=false;
			this.setCenter(p,newScale);
			needsRefresh=false;

		}
		else
			this.pointerSelecting=false;
	}

	private void cancelRequest()
	{
		if(request!=null)
		{
			// Marks the request so that its error event is ignored once in onEvent.
			ignoreLoadError=true;
			request.cancel();
			// 012's ServerRequest reports 1003 for the cancelled request, which clears the flag.
			request=null;
		}
	}

	public void followPosition()
	{
		// When not following and a saved position exists (either coordinate nonzero), returns to
		// it in mode 1. Otherwise it centres on the GPS fix in mode 0.
		if(!followMode && (Settings.mapLatitude!=0 || Settings.mapLongitude!=0))
		{
			this.mode=1;
			setCenter(new GeoPoint(Settings.mapLatitude,Settings.mapLongitude),this.getZoom());
		}
		else
		{
			this.mode=0;
			setCenter(Lightpilot.locator.position,this.getZoom());
		}
		setGpsMode(followMode,false);
	}

	/**
	 * Centers on given gps coordinates.
	 */
	private void setCenter(GeoPoint p,int newScale)
	{
		// Settings are written before the lock is taken, so the saved position always matches the
		// latest call.
		Settings.mapScale=newScale;
		Settings.mapLatitude=p.latitude;
		Settings.mapLongitude=p.longitude;
		synchronized(stateLock)
		{
			this.scale=newScale;
			this.centerX=projectX(p.longitude,scale);
			// Y is clamped to ±80° latitude. Setting the target equal to the centre drops any
			// scroll still pending.
			this.centerY=clampScroll(projectY(p.latitude,scale));
			targetX=centerX;
			targetY=centerY;
			this.ready=true;
		}
		this.updateDisplay(false);
	}

	private void requestTraffic(BoundingBox bounds,boolean isMoving)
	{
		if(Settings.trafficFlags!=0)
		{
			// Returns early when the current list still matches the flags, is fresh and covers the
			// view.
			if(navState!=null && navState.applyFlags(Settings.trafficFlags) && navState.isFresh() && navState.getBounds().overlaps(bounds))
				return;

			if(!isMoving)
			{
				long now=System.currentTimeMillis();

				// Traffic stops refreshing after five minutes without input, and no request is
				// made while the map is moving.
				boolean noRefresh=(now-lastInputTime>5*60*1000L);

				if((this.lastRequestTime==0 || now-lastRequestTime>TrafficMessageList.MIN_VALIDITY) && !noRefresh)
				{
					lastRequestTime=now;
					// The request box reaches half a screen past every edge: from -width/2 to
					// 3*width/2, and the same vertically.
					BoundingBox b=new BoundingBox();
					b.includePoint(screenToGeo(-this.width/2,-this.mapHeight/2));
					b.includePoint(screenToGeo(this.width*3/2,this.mapHeight*3/2));

					// Uses the same latitude-corrected scale factor as fm in paint.
					int resolution=this.scale*127/NavigationUtils.cosScaledDegrees(bounds.getCenter().latitude);
					ServerRequest.createTrafficRequest(new TrafficMessageList(Settings.trafficFlags),b,resolution,this);
				}
			}
		}
		else
		{
			if(navState!=null)
			{
				navState=null;
			}
		}
	}

	/**
	 * Rounds toward negative infinity, whereas Java's / truncates toward zero. Example:
	 * floorDiv(-1,256) is (-1-255)/256 = -1, while -1/256 is 0.
	 */
	private int floorDiv(int v,int range)
	{
		if(v<0)
			v-=range-1;
		return v/range;
	}

	private Vector tileKeys(int tileRange)
	{
		Vector v=new Vector();

		// Collects the keys of all tiles that overlap the visible map rectangle. Example: with
		// centerX 1000, width 240 and range 256, x runs from 880 to 1120, so columns 3 to 4 are
		// needed.
		int x1=centerX-width/2;
		int x2=centerX+width/2;
		int y1=centerY-mapHeight/2;
		int y2=centerY+mapHeight/2;

		int tx1=floorDiv(x1,tileRange);
		int tx2=floorDiv(x2,tileRange);
		int ty1=floorDiv(y1,tileRange);
		int ty2=floorDiv(y2,tileRange);

		for(int tx=tx1;tx<=tx2;tx++)
		{
			for(int ty=ty1;ty<=ty2;ty++)
			{
				// The "column,row" form must match the key that paint builds from a cached tile,
				// or removeElement will never find it.
				String key=new StringBuffer().append("").append(tx).append(",").append(ty).toString();
				v.addElement(key);
			}
		}
		return v;
	}

	/**
	 * Drop the tiles beyond maxTiles.
	 */
	private void pruneTiles()
	{
		// After sortLocationVector orders the cache, tiles past maxTiles are released and removed
		// from the end. Nothing happens when the cache is within the limit.
		NavigationUtils.sortLocationVector(tiles,0);

		int c=tiles.size();
		int toDelete=c-maxTiles;

		for(int i=0;i<toDelete;i++)
		{
			c--;
			((MapSegment)tiles.elementAt(c)).release();
			tiles.removeElementAt(c);
		}
	}

	public int getMaxScale()
	{
		int max;
		// In follow mode the result is never below the current scale; otherwise it is the layer
		// scale.
		if(followMode)
			max=Math.max(this.getMinScale(),this.scale);
		else
			max=MapScreen.layerScale;
		return max;
	}

	private int getMinScale()
	{
		return MapScreen.layerScale;
	}

	private boolean hasSearchLayer()
	{
		// The search-result and traffic layers are drawn only above scale 1024.
		return showOverlays && RouteNavigator.cameraPois!=null && this.scale>1024;
	}

	private boolean hasCameraLayer()
	{
		return navState!=null && this.scale>1024;
	}

	public synchronized void paint(Graphics g)
	{
		long paintStart=System.currentTimeMillis();
		int top=26;
		
		if(!this.ready)
			return;
		// Moves each queued tile into the cache, working from the end so that removals leave the
		// queue empty.
		for(int i=this.pendingResponses.size()-1;i>=0;i--)
		{
			this.tiles.addElement(this.pendingResponses.elementAt(i));
			this.pendingResponses.removeElementAt(i);
		}
		CompassBar f=Lightpilot.locator.position; 
		Route r=Lightpilot.navigation.getRoute();

		synchronized(stateLock)
		{
			// In follow mode the target snaps to the GPS fix, unless the user is currently
			// scrolling.
			if(followMode && !moving)
			{
				targetX=projectX(f.longitude,this.scale);
				targetY=projectY(f.latitude,this.scale);
			}
			centerX=targetX;
			centerY=targetY;
		}

		//the screen area occupied by the map
		BoundingBox screenBox=new BoundingBox();
		screenBox.includePoint(screenToGeo(0,0));
		screenBox.includePoint(screenToGeo(this.width,this.mapHeight));

		//GeoPoint corresponding to center of screen
		GeoPoint centerPoint=this.screenToGeo(this.width/2,this.mapHeight/2);

		// Longitude is held in 1e-5 degrees. Past ±180° it wraps by 360° (for example 181° becomes
		// -179°) and the frame restarts through setCenter.
		if(Math.abs(centerPoint.longitude)>180*100000)
		{
			if(centerPoint.longitude>180*100000)
				centerPoint.longitude-=360*100000;
			else
				centerPoint.longitude+=360*100000;
			setCenter(centerPoint,this.scale);
			return;
		}

		if(this.pointerSelecting)
		{
			// While a zoom is being chosen, the cursor position freezes at the centre and serves
			// as the base for toBaseScreen.
			showCursor=false;
			this.cursorPosition=getCenter();
		}
		else if(zoomRequested)
		{
			repaintPending=false;
			moving=false;
		}

		if(this.mode==3 && r!=null)
			this.routeItems=r.cache;

		g.setClip(0,top,width,mapHeight);
		drawGrid(g);

		// super.scale holds the zoom base while a zoom is being chosen. A difference under 5
		// percent counts as the same zoom.
		boolean sameZoom=this.scaleRatio(this.getZoom(),super.scale)<5;

		int now=(int)(System.currentTimeMillis()/1000L);

		int cursorY=29;
		// Scale factor that grows with scale and is corrected for latitude; drawRoute and
		// drawScale divide by it. During selection it uses the zoom base.
		float fm=(this.pointerSelecting?super.scale:this.scale)*127/NavigationUtils.cosScaledDegrees(centerPoint.latitude)/1.1124E07f;
		// Zoom-out preview: the cached tiles are shrunk to the base scale by nearest-neighbour
		// sampling into a shared pixel buffer.
		if(this.pointerSelecting && super.scale<this.scale && !sameZoom)
		{
			//while zooming, the loaded tiles are scaled to the zoom base
			if(tiles.size()>0)
			{
				MapSegment t1=(MapSegment)tiles.elementAt(0);
				int mapWidth=t1.getSize();
								
				// Tile size at the base scale, plus 1 to avoid gaps. Example: a 256-pixel tile
				// with base 131072 and scale 262144 gives 129.
				int sx=1+mapWidth*super.scale/scale;
				int sy=1+mapWidth*super.scale/scale;

				for(int i=0;i<tiles.size();i++)
				{

					MapSegment t=(MapSegment)tiles.elementAt(i);
					if(t.scale!=scale)
						continue;
					this.toBaseScreen(screenPoint,t.getCenter());
					int x=screenPoint.x;
					int y=screenPoint.y;

					Image img=t.image;
					int cnt=img.getHeight();
					int w=img.getWidth();
					int mx=x-sx/2;
					int my=top+y-sy/2;
					int[] img2=VectorMapView.ensureBuffer(cnt*w);

					// When no buffer is available, a green block stands in for the tile.
					if(img2==null)
					{
						g.setColor(0x00ff00);
						g.fillRect(mx,my,sx,sy);
					}
					else if(mx>-sx && my>top-sy)
					{
						img.getRGB(img2,0,w,0,0,w,cnt);
						int loc=0;

						// Output row j samples source row j*cnt/sy, and e steps by w per output
						// pixel to pick source columns. The result is written into the front of
						// the same buffer it reads from.
						for(int j=0;j<sy;j++)
						{
							int ofy=(j*cnt/sy*w);
							int e=-1;
							for(int k=0;k<sx;k++)
							{
								e+=w;
								int ofx=ofy+e/sx;
								img2[loc]=img2[ofx];
								loc++;
							}
						}

						g.drawRGB(img2,0,sx,mx,my,sx,sy,false);
					}
					// Records the time in seconds, set on every tile drawn.
					t.lastUsed=now;    			
				}
			}
			this.toBaseScreen(screenPoint,f);
			drawGpsMarker(g,f.bearing,screenPoint.x,top+screenPoint.y);
		}
		else
		{
			Vector keys=null;
			int range=0;
			boolean g2=false;

			// Normal path: each cached tile at this scale whose key is still listed is drawn and
			// its key removed, so keys ends up holding only the missing tiles.
			for(int i=0;i<tiles.size();i++)
			{
				MapSegment t=(MapSegment)tiles.elementAt(i);
				if(t.scale!=scale)
					continue;

				if(keys==null)
				{
					range=t.getSize();
					keys=tileKeys(range);
				}
				Image img=t.image;
				String key=new StringBuffer().append("").append(t.column).append(",").append(t.row).toString();
				if(keys.removeElement(key))
				{
					// column*range is the tile's left world x and row*range its bottom world y,
					// hence the BOTTOM|LEFT anchor. Example: column 3, range 256, centerX 1000 and
					// width 240 give sx = -112.
					int sx=range*t.column-centerX+this.width/2;
					int sy=centerY-t.row*range+this.mapHeight/2;
					g.drawImage(img,sx,top+sy,Graphics.BOTTOM|Graphics.LEFT);
					t.lastUsed=now;
					// Records whether any visible tile carries traffic, which decides below
					// whether traffic is fetched.
					g2|=t.hasTraffic;
				}
			}

			// Tiles are requested only when nothing is in flight, no load error is pending, no
			// zoom is being chosen and the app was recently active.
			if(this.request==null && !needsRefresh && !pointerSelecting && Lightpilot.isRecentlyActive())
			{
				if(keys==null || keys.size()!=0)
				{
					// In follow mode, when tiles are missing above the layer scale, the map first
					// zooms out to the layer scale and repaints instead of requesting.
					if(followMode)
					{
						int minScale=this.getMinScale();
						if(minScale<scale)
						{
							this.centerAt(minScale);

							//force another repaint
							this.updateDisplay(false);
							return;
						}
					}
				}

				// With no cached tile at this scale, keys is null and the whole view is requested;
				// otherwise only the missing keys are.
				if(keys==null)
					request=ServerRequest.createTilesRequest(this.getCenter(),scale,false,this.width,this.mapHeight,keys,followMode,f.speed,this);
				else if(keys.size()!=0)
					request=ServerRequest.createTilesRequest(this.getCenter(),scale,false,this.width,this.mapHeight,keys,followMode,f.speed,this);
			}

			// Traffic is handled only while no tile request is in flight. When no drawn tile
			// carries traffic, the list is dropped.
			if(request==null)
			{
				if(g2)
					requestTraffic(screenBox,moving);
				else
				{
					if(navState!=null)
					{
						navState=null;
					}
				}
			}

			if(this.copyright!=null)
				if(request==null)
					ListScreen.selectedStyle.drawOutlinedText(g,"©"+this.copyright,true,this.width/2,top+this.mapHeight-ListScreen.selectedStyle.lineHeight,2,3);

			boolean drawRoute=!this.repaintPending;

			boolean drawWayPoints=true;

			// Every drawing pass adds the items lying within isNearCenter of the screen centre;
			// these fill the popup.
			Vector itemsAtMouse=new Vector();

			if(r!=null && drawRoute)
				drawRoute(g,0,top,r,screenBox,Skin.palette[73],fm);

			if(hasSearchLayer())
			{
				drawItems(g,0,top,screenBox,drawWayPoints,RouteNavigator.cameraPois,itemsAtMouse);
			}

			if(Settings.showFavourites && FavouritesScreen.destinations!=null)
			{
				drawDestinations(g,0,top,screenBox,true,FavouritesScreen.destinations,itemsAtMouse);
			}

			if(showRouteItems)
			{
				if(routeItems!=null)
					drawItems(g,0,top,screenBox,drawWayPoints,routeItems,itemsAtMouse);
			}

			if(hasCameraLayer())
			{
				drawCameras(g,0,top,screenBox,drawWayPoints,navState,itemsAtMouse);
			}

			// The target is drawn with its name to the right, and added to the popup list once
			// when it sits near the centre.
			if(target!=null)
			{
				this.toScreen(target.location,screenPoint2);
				if(screenPoint2.isInside())
				{
					target.paint(g,screenPoint2.x,top+screenPoint2.y,Graphics.HCENTER | Graphics.VCENTER);
					ListScreen.selectedStyle.drawOutlinedText(g,target.getName(),false,screenPoint2.x+9,top+screenPoint2.y-ListScreen.selectedStyle.lineHeight/2+1,81,82);

					if(isNearCenter(screenPoint2))
						if(!itemsAtMouse.contains(target))
							itemsAtMouse.addElement(target);
				}
			}

			this.toScreen(f,screenPoint2);
			if(screenPoint2.isInside())
			{
				drawGpsMarker(g,f.bearing,screenPoint2.x,top+screenPoint2.y);
				if(isNearCenter(screenPoint2))
					itemsAtMouse.addElement(new RouteItem((byte)3,"Nuvarande position",null,f));
			}
			else
				setGpsMode(false,true);

			// Zoom-in preview: a double blue frame marks the area the new scale will cover.
			// Example: a base of twice the scale gives a frame half the screen size.
			if(this.pointerSelecting && !sameZoom)
			{	    		
				int zw=this.width*this.scale/super.scale;
				int zh=this.mapHeight*this.scale/super.scale;

				this.toBaseScreen(screenPoint,this.cursorPosition);
				g.setColor(0xff);
				g.drawRect(screenPoint.x-zw/2,top+screenPoint.y-zh/2,zw,zh);
				g.drawRect(screenPoint.x-zw/2-1,top+screenPoint.y-zh/2-1,zw+2,zh+2);
			}

			//marker for automatic gps panning on map
			if(followMode)
			{
				//draw buttons at upper right
				int sx=this.width-22-5;

				if(!MainCanvas.isPortrait())
					sx-=NavigationUtils.loadImage("/corner_lr_cross.png").getWidth();

				int sy=31;

				g.setColor(0xffffff);
				g.fillRect(sx,sy,22,20);
				g.setColor(0);
				g.drawRect(sx,sy,22,20);
				NavigationUtils.drawSpriteByName(g,"/icons.png",2,16,0,sx+11,sy+10+4,Graphics.HCENTER | Graphics.VCENTER);
			}

			if(showCursor && itemsAtMouse.size()>0)
			{	    		
				drawPopup(g,itemsAtMouse,this.width/2,this.mapHeight/2+top);
			}

			if(this.request!=null)
			{
				ListScreen.selectedStyle.drawOutlinedText(g,"Hämtar karta...",true,this.width/2,26+this.mapHeight-ListScreen.selectedStyle.lineHeight,2,3);
			}

			if(showCursor)
			{	    		
				int sx=this.width/2;    			
				int sy=this.mapHeight/2;
				g.drawImage(NavigationUtils.loadImage(itemsAtMouse.size()>0?"/mapCursorMarked.png":"/mapCursor.png"),sx,sy+top,Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		g.setClip(0,0,width,height);
		drawScale(g,this.mapHeight+top,cursorY,fm,Settings.useImperialUnits);
		// Trimmed after drawing, so every tile used in this frame has already been stamped.
		this.pruneTiles();

		super.paint(g);

		paintTime=(int)(System.currentTimeMillis()-paintStart);

		// While a request is in flight, waits 10 ms after painting so other threads can run.
		if(Lightpilot.platform!=null && request!=null)
		{
			try
			{
				Thread.sleep(10);
			}
			catch(Exception e)
			{
			}
		}
	}

	private void drawPopup(Graphics g,Vector itemsAtMouse,int x,int y)
	{
		//draw popup if there are any waypoints/cams near cursor

		int maxWidth=2*width/3;

		Vector popupText=new Vector();
		int cnt=itemsAtMouse.size();
		TextPainter font=ListScreen.defaultStyle;
		int popupWidth=0;
		int popupHeight=Math.max(font.lineHeight,18);
		boolean overflow=false;
		for(int j=0;j<cnt;j++)
		{
			// Shows at most three entries plus "..." when there are more than four. Exactly four
			// items are all shown.
			if(j==3 && cnt>4)
			{
				popupText.addElement("...");
				overflow=true;
				break;
			}
			else
			{
				String txt=ListScreen.defaultStyle.truncateToWidth(itemsAtMouse.elementAt(j).toString(),maxWidth);
				popupWidth=Math.max(popupWidth,font.measureWidth(txt));
				popupText.addElement(txt);
			}
		}

		int border=3;
		// The extra 25 pixels leave room for the 16+3-pixel icon and the borders.
		popupWidth+=25;

		cnt=popupText.size();

		int cornerRadius=8;
		int triangleWidth=12;

		int left=x-popupWidth/2;
		int width=popupWidth;
		int height=popupHeight*cnt+border;
		// The box sits 22 pixels above (x,y), with a triangle pointing down to it. The triangle's
		// base is centred 10 pixels left of the box centre.
		int top=y-height-22;
		int bottom=top+height;
		int centerX=left+width/2;
		int middle=centerX-10;

		//popup frame
		g.setColor(Skin.palette[2]);
		g.fillRoundRect(left,top,width,height,cornerRadius,cornerRadius);

		g.setColor(Skin.palette[3]);
		g.drawRoundRect(left,top,width,height,cornerRadius,cornerRadius);

		g.setColor(Skin.palette[2]);
		g.fillTriangle(x,y,middle-triangleWidth/2,bottom,middle+triangleWidth/2,bottom);

		g.setColor(Skin.palette[3]);
		g.drawLine(x,y,middle-triangleWidth/2,bottom);
		g.drawLine(x,y,middle+triangleWidth/2,bottom);

		for(int j=0;j<popupText.size();j++)
		{
			int popupX=left+border;
			int popupY=top+border+popupHeight*j;

			// The last line is the "..." marker when there is overflow and gets no icon; every
			// other entry is painted as a ListItem.
			if(j<popupText.size()-1 || !overflow)
			{
				ListItem w=(ListItem)itemsAtMouse.elementAt(j);
				w.paint(g,popupX,popupY+popupHeight/2-2,Graphics.VCENTER | Graphics.LEFT);
			}
			popupX+=16+3;
			font.drawText(g,(String)popupText.elementAt(j),popupX,popupY+(popupHeight-font.lineHeight)/2);
		}
	}

	private void drawGrid(Graphics g)
	{
		// Draws a checkerboard of 8-pixel squares tied to the world centre, so it moves with the
		// map.
		g.setColor(0xf3f3f3);
		g.fillRect(0,26,this.width,this.mapHeight);
		g.setColor(0x00e0e0e0);    	
		int x=this.centerX;
		int y=this.centerY;
		int target=scale;

		// During a zoom preview, the centre is halved once for each doubling between the base and
		// the current scale, so the pattern follows the base scale.
		if(this.pointerSelecting)
		{
			for(int i=super.scale;i<target;i*=2)
			{
				x/=2;
				y/=2;
			}
		}
		int div=8;
		x-=width/2;
		y-=mapHeight/2;
		int ix=x/div;
		int iy=y/div;
		// The offsets line the squares up with world coordinates, and (i+b)%2 picks alternate
		// squares.
		int ox=ix*div-x-div;
		int oy=y-iy*div-div;    	
		int i,j;    	

		for(i=ix,j=ox;j<width;i++,j+=div)
		{
			for(int b=iy,a=oy;a<mapHeight;b++,a+=div)
			{
				if((i+b)%2==0)
				{
					g.fillRect(j,26+a,div,div);
				}
			}
		}
	}

	private void drawRoute(Graphics g,int sx,int sy,Route r,BoundingBox screenBox,int color,float fm)
	{
		g.setColor(color);
		Pointer p1=new Pointer();
		Pointer p2=new Pointer();

		// The screen box is widened by 2000 and 6000 in its own coordinate units, so that segments
		// leading just off screen are still drawn.
		BoundingBox b=new BoundingBox(screenBox.minX-2000,
				screenBox.minY-6000,
				screenBox.maxX+2000,
				screenBox.maxY+6000);
		//minimum distance between drawn route nodes
		int arrowWidth=(int)(2/fm);
		// p2 starts at node 0 and always holds the previous drawn node; p1 and p2 are swapped to
		// reuse the two Pointer objects.
		this.toScreen(r.getNode(0),p2);
		int m=-1000;
		for(int i=1;i<r.getNodeCount();i++)
		{
			RouteNode node=r.getNode(i);
			if(b.containsPoint(node))
			{
				if(node.cumulativeDistance>m)
				{
					m=node.cumulativeDistance+arrowWidth;

					this.toScreen(node,p1);

					// Skips segments whose ends land on the same screen point.
					if(p1.differsFrom(p2))
					{
						NavigationUtils.drawThickLine(g,sx+p1.x,sy+p1.y,sx+p2.x,sy+p2.y);
					}
					Pointer tmp=p1;
					p1=p2;
					p2=tmp;
				}
			}
		}
	}

	private boolean isNearCenter(Pointer p)
	{
		int x=p.x-this.width/2;
		int y=p.y-this.mapHeight/2;
		// A squared distance under 45 means within about 6.7 pixels of the map centre.
		return x*x+y*y<45;
	}

	/**
	 * Draw items in given list and collect the ones near the cursor.
	 */
	private void drawItems(Graphics g,int startX,int startY,BoundingBox bounds,boolean drawImages,PoiGroup destinations,Vector itemsAtMouse)
	{
		// Icons are thinned by 5-pixel cells. An item is collected for the popup when it is near
		// the centre, even if its icon was not drawn.
		resetDrawingData(5);
		for(int i=0;i<destinations.size();i++)
		{
			RouteItem d=destinations.getItem(i);
			GeoPoint p=d.location;
			if(p!=null && bounds.containsPoint(p))
			{
				this.toScreen(p,screenPoint);
				if(drawImages)
				{
					if(screenPoint.isInside() && markDrawn(screenPoint,5))
						d.paint(g,startX+screenPoint.x,startY+screenPoint.y,Graphics.HCENTER | Graphics.VCENTER);
				}
				if(isNearCenter(screenPoint))
				{
					if(!itemsAtMouse.contains(d))
						itemsAtMouse.addElement(d);
				}
			}
		}
	}
	
	private void drawDestinations(Graphics g,int startX,int startY,BoundingBox bounds,boolean drawImages,DestinationStore destinations,Vector itemsAtMouse)
	{
		// Same as drawItems, but reads a DestinationStore.
		resetDrawingData(5);
		for(int i=0;i<destinations.count();i++)
		{
			RouteItem d=destinations.getDestination(i);
			GeoPoint p=d.location;
			if(p!=null && bounds.containsPoint(p))
			{
				this.toScreen(p,screenPoint);
				if(drawImages)
				{
					if(screenPoint.isInside() && markDrawn(screenPoint,5))
						d.paint(g,startX+screenPoint.x,startY+screenPoint.y,Graphics.HCENTER | Graphics.VCENTER);
				}
				if(isNearCenter(screenPoint))
				{
					if(!itemsAtMouse.contains(d))
						itemsAtMouse.addElement(d);
				}
			}
		}
	}
	
	private void drawCameras(Graphics g,int startX,int startY,BoundingBox bounds,boolean drawIcons,TrafficMessageList n,Vector itemsAtMouse)
	{
		// Point messages are thinned by 10-pixel cells. An area message that overlaps the view is
		// drawn as a boxed icon at the fixed upper-left corner.
		resetDrawingData(10);
		
		for(int i=0;i<n.size();i++)
		{
			TrafficMessage cam=n.getMessage(i);

			if(cam.isAreaType())
			{
				if(bounds.overlaps(cam.area))
				{
					g.setColor(0xffffff);
					g.fillRect(startX+5,startY+5,22,20);
					g.setColor(0);
					g.drawRect(startX+5,startY+5,22,20);
					cam.paint(g,startX+5+11,startY+5+10,Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			else
			{
				TypedCoord[] points=cam.points;
				boolean added=false;

				for(int j=0;j<points.length;j++)
				{
					if(bounds.containsPoint(points[j]))
					{
						this.toScreen(points[j],screenPoint);
						if(drawIcons)
						{
							if(screenPoint.isInside() && markDrawn(screenPoint,10))
							{
								cam.paint(g,startX+screenPoint.x,startY+screenPoint.y,Graphics.HCENTER | Graphics.VCENTER);
							}
						}
						// Each point message enters the popup list at most once per call, even
						// when several of its points are near the centre.
						if(!added && isNearCenter(screenPoint))
						{
							added=true;
							itemsAtMouse.addElement(cam);
						}
					}
				}
			}
		}		
	}
	
	private void resetDrawingData(int iconSize)
	{
		int bitsPerChar=31;
		// 31 bits are used per int. Example: width 240, mapHeight 294 and icon size 5 give 59 rows
		// times 2 ints, or 118.
		int size=(1+this.mapHeight/iconSize)*(1+(1+this.width/iconSize)/bitsPerChar);

		// The array is reused when it is large enough, and only its first size entries are zeroed.
		if(drawingData==null || drawingData.length<size)
		{
			drawingData=null;
			drawingData=new int[size];
		}

		for(int i=0;i<size;i++)
			drawingData[i]=0;

	}
	
	private boolean markDrawn(Pointer p,int iconSize)
	{
		int bitsPerChar=31;
		// Screen positions are shifted by the centre modulo iconSize, so cells stay fixed to the
		// world while scrolling. The row stride is width/iconSize cells.
		int b=(this.centerX%iconSize+p.x)/iconSize+(iconSize-this.centerY%iconSize+p.y)/iconSize*this.width/iconSize;
		int intIndex=b/bitsPerChar;        		
		// Shift binds lower than minus, so this is 1<<(b mod 31), a bit between 0 and 30.
		int bIndex=1<<b-intIndex*bitsPerChar;

		boolean draw=false;

		try
		{
			if((drawingData[intIndex] & bIndex)==0)
			{
				draw=true;
				drawingData[intIndex]|=bIndex;
			}
		}
		catch(Exception e)
		{
			// An out-of-range cell prints its indices and returns false, so that icon is skipped.
			System.out.println("intIndex="+intIndex+" bIndex="+bIndex+" b="+b+" drawingData.length="+drawingData.length);
		}
		
		return draw;
	}     

	public boolean collectNear(TrafficMessageList navState,TrafficMessageList routeNavState,int mouseX,int mouseY,Vector v)
	{
		// Checks both the current traffic list and the route's list, and adds point messages
		// within squared distance 50 of the given point into v, with no duplicates.
		boolean added=false;

		if(navState!=null)
			added=collectCamerasNear(navState,mouseX,mouseY,v,added);

		if(routeNavState!=null)
			added=collectCamerasNear(routeNavState,mouseX,mouseY,v,added);

		return added;
	}

	private boolean collectCamerasNear(TrafficMessageList navState,int mouseX,int mouseY,Vector v,boolean added)
	{
		Pointer s=new Pointer();
		for(int i=0;i<navState.size();i++)
		{
			TrafficMessage cam=navState.getMessage(i);
			if(!cam.isAreaType())
			{
				// Area messages are ignored. Each on-screen point of a message is tested until the
				// message has been added.
				if(!added && !v.contains(cam))
				{
					TypedCoord[] pos=cam.points;
					for(int j=0;j<pos.length;j++)
					{
						toScreen(pos[j],s);
						if(s.isInside())
						{
							if(!v.contains(cam))
							{
								if((s.x-mouseX)*(s.x-mouseX)+(s.y-mouseY)*(s.y-mouseY)<50)
									v.addElement(cam);
							}
						}
					}
				}
			}
		}

		return added;
	}

	private static double lnSeries(double x)
	{
		int numtimes = 0;
		double products = 0;

		// Called only with 0 < x < 1. It doubles x until it exceeds 1 and then backs off one step,
		// leaving x in (0.5,1] and numtimes equal to the number of halvings applied.
		if (!(x > 0.0))
			return Double.NaN;

		while (x <= 1.0 && x > 0.0)
		{
			x *= 2.0;
			numtimes++;
		}
		x /= 2.0;
		numtimes--;

		// Sums 2*atanh((x-1)/(x+1)) over the odd n below 50, then subtracts ln 2 once per halving.
		// Example: 0.3 becomes 0.6 with numtimes 1, giving ln 0.6 - ln 2.
		double n=1, xx=(x-1.0)/(x+1.0);
		double term=xx;
		double xpow=xx*xx;

		while (n<50)
		{
			products+=term/n;
			term*=xpow;
			n+=2;
		}
		products*=2.0;
		for (int i=0;i<numtimes;i++)
			products+=-0.69314718055994529;          

		return products;
	}

	/**
	 * Returns NaN for non-positive input and 0 for 1. Inputs above 1 use ln(x) = -ln(1/x), so the
	 * series always sees x < 1.
	 */
	public static double ln(double x)
	{
		if (!(x > 0.0))
			return Double.NaN;
		else if (x == 1.0)
			return 0.0;
		else if (x > 1.0)
		{
			x = 1 / x;
			return -lnSeries(x);
		}
		else
			return lnSeries(x);
	}

	/**
	 * Taylor series 1 + x + ... + x^48/48!. A negative argument is evaluated as a positive one and
	 * the result inverted.
	 */
	public static double exp(double x)
	{
		double stor;
		long n;
		double products=0;
		boolean negative;

		if (x==0.0)
			return 1.0;
		stor=1.0;
		n = 1;
		products=1.0;
		negative=(x < 0.0);
		if (negative)
			x =-x;

		stor=x/n;

		n=2;
		while (n<50)   
		{
			products+=stor;
			stor=(stor*x)/n;
			n++;
		}

		if (negative)
			return 1/products;
		else
			return products;
	}   

	/**
	 * Longitude is in 1e-5 degrees, and long arithmetic avoids overflow. Example: 1800000 (18°) at
	 * scale 262144 gives 47185.
	 */
	private int projectX(int longitude,int s)
	{
		return (int)((long)longitude*(long)s/10000000L);
	}
	
	/**
	 * Mercator y = ln((1+sinφ)/cosφ), turned into degrees and multiplied by s/100, which matches
	 * the units of projectX. Example: the equator gives 0.
	 */
	private int projectY(int latitude,int s)
	{
		double sinLat=Math.sin(Math.toRadians(latitude/100000f));
		double cosLat=Math.cos(Math.toRadians(latitude/100000f));
		return (int)(Math.toDegrees(ln((1+sinLat)/cosLat))*s/100);
	}

	/**
	 * Screen y is centerY minus world y, because world y grows northward and screen y grows
	 * downward.
	 */
	private void toScreen(GeoPoint p,Pointer s)
	{
		s.reset();

		int wx=projectX(p.longitude,scale);
		int wy=projectY(p.latitude,scale);

		s.setX(wx-centerX+this.width/2,this.width);
		s.setY(centerY-wy+this.mapHeight/2,this.mapHeight);
	}  
	
	/**
	 * Projects at the zoom base around cursorPosition, for the zoom preview. cursorPosition must
	 * be set first, which paint does when a selection is active.
	 */
	private void toBaseScreen(Pointer s,GeoPoint p)
	{
		s.reset();

		int baseX=projectX(cursorPosition.longitude,super.scale);
		int baseY=projectY(cursorPosition.latitude,super.scale);
		
		int wx=projectX(p.longitude,super.scale);
		int wy=projectY(p.latitude,super.scale);

		s.setX(wx-baseX+this.width/2,this.width);
		s.setY(baseY-wy+this.mapHeight/2,this.mapHeight);
	}

	private GeoPoint screenToGeo(int x,int y)
	{
		// Inverse of the projection: longitude = wx*1e7/scale, and latitude = 2*atan(exp(y in
		// radians)) - π/2, with y = wy/(scale/100) degrees.
		int wx=x+centerX-this.width/2;
		int wy=centerY-y+this.mapHeight/2;

		int lon=(int)((long)wx*10000000L/scale);
		int lat=(int)(100000.0*Math.toDegrees(2.0*DrawUtil.atanApprox((float)exp(Math.toRadians(wy)/(scale/100f)))-Math.PI/2));

		return new GeoPoint(lat,lon);
	}

	/**
	 * Get map coordinates cursor is currently on
	 */
	private GeoPoint getCenter()
	{
		return this.screenToGeo(this.width/2,this.mapHeight/2);
	}

	/**
	 * Draws the gps position, as a square without heading or as an arrow.
	 */
	private final void drawGpsMarker(Graphics g,int heading,int x,int y)
	{
		// The marker measures 1/20 of the smaller screen side. A heading of -1 draws a two-tone
		// square; any other value draws an arrow.
		int size=Math.min(this.width,this.mapHeight)/20;
		if(heading==-1)
		{
			int half=size/2;
			g.setColor(Skin.palette[74]);
			g.fillRect(x-half,y-half,half,size);
			g.setColor(Skin.palette[75]);
			g.fillRect(x,y-half,half,size);
			g.setColor(Skin.palette[76]);
			g.drawRect(x-half,y-half,size,size);
		}
		else
		{
			// The tip lies farther out than the two side points at ±135°, and the tail lies
			// slightly behind (x,y). Sine terms are subtracted because screen y points down.
			int tipX=x+size*NavigationUtils.cosDegrees(heading)/85;
			int tipY=y-size*NavigationUtils.sinDegrees(heading)/85;
			int tailX=x-size*NavigationUtils.cosDegrees(heading)/400;
			int tailY=y+size*NavigationUtils.sinDegrees(heading)/400;
			int rightX=x+size*NavigationUtils.cosDegrees(heading+135)/127;
			int rightY=y-size*NavigationUtils.sinDegrees(heading+135)/127;
			int leftX=x+size*NavigationUtils.cosDegrees(heading-135)/127;
			int leftY=y-size*NavigationUtils.sinDegrees(heading-135)/127;
			g.setColor(Skin.palette[75]);
			g.fillTriangle(tipX,tipY,leftX,leftY,tailX,tailY);
			g.setColor(Skin.palette[74]);
			g.fillTriangle(tipX,tipY,rightX,rightY,tailX,tailY);
			g.setColor(Skin.palette[76]);
			g.drawLine(tipX,tipY,rightX,rightY);
			g.drawLine(rightX,rightY,tailX,tailY);
			g.drawLine(tailX,tailY,leftX,leftY);
			g.drawLine(leftX,leftY,tipX,tipY);
		}
	}

	public  GeoPoint getTargetPoint(int newScale)
	{
		// Uses the frozen cursor position when there is one, otherwise the current centre.
		GeoPoint p;
		if(cursorPosition==null)
			p=this.getCenter();
		else
			p=cursorPosition;
		return p;
	}
	
	/**
	 * Percentage difference of the two scales after NavigationUtils.newtonSqrt(s,12). Callers treat values
	 * below 5 as the same zoom.
	 */
	public int scaleRatio(int s1,int s2)
	{
		float a1=NavigationUtils.newtonSqrt((float)s1,12);
		float a2=NavigationUtils.newtonSqrt((float)s2,12);
		return (int)(100*Math.abs(a1-a2)/Math.min(a1,a2));
	}

	public void run()
	{
		// Queued by handleKey through callSerially, so the update runs on the display thread.
		this.updateDisplay(false);
	}

	private void setGpsMode(boolean gpsMode,boolean relayout)
	{
		// Acts only on a change of mode. Without relayout, the enabled flags change but commands
		// and the display are not refreshed.
		if(followMode!=gpsMode)
		{
			followMode=gpsMode;
			menuItems[3].enabled=!followMode;
			menuItems[4].enabled=followMode;
			if(relayout)
			{
				this.midlet.refreshCommands();
				this.updateDisplay(false);
			}
		}
	}

	private void applyLayer(int layer)
	{
		// Slot 7 gets the layer-switch command only when getLayerName returns a name. Slots 8 and
		// 9 are set only for layer 1, and all three are rebuilt only when the label changes.
		String curLabel=menuItems[7]==null?null:((Command)menuItems[7]).getLabel();
		String newLabel=getLayerName();
		
		if(!NavigationUtils.isEqualOrBothNull((Object)curLabel,(Object)newLabel))
		{
			menuItems[7]=newLabel==null?null:ActionCommand.create(newLabel,(short)120,3);
			
			if(layer==1)
			{
				menuItems[9]=ActionCommand.create("Teckenförklaring",(short)122,3);
				menuItems[8]=ActionCommand.create("Om terrängkartan",(short)36,3);
			}
			else
			{
				menuItems[9]=null;
				menuItems[8]=null; 
			}

			midlet.refreshCommands();
		}
		
		// A layer change clears needsRefresh, saves the setting and empties the tile cache so that
		// the new layer loads.
		if(Settings.mapLayer!=layer)
		{
			needsRefresh=false;
			Settings.mapLayer=layer;
			reloadTiles();
			Lightpilot.saveSettings();
		}

		// The layer scale and limit come from the warning record whose map type equals the active
		// layer.
		RoadWarning w=findRoadWarning(Settings.mapLayer);

		if(w!=null)
		{
			MapScreen.layerScale=w.scale;
			MapScreen.layerLimit=w.limit;
		}
	}

	public void onTimer(int id)
	{
		if(repaintPending)
		{
			repaintPending=false;		
			this.updateDisplay(false);
		}    	
	}
	
	public boolean handleKey(int keyCode,boolean repeat)
	{
		// Once a key repeats, the step grows by 1 per event, up to 15. A fresh press resets it to
		// 1.
		if(repeat)
			firstKey=false;

		this.scrollStep=repeat?Math.min(this.scrollStep+1,15):1;
		int ofs=this.scrollStep;

		lastInputTime=System.currentTimeMillis();

		boolean needsInvalidate=true;

		switch(keyCode)
		{
			case Canvas.UP:
			// The extra numeric codes trigger the same actions as the standard game keys next to
			// them.
			case 268435201:
				needsInvalidate=scroll(0,ofs);
				break;
			case Canvas.LEFT:
				needsInvalidate=scroll(-ofs,0);
				break;
			case Canvas.RIGHT:
				needsInvalidate=scroll(ofs,0);
				break;
			case Canvas.DOWN:
			case 268435202:
				needsInvalidate=scroll(0,-ofs);
				break;
			case Canvas.FIRE:
				this.onCode((short)22);
				// Keys mapped to commands return false; scroll keys and unknown keys return true.
				return false;
			case Canvas.KEY_NUM0:
				this.onCode((short)503);
				return false;
			case Canvas.KEY_NUM1:
				this.onCode((short)63);
				return false;
			case Canvas.KEY_NUM3:
				this.onCode((short)64);
				return false;
			case Canvas.KEY_NUM5:
				this.onCode((short)41);				
				return false;
			case Canvas.KEY_NUM6:
				this.onCode(followMode?(short)70:(short)503);
				return false;
			case Canvas.KEY_NUM8:
			case 268435204:
			case 268435205:
				this.onCode((short)0);				
				return false;
			case 268435203:
				Lightpilot.showDialog(new ContextMenu(this));
				return false;
			default:
				return true;
		}

		if(Lightpilot.platform!=null)
		{
			try
			{
				Thread.sleep(10);
			}
			catch(Exception e)
			{
			}
		}

		// A display update is queued only when scroll reports the map was at rest.
		if(needsInvalidate)
			Lightpilot.instance.display.callSerially(this);

		return true;
	}

	/**
	 * 
	 * @param dx horizontal displacement
	 * @param dy vertical displacement
	 * @return true if the map was at rest before this scroll
	 */
	private boolean scroll(int dx,int dy)
	{
		// Returns true when the target already equalled the centre, meaning no earlier scroll was
		// still waiting for paint.
		boolean noRepaint=targetX==centerX && targetY==centerY;

		if(pointerSelecting)
		{
			int target=scale;

			int startX=dx;
			int startY=dy;

			// In a zoom-out preview, the step is doubled once for each doubling from the base to
			// the current scale, and the cursor stays hidden.
			for(int i=super.scale;i<target;i*=2)
			{
				startX*=2;
				startY*=2;
			}
			dx=startX;
			dy=startY;

			scheduleZoom(false);
		}
		else
			scheduleZoom(true);

		synchronized(stateLock)
		{
			targetX+=dx;
			targetY+=dy;

			targetY=this.clampScroll(targetY);
		}

		return noRepaint;
	}

	private int clampScroll(int c)
	{
		// Limit of ±80° latitude, projected at the current scale.
		int m=projectY(80*100000,scale);
		int v;
		if(Math.abs(c)<m)
			v=c;
		else if(c>0)
			v=m;
		else 
			v=-m;
		return v;
	}

	public void reloadTiles()
	{
		// Replaces the cache with an empty one and cancels the open request, so paint requests
		// fresh tiles.
		this.tiles=new Vector();
		cancelRequest();
		this.updateDisplay(false);
	}

	public void onCode(short command)
	{
		// Before the first setCenter, only command 3 gets past this check; command 0 still goes
		// back.
		if(command!=3 && !isReady())
		{
			if(command==0)
			{
				Lightpilot.popHistory();
			}
			return;
		}

		switch(command)
		{
			case 0:
				Lightpilot.popHistory();
				break;
			case 21:
				Lightpilot.showMessage("Zoom","Zooma in och ut i kartan med knapparna 3 och 1.",null).scheduleAt(5000L);
				break;
			case 22:
				// When the cursor is shown, it opens the items under it. Otherwise it shows the
				// cursor and restarts the 3-second timer.
				if(this.showCursor)
				{
					DestinationScreen.showList(this.findNearby(this.width/2,this.mapHeight/2,true),false);
					break;
				}
				this.scheduleZoom(true);
				this.updateDisplay(false);
				break;
			case 41:
				lastInputTime=System.currentTimeMillis();
				Lightpilot.showDialog(new DisplayOptionsScreen());
				break;
			case 45:
				PurchaseScreen.showLoading(null);
				break;
			case 48:
				{
					Lightpilot.showDialog((searchScreen==null)?(searchScreen=new SearchPositionScreen(width)):searchScreen);
				}
				break;
			case 63:
				{
					// When no selection is in progress, the base scale becomes the current scale,
					// and cursorPosition is cleared so paint takes the centre as the base.
					if(!pointerSelecting)
					{
						super.scale=this.scale;
						this.cursorPosition=null;
					}
					ZoomScreen z=new ZoomScreen(this);
					z.zoomIn();
					Lightpilot.showDialog(z);
				}
				break;
			case 64:
				{
					if(!pointerSelecting)
					{
						super.scale=this.scale;
						this.cursorPosition=null;
					}
					ZoomScreen z=new ZoomScreen(this);
					z.zoomOut();
					Lightpilot.showDialog(z);
				}
				break;
			case 66:
				{
					Lightpilot.showDialog(new ContextMenu(this));
				}
				break;
			case 70:
				{
					setGpsMode(false,true);
				}
				break;
			case 119:
				{
					// Command 119 is the one scheduleZoom sets for 3000 ms later. It re-enters
					// follow mode if the GPS fix is within squared distance 45 of the centre, and
					// ends the moving state unless a selection is active.
					if(!followMode)
					{
						CompassBar fix=Lightpilot.locator.position;
						if(distanceSquared(this.width/2,this.mapHeight/2,fix)<45)
							setGpsMode(true,true);
					}
					showCursor=false;
					zoomRequested=true;
					if(!this.pointerSelecting)
					{
						repaintPending=false;
						moving=false;
					}
					updateDisplay(false);
				}
				break;
			case 120:
				// Toggles between layers 0 and 1.
				applyLayer(Settings.mapLayer==0?1:0);
				break;
			case 503:
				{
					this.setGpsMode(true,true);
				}
				break;
			case 603:
				{
					RouteNavigator nav=Lightpilot.navigation;
					// Shows the route only when the navigator state is neither 0 nor 1.
					if(nav!=null && nav.getState()!=0 && nav.getState()!=1)
						showRoute(nav.getRoute());
				}
				break;
		}
	}

	private void scheduleZoom(boolean c)
	{
		needsRefresh=false;
		showCursor=c;
		repaintPending=true;
		moving=true;
		zoomRequested=false;    		
		// Cancelling before scheduling means repeated input keeps postponing command 119.
		Lightpilot.controller.cancel(this,(short)119);
		Lightpilot.controller.schedule(3000L,(short)119,this);
	}
	
	private int distanceSquared(int screenX,int screenY,GeoPoint p)
	{
		this.toScreen(p,screenPoint);
		if(screenPoint.isInside())
			return (screenX-screenPoint.x)*(screenX-screenPoint.x)+(screenY-screenPoint.y)*(screenY-screenPoint.y);
		else
			return 1000;
	}
	
	/**
	 * See if there are any interesting waypoints nearby the provided point.
	 * Always add Gps waypoint if there is a GpsMarker nearby.
	 * @param x Screen coordinate
	 * @param y Screen coordinate
	 */
	private Vector findNearby(int x,int y,boolean addMap)
	{
		Vector v=new Vector();
		Route route=Lightpilot.navigation.getRoute();
		// Traffic messages are checked first. If collectNear reports a hit, that list is shown and
		// returned at once.
		if(this.hasCameraLayer())
		{
			TrafficMessageList navState2=route!=null?route.traffic:null;

			if(collectNear(navState,navState2,x,y,v))
			{
				DestinationScreen.showList(v,false);
				return v;
			}
		}

		if(this.routeItems!=null && this.showRouteItems)
		{
			for(int i=0;i<routeItems.size();i++)
			{
				RouteItem d=routeItems.getItem(i);
				GeoPoint p=d.location;
				if(p!=null && distanceSquared(x,y,p)<45)
				{
					v.addElement(d);
				}
			}
		}

		if(Settings.showFavourites)
		{
			DestinationStore dl=FavouritesScreen.destinations;
			for(int i=0;i<dl.count();i++)
			{
				RouteItem d=dl.getDestination(i);
				GeoPoint p=d.location;
				if(p!=null && distanceSquared(x,y,p)<45)
				{
					if(!v.contains(d))
						v.addElement(d);
				}
			}
		}

		if(hasSearchLayer())
		{
			PoiGroup dl=RouteNavigator.cameraPois;
			for(int i=0;i<dl.size();i++)
			{
				RouteItem d=dl.getItem(i);
				GeoPoint p=d.location;
				if(p!=null && distanceSquared(x,y,p)<45)
				{
					if(!v.contains(d))
						v.addElement(d);
				}
			}
		}

		if(target!=null && distanceSquared(x,y,target.location)<45)
		{
			if(!v.contains(target))
				v.addElement(target);
		}

		CompassBar fix=Lightpilot.locator.position;
		if(distanceSquared(x, y, fix)<45)
		{
			v.addElement(new RouteItem((byte)3,"Nuvarande position",null,fix));
		}

		// When addMap is set and nothing was found, the map point itself becomes the only entry.
		if(addMap && v.size()==0)
		{
			GeoPoint point=this.screenToGeo(x,y);
			v.addElement(new RouteItem((byte)3,"Kartposition",null,point));
		}

		return v;
	}

	public boolean isReady()
	{
		return this.ready;
	}

	public static float pow(float b,float e)
	{
		if (e==0.0)
			return 1f;
		else if (e==1.0)
			return b;
		else if (b==0.0)
			return 0f;
		else if (b==1.0)
			return 1f;
		else
		{
			// An integer exponent multiplies b by itself |e|-1 times and inverts the result for
			// negative e. Example: pow(10,-2) computes 100 and returns 0.01.
			long en=(long)Math.floor(e);
			boolean isInt=((double)e==(double)en);

			if(isInt)
			{
				float v=b;
				boolean rev=false;
				if(e<0)
				{
					rev=true;
				}
				for(long i=1;i<(rev?-en:en);i++)
					v*=b;

				return rev?1/v:v;
			}
			else
			{
				// A non-integer exponent uses exp(e*ln b). A non-positive base gives NaN.
				if(b>0.0f)
					return (float)(exp(e*ln(b)));
				else
					return Float.NaN;
			}
		}
	}

	public String getLayerName()
	{
		// Returns null when no record of map type 1 supports the current scale; applyLayer then
		// removes menu slot 7.
		return this.hasRoadLayer(false)?(Settings.mapLayer==0?"Terrängkarta":"Vägkarta"):null;
	}

	private boolean hasRoadLayer(boolean forzoom)
	{
		RoadWarning w=findRoadWarning(1);

		// With forzoom set during a selection, the zoom base is tested instead of the current
		// scale.
		int s=pointerSelecting && forzoom ? super.scale:scale;

		return w!=null && w.supports(s);
	}

	private RoadWarning findRoadWarning(int mapType)
	{
		// Returns the first record with the given map type, or null before any tile answer has
		// supplied records.
		if(roadWarnings!=null)
		{
			for(int i=0;i<roadWarnings.length;i++)
			{
				if(roadWarnings[i].mapType==mapType)
				{
					return roadWarnings[i];
				}
			}
		}
		return null;
	}

	private static void drawScale(Graphics g,int x,int y,float scale,boolean miles)
	{
		String a=null;
		// mpp is 50 divided by the fm factor from paint. Below 750 the unit is m or yd; otherwise
		// it is km or mi.
		float mpp=(float)50/scale;
		float units=miles?1.0f/1.093613f:1.0f;
		if((mpp)/units<750f)
		{
			a=miles?"yds":"m";
		}
		else
		{
			a=miles?"mi":"km";
			units=miles?1609.344f:1000f;
		}
		mpp/=units;
		// w is the power of ten at or below mpp, since 2.302585 is ln 10. Example: mpp 120 gives w
		// = 100, x2 = 1.2 and a label of 100 m.
		int w=(int)pow(10.0f,(int)((float)ln(mpp)/2.302585f));
		float x2=mpp/w;
		int b=0;
		// Rounds to 1, 2, 5 or 10 times w. The bar is b*units*scale pixels wide and drawn from x =
		// 3.
		b=(x2<1.5f?1*w:(x2<3.5f?2*w:(x2<7.5f?5*w:10*w)));
		w=(int)(b*units*scale);
		a=Integer.toString(b)+" "+a;
		x=3;
		g.setColor(0);
		g.drawRect(x,y+ListScreen.selectedStyle.lineHeight/2-4,w,4);

		ListScreen.selectedStyle.drawOutlinedText(g,a,false,x+w+4,y,2,3);
	}
}

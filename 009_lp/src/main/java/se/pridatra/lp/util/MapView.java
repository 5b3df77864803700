package se.pridatra.lp.util;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.gui.DestinationList;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteNode;
import se.pridatra.lp.route.RouteStep;
import se.pridatra.lp.route.TurnInstruction;

public class MapView implements Sortable
{
	private int mapWidth = 0;
	private int mapHeight = 0;

	public int sortKey = 0;
	
	private int originX = 0;
	private int originY = 0;
	public int col = 0;
	public int row = 0;
	public int centerX = 0;  //x coordinate for the center point of this tile (pixels)
	public int centerY = 0;  //y coordinate for the center point of this tile (pixels)
	private BoundingBox filter = null;
	
	// hash values for overlay images
	private int routeHash = 0, markerHash = 0, trackHash = 0, overlayHash = 0, areaHash = 0;
	
	public Image mapImage = null;
	private Graphics graphics = null;
	public float scale = 0;
	public boolean rotated = false;
	private byte[] imageData = null;

	/**
	 * Construct a new MapView.
	 * @param lat the latitude of the origin point
	 * @param lon the longitude of the origin point
	 * @param colNum the map column.
	 * @param rowNum the map row.
	 * @param scale the scale factor.
	 * @param rotated true if the image is rotated.
	 * @param data the image data.
	 */
	public MapView(int lat, int lon, int colNum, int rowNum, float scale, boolean rotated, byte[] data)
	{
		originX = lat;
		originY = lon;
		col = colNum;
		row = rowNum;
		this.scale = scale;
		this.rotated = rotated;
		
		try {
            // The encoded bytes are kept so that render can rebuild an undrawn tile. Any failure,
            // including null data, becomes IllegalArgumentException.
            mapImage = Image.createImage(data, 0, data.length);
            imageData = data;
			data = null;
		} catch (Exception e) {
			throw new IllegalArgumentException("Illegal map image:" + e.toString());
        }

		mapWidth = mapImage.getWidth();
		mapHeight = mapImage.getHeight();
	
		// The center is in global pixels: column 3 with 256 px tiles gives 3*256+128 = 896.
		centerX = colNum * mapWidth + mapWidth  / 2;
		centerY = rowNum * mapHeight  + mapHeight / 2;
		
		// This must follow the size and center setup, since toGeo reads them. The two corners
		// bound the tile for drawRoute.
		filter = new BoundingBox();
		filter.add(toGeo(0, 0));
		filter.add(toGeo(mapWidth, mapHeight));
	}

    public int getHeight()
	{
		return mapHeight;
	}

	public int getWidth()
	{
		return mapWidth;
	}
	
	public void release()
	{
		mapImage = null;
		graphics = null;
		filter = null;
		imageData = null;
	}
	
	public GeoPoint getOrigin()
	{
		return new GeoPoint(originX, originY);
	}

	public int compareByKey(Object other, int key)
	{
		// The result is positive when the other key is larger. The subtraction can overflow for
		// keys that are extremely far apart.
		return ((MapView) other).sortKey - sortKey;
	}
	
	/**
	 * Draw cameras, road block and route etc.
	 * @param route points to draw the route for
	 * @param lineColor color to draw route
	 * @param markers cameras and other POI's
	 * @param track places to display
	 * @param overlay additional markers
	 * @param areas road blocks to display
	 */
	public void render(Route route, int lineColor, CameraSite markers, DestinationList track, 
			CameraSite overlay, TrafficInfo areas)
	{		
		int hash1 = (route == null) ? 0 : route.hashCode();
		int hash2 = (markers == null) ? 0 : markers.hashCode();
		int hash3 = (track == null) ? 0 : track.hashCode();
		int hash4 = (overlay == null) ? 0 : overlay.hashCode();
		int hash5 = (areas == null) ? 0 : areas.hashCode();
		// Redraws only when some input's hashCode changed. A null input counts as 0, and a changed
		// object with the same hashCode is not redrawn.
		if (hash1!=routeHash || hash2!=markerHash || hash3!=trackHash || hash4!=overlayHash || hash5!=areaHash) { //update only if new data
			// A non-null graphics means overlays were already painted onto mapImage, so the tile
			// is decoded afresh before drawing.
			if (graphics!=null) {
				mapImage = null;
				graphics = null;
				mapImage = Image.createImage(imageData, 0, imageData.length);
			}
			// Layers are painted in this order, each covering the previous one: route, selection
			// highlights, overlay and track icons, markers, areas, then waypoints.
			if (route != null)
				drawRoute(route, lineColor);
			routeHash = hash1;

			if (overlay != null) 
				drawMarkers(overlay, true);
			if (markers != null) 
				drawMarkers(markers, true);

			if (overlay != null) 
				drawMarkers(overlay, false);
			overlayHash = hash4;
			if (track != null) 
				drawTrack(track);
			trackHash = hash3;

			if (markers != null) 
				drawMarkers(markers, false);
			markerHash = hash2;
			
			if (areas != null) 
				drawAreas(areas);
			areaHash = hash5;
			
			if (route != null)
				drawWaypoints(route);
		}
	}
	
	private Graphics getGraphics()
	{
		// An image decoded from bytes is immutable in MIDP and gives no Graphics. It is therefore
		// copied once into a mutable image of the same size.
		if (graphics == null) {
			Image img = mapImage;
			mapImage = Image.createImage(img.getWidth(), img.getHeight());
			graphics = mapImage.getGraphics();
			graphics.drawImage(img, 0, 0, 0);
			img = null;
		}
		return graphics;
	}

	/**
	 * Draw the route line.
	 */
	private void drawRoute(Route route, int lineColor)
	{				
		ClipPoint curr = new ClipPoint();
		ClipPoint prev = new ClipPoint();
		ClipPoint tmp;
		BoundingBox border = new BoundingBox();
		// A separate box is used so that setLimit does not alter filter.
		border.minLat = filter.minLat;
		border.maxLat = filter.maxLat;
		border.minLon = filter.minLon;
		border.maxLon = filter.maxLon;
		border.setLimit(1000);		

		int count = 0;
		for (int i = 0; i < route.getNodeCount(); i++) {
			RouteNode pos = route.getPoint(i);
			if (border.contains(pos)) {
				count++;
				
				projectPoint(pos, curr);
				// Points outside border are skipped, so the line joins consecutive inside points.
				// The first inside point only seeds prev.
				if (curr.isNewPosition(prev) && count > 1) {
					Graphics g = getGraphics();
					g.setColor(lineColor);
					MapUtil.drawDoubleLine(g, curr.x, curr.y, prev.x, prev.y);
				}
				
				// Swapping reuses the two ClipPoint objects instead of allocating one per node.
				tmp = curr;
				curr = prev;
				prev = tmp;
			}
		}
	}
	
	private void drawWaypoints(Route route)
	{
		ClipPoint curr = new ClipPoint();
		
		// The profile's waypoints are drawn first, so this route's marks lie above them.
		if (route.profile != null)
			drawWaypoints(route.profile);
		
		// draw junction nodes 
		for (int i = route.getStepCount() - 1; i > 0; i--) {
			RouteStep step = route.getStep(i);
			if (step.junction == null) {
				projectPoint(step, curr);
				TurnInstruction.drawWaypoint(getGraphics(), curr);
			}
		}
		
		int size = route.getElements().size();
		for (int i = size - 1; i >= 0; i--) {
			GeoPoint nodePos = route.getSegmentAt(i); 
			projectPoint(nodePos, curr);
			// Flags are drawn last to first, so earlier flags end up on top.
			TurnInstruction.drawFlag(getGraphics(), curr, i != size - 1, i < route.getOffset(), i);
		}
	}
	
	private void drawMarkers(CameraSite markers, boolean selected)
	{
		PlaceItem m;		
		Hashtable hashTable = new Hashtable();
		ClipPoint curr = new ClipPoint();

		for (int i = 0; i < markers.size(); i++) {
			m = markers.get(i);
			GeoPoint pos = m.coordinate;
			if (pos != null) {
				projectPoint(pos, curr);
				if (curr.isVisible()) {					
					//check if any of markers are in the same position
					Integer index = (Integer)hashTable.get(pos);
					int y = curr.y + 8;	
					if (index == null) {	//this point has not been draw
						if (selected)
							m.paintSelection(getGraphics(), curr);
						else
							m.draw(getGraphics(), curr); 
						hashTable.put(pos, new Integer(1));						
					} else {				
						y += index.intValue() * (WidgetScreen.smallFont.lineHeight-1);	//calculate the distance (not so nice way)
						hashTable.remove(pos);
						hashTable.put(pos, new Integer(index.intValue() + 1));									
					}
				}
			}
		}
	}
	
	private void drawTrack(DestinationList track)
	{
		PlaceItem m;
		ClipPoint curr = new ClipPoint();
				
		for (int i = 0; i < track.count(); i++) {
			m = track.getItem(i);
			GeoPoint pos = m.coordinate;
			if (pos != null) {
				projectPoint(pos, curr);
				if (curr.isVisible()) {					
					m.drawIcon(getGraphics(), curr.x, curr.y, 3);
				}
			}
		}
	}
	
	private void drawAreas(TrafficInfo roadBlocks)
	{
		ClipPoint curr = new ClipPoint();
		
		for (int i = 0; i < roadBlocks.size(); i++) {
			Marker[] points;
			
			TrafficMessage block = roadBlocks.get(i);
			// Accidents are skipped here. Each point of the other messages is drawn on its own.
			if (!block.isAccident()) {
				points = block.points;
				for (int k = 0; k < points.length; k++) {
					projectPoint(points[k], curr);
					if (curr.isVisible()) {
						block.draw(getGraphics(), curr.x, curr.y, 3);
					}
				}
			}
		}
	}
		
	/**     
	 * Natural logarithm by series expansion.
	 */
	private static double lnSeries(double v)
	{
		if (!(v > 0)) return Double.NaN;
		double sum = 0;

		// reduce to valid range
		int decades = 0;
		// Doubles v until it exceeds 1, then halves once, leaving v in (0.5, 1] and decades
		// halvings to undo. For example, 0.25 ends as 1.0 with decades 2, giving -2 ln 2.
		while (v > 0 && v <= 1) {
			v *= 2;
			decades++;
		}
		v /= 2.0;
		decades--;

		// series summation
		double addition = (v - 1.0) / (v + 1.0);
		double factor = addition;
		addition *= factor;
		for (long i = 1; i < 50; i += 2) {
			sum += factor / i;
			factor *= addition;
		}
		sum *= 2;

		// put the decades back into the result
		for (int i = 0; i < decades; i++) sum += -0.69314718055994530942;

		return sum;
	}                                                                                         

	public static double ln(double v)
	{		
		if (!(v > 0)) return Double.NaN;
		if (v == 1) return 0;
		// lnSeries only gives correct results for v up to 1, so larger values use ln v = -ln(1/v).
		if (v > 1) return -lnSeries(1 / v);
		return lnSeries(v);
	}

	/**
	 * Exponential function by Taylor series.
	 */
	public static double exp(double x) 
	{
		if (x == 0) return 1; // for speed, not really needed
		double sum = 1.0;
		boolean negative = x < 0;
		// exp(-x) is taken as 1/exp(x) so the series has no alternating terms. The terms run
		// through x^48/48!.
		if (negative)
			x = -x;
		double term = x;
		for (long i = 2; i < 50; i++) {
			sum += term;
			term = term * x / i;
		}
		if (negative)
			return 1 / sum;
		return sum;
	}
			
	private int scaleValue(float val, float scale)
	{
		return (int)(val * scale);
	}
	
	private int mercatorY(float lat, float scale)
	{
		double rlat = Math.toRadians(lat);
		double sl = Math.sin(rlat);
		double cl = Math.cos(rlat);
		// ln((1+sin)/cos) is the Mercator y in radians. Converting it to degrees keeps it in the
		// same unit as longitude before scaling.
		return (int)(Math.toDegrees(ln((1.0 + sl) / cl)) * scale);
	}
	
	/**
	 * Transform GeoPoint positions to pixel coordinates for the specified tile coords.
	 */
	private void projectPoint(GeoPoint p, ClipPoint point)
	{
		point.reset();
		
		int x = scaleValue(p.longitude, scale);
		int y = mercatorY(p.latitude, scale);		

		// Subtracting the tile's left edge, centerX - mapWidth/2, gives tile-local pixels: centerX
		// 896 and width 256 put global x 800 at 32. Y is flipped because screen y grows downward.
		point.clipX(x - centerX + mapWidth / 2, mapWidth, 22);
		point.clipY(centerY - y + mapHeight / 2, mapHeight, 22);	
	}

	/**
	 * Transform pixel coordinates of this tile to a GeoPoint.
	 */
	private GeoPoint toGeo(int pixelCoordinateX, int pixelCoordinateY)
	{		 
		pixelCoordinateX += centerX - mapWidth / 2;
		pixelCoordinateY = centerY - pixelCoordinateY + mapHeight / 2;
		
		float lon = (pixelCoordinateX) / scale;
		
		// Inverse Mercator, lat = 2 atan(e^y) - pi/2, which undoes mercatorY's toDegrees and
		// scale.
		float lat = (float)Math.toDegrees(2 * MapUtil.atanApprox((float)exp(Math.toRadians(pixelCoordinateY) / scale)) - Math.PI / 2);

		return new GeoPoint(lat, lon);
	}
}

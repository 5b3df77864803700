/*
 * Owns the hybrid map database for the app: one shared instance builds a layer cache, data source,
 * map view and renderer on a worker thread, and tears them down on another. start2 and stop set
 * the loading flag and start a thread whose run method picks init or release from it, and every
 * change to the map fields happens under this object's lock. Once isReady is true, renderMap draws
 * a coordinate span into an image. getRoadObjects and getMapObjects turn dataset features into
 * MapShape objects and road labels, and lookupAddress fills an Address from the names of nearby
 * features.
 */
package se.pridatra.lp.hybrid;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import prirotor.Cursor2;
import prirotor.Evaluator;
import prirotor.GeoDataset;
import prirotor.IntList;
import prirotor.Loader;
import prirotor.PointArray;
import prirotor.ProximityCheck;
import prirotor.midpmap.LayerCache;
import prirotor.midpmap.LayerRenderer;
import prirotor.midpmap.MapView;
import prirotor.misc.Reporter;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.map.MapLabel;
import se.pridatra.lp.map.MapShape;
import se.pridatra.lp.route.RouteNode;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.GeoBounds;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.Triangulator;

public final class GeoMapManager implements Reporter, Runnable
{
    /** The sole instance of this class. */
    private static GeoMapManager instance;

    /**
     * Direction for the next worker thread: true makes run load the map data, false makes it
     * release it.
     */
    private boolean loading;
    /**
     * True between a Loader.init() call and the matching Loader.release, so each of the two is
     * made at most once per load cycle.
     */
    private boolean initialised;
    /**
     * The four map objects below are built lazily in this order by initGeoData, each using the
     * ones before it, and set to null together by releaseGeoData.
     */
    private LayerCache mapLoader;
    private Loader dataSource;
    private MapView geoData;
    private LayerRenderer geoView;


    /**
     * Lazily creates the single instance; the method is synchronized on the class so two first
     * callers cannot each create one.
     */
    public synchronized static GeoMapManager getInstance()
    {
        if (instance == null)
            instance = new GeoMapManager();
        return instance;
    }


    private GeoMapManager()
    {
    }


    /**
     * Does nothing unless hybrid maps are enabled and a path override is set, since getPath
     * returns null otherwise. The flag is set under the lock before the thread starts, so that run
     * chooses initGeoData.
     */
    public void start2()
    {
        if (!HybridSettings.isEnabled() || HybridSettings.getPath() == null)
            return;
        try
            {
            synchronized (this)
                {
                loading = true;
                new Thread(this).start();
                }
            }
        catch (IllegalThreadStateException e)
            {
            // ignore
            }
    }


    /**
     * Same as start2 but with loading false, so the new thread releases the map data; it may run
     * when nothing was loaded, and releaseGeoData checks mapLoader and initialised before clearing
     * them.
     */
    public void stop()
    {
        try
            {
            synchronized (this)
                {
                loading = false;
                new Thread(this).start();
                }
            }
        catch (IllegalThreadStateException e)
            {
            // ignore
            }
    }


    /**
     * Runs on the thread started by start2 or stop and reads the loading flag to pick its work;
     * both targets are synchronized, so a load and a release never overlap.
     */
    public void run()
    {
        if (loading)
            initGeoData();
        else
            releaseGeoData();
    }


    private synchronized void initGeoData()
    {
        try
            {
            // Loader.init() runs once per load cycle; releaseGeoData resets the flag after
            // Loader.release.
            if (!initialised)
                {
                Loader.init();
                initialised = true;
                }

            // Each object is created only when missing, so calling start2 again after a partial or
            // complete load reuses what already exists.
            if (mapLoader == null)
                mapLoader = new LayerCache();
            if (dataSource == null)
                {
                // NOTE: the source path must start with "file:///..."
                String name = HybridSettings.getPath();
                if (name.length() == 0 || name.charAt(name.length() - 1) != '/')
                    name += "/";
                dataSource = mapLoader.findLayer("file:///" + name + "pridatra/hybrid/", "");
                }
            if (geoData == null)
                {
                MapStyleBuilder b = new MapStyleBuilder(dataSource, mapLoader);
                geoData = b.buildMap();
                }

            // enable all layers
            int n = geoData.getLayerCount();
            // Every layer of the built map view is switched on each time loading runs, including
            // when the view already existed.
            for (int index = 0; index < n; index++)
                geoData.getLayer(index).setEnabled(true);

            if (geoView == null)
                geoView = new LayerRenderer(geoData, this);
            // Obtains the TileLoader instance here, matched by TileLoader.shutdown() at the start
            // of releaseGeoData.
            TileLoader.getInstance();
            }
        catch (Exception e)
            {
            // On any failure a release thread is started; it blocks on this object's lock until
            // this method returns, then discards whatever was built, after which isReady reports
            // false.
            stop();
            Lightpilot.log("Init geo database failed; " + e.getMessage());
            }
    }


    private synchronized void releaseGeoData()
    {
        // Teardown runs in reverse of initGeoData: tile loader first, then renderer, map view and
        // data source, then the cache is cleared, and Loader.release comes last, only if init was
        // done.
        TileLoader.shutdown();

        geoView = null;
        geoData = null;
        dataSource = null;

        if (mapLoader != null)
            {
            mapLoader.clear();
            mapLoader = null;
            }

        if (initialised)
            {
            Loader.release(false);
            initialised = false;
            }
    }


    public synchronized boolean isReady()
    {
        // Ready means initGeoData got as far as creating the renderer; it turns false again after
        // releaseGeoData.
        return geoView != null;
    }


    public boolean renderMap(float spanx0, float spanx1, float spany0, float spany1,
        int zoom, Image img)
    {
        // Local copies, so the fields being cleared on another thread do not affect this render.
        MapView geoData;
        LayerRenderer geoView;
        synchronized (this)
            {
            geoData = this.geoData;
            geoView = this.geoView;
            // A missing image or unloaded map makes the call return false without drawing
            // anything.
            if (geoData == null || geoView == null || img == null)
                return false;
            }

        int width = img.getWidth();
        int height = img.getHeight();

        Graphics g = img.getGraphics();
        // Fills the whole image with a fixed background colour before rendering, so no earlier
        // image content shows where the renderer does not draw.
        g.setColor(154, 193, 227);
        g.fillRect(0, 0, width, height);

        geoData.setWidthPx(width);
        geoData.setHeightPx(height);
        // Horizontal span per pixel divided by vertical span per pixel: a span 10 wide and 10 high
        // drawn into 200 by 100 pixels gives 10*100/(10*200) = 0.5.
        float latScale = (spanx1 - spanx0) * height / ((spany1 - spany0) * width);
        // Cosine correction is turned off, and the view is centred on the midpoint of each span
        // with the two span widths as its extents.
        geoData.setCosineCorrection(false);
        geoData.setLatScale(latScale);
        geoData.setCenterX((spanx0 + spanx1) / 2.0f);
        geoData.setCenterY((spany0 + spany1) / 2.0f);
        geoData.setExtentX(spanx1 - spanx0);
        geoData.setExtentY(spany1 - spany0);

        // The renderer's own result becomes the return value.
        return geoView.render(g);
    }


    /**
     * Capitalises the first character and any character after a space and lowers all others, e.g.
     * "NEW  YORK road" becomes "New  York Road"; null or empty input gives an empty string.
     */
    private String toTitleCase(String name)
    {
        int n;
        if (name == null || (n = name.length()) == 0)
            return "";

        StringBuffer buf = new StringBuffer(n);
        boolean cap = true;
        for (int i = 0; i < n; i++)
            {
            char c = name.charAt(i);
            buf.append(cap ? Character.toUpperCase(c) : Character.toLowerCase(c));
            cap = (c == ' ');
            }

        return buf.toString();
    }


    /**
     * Adds at most one label for this road: walks its points, and where the distance to the route
     * crosses minSize between two consecutive points, interpolates the crossing point, labels it,
     * records the name in roadMap and stops.
     */
    private void addRoadLabel(int minSize, Vector roadMap, Vector labels,
        String name, GeoPoint[] roadPts, int fromIdx, int toIdx, RouteNode[] route)
    {
        GeoPoint prevPt, nextPt;
        GeoPoint prev = null;
        float prevDist = 0, minDist = 0;

        int n = roadPts.length;
        for (int i = 0; i < n; i++)
            {
            GeoPoint pnt = roadPts[i];

            // compute closest route match for this point
            minDist = Float.MAX_VALUE;
            int idx2 = -1;
            // Only segments starting from fromIdx up to toIdx-2 are checked; if that range is
            // empty idx2 stays -1 and no label is placed.
            for (int idx = fromIdx; idx < toIdx - 1; idx++)
                {
                float dist = pnt.distanceToSegment(route[idx], route[idx + 1]);
                if (minDist > dist)
                    {
                    minDist = dist;
                    idx2 = idx;
                    }
                }

            // label the point where the road crosses the distance threshold
            if (i > 0 && idx2 >= 0 && (minDist < minSize) != (prevDist < minSize))
                {
                // Linear interpolation with fraction (minSize - prevDist) / (minDist - prevDist):
                // distances 30 then 10 with minSize 20 give (20-30)/(10-30) = 0.5, the midpoint of
                // the two points.
                float rx = prev.longitude + (minSize - prevDist) * (pnt.longitude - prev.longitude)
                    / (minDist - prevDist);
                float ry = prev.latitude + (minSize - prevDist) * (pnt.latitude - prev.latitude)
                    / (minDist - prevDist);
                prevPt = route[idx2];
                nextPt = route[idx2 + 1];
                // The sign of the cross product of the label point against the nearest route
                // segment picks the byte passed to MapLabel: 1 when positive, 0 otherwise.
                float rix = Triangulator.crossProduct(
                    ry, rx,
                    prevPt.latitude, prevPt.longitude,
                    nextPt.latitude, nextPt.longitude);

                labels.addElement(new MapLabel(ry, rx,
                    (byte)(rix > 0 ? 1 : 0), toTitleCase(name)));

                // Recording the name makes getRoadObjects skip later parts of the same road, so a
                // road gets one label per call; a road whose part never crosses stays unrecorded
                // and is tried again with its next part.
                roadMap.addElement(name);
                break;
                }

            prevDist = minDist;
            prev = pnt;
            }
    }


    /**
     * Reads road features of the given layer inside bounds from Transportation0 and turns each
     * point run into a MapShape typed from FUNC_CLASS, growing allBounds by every point. When a
     * route is given, labels for named roads near it go to matchObjs. Returns quietly if the map
     * is not loaded; failures are logged.
     */
    public void getRoadObjects(GeoBounds allBounds, GeoBounds bounds,
        String layer, Vector addTo, Vector matchObjs,
        RouteNode[] route, int fromIdx, int toIdx, int minSize)
    {
        synchronized (this)
            {
            if (mapLoader == null || dataSource == null)
                return;
            }

        try
            {
            // get road sites
            GeoDataset geo = mapLoader.getOrLoad(dataSource, "Transportation0", "Transportation0");

            // Dataset points are integers scaled by these level ratios; bounds are divided by them
            // to build the query box, and points read back are multiplied by them.
            float scaleX = (float) geo.getLevelRatio(0);
            float scaleY = (float) geo.getLevelRatio(1);
            int[] tgtPointMax = new int[]{(int) (bounds.maxY / scaleX), (int) (bounds.maxX / scaleY)};
            int[] tgtPointMin = new int[]{(int) (bounds.minY / scaleX), (int) (bounds.minX / scaleY)};

            // extract site info
            Cursor2 cur;
            synchronized (this)
                {
                cur = geo.iterate(layer, tgtPointMin, tgtPointMax, 0);
                }
            short field0 = cur.schema().lookup("NAME");
            short field1 = cur.schema().lookup("FUNC_CLASS");

            PointArray pa = new PointArray();
            IntList offsets = new IntList();
            int ri, n, type, alen, len, nra;
            ri = n = type = alen = nra = 0;
            GeoPoint prevPt;
            GeoPoint[] roadPts = null;
            String name;
            Vector roadMap = new Vector();
            Vector objBuffer = new Vector();
            Evaluator row = cur.features();
            while (cur.next(row))
                {
                name = row.getNode(field0).getString();
                // Maps each FUNC_CLASS value to a MapShape type code; classes 3 and 4 share one,
                // and values outside 0 to 7 fall back to the code for 0.
                switch (row.getNode(field1).getByte())
                    {
                    case 0:
                        type = 17;
                        break;
                    case 1:
                        type = 33;
                        break;
                    case 2:
                        type = 49;
                        break;
                    case 3:
                        type = 34;
                        break;
                    case 4:
                        type = 34;
                        break;
                    case 5:
                        type = 51;
                        break;
                    case 6:
                        type = 67;
                        break;
                    case 7:
                        type = 83;
                        break;
                    default:
                        type = 17;
                    }

                // offsets holds the end index in pa of each point run, so run ri covers
                // offsets[ri-1] up to offsets[ri]-1, starting at 0 for the first: offsets 4 and 9
                // mean points 0 to 3 and 4 to 8. Empty runs are skipped.
                row.readPointsIndexed(pa, offsets);
                nra = offsets.getSize();
                for (ri = 0; ri < nra; ri++)
                    {
                    n = ri == 0 ? 0 : offsets.get(ri - 1);
                    alen = offsets.get(ri);
                    len = alen - n;
                    if (len <= 0)
                        continue;

                    roadPts = new GeoPoint[len];
                    // xys interleaves latitude and longitude, two entries per point.
                    alen = len * 2;
                    float[] xys = new float[alen];
                    for (int j = n, k = 0; j < n + len; j++, k++)
                        {
                        prevPt = new GeoPoint(pa.getY(j) * scaleY, pa.getX(j) * scaleX);
                        roadPts[k] = prevPt;
                        xys[k * 2] = prevPt.latitude;
                        xys[k * 2 + 1] = prevPt.longitude;
                        allBounds.includePoint(prevPt);
                        }

                    // label roads near the route
                    if (route != null && name != null && name.length() > 1
                        && !roadMap.contains(name))
                        {
                        addRoadLabel(minSize, roadMap, matchObjs, name, roadPts, fromIdx, toIdx, route);
                        }

                    // Shapes are buffered so they reach addTo only after sorting; labels go to
                    // matchObjs at once, so a failure part way leaves those labels but adds no
                    // shapes.
                    MapShape obj = new MapShape(xys, type, false);
                    obj.prepare();
                    objBuffer.addElement(obj);
                    }
                }

            // sort the road objects and add them
            DrawUtil.sortByDistance(objBuffer, 0);

            n = objBuffer.size();
            for (ri = 0; ri < n; ri++)
                addTo.addElement((MapShape) objBuffer.elementAt(ri));
            }
        catch (Exception e)
            {
            Lightpilot.log("Get road objects failed; " + e.getMessage());
            }
    }


    /**
     * Like getRoadObjects but for area features of Base0: the first point run of each feature,
     * minus a repeated closing point, is split by Triangulator.splitPolygon, and each piece is
     * added to addTo as a MapShape of objType, with no labels or sorting.
     */
    public void getMapObjects(GeoBounds allBounds, GeoBounds bounds,
        String layer, int objType, Vector addTo)
    {
        synchronized (this)
            {
            if (mapLoader == null || dataSource == null)
                return;
            }

        try
            {
            // get the base map sites
            GeoDataset geo = mapLoader.getOrLoad(dataSource, "Base0", "Base0");
            GeoPoint prevPt;

            float scaleX = (float) geo.getLevelRatio(0);
            float scaleY = (float) geo.getLevelRatio(1);
            int[] tgtPointMax = new int[]{(int) (bounds.maxY / scaleX), (int) (bounds.maxX / scaleY)};
            int[] tgtPointMin = new int[]{(int) (bounds.minY / scaleX), (int) (bounds.minX / scaleY)};

            // extract site info
            Cursor2 cur;
            synchronized (this)
                {
                cur = geo.iterate(layer, tgtPointMin, tgtPointMax, 0);
                }

            PointArray pa = new PointArray();
            IntList offsets = new IntList();
            int ri, n, alen;
            ri = n = alen = 0;
            int len;

            Evaluator row = cur.features();
            while (cur.next(row))
                {
                row.readPointsIndexed(pa, offsets);
                int rn = offsets.getSize();
                // only the first ring is used
                for (ri = 0; ri < 1 && rn > 0; ri++)
                    {
                    n = ri == 0 ? 0 : offsets.get(ri - 1);
                    alen = offsets.get(ri);
                    // drop a closing point that repeats the first one
                    if (alen > n && pa.getX(alen - 1) == pa.getX(n)
                        && pa.getY(alen - 1) == pa.getY(n))
                        alen--;
                    len = alen - n;
                    // Runs of two points or fewer enclose no area; the check comes after the
                    // closing point is dropped, so a triangle stored as 4 points with its first
                    // repeated still passes with 3.
                    if (len <= 2)
                        continue;

                    alen = len * 2;
                    float[] xys = new float[alen];
                    for (int j = n, k = 0; j < n + len; j++, k++)
                        {
                        prevPt = new GeoPoint(pa.getY(j) * scaleY, pa.getX(j) * scaleX);
                        xys[k * 2] = prevPt.latitude;
                        xys[k * 2 + 1] = prevPt.longitude;
                        allBounds.includePoint(prevPt);
                        }

                    // split the polygon
                    Vector tris = Triangulator.splitPolygon(xys);
                    int nt = tris.size();
                    for (int ti = 0; ti < nt; ti++)
                        {
                        xys = (float[]) tris.elementAt(ti);
                        MapShape obj = new MapShape(xys, objType, true);
                        addTo.addElement(obj);
                        }
                    }
                }
            }
        catch (Exception e)
            {
            Lightpilot.log("Get map objects failed; " + e.getMessage());
            }
    }


    /**
     * Returns the first non-empty value of attr, title-cased, among features of layer in the box
     * p0 to p1, reading through a ProximityCheck wrapped round the cursor with target and 15. The
     * field is looked up in classInfo's schema, or the layer's when classInfo is null. Gives an
     * empty string when nothing matches or anything fails.
     */
    private String getGeoAttribute(GeoDataset geo, String layer,
        String classInfo, String attr, int[] p0, int[] p1, int[] target)
    {
        Evaluator row;
        Cursor2 cur;
        String value = "";

        try
            {
            short field = geo.findClassInfo(classInfo != null ? classInfo : layer).lookup(attr);

            synchronized (this)
                {
                cur = geo.iterate(layer, p0, p1, 0);
                cur = new ProximityCheck(cur, target, 15);
                }

            row = cur.features();
            // A feature whose value is null or empty yields "" through toTitleCase, so the loop
            // moves on to the next feature.
            while (cur.next(row) && value.length() == 0)
                value = toTitleCase(row.getNode(field).getString());
            }
        catch (Exception e)
            {
            Lightpilot.log("Get geo attribute failed; " + e.getMessage());
            }

        return value;
    }


    /**
     * Builds an Address for a point: the nearest road name from Transportation0 through a growing
     * search box, then place, area and land use names from Base0 within the last box tried.
     * Returns an empty Address when the map is not loaded.
     */
    public Address lookupAddress(GeoPoint location)
    {
        GeoDataset geo;
        Address result = new Address();

        int radius = 15;
        int[] target, p0, p1;
        // Local copies, so the fields being cleared on another thread do not affect this lookup.
        LayerCache mapLoader;
        Loader dataSource;
        synchronized (this)
            {
            mapLoader = this.mapLoader;
            dataSource = this.dataSource;
            if (mapLoader == null || dataSource == null)
                return result;
            }

        // The target in scaled integers, longitude first, then latitude.
        target = new int[]{
            location.getLongitudeScaled(),
            location.getLatitudeScaled()};
        p0 = new int[2];
        p1 = new int[2];

        // get the name of the nearest road
        geo = mapLoader.getOrLoad(dataSource, "Transportation0", "Transportation0");
        // Up to five tries with half-widths 15, 25, 35, 45 and 55 around the target, stopping at
        // the first road name found; p0 is the upper corner and p1 the lower, passed to
        // getGeoAttribute as p1 then p0.
        for (int i = 0; i < 5; i++)
            {
            p0[0] = target[0] + radius;
            p0[1] = target[1] + radius;
            p1[0] = target[0] - radius;
            p1[1] = target[1] - radius;
            result.firstName = getGeoAttribute(geo, "Road", null, "NAME", p1, p0, target);
            if (result.firstName != null && result.firstName.length() > 0)
                break;
            radius += 10;
            }

        // get the name of the nearest place
        geo = mapLoader.getOrLoad(dataSource, "Base0", "Base0");
        result.title = getGeoAttribute(geo, "City", null, "NAME", p1, p0, target);
        result.prefix = getGeoAttribute(geo, "AdminArea", null, "COUNTRY", p1, p0, target);
        result.countryCode = getGeoAttribute(geo, "AdminArea", null, "STATE", p1, p0, target);
        result.alternateName = getGeoAttribute(geo, "LandUseA", "City", "NAME", p1, p0, target);

        return result;
    }


    /**
     * The renderer is given this object as its Reporter; both callbacks discard what they receive.
     */
    public void report(Object layer, Object feature, Object prop, Object value)
    {
    }


    public void reportText(Object layer, Object feature, Object prop, String value)
    {
    }

}

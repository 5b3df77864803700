/*
 * Builds one fixed map style. buildMap creates a MapView and hands it to addLayers, which packs a
 * palette with packColor, fetches the fonts, sets the view's center, zoom and detail, and then
 * creates each layer from the shared source and context fields, sets its scale band, styling and
 * filters, and adds it to the view. Layers are grouped by dataset (WorldBase1, WorldBase0, Base1,
 * Base0, Transportation2/1/0, POI), and the minimum and maximum scale values of neighbouring
 * groups are chosen to meet. Apart from the two constructor references and the visible flag the
 * class keeps no state, so each addLayers call builds a fresh set of layer objects.
 */
package se.pridatra.lp.hybrid;

import javax.microedition.lcdui.Font;

import prirotor.CategoryFilter;
import prirotor.Cursor;
import prirotor.GeoException;
import prirotor.Loader;
import prirotor.ReferenceCursor;
import prirotor.TileCursor;
import prirotor.labeler.PositionTable;
import prirotor.midpmap.LabelLayer;
import prirotor.midpmap.LayerCache;
import prirotor.midpmap.LayerProvider;
import prirotor.midpmap.MapLayer;
import prirotor.midpmap.MapView;
import prirotor.midpmap.ParameterizedLayer;
import prirotor.midpmap.PointLayer;

/**
 * Builds the map and its area, line and label layers.
 */
public class MapStyleBuilder extends LayerProvider {
    /**
     * Both final references are set once by the constructor and then shared by every layer
     * addLayers creates, so all layers read from the same Loader and go through the same
     * LayerCache.
     */
    private final Loader source;
    /**
     * addLayers calls getLabeler() on this object before building any layer, so a null context
     * fails there with a NullPointerException, before anything has been added to the view.
     */
    private final LayerCache context;
    /**
     * Stays true, since nothing in this class reassigns it. So every layer below receives setVisible(true).
     */
    private boolean visible = true;

    /**
     * @param source map data source passed to every layer
     * @param context layer context passed to every layer
     */
    public MapStyleBuilder(Loader source, LayerCache context) {
        // The arguments are stored exactly as given, with no checks, and nothing is read from them
        // until addLayers runs.
        this.source = source;
        this.context = context;
    }

    /**
     * Builds a new map and fills it through addLayers. If addLayers throws GeoException partway, the stack
     * trace is printed and a RuntimeException carrying its description is thrown, so a map
     * holding only some of the layers is never returned.
     */
    public MapView buildMap() {
        // The view is only returned after addLayers completes normally, so a caller never receives
        // it while it is still being filled.
        final MapView mapView = new MapView(111111111);
        try {
            addLayers(mapView);
        } catch (final GeoException e) {
            e.printStackTrace();
            // Only the text from toString reaches the RuntimeException, because the GeoException
            // object is not attached as a cause. Its stack trace therefore exists only in the
            // printStackTrace output on the line above.
            throw new RuntimeException(e.toString());
        }
        return mapView;
    }

    /**
     * Configures the map and adds all its layers to it.
     *
     * @param mapView the map
     * @throws GeoException
     */
    public void addLayers(MapView mapView) throws GeoException {
        // fill colors
        final int landFill = packColor(235, 235, 220);
        // waterFill is used for more than water polygons. It is also the view background, the fill
        // of both river layers and the TYPE 17 entry of both LandUseA layers, so changing it
        // changes all of these together.
        final int waterFill = packColor(154, 193, 227);
        final int waterFill9 = packColor(150, 160, 200);
        final int cityFill = packColor(225, 225, 200);
        final int buildingFill = packColor(197, 191, 185);
        final int buildingFill0 = packColor(200, 200, 200);
        final int borderFill = packColor(210, 210, 210);
        final int woodlandFill = packColor(215, 230, 195);
        final int secondaryRoadFill = packColor(237, 157, 100);
        // majorRoadFill, trackFill and trailFill all pack (255,255,255) to 16,777,215, and
        // streetFill4 below is an alias of majorRoadFill, so four road styles share one value
        // until one of these packColor calls is changed.
        final int majorRoadFill = packColor(255, 255, 255);
        // streetFill, streetFill0 and buildingFill0 all pack (200,200,200): 200*65536 | 200*256 |
        // 200 = 13,107,200 | 51,200 | 200 = 13,158,600. The bits do not overlap, so the OR equals
        // the sum.
        final int streetFill = packColor(200, 200, 200);
        final int streetFill0 = packColor(200, 200, 200);
        final int trackFill = packColor(255, 255, 255);
        final int trailFill = packColor(255, 255, 255);
        final int streetFill4 = majorRoadFill;
        final int landuseFill = packColor(188, 227, 154);
        final int landuseFill9 = packColor(200, 130, 130);
        final int landuseFill0 = packColor(215, 215, 215);
        final int ferryStroke = packColor(104, 126, 172);
        final int railwayStroke = packColor(120, 120, 120);
        final int parkFill = packColor(235, 215, 170);
        // labels
        final int cityLabel = packColor(100, 100, 100);
        // cityLabel, landuseLabel and streetLabel all pack (100,100,100), while minorPlaceLabel
        // and trackLabel both pack (0,0,0) to 0, the same value the Base1 city label layers pass
        // as a literal.
        final int minorPlaceLabel = packColor(0, 0, 0);
        final int waterLabel = packColor(50, 50, 130);
        final int landuseLabel = packColor(100, 100, 100);
        final int landuse9Label = packColor(50, 130, 50);
        final int streetLabel = packColor(100, 100, 100);
        final int trackLabel = packColor(0, 0, 0);
        final int ferryLabel = packColor(80, 80, 80);
        // fonts
        final Font h2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // Each Font is fetched once here and then shared by every LabelLayer that receives it. h2
        // and h2b differ only in style, and h1s, h1si and h0s are the small-size counterparts.
        final Font h2b = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        final Font h1s = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Small italic. It is used for water, land-use, POI and some street labels. h0s
        // is the small bold face.
        final Font h1si = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
        final Font h0s = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // This is set before any layer exists. The labeler comes from the same LayerCache that
        // every LabelLayer below receives as its context argument.
        context.getLabeler().setBorder(true);
        // The background gets the same packed value as waterFill: 154*65536 + 193*256 + 227 =
        // 10,092,544 + 49,408 + 227 = 10,142,179.
        mapView.setBackgroundColor(waterFill);
        // configuring map view
        mapView.setCosineCorrection(true);
        mapView.setCenterX(12.0);
        mapView.setCenterY(57.7);
        // Zoom and margin are written as multiples of 1000: 10 * 1000 = 10,000 and 2 * 1000 =
        // 2,000.
        mapView.setZoomLevel(10 * 1000);
        mapView.setMarginX(2 * 1000);
        // 20 * 10 * 1000 * 1000 = 200,000,000, evaluated in int arithmetic. It stays below
        // Integer.MAX_VALUE (2,147,483,647), but a product more than ten times larger would wrap
        // before the call is made.
        mapView.setMaxDetail(20 * 10 * 1000 * 1000);
        // attribute names
        final String[] cityState = { "state", "country" };
        final String[] cityStateName = { "NAME", "COUNTRY" };
        final String[] city0State = { "city", "state", "country" };
        final String[] city0StateName = { "NAME", "STATE", "COUNTRY" };
        final String[] routeName = { "street" };
        final String[] nameAttribute = { "NAME" };
        // ----- Major Land and Borders (worldbase1)
        // Land
        final PointLayer landArea1 = new PointLayer(source, "WorldBase1",
            "Land", context, landFill);
        landArea1.setVisible(visible);
        // 3 * 10 * 1000 * 1000 = 30,000,000. The numbers chain from layer group to layer group.
        // The WorldBase0 layers pass this same value to setMaxScale and pass 1,200,000 to setMinScale. The Base1
        // layers pass 1,200,000 to setMaxScale and 30,000 to setMinScale. The Base0 layers pass 30,000 to setMaxScale. Keep each
        // matching pair equal when changing one side.
        landArea1.setMinScale(3 * 10 * 1000 * 1000);
        landArea1.setScale(0.5);
        // Where setMaxZoom is called, the value follows the tier. In this method it is 2 for this
        // layer and the Transportation1 roads, 3 for Base1 layers, 0 for Base0 layers and 1 for
        // the middle-band Transportation0 roads.
        landArea1.setMaxZoom(2);
        // Nine layers call getDataset().setMaxDepth(0): both Land layers, adminArea1, adminArea0,
        // waterLine0, buildingArea0, secondaryRoad2, railway1 and ferry0.
        landArea1.getDataset().setMaxDepth(0);
        mapView.addLayer(landArea1);
        // Border
        final ParameterizedLayer borderWorld1 = new ParameterizedLayer(source, "WorldBase1", "Border", context, 1,
            borderFill);
        // Every border layer passes 1 as the number after context, except the two CountryBorder
        // layers of Base1 and Base0, which pass 4.
        borderWorld1.setVisible(visible);
        borderWorld1.setMinScale(3 * 10 * 1000 * 1000);
        borderWorld1.setScale(0.5);
        mapView.addLayer(borderWorld1);
        // ----- Major Land and Borders (worldbase0)
        final PointLayer landArea0 = new PointLayer(source, "WorldBase0",
            "Land", context, landFill);
        landArea0.setVisible(visible);
        landArea0.setMinScale(12 * 100 * 1000);
        landArea0.setMaxScale(3 * 10 * 1000 * 1000);
        landArea0.setScale(0.5);
        landArea0.getDataset().setMaxDepth(0);
        mapView.addLayer(landArea0);
        // lakes
        final PointLayer lakeArea0 = new PointLayer(source, "WorldBase0",
            "Lake", context, waterFill);
        lakeArea0.setVisible(visible);
        lakeArea0.setMinScale(12 * 100 * 1000);
        lakeArea0.setMaxScale(3 * 10 * 1000 * 1000);
        lakeArea0.setScale(0.5);
        mapView.addLayer(lakeArea0);
        // ----- Borders (worldbase0)
        // Country border
        final ParameterizedLayer borderWorld0 = new ParameterizedLayer(source, "WorldBase0", "Border", context, 1,
            borderFill);
        borderWorld0.setVisible(visible);
        borderWorld0.setMinScale(12 * 100 * 1000);
        borderWorld0.setMaxScale(3 * 10 * 1000 * 1000);
        borderWorld0.setScale(0.5);
        mapView.addLayer(borderWorld0);
        // State border
        final ParameterizedLayer stateWorld0 = new ParameterizedLayer(source, "WorldBase0",
            "StateBorder", context, 1, borderFill);
        stateWorld0.setVisible(visible);
        stateWorld0.setMinScale(12 * 100 * 1000);
        stateWorld0.setMaxScale(3 * 10 * 1000 * 1000);
        stateWorld0.setScale(0.5);
        mapView.addLayer(stateWorld0);
        // ----- ADMINISTRATIVE AREA (BASE1)
        // administrative areas
        final PointLayer adminArea1 = new PointLayer(source, "Base1", "AdminArea",
            context, landFill);
        adminArea1.setVisible(visible);
        adminArea1.setMinScale(3 * 10 * 1000);
        adminArea1.setMaxScale(12 * 100 * 1000);
        // Every Base1 area and line layer passes 2.5 to setScale and every WorldBase layer passes
        // 0.5. Of the Base0 area and line layers, only buildingArea0 calls setScale, also with
        // 0.5.
        adminArea1.setScale(2.5);
        adminArea1.setMaxZoom(3);
        adminArea1.getDataset().setMaxDepth(0);
        adminArea1.setAttributes(cityState, cityStateName);
        mapView.addLayer(adminArea1);
        // ----- AREAS (BASE1)
        // woodland areas
        final PointLayer woodlandArea1 = new PointLayer(source, "Base1", "Woodland",
            context, woodlandFill);
        woodlandArea1.setVisible(visible);
        woodlandArea1.setMinScale(3 * 10 * 1000);
        woodlandArea1.setMaxScale(12 * 100 * 1000);
        woodlandArea1.setScale(2.5);
        mapView.addLayer(woodlandArea1);
        // city areas
        final PointLayer builtUpArea1 = new PointLayer(source, "Base1", "City",
            context, cityFill);
        builtUpArea1.setVisible(visible);
        builtUpArea1.setMinScale(3 * 10 * 1000);
        builtUpArea1.setMaxScale(12 * 100 * 1000);
        builtUpArea1.setMaxZoom(3);
        builtUpArea1.setScale(2.5);
        mapView.addLayer(builtUpArea1);
        // other landuse areas
        final PointLayer landUseA1 = new PointLayer(source, "Base1",
                "LandUseA", context, landuseFill0);
        landUseA1.setVisible(visible);
        landUseA1.setMinScale(3 * 10 * 1000);
        landUseA1.setMaxScale(12 * 100 * 1000);
        landUseA1.setScale(2.5);
        // Seven TYPE values get explicit fills: 1, 4, 5, 10, 12 and 13 map to landuseFill, and 17
        // maps to waterFill, while the constructor received landuseFill0. landUseA0 repeats
        // exactly this list, so the two tiers drift apart if only one is edited.
        landUseA1.setValue("TYPE");
        landUseA1.setValueAt(5, landuseFill);
        landUseA1.setValueAt(12, landuseFill);
        landUseA1.setValueAt(4, landuseFill);
        landUseA1.setValueAt(1, landuseFill);
        landUseA1.setValueAt(10, landuseFill);
        landUseA1.setValueAt(13, landuseFill);
        landUseA1.setValueAt(17, waterFill);
        mapView.addLayer(landUseA1);
        // other landuse areas (landuseB)
        final PointLayer landUseB1 = new PointLayer(source, "Base1",
                "LandUseB", context, landuseFill0);
        landUseB1.setVisible(visible);
        landUseB1.setMinScale(3 * 10 * 1000);
        landUseB1.setMaxScale(12 * 100 * 1000);
        landUseB1.setScale(2.5);
        // Only TYPE 19 is mapped here, to landuseFill. landUseB0 uses the same single entry.
        landUseB1.setValue("TYPE");
        landUseB1.setValueAt(19, landuseFill);
        mapView.addLayer(landUseB1);
        // water areas
        final PointLayer waterArea1 = new PointLayer(source, "Base1",
                "Water", context, waterFill);
        waterArea1.setVisible(visible);
        waterArea1.setMinScale(3 * 10 * 1000);
        waterArea1.setMaxScale(12 * 100 * 1000);
        waterArea1.setMaxZoom(3);
        waterArea1.setScale(2.5);
        mapView.addLayer(waterArea1);
        // rivers
        final ParameterizedLayer riverArea1 = new ParameterizedLayer(source,
                "Base1", "River", context, 1, waterFill);
        riverArea1.setVisible(visible);
        riverArea1.setMinScale(3 * 10 * 1000);
        riverArea1.setMaxScale(12 * 100 * 1000);
        riverArea1.setScale(2.5);
        mapView.addLayer(riverArea1);
        // State border
        final ParameterizedLayer stateArea1 = new ParameterizedLayer(source, "Base1",
                "StateBorder", context, 1, borderFill);
        stateArea1.setVisible(visible);
        stateArea1.setMinScale(3 * 10 * 1000);
        stateArea1.setMaxScale(12 * 100 * 1000);
        stateArea1.setScale(2.5);
        stateArea1.setMaxZoom(3);
        mapView.addLayer(stateArea1);
        // Country border
        final ParameterizedLayer countryBorder1 = new ParameterizedLayer(source,
                "Base1", "CountryBorder", context, 4,
                borderFill);
        countryBorder1.setVisible(visible);
        countryBorder1.setMinScale(3 * 10 * 1000);
        countryBorder1.setMaxScale(12 * 100 * 1000);
        countryBorder1.setMaxZoom(3);
        countryBorder1.setScale(2.5);
        mapView.addLayer(countryBorder1);
        // ----- ADMINISTRATIVE (BASE0)
        // administrative areas
        final PointLayer adminArea0 = new PointLayer(source, "Base0", "AdminArea",
            context, landFill);
        adminArea0.setVisible(visible);
        // The Base0 layers make no setMinScale call. Their bands are set only by the upper end of
        // 30,000, where the Base1 layers start.
        adminArea0.setMaxZoom(0);
        // 30,000 is the value the Base1 layers pass to setMinScale.
        adminArea0.setMaxScale(3 * 10 * 1000);
        adminArea0.getDataset().setMaxDepth(0);
        adminArea0.setAttributes(city0State, city0StateName);
        mapView.addLayer(adminArea0);
        // woodland areas
        final PointLayer woodlandArea0 = new PointLayer(source, "Base0",
                "Woodland", context, woodlandFill);
        woodlandArea0.setVisible(visible);
        woodlandArea0.setMaxZoom(0);
        woodlandArea0.setMaxScale(3 * 10 * 1000);
        mapView.addLayer(woodlandArea0);
        // city areas
        final PointLayer builtUpArea0 = new PointLayer(source, "Base0",
                "City", context, cityFill);
        builtUpArea0.setVisible(visible);
        builtUpArea0.setMaxZoom(0);
        builtUpArea0.setMaxScale(3 * 10 * 1000);
        mapView.addLayer(builtUpArea0);
        // other landuse areas
        final PointLayer landUseA0 = new PointLayer(source, "Base0",
                "LandUseA", context, landuseFill0);
        landUseA0.setVisible(visible);
        landUseA0.setMaxZoom(0);
        // 30000 is the same value as the 3 * 10 * 1000 passed to setMaxScale on the other Base0 layers.
        landUseA0.setMaxScale(30000);
        landUseA0.setValue("TYPE");
        landUseA0.setValueAt(5, landuseFill);
        landUseA0.setValueAt(12, landuseFill);
        landUseA0.setValueAt(4, landuseFill);
        landUseA0.setValueAt(1, landuseFill);
        landUseA0.setValueAt(10, landuseFill);
        landUseA0.setValueAt(13, landuseFill);
        landUseA0.setValueAt(17, waterFill);
        mapView.addLayer(landUseA0);
        // other landuse areas (landuseB)
        final PointLayer landUseB0 = new PointLayer(source, "Base0",
                "LandUseB", context, landuseFill0);
        landUseB0.setVisible(visible);
        landUseB0.setMaxZoom(0);
        landUseB0.setMaxScale(3 * 10 * 1000);
        landUseB0.setValue("TYPE");
        landUseB0.setValueAt(19, landuseFill);
        mapView.addLayer(landUseB0);
        // water areas
        final PointLayer waterArea0 = new PointLayer(source, "Base0",
                "Water", context, waterFill);
        waterArea0.setVisible(visible);
        waterArea0.setMaxZoom(0);
        waterArea0.setMaxScale(3 * 10 * 1000);
        mapView.addLayer(waterArea0);
        // water line
        final ParameterizedLayer waterLine0 = new ParameterizedLayer(source, "Base0",
            "Water", context, 1, waterFill9);
        // This is the second Base0 layer on the Water class. waterArea0 fills that class with
        // waterFill, while this one uses waterFill9, stops at 6 * 1000 = 6,000 and replaces its
        // tile layer with the cursor chain below.
        waterLine0.setVisible(visible);
        waterLine0.setMaxZoom(0);
        waterLine0.setMaxScale(6 * 1000);
        waterLine0.getDataset().setMaxDepth(0);
        // Each ReferenceCursor takes the previous one as its first argument, so rings must be
        // built before transportations, and rings starts the chain with null. The outer cursor is
        // wrapped in a TileCursor and installed with setTileLayer.
        final ReferenceCursor rings = new ReferenceCursor(null, "rings");
        final ReferenceCursor transportations = new ReferenceCursor(rings, "links");
        waterLine0.setTileLayer(new TileCursor(transportations, 1, 1));
        waterLine0.setKeepPrepared(false);
        mapView.addLayer(waterLine0);
        // rivers
        final ParameterizedLayer riverArea0 = new ParameterizedLayer(source,
                "Base0", "River", context, 1, waterFill);
        riverArea0.setVisible(visible);
        riverArea0.setMaxZoom(0);
        riverArea0.setMaxScale(3 * 10 * 1000);
        mapView.addLayer(riverArea0);
        // buildings
        final PointLayer buildingArea0 = new PointLayer(source, "Base0",
            "Building", context, buildingFill0);
        buildingArea0.setVisible(visible);
        buildingArea0.setScale(0.5);
        // Unlike the other Base0 layers, this one calls no setMaxZoom and has its own upper scale
        // of 8 * 1000 = 8,000. TYPE values 4, 9 and 14 get buildingFill, while the constructor
        // color is buildingFill0.
        buildingArea0.setMaxScale(8 * 1000);
        buildingArea0.getDataset().setMaxDepth(0);
        buildingArea0.setValue("TYPE");
        buildingArea0.setValueAt(4, buildingFill);
        buildingArea0.setValueAt(9, buildingFill);
        buildingArea0.setValueAt(14, buildingFill);
        mapView.addLayer(buildingArea0);
        // State border
        final ParameterizedLayer stateArea0 = new ParameterizedLayer(source, "Base0",
                "StateBorder", context, 1, borderFill);
        stateArea0.setVisible(visible);
        stateArea0.setMaxZoom(0);
        stateArea0.setMaxScale(3 * 10 * 1000);
        mapView.addLayer(stateArea0);
        // Country border
        final ParameterizedLayer countryBorder0 = new ParameterizedLayer(source,
                "Base0", "CountryBorder", context, 4, borderFill);
        countryBorder0.setVisible(visible);
        countryBorder0.setMaxZoom(0);
        countryBorder0.setMaxScale(3 * 10 * 1000);
        mapView.addLayer(countryBorder0);
        // ----- TRANSPORTATION (Transportation2)
        // roads
        final ParameterizedLayer secondaryRoad2 = new ParameterizedLayer(source,
            "Transportation2", "Road", context, 1, secondaryRoadFill);
        secondaryRoad2.setVisible(visible);
        secondaryRoad2.setScale(1.5);
        // 400 * 1000 = 400,000, the same value the Transportation1 layers pass to setMaxScale.
        // Transportation1 in turn passes 40,000 to setMinScale. That matches the setMaxScale value of road0e to road0h
        // and of the Transportation0 ferry and railway layers.
        secondaryRoad2.setMinScale(400 * 1000);
        secondaryRoad2.setMaxScale(60 * 1000 * 1000);
        // The following setValue calls pass FUNC_CLASS values 0 to 4 as their first argument. 0
        // and 1 get secondaryRoadFill and 2 to 4 get trailFill, all with 1 as the middle argument.
        secondaryRoad2.bind("FUNC_CLASS");
        secondaryRoad2.setValue(0, 1, secondaryRoadFill);
        secondaryRoad2.setValue(1, 1, secondaryRoadFill);
        secondaryRoad2.setValue(2, 1, trailFill);
        secondaryRoad2.setValue(3, 1, trailFill);
        secondaryRoad2.setValue(4, 1, trailFill);
        secondaryRoad2.getDataset().setMaxDepth(0);
        mapView.addLayer(secondaryRoad2);
        // ----- TRANSPORTATION (Transportation1)
        // ferries
        final ParameterizedLayer ferry1 = new ParameterizedLayer(source,
            "Transportation1", "Ferry", context, 1,
            ferryStroke);
        ferry1.setVisible(visible);
        ferry1.setScale(2.0);
        ferry1.setMinScale(40 * 1000);
        // The ferry band runs from 40,000 to 120,000, while railway1 and the Transportation1 road
        // layers run on to 400,000.
        ferry1.setMaxScale(120 * 1000);
        mapView.addLayer(ferry1);
        // railways
        final ParameterizedLayer railway1 = new ParameterizedLayer(source,
            "Transportation1", "Railway", context, 1,
            railwayStroke);
        railway1.setVisible(visible);
        railway1.setScale(2.0);
        railway1.setMinScale(40 * 1000);
        railway1.setMaxScale(400 * 1000);
        railway1.getDataset().setMaxDepth(0);
        mapView.addLayer(railway1);
        // roads
        final ParameterizedLayer road1a = new ParameterizedLayer(source,
                "Transportation1", "Road", context,
                1, streetFill);
        road1a.setVisible(visible);
        // road1a, road0a and road0e are the three layers that call setActive(false). They are also
        // the Transportation1 and Transportation0 layers that use bind with per-class setValue
        // calls.
        road1a.setActive(false);
        road1a.setScale(2.0);
        road1a.setMaxZoom(2);
        road1a.setMinScale(40 * 1000);
        road1a.setMaxScale(400 * 1000);
        road1a.setKeepPrepared(false);
        road1a.bind("FUNC_CLASS");
        // FUNC_CLASS 0 and 1 get streetFill0 with 5 as the middle argument, and 2 to 4 get
        // streetFill with 4. Both colors pack to 13,158,600, so only the middle argument separates
        // the two groups.
        road1a.setValue(0, 5, streetFill0);
        road1a.setValue(1, 5, streetFill0);
        road1a.setValue(2, 4, streetFill);
        road1a.setValue(3, 4, streetFill);
        road1a.setValue(4, 4, streetFill);
        mapView.addLayer(road1a);
        // roads filtered by functional class
        final ParameterizedLayer road1b = new ParameterizedLayer(source,
                "Transportation1", "Road", context,
                2, trailFill);
        road1b.setVisible(visible);
        // This is the index of FUNC_CLASS in road1b's Road class info, read once and reused for
        // filter1c. The variable is reassigned later from road0b's dataset.
        short funClassAttr = road1b.getDataset().findClassInfo("Road").indexOf("FUNC_CLASS");
        final CategoryFilter filter1b = new CategoryFilter(null, funClassAttr);
        // Bits 0, 1, 5, 6 and 7 are cleared, so 2, 3 and 4 are left as the CategoryFilter
        // constructor set them. filter1c clears 2 to 7 and so leaves only 0 and 1, which means
        // road1b and road1c split FUNC_CLASS 0 to 4 with no value in both.
        filter1b.setBit((short) 0, false);
        filter1b.setBit((short) 1, false);
        filter1b.setBit((short) 5, false);
        filter1b.setBit((short) 6, false);
        filter1b.setBit((short) 7, false);
        road1b.setTileLayer(filter1b);
        road1b.setScale(2.0);
        road1b.setMaxZoom(2);
        road1b.setMinScale(40 * 1000);
        road1b.setMaxScale(400 * 1000);
        road1b.setAttributes(routeName, nameAttribute);
        mapView.addLayer(road1b);
        // roads filtered by functional class
        final ParameterizedLayer road1c = new ParameterizedLayer(source,
                "Transportation1", "Road", context,
                3, secondaryRoadFill);
        road1c.setVisible(visible);
        // This filter uses the same Transportation1 index as filter1b. The two classes it leaves
        // untouched, 0 and 1, are the ones road1a colors with streetFill0.
        final CategoryFilter filter1c = new CategoryFilter(null, funClassAttr);
        filter1c.setBit((short) 2, false);
        filter1c.setBit((short) 3, false);
        filter1c.setBit((short) 4, false);
        filter1c.setBit((short) 5, false);
        filter1c.setBit((short) 6, false);
        filter1c.setBit((short) 7, false);
        road1c.setTileLayer(filter1c);
        road1c.setScale(2.0);
        road1c.setMaxZoom(2);
        road1c.setMinScale(40 * 1000);
        road1c.setMaxScale(400 * 1000);
        road1c.setAttributes(routeName, nameAttribute);
        mapView.addLayer(road1c);
        // ----- Transportation (Transportation0)
        // ferries
        final ParameterizedLayer ferry0 = new ParameterizedLayer(source,
            "Transportation0", "Ferry", context, 1,
            ferryStroke);
        ferry0.setVisible(visible);
        // The Transportation0 ferry and railway lines pass 0.25 to setScale, against 2.0 in
        // Transportation1. Their upper end of 40 * 1000 = 40,000 is where the Transportation1
        // bands start.
        ferry0.setScale(0.25);
        ferry0.setMaxScale(40 * 1000);
        ferry0.setKeepPrepared(false);
        ferry0.getDataset().setMaxDepth(0);
        mapView.addLayer(ferry0);
        // railways
        final ParameterizedLayer railway0 = new ParameterizedLayer(source,
            "Transportation0", "Railway", context, 1,
            railwayStroke);
        railway0.setVisible(visible);
        railway0.setScale(0.25);
        railway0.setMaxScale(40 * 1000);
        railway0.setKeepPrepared(false);
        mapView.addLayer(railway0);
        // other roads
        final ParameterizedLayer otherRoad0 = new ParameterizedLayer(source,
            "Transportation0", "OtherRoad", context, 1,
            streetFill4);
        otherRoad0.setVisible(visible);
        otherRoad0.setScale(0.5);
        // OtherRoad is drawn with streetFill4, which is majorRoadFill, and stops at 12 * 1000 =
        // 12,000. That is below the 40,000 of the Transportation0 ferry and railway layers.
        otherRoad0.setMaxScale(12 * 1000);
        otherRoad0.setKeepPrepared(false);
        otherRoad0.setAttributes(routeName, nameAttribute);
        mapView.addLayer(otherRoad0);
        // roads
        final ParameterizedLayer road0a = new ParameterizedLayer(source,
                "Transportation0", "Road", context,
                1, streetFill);
        road0a.setVisible(visible);
        road0a.setActive(false);
        road0a.setMaxZoom(0);
        road0a.setMaxScale(6 * 1000);
        road0a.setKeepPrepared(false);
        road0a.bind("FUNC_CLASS");
        // FUNC_CLASS 0 to 4 get 13 as the middle argument and 5 to 7 get 11 with trackFill. road0e
        // repeats the same class split with 7 and 3 in the 6,000 to 40,000 band that starts where
        // this layer's 6,000 ends.
        road0a.setValue(0, 13, streetFill0);
        road0a.setValue(1, 13, streetFill0);
        road0a.setValue(2, 13, streetFill);
        road0a.setValue(3, 13, streetFill);
        road0a.setValue(4, 13, streetFill);
        road0a.setValue(5, 11, trackFill);
        road0a.setValue(6, 11, trackFill);
        road0a.setValue(7, 11, trackFill);
        mapView.addLayer(road0a);
        // roads filtered by functional class
        final ParameterizedLayer road0b = new ParameterizedLayer(source,
                "Transportation0", "Road", context,
                9, majorRoadFill);
        road0b.setVisible(visible);
        // The value is now read from road0b's Transportation0 Road class info, and it feeds every
        // later FUNC_CLASS filter, including the one on roadLabel0b. The Transportation1 index
        // read earlier is not used after this line.
        funClassAttr = road0b.getDataset().findClassInfo("Road").indexOf("FUNC_CLASS");
        final CategoryFilter filter0b = new CategoryFilter(null, funClassAttr);
        // The filters of road0b, road0c and road0d leave 5 to 7, 2 to 4 and 0 to 1 untouched
        // respectively, so the three layers split FUNC_CLASS 0 to 7 with no overlap. road0f,
        // road0g and road0h repeat the same split for the 6,000 to 40,000 band.
        filter0b.setBit((short) 0, false);
        filter0b.setBit((short) 1, false);
        filter0b.setBit((short) 2, false);
        filter0b.setBit((short) 3, false);
        filter0b.setBit((short) 4, false);
        road0b.setTileLayer(filter0b);
        road0b.setMaxZoom(0);
        road0b.setMaxScale(6 * 1000);
        road0b.setAttributes(routeName, nameAttribute);
        mapView.addLayer(road0b);
        // roads filtered by functional class
        final ParameterizedLayer road0c = new ParameterizedLayer(source,
                "Transportation0", "Road", context,
                11, trailFill);
        road0c.setVisible(visible);
        final CategoryFilter filter0c = new CategoryFilter(null, funClassAttr);
        filter0c.setBit((short) 0, false);
        filter0c.setBit((short) 1, false);
        filter0c.setBit((short) 5, false);
        filter0c.setBit((short) 6, false);
        filter0c.setBit((short) 7, false);
        road0c.setTileLayer(filter0c);
        road0c.setMaxZoom(0);
        road0c.setMaxScale(6 * 1000);
        road0c.setAttributes(routeName, nameAttribute);
        mapView.addLayer(road0c);
        // roads filtered by functional class
        final ParameterizedLayer road0d = new ParameterizedLayer(source,
                "Transportation0", "Road", context,
                11, secondaryRoadFill);
        road0d.setVisible(visible);
        final CategoryFilter filter0d = new CategoryFilter(null, funClassAttr);
        filter0d.setBit((short) 2, false);
        filter0d.setBit((short) 3, false);
        filter0d.setBit((short) 4, false);
        filter0d.setBit((short) 5, false);
        filter0d.setBit((short) 6, false);
        filter0d.setBit((short) 7, false);
        road0d.setTileLayer(filter0d);
        road0d.setMaxZoom(0);
        road0d.setMaxScale(6 * 1000);
        road0d.setAttributes(routeName, nameAttribute);
        mapView.addLayer(road0d);
        // roads
        final ParameterizedLayer road0e = new ParameterizedLayer(source,
                "Transportation0", "Road", context,
                1, streetFill);
        road0e.setVisible(visible);
        road0e.setActive(false);
        road0e.setMaxZoom(1);
        road0e.setScale(0.2);
        // 6,000 is the value road0a to road0d pass to setMaxScale, and 40,000 matches setMinScale on the
        // Transportation1 layers.
        road0e.setMinScale(6 * 1000);
        road0e.setMaxScale(40 * 1000);
        road0e.setKeepPrepared(false);
        road0e.bind("FUNC_CLASS");
        road0e.setValue(0, 7, streetFill0);
        road0e.setValue(1, 7, streetFill0);
        road0e.setValue(2, 7, streetFill);
        road0e.setValue(3, 7, streetFill);
        road0e.setValue(4, 7, streetFill);
        road0e.setValue(5, 3, trackFill);
        road0e.setValue(6, 3, trackFill);
        road0e.setValue(7, 3, trackFill);
        // Unlike road0a, road0e also gets a filter. With bits 5, 6 and 7 cleared, FUNC_CLASS 0 to
        // 4 are left untouched.
        CategoryFilter filter0e = new CategoryFilter(null, funClassAttr);
        filter0e.setBit((short) 5, false);
        filter0e.setBit((short) 6, false);
        filter0e.setBit((short) 7, false);
        road0e.setTileLayer(filter0e);
        mapView.addLayer(road0e);
        // roads filtered by functional class
        final ParameterizedLayer road0f = new ParameterizedLayer(source,
                "Transportation0", "Road", context,
                1, majorRoadFill);
        road0f.setVisible(visible);
        final CategoryFilter filter0f = new CategoryFilter(null, funClassAttr);
        filter0f.setBit((short) 0, false);
        filter0f.setBit((short) 1, false);
        filter0f.setBit((short) 2, false);
        filter0f.setBit((short) 3, false);
        filter0f.setBit((short) 4, false);
        road0f.setTileLayer(filter0f);
        road0f.setMaxZoom(1);
        road0f.setScale(0.2);
        road0f.setMinScale(6 * 1000);
        road0f.setMaxScale(40 * 1000);
        road0f.setAttributes(routeName, nameAttribute);
        mapView.addLayer(road0f);
        // roads filtered by functional class
        final ParameterizedLayer road0g = new ParameterizedLayer(source,
                "Transportation0", "Road", context,
                5, trailFill);
        road0g.setVisible(visible);
        final CategoryFilter filter0g = new CategoryFilter(null, funClassAttr);
        filter0g.setBit((short) 0, false);
        filter0g.setBit((short) 1, false);
        filter0g.setBit((short) 5, false);
        filter0g.setBit((short) 6, false);
        filter0g.setBit((short) 7, false);
        road0g.setTileLayer(filter0g);
        road0g.setMaxZoom(1);
        road0g.setScale(0.2);
        road0g.setMinScale(6 * 1000);
        road0g.setMaxScale(40 * 1000);
        road0g.setAttributes(routeName, nameAttribute);
        mapView.addLayer(road0g);
        // roads filtered by functional class
        final ParameterizedLayer road0h = new ParameterizedLayer(source,
                "Transportation0", "Road", context,
                5, secondaryRoadFill);
        road0h.setVisible(visible);
        final CategoryFilter filter0h = new CategoryFilter(null, funClassAttr);
        filter0h.setBit((short) 2, false);
        filter0h.setBit((short) 3, false);
        filter0h.setBit((short) 4, false);
        filter0h.setBit((short) 5, false);
        filter0h.setBit((short) 6, false);
        filter0h.setBit((short) 7, false);
        road0h.setTileLayer(filter0h);
        road0h.setMaxZoom(1);
        road0h.setScale(0.2);
        road0h.setMinScale(6 * 1000);
        road0h.setMaxScale(40 * 1000);
        road0h.setAttributes(routeName, nameAttribute);
        mapView.addLayer(road0h);
        // ----- WORLDBASE (WORLDBASE1)
        // Country labels
        final LabelLayer countryLabel1 = new LabelLayer(source, "WorldBase1",
            "CountryPoint", context, "name", cityLabel, h0s, false);
        // The WorldBase label layers pass the attribute name "name" in lower case, while every
        // other label layer passes upper-case names such as "NAME" or "ROUTE_NUMBER". The strings
        // are used exactly as written.
        countryLabel1.setVisible(visible);
        countryLabel1.setMinScale(3 * 10 * 1000 * 1000);
        countryLabel1.setScale(0.5);
        // Priorities in this method range from 4 for water names to 22 for the two country label
        // layers. Most label layers use DEFAULT placement, transport points use RING, and the
        // Base0 land use labels use ALTERNATE.
        countryLabel1.setPriority((short) 22);
        countryLabel1.setPlacement(PositionTable.DEFAULT);
        mapView.addLayer(countryLabel1);
        // ----- WORLDBASE (WORLDBASE0)
        // Country labels
        final LabelLayer countryLabel0 = new LabelLayer(source, "WorldBase0",
            "CountryPoint", context, "name", cityLabel, h2b, false);
        countryLabel0.setVisible(visible);
        // 12 * 100 * 1000 = 1,200,000, the value the Base1 label layers pass to setMaxScale.
        countryLabel0.setMinScale(12 * 100 * 1000);
        countryLabel0.setMaxScale(3 * 10 * 1000 * 1000);
        countryLabel0.setScale(0.5);
        countryLabel0.setPriority((short) 22);
        countryLabel0.setPlacement(PositionTable.DEFAULT);
        mapView.addLayer(countryLabel0);
        // States
        final LabelLayer stateLabel0 = new LabelLayer(source, "WorldBase0",
            "StatePoint", context, "name", cityLabel, h2b, false);
        stateLabel0.setVisible(visible);
        stateLabel0.setMinScale(12 * 100 * 1000);
        stateLabel0.setMaxScale(3 * 10 * 1000 * 1000);
        stateLabel0.setScale(0.5);
        stateLabel0.setPriority((short) 17);
        stateLabel0.setPlacement(PositionTable.DEFAULT);
        mapView.addLayer(stateLabel0);
        // Built up areas
        final LabelLayer builtUpLabel0 = new LabelLayer(source, "WorldBase0",
            "BuiltUpPoint", context, "name", minorPlaceLabel, h0s,
            false);
        builtUpLabel0.setVisible(visible);
        builtUpLabel0.setMinScale(12 * 100 * 1000);
        builtUpLabel0.setMaxScale(3 * 10 * 1000 * 1000);
        builtUpLabel0.setScale(0.9);
        builtUpLabel0.setPriority((short) 17);
        builtUpLabel0.setPlacement(PositionTable.DEFAULT);
        mapView.addLayer(builtUpLabel0);
        // ----- AREAS (BASE1)
        // named places
        final LabelLayer cityLabel1 = new LabelLayer(source, "Base1", "NamedPlace",
            context, "NAME", 0, h2b, false);
        // cityLabel1 and cityLabel1b pass a literal 0 as their color. That is the same value
        // packColor(0,0,0) gives minorPlaceLabel, which the Base0 city label pair uses.
        cityLabel1.setVisible(visible);
        cityLabel1.setMinScale(3 * 10 * 1000);
        cityLabel1.setMaxScale(12 * 100 * 1000);
        cityLabel1.setScale(2.5);
        cityLabel1.setMaxZoom(3);
        cityLabel1.setPlacement(PositionTable.DEFAULT);
        cityLabel1.setPriority((short) 18);
        // This is the index of POPCLASS in cityLabel1's NamedPlace class info, shared by both
        // Base1 city filters. It is read again from cityLabel0a's Base0 dataset for the Base0
        // pair.
        short popClassAttr = cityLabel1.getDataset().findClassInfo("NamedPlace").indexOf("POPCLASS");
        CategoryFilter cityFilter = new CategoryFilter(null, popClassAttr);
        // Bits 0 to 6 are cleared here and 7 to 10 in cityLabel1b's filter, so the two Base1
        // layers split POPCLASS 0 to 10. This bold h2b layer has priority 18 and the plain h2 one
        // has 17.
        cityFilter.setBit((short) 0, false);
        cityFilter.setBit((short) 1, false);
        cityFilter.setBit((short) 2, false);
        cityFilter.setBit((short) 3, false);
        cityFilter.setBit((short) 4, false);
        cityFilter.setBit((short) 5, false);
        cityFilter.setBit((short) 6, false);
        cityLabel1.setTileLayer(cityFilter);
        mapView.addLayer(cityLabel1);
        // named places filtered by popClass
        final LabelLayer cityLabel1b = new LabelLayer(source, "Base1", "NamedPlace",
            context, "NAME", 0, h2, false);
        cityLabel1b.setVisible(visible);
        cityLabel1b.setMinScale(3 * 10 * 1000);
        cityLabel1b.setMaxScale(12 * 100 * 1000);
        cityLabel1b.setScale(2.5);
        cityLabel1b.setMaxZoom(3);
        cityLabel1b.setPlacement(PositionTable.DEFAULT);
        cityLabel1b.setPriority((short) 17);
        CategoryFilter cityFilterPopClass = new CategoryFilter(null, popClassAttr);
        cityFilterPopClass.setBit((short) 7, false);
        cityFilterPopClass.setBit((short) 8, false);
        cityFilterPopClass.setBit((short) 9, false);
        cityFilterPopClass.setBit((short) 10, false);
        cityLabel1b.setTileLayer(cityFilterPopClass);
        mapView.addLayer(cityLabel1b);
        // ----- AREAS (BASE0)
        // named places
        final LabelLayer cityLabel0a = new LabelLayer(source, "Base0", "NamedPlace",
            context, "NAME", minorPlaceLabel, h2, false);
        cityLabel0a.setVisible(visible);
        cityLabel0a.setMaxScale(3 * 10 * 1000);
        cityLabel0a.setPlacement(PositionTable.DEFAULT);
        cityLabel0a.setPriority((short) 18);
        cityLabel0a.setMaxZoom(0);
        popClassAttr = cityLabel0a.getDataset().findClassInfo("NamedPlace").indexOf("POPCLASS");
        // The local variables cityFilterPopClass and cityFilter are pointed at new objects here
        // and below. cityLabel1 and cityLabel1b keep the filter objects they already received
        // through setTileLayer.
        cityFilterPopClass = new CategoryFilter(null, popClassAttr);
        cityFilterPopClass.setBit((short) 7, false);
        cityFilterPopClass.setBit((short) 8, false);
        cityFilterPopClass.setBit((short) 9, false);
        cityFilterPopClass.setBit((short) 10, false);
        cityLabel0a.setTileLayer(cityFilterPopClass);
        mapView.addLayer(cityLabel0a);
        // named places filtered by popClass
        final LabelLayer cityLabel0b = new LabelLayer(source, "Base0", "NamedPlace",
            context, "NAME", minorPlaceLabel, h2b, false);
        cityLabel0b.setVisible(visible);
        cityLabel0b.setMaxScale(3 * 10 * 1000);
        cityLabel0b.setPlacement(PositionTable.DEFAULT);
        cityLabel0b.setPriority((short) 19);
        cityLabel0b.setMaxZoom(0);
        // This is the same split as in Base1: bits 0 to 6 are cleared on the bold h2b layer. Here
        // that layer has priority 19 against cityLabel0a's 18, where Base1 used 18 and 17.
        cityFilter = new CategoryFilter(null, popClassAttr);
        cityFilter.setBit((short) 0, false);
        cityFilter.setBit((short) 1, false);
        cityFilter.setBit((short) 2, false);
        cityFilter.setBit((short) 3, false);
        cityFilter.setBit((short) 4, false);
        cityFilter.setBit((short) 5, false);
        cityFilter.setBit((short) 6, false);
        cityLabel0b.setTileLayer(cityFilter);
        mapView.addLayer(cityLabel0b);
        // hamlets
        final LabelLayer hamletLabel0 = new LabelLayer(source, "Base0", "Hamlet",
            context, "NAME", minorPlaceLabel, h1s, false);
        hamletLabel0.setVisible(visible);
        hamletLabel0.setMaxScale(3 * 10 * 1000);
        hamletLabel0.setPlacement(PositionTable.DEFAULT);
        hamletLabel0.setPriority((short) 11);
        hamletLabel0.setMaxZoom(0);
        mapView.addLayer(hamletLabel0);
        // ----- POI
        // transport points
        final LabelLayer pointOfInterest = new LabelLayer(source, "POI",
            "Transport", context, "NAME", minorPlaceLabel, h1si, false);
        pointOfInterest.setVisible(visible);
        pointOfInterest.setMaxScale(12 * 1000);
        pointOfInterest.setPlacement(PositionTable.RING);
        pointOfInterest.setPriority((short) 8);
        pointOfInterest.setMaxZoom(0);
        mapView.addLayer(pointOfInterest);
        // ----- AREAS (water, landuse)
        // water
        final LabelLayer waterLabel1 = new LabelLayer(source, "Base1",
            "Water", context, "NAME", waterLabel, h1si, false);
        waterLabel1.setVisible(visible);
        waterLabel1.setMinScale(3 * 10 * 1000);
        // 60 * 10 * 1000 = 600,000 is the upper end for Base1 water names, and the Base1 land use
        // labels stop at 40 * 10 * 1000 = 400,000. Both are below the 1,200,000 where the Base1
        // area layers end.
        waterLabel1.setMaxScale(60 * 10 * 1000);
        waterLabel1.setScale(5.0);
        waterLabel1.setPlacement(PositionTable.DEFAULT);
        waterLabel1.setPriority((short) 4);
        mapView.addLayer(waterLabel1);
        // other landuse areas
        final LabelLayer landUseLabel1a = new LabelLayer(source, "Base1", "LandUseA", context, "NAME", landuseLabel, h1si, false);
        landUseLabel1a.setVisible(visible);
        landUseLabel1a.setMinScale(3 * 10 * 1000);
        landUseLabel1a.setMaxScale(40 * 10 * 1000);
        landUseLabel1a.setScale(5.0);
        landUseLabel1a.setPlacement(PositionTable.DEFAULT);
        landUseLabel1a.setPriority((short) 5);
        mapView.addLayer(landUseLabel1a);
        // other landuse areas (landuseB)
        final LabelLayer landUseLabel1b = new LabelLayer(source, "Base1", "LandUseB", context, "NAME", landuseLabel, h1si, false);
        landUseLabel1b.setVisible(visible);
        landUseLabel1b.setMinScale(3 * 10 * 1000);
        landUseLabel1b.setMaxScale(40 * 10 * 1000);
        landUseLabel1b.setScale(5.0);
        landUseLabel1b.setPlacement(PositionTable.DEFAULT);
        landUseLabel1b.setPriority((short) 5);
        mapView.addLayer(landUseLabel1b);
        // water
        final LabelLayer waterLabel0 = new LabelLayer(source, "Base0",
            "Water", context, "NAME", waterLabel, h1si, false);
        waterLabel0.setVisible(visible);
        waterLabel0.setMaxScale(3 * 10 * 1000);
        waterLabel0.setPlacement(PositionTable.DEFAULT);
        waterLabel0.setPriority((short) 4);
        waterLabel0.setMaxZoom(0);
        mapView.addLayer(waterLabel0);
        // other landuse areas
        final LabelLayer landUseLabel0a = new LabelLayer(source, "Base0",
                "LandUseA", context, "NAME", landuseLabel, h1si, false);
        landUseLabel0a.setVisible(visible);
        landUseLabel0a.setMaxScale(3 * 10 * 1000);
        landUseLabel0a.setPlacement(PositionTable.ALTERNATE);
        landUseLabel0a.setPriority((short) 5);
        landUseLabel0a.setMaxZoom(0);
        mapView.addLayer(landUseLabel0a);
        // other landuse areas (landuseB)
        final LabelLayer landUseLabel0b = new LabelLayer(source, "Base0",
                "LandUseB", context, "NAME", landuseLabel, h1si, false);
        landUseLabel0b.setVisible(visible);
        landUseLabel0b.setMaxScale(3 * 10 * 1000);
        landUseLabel0b.setPlacement(PositionTable.ALTERNATE);
        landUseLabel0b.setPriority((short) 5);
        landUseLabel0b.setMaxZoom(0);
        mapView.addLayer(landUseLabel0b);
        // ----- Transportation (Transportation1)
        // road number labels
        final LabelLayer roadLabel1 = new LabelLayer(source, "Transportation1",
            "Road", context, "ROUTE_NUMBER", streetLabel, h2b, false);
        roadLabel1.setVisible(visible);
        // Road numbers come from ROUTE_NUMBER in the same 40,000 to 400,000 band as the
        // Transportation1 road lines. roadLabel0 covers Transportation0 up to 40,000.
        roadLabel1.setMaxZoom(2);
        roadLabel1.setScale(2.0);
        roadLabel1.setMinScale(40 * 1000);
        roadLabel1.setMaxScale(400 * 1000);
        roadLabel1.setPriority((short) 12);
        roadLabel1.setPlacement(PositionTable.DEFAULT);
        mapView.addLayer(roadLabel1);
        // ----- Transportation (Transportation0)
        final LabelLayer roadLabel0 = new LabelLayer(source, "Transportation0",
            "Road", context, "ROUTE_NUMBER", streetLabel, h2b, false);
        roadLabel0.setVisible(visible);
        roadLabel0.setScale(2.0);
        roadLabel0.setMaxScale(40 * 1000);
        roadLabel0.setPriority((short) 12);
        roadLabel0.setPlacement(PositionTable.DEFAULT);
        mapView.addLayer(roadLabel0);
        // street labels (transform to uppercase)
        final LabelLayer roadLabel0o = new LabelLayer(source, "Transportation0",
            "Road", context, "NAME", trackLabel, h1s, true);
        // This layer labels Transportation0 roads with NAME up to 20,000 and sets no filter.
        // roadLabel0b continues from 20,000 to 40,000 with FUNC_CLASS 4 to 7 cleared, leaving only
        // 0 to 3 untouched in that upper band.
        roadLabel0o.setVisible(visible);
        roadLabel0o.setMaxZoom(1);
        roadLabel0o.setMaxScale(20 * 1000);
        // The text source reads the raw NAME string, upper-cases it one char at a time with
        // Character.toUpperCase, and returns a new String, so "main st" becomes "MAIN ST".
        roadLabel0o.setTextSource(roadLabel0o.new LabelText() {
            // One buffer per anonymous instance, reused on every call. Its initial capacity of 20
            // grows automatically for longer names.
            private StringBuffer sb = new StringBuffer(20);
            public String labelText(Cursor cursor) {
            // attributeIndex() is a method of LabelText. A null returned by getStringAt would
            // throw a NullPointerException at length(), and an empty string yields an empty label.
            final String rawLabel = cursor.getStringAt(attributeIndex());
            final int length = rawLabel.length();
            // The buffer is cleared first because it still holds the previous label from the last
            // call.
            sb.setLength(0);
            for (int i = 0; i < length; i++) {
                final char c = rawLabel.charAt(i);
                final char cUp = Character.toUpperCase(c);
                sb.append(cUp);
            }
            // new String copies the buffer's contents, so clearing and refilling the buffer on the
            // next call does not change labels already returned.
            return new String(sb);
            }
        });
        mapView.addLayer(roadLabel0o);
        // street labels (transform to uppercase) filtered by functional class
        final LabelLayer roadLabel0b = new LabelLayer(source, "Transportation0",
            "Road", context, "NAME", trackLabel, h1s, true);
        roadLabel0b.setVisible(visible);
        roadLabel0b.setMaxZoom(1);
        // 20,000 matches the value roadLabel0o passes to setMaxScale.
        roadLabel0b.setMinScale(20 * 1000);
        roadLabel0b.setMaxScale(40 * 1000);
        // This is the same upper-casing as roadLabel0o's text source, but in a separate anonymous
        // class with its own buffer, so an edit to one does not reach the other.
        roadLabel0b.setTextSource(roadLabel0b.new LabelText() {
            private StringBuffer sb = new StringBuffer(20);
            public String labelText(Cursor cursor) {
            final String rawLabel = cursor.getStringAt(attributeIndex());
            final int length = rawLabel.length();
            sb.setLength(0);
            for (int i = 0; i < length; i++) {
                final char c = rawLabel.charAt(i);
                final char cUp = Character.toUpperCase(c);
                sb.append(cUp);
            }
            return new String(sb);
            }
        });
        // This filter uses the Transportation0 FUNC_CLASS index read from road0b's dataset. Bits 4
        // to 7 are cleared.
        final CategoryFilter filter0 = new CategoryFilter(null, funClassAttr);
        filter0.setBit((short) 4, false);
        filter0.setBit((short) 5, false);
        filter0.setBit((short) 6, false);
        filter0.setBit((short) 7, false);
        roadLabel0b.setTileLayer(filter0);
        mapView.addLayer(roadLabel0b);
        // street labels (other)
        final LabelLayer roadLabel0c = new LabelLayer(source, "Transportation0",
            "OtherRoad", context, "NAME", trackLabel, h1s, true);
        roadLabel0c.setVisible(visible);
        // 10 * 1000 = 10,000 is slightly below the 12,000 at which the otherRoad0 lines stop.
        roadLabel0c.setMaxScale(10 * 1000);
        roadLabel0c.setScale(2.0);
        roadLabel0c.setPriority((short) 8);
        mapView.addLayer(roadLabel0c);
        // ferry labels
        final MapLayer ferryLabel0 = new LabelLayer(source, "Transportation0",
            "Ferry", context, "NAME", ferryLabel, h1s, true);
        ferryLabel0.setVisible(visible);
        ferryLabel0.setMaxScale(40 * 1000);
        mapView.addLayer(ferryLabel0);
    }

    /**
     * Pack small integers into a word
     *
     * @param r red level
     * @param g green level
     * @param b blue level
     * @return packed color
     */
    private int packColor(int r, int g, int b) {
        // Each channel is shifted by multiplying and then ORed in: (154,193,227) gives 10,092,544
        // | 49,408 | 227 = 10,142,179. Values outside 0 to 255 are not checked, so g = 256
        // produces 65,536, the same bits as r = 1.
        return r * 65536 | g * 256 | b;
    }
}

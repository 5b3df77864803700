package se.pridatra.lp.hybrid;

import javax.microedition.lcdui.Font;

import prirotor.midpmap.d$2;
import prirotor.midpmap.k;
import prirotor.midpmap.l;
import prirotor.midpmap.m;
import prirotor.p;
import prirotor.r;
import prirotor.s;
import prirotor.v;

/**
 * Builds the map and its area, line and label layers.
 */
public class MapStyleBuilder extends m {
    private final prirotor.i source;
    private final prirotor.midpmap.f context;
    /**
     * Stays true, since nothing in this class reassigns it. So every layer below receives d(true).
     */
    private boolean visible = true;

    /**
     * @param source map data source passed to every layer
     * @param context layer context passed to every layer
     */
    public MapStyleBuilder(prirotor.i source, prirotor.midpmap.f context) {
        this.source = source;
        this.context = context;
    }

    /**
     * Builds a new map and fills it through addLayers. If addLayers throws r partway, the stack
     * trace is printed and the same map is still returned. It then holds only the layers added
     * before the throw, and the caller cannot tell.
     */
    public prirotor.midpmap.g a() {
        final prirotor.midpmap.g mapView = new prirotor.midpmap.g(111111111);
        try {
            addLayers(mapView);
        } catch (final r e) {
            e.printStackTrace();
        }
        return mapView;
    }

    /**
     * Configures the map and adds all its layers to it.
     *
     * @param mapView the map
     * @throws r
     */
    public void addLayers(prirotor.midpmap.g mapView) throws r {
        // fill colors
        final int landFill = packColor(235, 235, 220);
        final int waterFill = packColor(154, 193, 227);
        final int waterFill9 = packColor(150, 160, 200);
        final int cityFill = packColor(225, 225, 200);
        final int buildingFill = packColor(197, 191, 185);
        // Same value as streetFill and streetFill0: 0xC8C8C8 = 13,158,600.
        final int buildingFill0 = packColor(200, 200, 200);
        final int borderFill = packColor(210, 210, 210);
        final int woodlandFill = packColor(215, 230, 195);
        final int secondaryRoadFill = packColor(237, 157, 100);
        final int majorRoadFill = packColor(255, 255, 255);
        final int streetFill = packColor(200, 200, 200);
        final int streetFill0 = packColor(200, 200, 200);
        // trackFill, trailFill and majorRoadFill hold the same value, 0xFFFFFF = 16,777,215. They
        // are separate variables, so each can be changed alone.
        final int trackFill = packColor(255, 255, 255);
        final int trailFill = packColor(255, 255, 255);
        // Same int as majorRoadFill, so changing majorRoadFill also recolours the OtherRoad layer.
        final int streetFill4 = majorRoadFill;
        final int landuseFill = packColor(188, 227, 154);
        final int landuseFill9 = packColor(200, 130, 130);
        final int landuseFill0 = packColor(215, 215, 215);
        final int bridgeStroke = packColor(104, 126, 172);
        final int railwayStroke = packColor(120, 120, 120);
        final int parkFill = packColor(235, 215, 170);
        // labels
        final int cityLabel = packColor(100, 100, 100);
        // packColor(0, 0, 0) is 0, so the literal 0 passed as the colour of the Base1 NamedPlace
        // labels equals this value.
        final int minorPlaceLabel = packColor(0, 0, 0);
        final int waterLabel = packColor(50, 50, 130);
        final int landuseLabel = packColor(100, 100, 100);
        final int landuse9Label = packColor(50, 130, 50);
        final int streetLabel = packColor(100, 100, 100);
        final int trackLabel = packColor(0, 0, 0);
        final int bridgeLabel = packColor(80, 80, 80);
        // fonts
        final Font h2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        final Font h2b = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        final Font h1s = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Small italic, not bold. It is used for water, land-use, POI and some street labels. h0s
        // is the small bold face.
        final Font h1sb = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
        final Font h0s = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        context.b().a(true);
        mapView.g(waterFill);
        // configuring map view
        mapView.a(true);
        mapView.c(12.0);
        mapView.b(57.7);
        mapView.a(10 * 1000);
        mapView.c(2 * 1000);
        // 20 * 10 * 1000 * 1000 = 200,000,000. This fits in an int, whose maximum is
        // 2,147,483,647. One more factor of 11 would overflow silently, because the product is
        // computed in int.
        mapView.d(20 * 10 * 1000 * 1000);
        // attribute names
        final String[] cityState = { "state", "country" };
        final String[] cityStateName = { "NAME", "COUNTRY" };
        final String[] city0State = { "city", "state", "country" };
        final String[] city0StateName = { "NAME", "STATE", "COUNTRY" };
        final String[] routeName = { "street" };
        final String[] nameAttribute = { "NAME" };
        // ----- Major Land and Borders (worldbase1)
        // Land
        final l landArea1 = new l(source, "WorldBase1",
            "Land", context, landFill);
        landArea1.d(visible);
        // 3 * 10 * 1000 * 1000 = 30,000,000. The numbers chain from layer group to layer group.
        // The WorldBase0 layers pass this same value to c and pass 1,200,000 to b. The Base1
        // layers pass 1,200,000 to c and 30,000 to b. The Base0 layers pass 30,000 to c. Keep each
        // matching pair equal when changing one side.
        landArea1.b(3 * 10 * 1000 * 1000);
        landArea1.a(0.5);
        landArea1.a(2);
        landArea1.j().a(0);
        mapView.a(landArea1);
        // Border
        final prirotor.midpmap.e stateBorder1 = new prirotor.midpmap.e(source, "WorldBase1", "Border", context, 1,
            borderFill);
        stateBorder1.d(visible);
        stateBorder1.b(3 * 10 * 1000 * 1000);
        stateBorder1.a(0.5);
        mapView.a(stateBorder1);
        // ----- Major Land and Borders (worldbase0)
        final l landArea0 = new l(source, "WorldBase0",
            "Land", context, landFill);
        landArea0.d(visible);
        landArea0.b(12 * 100 * 1000);
        landArea0.c(3 * 10 * 1000 * 1000);
        landArea0.a(0.5);
        landArea0.j().a(0);
        mapView.a(landArea0);
        // lakes
        final l lakeArea0 = new l(source, "WorldBase0",
            "Lake", context, waterFill);
        lakeArea0.d(visible);
        lakeArea0.b(12 * 100 * 1000);
        lakeArea0.c(3 * 10 * 1000 * 1000);
        lakeArea0.a(0.5);
        mapView.a(lakeArea0);
        // ----- Borders (worldbase0)
        // Country border
        final prirotor.midpmap.e borderWorld0 = new prirotor.midpmap.e(source, "WorldBase0", "Border", context, 1,
            borderFill);
        borderWorld0.d(visible);
        borderWorld0.b(12 * 100 * 1000);
        borderWorld0.c(3 * 10 * 1000 * 1000);
        borderWorld0.a(0.5);
        mapView.a(borderWorld0);
        // State border
        final prirotor.midpmap.e stateWorld0 = new prirotor.midpmap.e(source, "WorldBase0",
            "StateBorder", context, 1, borderFill);
        stateWorld0.d(visible);
        stateWorld0.b(12 * 100 * 1000);
        stateWorld0.c(3 * 10 * 1000 * 1000);
        stateWorld0.a(0.5);
        mapView.a(stateWorld0);
        // ----- ADMINISTRATIVE AREA (BASE1)
        // administrative areas
        final l cityArea1 = new l(source, "Base1", "AdminArea",
            context, landFill);
        cityArea1.d(visible);
        cityArea1.b(3 * 10 * 1000);
        cityArea1.c(12 * 100 * 1000);
        cityArea1.a(2.5);
        cityArea1.a(3);
        cityArea1.j().a(0);
        cityArea1.a(cityState, cityStateName);
        mapView.a(cityArea1);
        // ----- AREAS (BASE1)
        // woodland areas
        final l woodlandArea1 = new l(source, "Base1", "Woodland",
            context, woodlandFill);
        woodlandArea1.d(visible);
        woodlandArea1.b(3 * 10 * 1000);
        woodlandArea1.c(12 * 100 * 1000);
        woodlandArea1.a(2.5);
        mapView.a(woodlandArea1);
        // city areas
        final l builtUpArea1 = new l(source, "Base1", "City",
            context, cityFill);
        builtUpArea1.d(visible);
        builtUpArea1.b(3 * 10 * 1000);
        builtUpArea1.c(12 * 100 * 1000);
        builtUpArea1.a(3);
        builtUpArea1.a(2.5);
        mapView.a(builtUpArea1);
        // other landuse areas
        final l landUseA1 = new l(source, "Base1",
                "LandUseA", context, landuseFill0);
        landUseA1.d(visible);
        landUseA1.b(3 * 10 * 1000);
        landUseA1.c(12 * 100 * 1000);
        landUseA1.a(2.5);
        landUseA1.b("TYPE");
        // TYPE values 5, 12, 4, 1, 10 and 13 get landuseFill, and 17 gets waterFill. landuseFill0
        // is the colour given to the constructor. landUseA0 repeats this list, so edit both
        // together.
        landUseA1.a(5, landuseFill);
        landUseA1.a(12, landuseFill);
        landUseA1.a(4, landuseFill);
        landUseA1.a(1, landuseFill);
        landUseA1.a(10, landuseFill);
        landUseA1.a(13, landuseFill);
        landUseA1.a(17, waterFill);
        mapView.a(landUseA1);
        // other landuse areas (landuseB)
        final l landUseB1 = new l(source, "Base1",
                "LandUseB", context, landuseFill0);
        landUseB1.d(visible);
        landUseB1.b(3 * 10 * 1000);
        landUseB1.c(12 * 100 * 1000);
        landUseB1.a(2.5);
        landUseB1.b("TYPE");
        // TYPE 19 gets landuseFill. landUseB0 repeats this entry.
        landUseB1.a(19, landuseFill);
        mapView.a(landUseB1);
        // water areas
        final l waterArea1 = new l(source, "Base1",
                "Water", context, waterFill);
        waterArea1.d(visible);
        waterArea1.b(3 * 10 * 1000);
        waterArea1.c(12 * 100 * 1000);
        waterArea1.a(3);
        waterArea1.a(2.5);
        mapView.a(waterArea1);
        // rivers
        final prirotor.midpmap.e riverArea1 = new prirotor.midpmap.e(source,
                "Base1", "River", context, 1, waterFill);
        riverArea1.d(visible);
        riverArea1.b(3 * 10 * 1000);
        riverArea1.c(12 * 100 * 1000);
        riverArea1.a(2.5);
        mapView.a(riverArea1);
        // State border
        final prirotor.midpmap.e stateArea1 = new prirotor.midpmap.e(source, "Base1",
                "StateBorder", context, 1, borderFill);
        stateArea1.d(visible);
        stateArea1.b(3 * 10 * 1000);
        stateArea1.c(12 * 100 * 1000);
        stateArea1.a(2.5);
        stateArea1.a(3);
        mapView.a(stateArea1);
        // Country border
        final prirotor.midpmap.e countryBorder1 = new prirotor.midpmap.e(source,
                "Base1", "CountryBorder", context, 4,
                borderFill);
        countryBorder1.d(visible);
        countryBorder1.b(3 * 10 * 1000);
        countryBorder1.c(12 * 100 * 1000);
        countryBorder1.a(3);
        countryBorder1.a(2.5);
        mapView.a(countryBorder1);
        // ----- ADMINISTRATIVE (BASE0)
        // administrative areas
        final l cityArea0 = new l(source, "Base0", "AdminArea",
            context, landFill);
        cityArea0.d(visible);
        cityArea0.a(0);
        // 30,000 is the value the Base1 layers pass to b.
        cityArea0.c(3 * 10 * 1000);
        cityArea0.j().a(0);
        cityArea0.a(city0State, city0StateName);
        mapView.a(cityArea0);
        // woodland areas
        final l woodlandArea0 = new l(source, "Base0",
                "Woodland", context, woodlandFill);
        woodlandArea0.d(visible);
        woodlandArea0.a(0);
        woodlandArea0.c(3 * 10 * 1000);
        mapView.a(woodlandArea0);
        // city areas
        final l builtUpArea0 = new l(source, "Base0",
                "City", context, cityFill);
        builtUpArea0.d(visible);
        builtUpArea0.a(0);
        builtUpArea0.c(3 * 10 * 1000);
        mapView.a(builtUpArea0);
        // other landuse areas
        final l landUseA0 = new l(source, "Base0",
                "LandUseA", context, landuseFill0);
        landUseA0.d(visible);
        landUseA0.a(0);
        // 30000 is the same value as the 3 * 10 * 1000 passed to c on the other Base0 layers.
        landUseA0.c(30000);
        landUseA0.b("TYPE");
        landUseA0.a(5, landuseFill);
        landUseA0.a(12, landuseFill);
        landUseA0.a(4, landuseFill);
        landUseA0.a(1, landuseFill);
        landUseA0.a(10, landuseFill);
        landUseA0.a(13, landuseFill);
        landUseA0.a(17, waterFill);
        mapView.a(landUseA0);
        // other landuse areas (landuseB)
        final l landUseB0 = new l(source, "Base0",
                "LandUseB", context, landuseFill0);
        landUseB0.d(visible);
        landUseB0.a(0);
        landUseB0.c(3 * 10 * 1000);
        landUseB0.b("TYPE");
        landUseB0.a(19, landuseFill);
        mapView.a(landUseB0);
        // water areas
        final l waterArea0 = new l(source, "Base0",
                "Water", context, waterFill);
        waterArea0.d(visible);
        waterArea0.a(0);
        waterArea0.c(3 * 10 * 1000);
        mapView.a(waterArea0);
        // water line
        final prirotor.midpmap.e waterLine0 = new prirotor.midpmap.e(source, "Base0",
            "Water", context, 1, waterFill9);
        waterLine0.d(visible);
        waterLine0.a(0);
        waterLine0.c(6 * 1000);
        waterLine0.j().a(0);
        final v rings = new v(null, "rings");
        final v transportations = new v(rings, "links");
        waterLine0.a(new s(transportations, 1, 1));
        waterLine0.c(false);
        mapView.a(waterLine0);
        // rivers
        final prirotor.midpmap.e riverArea0 = new prirotor.midpmap.e(source,
                "Base0", "River", context, 1, waterFill);
        riverArea0.d(visible);
        riverArea0.a(0);
        riverArea0.c(3 * 10 * 1000);
        mapView.a(riverArea0);
        // buildings
        final l buildingArea0 = new l(source, "Base0",
            "Building", context, buildingFill0);
        buildingArea0.d(visible);
        buildingArea0.a(0.5);
        buildingArea0.c(8 * 1000);
        buildingArea0.j().a(0);
        buildingArea0.b("TYPE");
        // TYPE values 4, 9 and 14 get buildingFill. The constructor was given buildingFill0.
        buildingArea0.a(4, buildingFill);
        buildingArea0.a(9, buildingFill);
        buildingArea0.a(14, buildingFill);
        mapView.a(buildingArea0);
        // State border
        final prirotor.midpmap.e stateArea0 = new prirotor.midpmap.e(source, "Base0",
                "StateBorder", context, 1, borderFill);
        stateArea0.d(visible);
        stateArea0.a(0);
        stateArea0.c(3 * 10 * 1000);
        mapView.a(stateArea0);
        // Country border
        final prirotor.midpmap.e countryBorder0 = new prirotor.midpmap.e(source,
                "Base0", "CountryBorder", context, 4, borderFill);
        countryBorder0.d(visible);
        countryBorder0.a(0);
        countryBorder0.c(3 * 10 * 1000);
        mapView.a(countryBorder0);
        // ----- TRANSPORTATION (Transportation2)
        // roads
        final prirotor.midpmap.e secondaryRoad2 = new prirotor.midpmap.e(source,
            "Transportation2", "Road", context, 1, secondaryRoadFill);
        secondaryRoad2.d(visible);
        secondaryRoad2.a(1.5);
        // 400 * 1000 = 400,000, the same value the Transportation1 layers pass to c.
        // Transportation1 in turn passes 40,000 to b. That matches the c value of road0e to road0h
        // and of the Transportation0 ferry and railway layers.
        secondaryRoad2.b(400 * 1000);
        // 60 * 1000 * 1000 = 60,000,000, well inside int range.
        secondaryRoad2.c(60 * 1000 * 1000);
        secondaryRoad2.b("FUNC_CLASS");
        secondaryRoad2.a(0, 1, secondaryRoadFill);
        secondaryRoad2.a(1, 1, secondaryRoadFill);
        secondaryRoad2.a(2, 1, trailFill);
        secondaryRoad2.a(3, 1, trailFill);
        secondaryRoad2.a(4, 1, trailFill);
        secondaryRoad2.j().a(0);
        mapView.a(secondaryRoad2);
        // ----- TRANSPORTATION (Transportation1)
        // ferries
        final prirotor.midpmap.e bridge1 = new prirotor.midpmap.e(source,
            "Transportation1", "Ferry", context, 1,
            bridgeStroke);
        bridge1.d(visible);
        bridge1.a(2.0);
        bridge1.b(40 * 1000);
        bridge1.c(120 * 1000);
        mapView.a(bridge1);
        // railways
        final prirotor.midpmap.e railway1 = new prirotor.midpmap.e(source,
            "Transportation1", "Railway", context, 1,
            railwayStroke);
        railway1.d(visible);
        railway1.a(2.0);
        railway1.b(40 * 1000);
        railway1.c(400 * 1000);
        railway1.j().a(0);
        mapView.a(railway1);
        // roads
        final prirotor.midpmap.e road1a = new prirotor.midpmap.e(source,
                "Transportation1", "Road", context,
                1, streetFill);
        road1a.d(visible);
        road1a.b(false);
        road1a.a(2.0);
        road1a.a(2);
        road1a.b(40 * 1000);
        road1a.c(400 * 1000);
        road1a.c(false);
        road1a.b("FUNC_CLASS");
        road1a.a(0, 5, streetFill0);
        road1a.a(1, 5, streetFill0);
        road1a.a(2, 4, streetFill);
        road1a.a(3, 4, streetFill);
        road1a.a(4, 4, streetFill);
        mapView.a(road1a);
        // roads filtered by functional class
        final prirotor.midpmap.e road1b = new prirotor.midpmap.e(source,
                "Transportation1", "Road", context,
                2, trailFill);
        road1b.d(visible);
        // Index of FUNC_CLASS, read from road1b's own Transportation1 "Road" table. Only road1b
        // and road1c filter on this reading. The variable is read again from road0b before the
        // Transportation0 filters, so a Transportation0 filter built above that read would get
        // this Transportation1 value.
        short funClassAttr = road1b.j().c("Road").a("FUNC_CLASS");
        // Lists FUNC_CLASS 0, 1 and 5-7, while road1c's filter lists 2-7. So 2, 3 and 4 are absent
        // only here, and 0 and 1 only there. The pairs road0c/road0d and road0g/road0h repeat this
        // split.
        final p filter1b = new p(null, funClassAttr);
        filter1b.a((short) 0, false);
        filter1b.a((short) 1, false);
        filter1b.a((short) 5, false);
        filter1b.a((short) 6, false);
        filter1b.a((short) 7, false);
        road1b.a(filter1b);
        road1b.a(2.0);
        road1b.a(2);
        road1b.b(40 * 1000);
        road1b.c(400 * 1000);
        road1b.a(routeName, nameAttribute);
        mapView.a(road1b);
        // roads filtered by functional class
        final prirotor.midpmap.e road1c = new prirotor.midpmap.e(source,
                "Transportation1", "Road", context,
                3, secondaryRoadFill);
        road1c.d(visible);
        final p filter1c = new p(null, funClassAttr);
        filter1c.a((short) 2, false);
        filter1c.a((short) 3, false);
        filter1c.a((short) 4, false);
        filter1c.a((short) 5, false);
        filter1c.a((short) 6, false);
        filter1c.a((short) 7, false);
        road1c.a(filter1c);
        road1c.a(2.0);
        road1c.a(2);
        road1c.b(40 * 1000);
        road1c.c(400 * 1000);
        road1c.a(routeName, nameAttribute);
        mapView.a(road1c);
        // ----- Transportation (Transportation0)
        // ferries
        final prirotor.midpmap.e bridge0 = new prirotor.midpmap.e(source,
            "Transportation0", "Ferry", context, 1,
            bridgeStroke);
        bridge0.d(visible);
        bridge0.a(0.25);
        bridge0.c(40 * 1000);
        bridge0.c(false);
        bridge0.j().a(0);
        mapView.a(bridge0);
        // railways
        final prirotor.midpmap.e railway0 = new prirotor.midpmap.e(source,
            "Transportation0", "Railway", context, 1,
            railwayStroke);
        railway0.d(visible);
        railway0.a(0.25);
        railway0.c(40 * 1000);
        railway0.c(false);
        mapView.a(railway0);
        // other roads
        final prirotor.midpmap.e otherRoad0 = new prirotor.midpmap.e(source,
            "Transportation0", "OtherRoad", context, 1,
            streetFill4);
        otherRoad0.d(visible);
        otherRoad0.a(0.5);
        otherRoad0.c(12 * 1000);
        otherRoad0.c(false);
        otherRoad0.a(routeName, nameAttribute);
        mapView.a(otherRoad0);
        // roads
        final prirotor.midpmap.e road0a = new prirotor.midpmap.e(source,
                "Transportation0", "Road", context,
                1, streetFill);
        road0a.d(visible);
        road0a.b(false);
        road0a.a(0);
        road0a.c(6 * 1000);
        road0a.c(false);
        road0a.b("FUNC_CLASS");
        road0a.a(0, 13, streetFill0);
        road0a.a(1, 13, streetFill0);
        road0a.a(2, 13, streetFill);
        road0a.a(3, 13, streetFill);
        road0a.a(4, 13, streetFill);
        road0a.a(5, 11, trackFill);
        road0a.a(6, 11, trackFill);
        road0a.a(7, 11, trackFill);
        mapView.a(road0a);
        // roads filtered by functional class
        final prirotor.midpmap.e road0b = new prirotor.midpmap.e(source,
                "Transportation0", "Road", context,
                9, majorRoadFill);
        road0b.d(visible);
        // Re-read from the Transportation0 "Road" table. The filters of road0c to road0h and of
        // roadLabel0b all use this value, so none of them may move above this line.
        funClassAttr = road0b.j().c("Road").a("FUNC_CLASS");
        // Lists FUNC_CLASS 0-4. road0f uses the same list next to road0e, whose own filter lists
        // 5-7.
        final p filter0b = new p(null, funClassAttr);
        filter0b.a((short) 0, false);
        filter0b.a((short) 1, false);
        filter0b.a((short) 2, false);
        filter0b.a((short) 3, false);
        filter0b.a((short) 4, false);
        road0b.a(filter0b);
        road0b.a(0);
        road0b.c(6 * 1000);
        road0b.a(routeName, nameAttribute);
        mapView.a(road0b);
        // roads filtered by functional class
        final prirotor.midpmap.e road0c = new prirotor.midpmap.e(source,
                "Transportation0", "Road", context,
                11, trailFill);
        road0c.d(visible);
        final p filter0c = new p(null, funClassAttr);
        filter0c.a((short) 0, false);
        filter0c.a((short) 1, false);
        filter0c.a((short) 5, false);
        filter0c.a((short) 6, false);
        filter0c.a((short) 7, false);
        road0c.a(filter0c);
        road0c.a(0);
        road0c.c(6 * 1000);
        road0c.a(routeName, nameAttribute);
        mapView.a(road0c);
        // roads filtered by functional class
        final prirotor.midpmap.e road0d = new prirotor.midpmap.e(source,
                "Transportation0", "Road", context,
                11, secondaryRoadFill);
        road0d.d(visible);
        final p filter0d = new p(null, funClassAttr);
        filter0d.a((short) 2, false);
        filter0d.a((short) 3, false);
        filter0d.a((short) 4, false);
        filter0d.a((short) 5, false);
        filter0d.a((short) 6, false);
        filter0d.a((short) 7, false);
        road0d.a(filter0d);
        road0d.a(0);
        road0d.c(6 * 1000);
        road0d.a(routeName, nameAttribute);
        mapView.a(road0d);
        // roads
        final prirotor.midpmap.e road0e = new prirotor.midpmap.e(source,
                "Transportation0", "Road", context,
                1, streetFill);
        road0e.d(visible);
        road0e.b(false);
        road0e.a(1);
        road0e.a(0.2);
        // 6,000 is the value road0a to road0d pass to c, and 40,000 matches b on the
        // Transportation1 layers.
        road0e.b(6 * 1000);
        road0e.c(40 * 1000);
        road0e.c(false);
        road0e.b("FUNC_CLASS");
        road0e.a(0, 7, streetFill0);
        road0e.a(1, 7, streetFill0);
        road0e.a(2, 7, streetFill);
        road0e.a(3, 7, streetFill);
        road0e.a(4, 7, streetFill);
        road0e.a(5, 3, trackFill);
        road0e.a(6, 3, trackFill);
        road0e.a(7, 3, trackFill);
        p filter0e = new p(null, funClassAttr);
        filter0e.a((short) 5, false);
        filter0e.a((short) 6, false);
        filter0e.a((short) 7, false);
        road0e.a(filter0e);
        mapView.a(road0e);
        // roads filtered by functional class
        final prirotor.midpmap.e road0f = new prirotor.midpmap.e(source,
                "Transportation0", "Road", context,
                1, majorRoadFill);
        road0f.d(visible);
        final p filter0f = new p(null, funClassAttr);
        filter0f.a((short) 0, false);
        filter0f.a((short) 1, false);
        filter0f.a((short) 2, false);
        filter0f.a((short) 3, false);
        filter0f.a((short) 4, false);
        road0f.a(filter0f);
        road0f.a(1);
        road0f.a(0.2);
        road0f.b(6 * 1000);
        road0f.c(40 * 1000);
        road0f.a(routeName, nameAttribute);
        mapView.a(road0f);
        // roads filtered by functional class
        final prirotor.midpmap.e road0g = new prirotor.midpmap.e(source,
                "Transportation0", "Road", context,
                5, trailFill);
        road0g.d(visible);
        final p filter0g = new p(null, funClassAttr);
        filter0g.a((short) 0, false);
        filter0g.a((short) 1, false);
        filter0g.a((short) 5, false);
        filter0g.a((short) 6, false);
        filter0g.a((short) 7, false);
        road0g.a(filter0g);
        road0g.a(1);
        road0g.a(0.2);
        road0g.b(6 * 1000);
        road0g.c(40 * 1000);
        road0g.a(routeName, nameAttribute);
        mapView.a(road0g);
        // roads filtered by functional class
        final prirotor.midpmap.e road0h = new prirotor.midpmap.e(source,
                "Transportation0", "Road", context,
                5, secondaryRoadFill);
        road0h.d(visible);
        final p filter0h = new p(null, funClassAttr);
        filter0h.a((short) 2, false);
        filter0h.a((short) 3, false);
        filter0h.a((short) 4, false);
        filter0h.a((short) 5, false);
        filter0h.a((short) 6, false);
        filter0h.a((short) 7, false);
        road0h.a(filter0h);
        road0h.a(1);
        road0h.a(0.2);
        road0h.b(6 * 1000);
        road0h.c(40 * 1000);
        road0h.a(routeName, nameAttribute);
        mapView.a(road0h);
        // ----- WORLDBASE (WORLDBASE1)
        // Country labels
        final prirotor.midpmap.d countryLabel1 = new prirotor.midpmap.d(source, "WorldBase1",
            "CountryPoint", context, "name", cityLabel, h0s, false);
        countryLabel1.d(visible);
        countryLabel1.b(3 * 10 * 1000 * 1000);
        countryLabel1.a(0.5);
        countryLabel1.a((short) 22);
        countryLabel1.a(prirotor.labeler.c.d);
        mapView.a(countryLabel1);
        // ----- WORLDBASE (WORLDBASE0)
        // Country labels
        final prirotor.midpmap.d countryLabel0 = new prirotor.midpmap.d(source, "WorldBase0",
            "CountryPoint", context, "name", cityLabel, h2b, false);
        countryLabel0.d(visible);
        // 12 * 100 * 1000 = 1,200,000, the value the Base1 label layers pass to c.
        countryLabel0.b(12 * 100 * 1000);
        countryLabel0.c(3 * 10 * 1000 * 1000);
        countryLabel0.a(0.5);
        countryLabel0.a((short) 22);
        countryLabel0.a(prirotor.labeler.c.d);
        mapView.a(countryLabel0);
        // States
        final prirotor.midpmap.d stateLabel0 = new prirotor.midpmap.d(source, "WorldBase0",
            "StatePoint", context, "name", cityLabel, h2b, false);
        stateLabel0.d(visible);
        stateLabel0.b(12 * 100 * 1000);
        stateLabel0.c(3 * 10 * 1000 * 1000);
        stateLabel0.a(0.5);
        stateLabel0.a((short) 17);
        stateLabel0.a(prirotor.labeler.c.d);
        mapView.a(stateLabel0);
        // Built up areas
        final prirotor.midpmap.d builtUpLabel0 = new prirotor.midpmap.d(source, "WorldBase0",
            "BuiltUpPoint", context, "name", minorPlaceLabel, h0s,
            false);
        builtUpLabel0.d(visible);
        builtUpLabel0.b(12 * 100 * 1000);
        builtUpLabel0.c(3 * 10 * 1000 * 1000);
        builtUpLabel0.a(0.9);
        builtUpLabel0.a((short) 17);
        builtUpLabel0.a(prirotor.labeler.c.d);
        mapView.a(builtUpLabel0);
        // ----- AREAS (BASE1)
        // named places
        final prirotor.midpmap.d cityLabel1 = new prirotor.midpmap.d(source, "Base1", "NamedPlace",
            context, "NAME", 0, h2b, false);
        cityLabel1.d(visible);
        cityLabel1.b(3 * 10 * 1000);
        cityLabel1.c(12 * 100 * 1000);
        cityLabel1.a(2.5);
        cityLabel1.a(3);
        cityLabel1.a(prirotor.labeler.c.d);
        cityLabel1.a((short) 18);
        // Index of POPCLASS, read from the Base1 "NamedPlace" table and used by both Base1 name
        // filters. It is read again from cityLabel0a before the Base0 filters are built.
        short popClassAttr = cityLabel1.j().c("NamedPlace").a("POPCLASS");
        // Lists POPCLASS 0-6 with the bold h2b font, while cityLabel1b lists 7-10 with the plain
        // h2 font. The two lists do not overlap. Base0 repeats the same split, with the same
        // fonts, in cityLabel0b and cityLabel0a.
        p cityFilter = new p(null, popClassAttr);
        cityFilter.a((short) 0, false);
        cityFilter.a((short) 1, false);
        cityFilter.a((short) 2, false);
        cityFilter.a((short) 3, false);
        cityFilter.a((short) 4, false);
        cityFilter.a((short) 5, false);
        cityFilter.a((short) 6, false);
        cityLabel1.a(cityFilter);
        mapView.a(cityLabel1);
        // named places filtered by popClass
        final prirotor.midpmap.d cityLabel1b = new prirotor.midpmap.d(source, "Base1", "NamedPlace",
            context, "NAME", 0, h2, false);
        cityLabel1b.d(visible);
        cityLabel1b.b(3 * 10 * 1000);
        cityLabel1b.c(12 * 100 * 1000);
        cityLabel1b.a(2.5);
        cityLabel1b.a(3);
        cityLabel1b.a(prirotor.labeler.c.d);
        cityLabel1b.a((short) 17);
        p cityFilterPopClass = new p(null, popClassAttr);
        cityFilterPopClass.a((short) 7, false);
        cityFilterPopClass.a((short) 8, false);
        cityFilterPopClass.a((short) 9, false);
        cityFilterPopClass.a((short) 10, false);
        cityLabel1b.a(cityFilterPopClass);
        mapView.a(cityLabel1b);
        // ----- AREAS (BASE0)
        // named places
        final prirotor.midpmap.d cityLabel0a = new prirotor.midpmap.d(source, "Base0", "NamedPlace",
            context, "NAME", minorPlaceLabel, h2, false);
        cityLabel0a.d(visible);
        cityLabel0a.c(3 * 10 * 1000);
        cityLabel0a.a(prirotor.labeler.c.d);
        cityLabel0a.a((short) 18);
        cityLabel0a.a(0);
        popClassAttr = cityLabel0a.j().c("NamedPlace").a("POPCLASS");
        cityFilterPopClass = new p(null, popClassAttr);
        cityFilterPopClass.a((short) 7, false);
        cityFilterPopClass.a((short) 8, false);
        cityFilterPopClass.a((short) 9, false);
        cityFilterPopClass.a((short) 10, false);
        cityLabel0a.a(cityFilterPopClass);
        mapView.a(cityLabel0a);
        // named places filtered by popClass
        final prirotor.midpmap.d cityLabel0b = new prirotor.midpmap.d(source, "Base0", "NamedPlace",
            context, "NAME", minorPlaceLabel, h2b, false);
        cityLabel0b.d(visible);
        cityLabel0b.c(3 * 10 * 1000);
        cityLabel0b.a(prirotor.labeler.c.d);
        cityLabel0b.a((short) 19);
        cityLabel0b.a(0);
        cityFilter = new p(null, popClassAttr);
        cityFilter.a((short) 0, false);
        cityFilter.a((short) 1, false);
        cityFilter.a((short) 2, false);
        cityFilter.a((short) 3, false);
        cityFilter.a((short) 4, false);
        cityFilter.a((short) 5, false);
        cityFilter.a((short) 6, false);
        cityLabel0b.a(cityFilter);
        mapView.a(cityLabel0b);
        // hamlets
        final prirotor.midpmap.d hamletLabel0 = new prirotor.midpmap.d(source, "Base0", "Hamlet",
            context, "NAME", minorPlaceLabel, h1s, false);
        hamletLabel0.d(visible);
        hamletLabel0.c(3 * 10 * 1000);
        hamletLabel0.a(prirotor.labeler.c.d);
        hamletLabel0.a((short) 11);
        hamletLabel0.a(0);
        mapView.a(hamletLabel0);
        // ----- POI
        // transport points
        final prirotor.midpmap.d pointOfInterest = new prirotor.midpmap.d(source, "POI",
            "Transport", context, "NAME", minorPlaceLabel, h1sb, false);
        pointOfInterest.d(visible);
        pointOfInterest.c(12 * 1000);
        pointOfInterest.a(prirotor.labeler.c.o);
        pointOfInterest.a((short) 8);
        pointOfInterest.a(0);
        mapView.a(pointOfInterest);
        // ----- AREAS (water, landuse)
        // water
        final prirotor.midpmap.d waterLabel1 = new prirotor.midpmap.d(source, "Base1",
            "Water", context, "NAME", waterLabel, h1sb, false);
        waterLabel1.d(visible);
        waterLabel1.b(3 * 10 * 1000);
        waterLabel1.c(60 * 10 * 1000);
        waterLabel1.a(5.0);
        waterLabel1.a(prirotor.labeler.c.d);
        waterLabel1.a((short) 4);
        mapView.a(waterLabel1);
        // other landuse areas
        final prirotor.midpmap.d landUseLabel1a = new prirotor.midpmap.d(source, "Base1", "LandUseA", context, "NAME", landuseLabel, h1sb, false);
        landUseLabel1a.d(visible);
        landUseLabel1a.b(3 * 10 * 1000);
        landUseLabel1a.c(40 * 10 * 1000);
        landUseLabel1a.a(5.0);
        landUseLabel1a.a(prirotor.labeler.c.d);
        landUseLabel1a.a((short) 5);
        mapView.a(landUseLabel1a);
        // other landuse areas (landuseB)
        final prirotor.midpmap.d landUseLabel1b = new prirotor.midpmap.d(source, "Base1", "LandUseB", context, "NAME", landuseLabel, h1sb, false);
        landUseLabel1b.d(visible);
        landUseLabel1b.b(3 * 10 * 1000);
        landUseLabel1b.c(40 * 10 * 1000);
        landUseLabel1b.a(5.0);
        landUseLabel1b.a(prirotor.labeler.c.d);
        landUseLabel1b.a((short) 5);
        mapView.a(landUseLabel1b);
        // water
        final prirotor.midpmap.d waterLabel0 = new prirotor.midpmap.d(source, "Base0",
            "Water", context, "NAME", waterLabel, h1sb, false);
        waterLabel0.d(visible);
        waterLabel0.c(3 * 10 * 1000);
        waterLabel0.a(prirotor.labeler.c.d);
        waterLabel0.a((short) 4);
        waterLabel0.a(0);
        mapView.a(waterLabel0);
        // other landuse areas
        final prirotor.midpmap.d landUseLabel0a = new prirotor.midpmap.d(source, "Base0",
                "LandUseA", context, "NAME", landuseLabel, h1sb, false);
        landUseLabel0a.d(visible);
        landUseLabel0a.c(3 * 10 * 1000);
        landUseLabel0a.a(prirotor.labeler.c.t);
        landUseLabel0a.a((short) 5);
        landUseLabel0a.a(0);
        mapView.a(landUseLabel0a);
        // other landuse areas (landuseB)
        final prirotor.midpmap.d landUseLabel0b = new prirotor.midpmap.d(source, "Base0",
                "LandUseB", context, "NAME", landuseLabel, h1sb, false);
        landUseLabel0b.d(visible);
        landUseLabel0b.c(3 * 10 * 1000);
        landUseLabel0b.a(prirotor.labeler.c.t);
        landUseLabel0b.a((short) 5);
        landUseLabel0b.a(0);
        mapView.a(landUseLabel0b);
        // ----- Transportation (Transportation1)
        // road number labels
        final prirotor.midpmap.d roadLabel1 = new prirotor.midpmap.d(source, "Transportation1",
            "Road", context, "ROUTE_NUMBER", streetLabel, h2b, false);
        roadLabel1.d(visible);
        roadLabel1.a(2);
        roadLabel1.a(2.0);
        roadLabel1.b(40 * 1000);
        roadLabel1.c(400 * 1000);
        roadLabel1.a((short) 12);
        roadLabel1.a(prirotor.labeler.c.d);
        mapView.a(roadLabel1);
        // ----- Transportation (Transportation0)
        final prirotor.midpmap.d roadLabel0 = new prirotor.midpmap.d(source, "Transportation0",
            "Road", context, "ROUTE_NUMBER", streetLabel, h2b, false);
        roadLabel0.d(visible);
        roadLabel0.a(2.0);
        roadLabel0.c(40 * 1000);
        roadLabel0.a((short) 12);
        roadLabel0.a(prirotor.labeler.c.d);
        mapView.a(roadLabel0);
        // street labels (transform to uppercase)
        final prirotor.midpmap.d roadLabel0o = new prirotor.midpmap.d(source, "Transportation0",
            "Road", context, "NAME", trackLabel, h1s, true);
        roadLabel0o.d(visible);
        roadLabel0o.a(1);
        roadLabel0o.c(20 * 1000);
        // Supplies the label text by upper-casing the string read through the cursor.
        roadLabel0o.a(new d$2() {
            // Each label layer has its own buffer, cleared and reused on every call. It grows
            // beyond 20 chars for longer names and keeps that capacity afterwards.
            private StringBuffer sb = new StringBuffer(20);
            public String a(prirotor.f cursor) {
            // If this returns null, length() throws NullPointerException. An empty name yields an
            // empty string.
            final String rawLabel = cursor.c(a());
            final int length = rawLabel.length();
            sb.setLength(0);
            for (int i = 0; i < length; i++) {
                final char c = rawLabel.charAt(i);
                // Each char is mapped on its own with Character.toUpperCase(char), so "Main
                // Street" becomes "MAIN STREET". The mapping does not depend on the default
                // locale. Characters whose capital form needs two chars, such as 'ß', stay
                // unchanged.
                final char cUp = Character.toUpperCase(c);
                sb.append(cUp);
            }
            // Returns a copy of the buffer's contents, so clearing the buffer on the next call
            // leaves labels already returned unchanged.
            return new String(sb);
            }
        });
        mapView.a(roadLabel0o);
        // street labels (transform to uppercase) filtered by functional class
        final prirotor.midpmap.d roadLabel0b = new prirotor.midpmap.d(source, "Transportation0",
            "Road", context, "NAME", trackLabel, h1s, true);
        roadLabel0b.d(visible);
        roadLabel0b.a(1);
        // 20,000 matches the value roadLabel0o passes to c.
        roadLabel0b.b(20 * 1000);
        roadLabel0b.c(40 * 1000);
        // Same upper-casing transform as for roadLabel0o, with a buffer of its own.
        roadLabel0b.a(new d$2() {
            private StringBuffer sb = new StringBuffer(20);
            public String a(prirotor.f cursor) {
            final String rawLabel = cursor.c(a());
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
        // Lists FUNC_CLASS 4-7, using the index read from road0b.
        final p filter0 = new p(null, funClassAttr);
        filter0.a((short) 4, false);
        filter0.a((short) 5, false);
        filter0.a((short) 6, false);
        filter0.a((short) 7, false);
        roadLabel0b.a(filter0);
        mapView.a(roadLabel0b);
        // street labels (other)
        final prirotor.midpmap.d roadLabel0c = new prirotor.midpmap.d(source, "Transportation0",
            "OtherRoad", context, "NAME", trackLabel, h1s, true);
        roadLabel0c.d(visible);
        roadLabel0c.c(10 * 1000);
        roadLabel0c.a(2.0);
        roadLabel0c.a((short) 8);
        mapView.a(roadLabel0c);
        // ferry labels
        final k bridgeLabel0 = new prirotor.midpmap.d(source, "Transportation0",
            "Ferry", context, "NAME", bridgeLabel, h1s, true);
        bridgeLabel0.d(visible);
        bridgeLabel0.c(40 * 1000);
        mapView.a(bridgeLabel0);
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
        // Places r in bits 16-23, g in bits 8-15 and b in bits 0-7. For example, (154, 193, 227)
        // gives 0x9AC1E3 = 10,142,179. Each component must lie in 0-255. A larger value spills
        // into the next field through the OR: g = 256 adds 65,536, the same as r = 1. A negative
        // value sets all the higher bits.
        return r * 65536 | g * 256 | b;
    }
}

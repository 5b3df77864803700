package se.pridatra.lp;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.util.RouteItem;

/** 009's landmark import (JSR-179 landmark XML into places) and its distance texts on 012's settings. */
public class LandmarkParserTest {

    @Test
    public void landmarksBecomePlacesWithE5CoordinatesAndTheirAddress() throws Exception {
        String xml = "<lm:lmx xmlns:lm=\"http://www.nokia.com/schemas/location/landmarks/1/0\"><lm:landmarkCollection>"
                + "<lm:landmark><lm:name>Café</lm:name><lm:description>by the lake</lm:description>"
                + "<lm:coordinates><lm:latitude>59.5</lm:latitude><lm:longitude>18.25</lm:longitude></lm:coordinates>"
                + "<lm:addressInfo><lm:country>SE</lm:country><lm:city>Solna</lm:city><lm:postalCode>17165</lm:postalCode>"
                + "<lm:street>Storgatan 1</lm:street><lm:phoneNumber>+46700000000</lm:phoneNumber></lm:addressInfo></lm:landmark>"
                + "<lm:landmark><lm:name>Second</lm:name></lm:landmark></lm:landmarkCollection></lm:lmx>";
        LandmarkParser parser = new LandmarkParser();
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), parser);
        Vector landmarks = parser.getLandmarks();
        assertEquals(2, landmarks.size());
        RouteItem first = (RouteItem) landmarks.elementAt(0);
        assertEquals("Café", first.getName());
        assertEquals("by the lake", first.shortText);
        assertEquals(5950000, first.location.latitude);
        assertEquals(1825000, first.location.longitude);
        assertEquals("SE", first.detail.countryCode);
        assertEquals("Solna", first.detail.city);
        assertEquals("17165", first.detail.postalCode);
        assertEquals("Storgatan 1", first.detail.street);
        assertEquals("+46700000000", first.comment);
        assertEquals(null, ((RouteItem) landmarks.elementAt(1)).location);
    }

    @Test
    public void distancesFollowTheImperialSetting() {
        Settings.useImperialUnits = false;
        assertEquals("2.3 km", MapUtil.formatDistance(2345));
        assertEquals("250 m", MapUtil.formatDistance(260));
        Settings.useImperialUnits = true;
        try {
            assertEquals("1.5 mi", MapUtil.formatDistance(2500));
            assertEquals("300 yds", MapUtil.formatDistance(300));
        } finally {
            Settings.useImperialUnits = false;
        }
    }
}

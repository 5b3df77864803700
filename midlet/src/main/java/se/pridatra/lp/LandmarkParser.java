/*
 * Collects landmarks from XML fed by a SAX parser, matching elements by their "lm:" qualified
 * names. Character data builds up in one buffer, each closing tag copies it into the current
 * RouteItem, and closing lm:landmark appends that item to the list and starts a new one.
 * getLandmarks is read once parsing ends.
 */
package se.pridatra.lp;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.RouteItem;

public class LandmarkParser extends DefaultHandler {
	private StringBuffer text = new StringBuffer();
	private RouteItem landmark = new RouteItem();
	private Vector landmarks = new Vector();

	public void startElement(String url, String localName, String qName, Attributes attributes) {
		// The buffer is cleared at each start tag, so at a closing tag it holds all text since the
		// last start tag, which for an outer element can include text after inner closing tags.
		if (text.length() > 0) {
			text = new StringBuffer();
		}
	}
	
	public void endElement(String url, String localName, String qName) {
		if ("lm:name".equals(qName)) {
			// Only the first name and the first description of each landmark are kept.
			if (landmark.getName() == null) {
				landmark.setName(text.toString());
			}
		} else if ("lm:description".equals(qName)) {
			if (landmark.shortText == null) {
				landmark.shortText = text.toString();
			}
		} else if ("lm:latitude".equals(qName)) {
			// Degrees times 100000, truncated: "12.5" gives 1250000.
			currentCoordinates().latitude = (int) (Float.parseFloat(text.toString()) * 100000);
		} else if ("lm:longitude".equals(qName)) {
			currentCoordinates().longitude = (int) (Float.parseFloat(text.toString()) * 100000);
		} else if ("lm:country".equals(qName)) {
			currentAddress().countryCode = text.toString();
		} else if ("lm:city".equals(qName)) {
			currentAddress().city = text.toString();
		} else if ("lm:postalCode".equals(qName)) {
			currentAddress().postalCode = text.toString();
		} else if ("lm:street".equals(qName)) {
			currentAddress().street = text.toString();		
		} else if ("lm:phoneNumber".equals(qName)) {
			// The phone number is stored in comment.
			landmark.comment = text.toString();
		}	else if ("lm:url".equals(qName)) {
			landmark.url = text.toString();
		}  else if ("lm:landmark".equals(qName)) {
			landmarks.addElement(landmark);
			landmark = new RouteItem();
		}	
	}

	private GeoPoint currentCoordinates() {
		// location and detail are created on first use, so a landmark without coordinates or
		// address keeps them null.
		if (landmark.location == null) {
			landmark.location = new GeoPoint();
		}
		return landmark.location;
	}

	private Address currentAddress() {
		if (landmark.detail == null) {
			landmark.detail = new Address();
		}
		return landmark.detail;
	}

	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	public Vector getLandmarks() {
		return landmarks;
	}
}

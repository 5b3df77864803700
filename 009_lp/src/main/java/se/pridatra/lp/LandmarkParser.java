package se.pridatra.lp;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.PlaceItem;

public class LandmarkParser extends DefaultHandler {
	private StringBuffer text = new StringBuffer();
	private PlaceItem landmark = new PlaceItem();
	private Vector landmarks = new Vector();

	public void startElement(String url, String localName, String qName, Attributes attributes) {
		if (text.length() > 0) {
			text = new StringBuffer();
		}
	}
	
	public void endElement(String url, String localName, String qName) {
		if ("lm:name".equals(qName)) {
			if (landmark.getName() == null) {
				landmark.setName(text.toString());
			}
		} else if ("lm:description".equals(qName)) {
			if (landmark.note == null) {
				landmark.note = text.toString();
			}
		} else if ("lm:latitude".equals(qName)) {
			currentCoordinates().latitude = Float.parseFloat(text.toString());
		} else if ("lm:longitude".equals(qName)) {
			currentCoordinates().longitude = Float.parseFloat(text.toString());
		} else if ("lm:country".equals(qName)) {
			currentAddress().countryCode = text.toString();
		} else if ("lm:city".equals(qName)) {
			currentAddress().name = text.toString();
		} else if ("lm:postalCode".equals(qName)) {
			currentAddress().note = text.toString();
		} else if ("lm:street".equals(qName)) {
			currentAddress().firstName = text.toString();		
		} else if ("lm:phoneNumber".equals(qName)) {
			landmark.extraInfo = text.toString();
		}	else if ("lm:url".equals(qName)) {
			landmark.url = text.toString();
		}  else if ("lm:landmark".equals(qName)) {
			landmarks.addElement(landmark);
			landmark = new PlaceItem();
		}	
	}

	private GeoPoint currentCoordinates() {
		if (landmark.coordinate == null) {
			landmark.coordinate = new GeoPoint();
		}
		return landmark.coordinate;
	}

	private Address currentAddress() {
		if (landmark.address == null) {
			landmark.address = new Address();
		}
		return landmark.address;
	}

	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	public Vector getLandmarks() {
		return landmarks;
	}
}

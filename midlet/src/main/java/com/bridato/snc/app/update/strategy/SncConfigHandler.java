package com.bridato.snc.app.update.strategy;

import com.bridato.snc.a.xml.XmlHandler;
import com.bridato.snc.a.xml.XmlUtils;

/**
 * Handles the elements of the sncConfig document and passes them to the dispatcher.
 */
public final class SncConfigHandler extends XmlHandler {
	
	private UpdateDispatcher dispatcher;
	
	public SncConfigHandler(UpdateDispatcher dispatcher) {
		this.dispatcher=dispatcher;
	}


	public void onStartElement(String localName) {
		if (localName.equals("sncConfig")) {
			dispatcher.setSubscriber(XmlUtils.getString(this, "version", "0"));
		}
	}

	public void onEndElement(String localName) {
		if (!localName.equals("sncConfig")) {
			dispatcher.dispatch(localName, getText());
		}
	}
}

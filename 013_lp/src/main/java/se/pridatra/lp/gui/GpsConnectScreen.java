/*
 * Lists Bluetooth GPS devices and connects to the one the user picks. onShow clears the list and
 * shows a confirm dialog whose event 18 starts a device search. The search reports back through
 * onGpsFound, which fills the list. Connecting (event 1 or 22) shows a progress popup and
 * schedules event 30 five seconds later. Event 30 closes that popup if it is still shown and goes
 * back.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Format;
import se.pridatra.lp.widget.ListWidget;

/** 
 * Shows a list of available Bluetooth devices
 */
public class GpsConnectScreen extends BaseScreen { 
	
	private ListWidget gpsList = null;
	
	/**
	 * Constructor
	 */
	public GpsConnectScreen(GameCanvas canvas) {
		super(canvas, 2, 20); 
		
		menuItems = new MenuItem[1];
		menuItems[0] = MenuItem.create("Anslut", (short) 1, 1);
	
		gpsList = new ListWidget(this, true);
		add(gpsList);
	}
  
	public void onShow() {
		// Title will change based on whether we are reconnecting or not
		title = (Lightpilot.gps.getDevice() != null)? "Byt GPS" : "Anslut GPS";
		gpsList.clear();

		Lightpilot.showPopup(new ConfirmDialog(title,
				Format.format("Slå på din GPS-mottagare, kontrollera att Bluetooth är aktiverat på din telefon och välj sedan '%1'.",
				"Fortsätt"),
				"Fortsätt", "Avbryt", this, (short) 18, (short) 0, (short) 0, null));
	}
	
	public boolean layout() {
	   // The list starts below the "Välj enhet:" label drawn at y 29; with a label height of 12,
	   // yp is 28 + 12 + 3 = 43.
	   final int yp = 28 + Fonts.labelFont.height + 3;
	   gpsList.setBounds(0, yp, width, height - yp - 1);
	   return true;
	}
	 
	public void paint(Graphics g) { 
		if (gpsList.getCount() > 0) {
			g.setColor(Palette.colors[3]);
			Fonts.labelFont.drawString(g, "Välj enhet:", 3, 29);
			g.drawLine(0, gpsList.y - 2, width, gpsList.y - 2);
		}

		super.paint(g);
	}
	
	public void onGpsFound(Object device, boolean finishedSearching) {
		// True only while screen 20 is current; the not-found message and the popup closing happen
		// only in that case.
		final boolean manual = Lightpilot.getCurrentScreenId() == 20;
		
		if (device != null) {
			String name = device.toString();
			if (name != null) {
				gpsList.addItem(device);

				// Automatically select device 
				final int size = gpsList.getCount();
				// Selects the newest item when it is the first one found or the search has
				// finished, so a lone device is ready to connect.
				if (finishedSearching || size == 1)
					gpsList.select(size - 1);
				refresh(false);
			}
		} else if (gpsList.getCount() == 0) {
			if (manual) {
				Lightpilot.showMessage("Information", "Ingen GPS hittades. " +
						"Kontrollera att Bluetooth är påslaget", null);
				Lightpilot.goBack();
			}
		} else {
			if (manual) {
				Lightpilot.closePopup();
			}
		}
	}
	
	public void onAction(short event) {
		switch (event) {
			case 18:
				boolean open = false;
				
				if (Lightpilot.gps.startSearch()) {
					Lightpilot.showProgress("Söker", (ServerRequest)null);
					Lightpilot.switchScreen(0, 1);
					refresh(false);
				}

				break;
			case 1:
			case 22:
				Lightpilot.showPopup(new ProgressScreen("Anslut GPS", null, false, 
						(short) -1, null));
				// 5000 ms timeout that delivers event 30 back to this screen.
				Lightpilot.timer.schedule(5 * 1000, 
						(short) 30, this);

				Object device = gpsList.getSelectedItem();
				Lightpilot.gps.connect(device);
			    
				break;
			case 0:
				Lightpilot.goBack();
			    break;
			case 30:
				if (Lightpilot.popup != null &&
					Lightpilot.popup instanceof ProgressScreen) {
					Lightpilot.closePopup();
				}
			
				Lightpilot.goBack();
				break;
		}
	}
}

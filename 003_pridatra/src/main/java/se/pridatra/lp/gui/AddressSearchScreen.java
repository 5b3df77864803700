/*
 * Shows the address form for a chosen place and sends the address search to the server. A place
 * tree node arrives through showSearchResult. handleCommand code 500 then fills the district,
 * area, postal-code, street and house-number drop-downs level by level from that node's children,
 * falling through cases 504 to 506 so each level refills everything below it. If every level has
 * one option the search runs at once; otherwise this screen is shown so the user can choose. Code
 * 18 builds an Address from the fields and starts the request, and onNotify shows the returned
 * entry.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.PlaceNode;
import se.pridatra.lp.util.SearchResult;
import se.pridatra.lp.widget.DropDown;

public class AddressSearchScreen extends BaseScreen {

	private DropDown districtField;
	private DropDown areaField;
	private DropDown postCodeField;
	private DropDown streetField;
	private DropDown numberField;
	
	/**
	 * The district node at depth 3; its parent gives the city and the parent's parent the country.
	 */
	private PlaceNode selectedItem = null;
	/**
	 * A node below district level chosen directly; when set, it becomes the only area option
	 * instead of the district's children.
	 */
	private PlaceNode pendingEntry = null;
	

	public AddressSearchScreen(MapCanvas canvas) {

		super(canvas, 7, 10);

		actions = new MenuCommand[2];
		// Only slot 1 is filled, with the search command, code 18.
		actions[1] = MenuCommand.create("S\u00f6k", (short) 18, 2);

		districtField = new DropDown(this, "Stadsdel", false);
		addWidget(districtField);
		areaField = new DropDown(this, "Stadsdel", false);
		addWidget(areaField);
		postCodeField = new DropDown(this, "Post nr.", false);
		addWidget(postCodeField);
		streetField = new DropDown(this, "Adress", true);
		addWidget(streetField);
		numberField = new DropDown(this, "Gatunummer", false);
		addWidget(numberField);

		if (!Lightpilot.IS_GESTURED) {
		}

		title = "V\u00e4lj adress";
		
	}

	/**
	 * Places the three upper drop-downs right of a label column as wide as the widest label plus
	 * one pixel. The street and number fields go on a lower row spanning the screen. On a 176
	 * pixel wide screen the number box starts at 176 - 40 - 3 = 133.
	 */
	public void layout() {
		
		int labelWidth = Math.max(Math.max(Theme.boldFont.textWidth("Stad:"), Theme.boldFont.textWidth("Omr\u00e5de:")), Theme.boldFont.textWidth("Post nr.:"));
		
		int paddingL = 6;
		int paddingR = 3;
		
		int valueWidthLeft = labelWidth + 1;
		int valueWidthRight = width - 3 - valueWidthLeft - paddingR;
		int valueWidthMax = width - paddingL - paddingR;
		
		int y = 16;
		districtField.setBounds(3 + valueWidthLeft, y, valueWidthRight, Theme.margin);
		y += Theme.margin + 3;
		areaField.setBounds(3 + valueWidthLeft, y, valueWidthRight, Theme.margin);
		y += Theme.margin + 3;
		postCodeField.setBounds(3 + valueWidthLeft, y, valueWidthRight, Theme.margin);
		// The street row gets an extra gap of a bold-font ascent plus 9 pixels instead of 3.
		y += Theme.margin + Theme.boldFont.ascent + 9;
		int streetWidth = valueWidthMax - NUMBER_BOX_WIDTH - paddingR;
		streetField.setBounds(paddingL, y, streetWidth, Theme.margin);
		numberField.setBounds(width - NUMBER_BOX_WIDTH - paddingR, y, NUMBER_BOX_WIDTH, Theme.margin);
		
		if (Lightpilot.IS_GESTURED) {
			return;
		}

		
	}

	/**
	 * Hands the node to the instance registered as screen 10, which the cast requires to be this
	 * class.
	 */
	public static void showSearchResult(PlaceNode node) {
		
		((AddressSearchScreen)Lightpilot.getScreen(10)).setSelection(node);
		
	}

	/**
	 * A depth 3 node is used as the district itself; any other node is taken as an area under its
	 * parent district. Code 500 then fills the fields, and focus goes to the street field, index
	 * 3, only when it is enabled.
	 */
	private void setSelection(PlaceNode node) {

		if (node.getDepth() == 3) {
			selectedItem = node;
			pendingEntry = null;
		}
		else {
			selectedItem = node.getParent();
			pendingEntry = node;
		}

		handleCommand((short) 500);
		if (!streetField.selectable || !streetField.isSelectable()) {
			focusFirstEnabled();
		}
		else {
			setFocus(3); // street field
		}
		
	}
	
	private Country selectedPlace() {

		return Country.findByName(selectedItem.getParent().getParent().getName());
		
	}

	public void handleCommand(short command) {

		boolean changed = false;
		boolean select = false;
		boolean multiple = false;
		
		switch (command) {

		// Back closes an open drop-down first and leaves the screen only when none is open.
		case 0:
			if (activeWidget != null) {
				activeWidget = null;
				updateView(false);
			}
			else {
				Lightpilot.goBack();
			}
			break;
			
		case 18:
			// If a field returns true from commitIfOpen, the command ends without searching. The
			// || stops at the first field that does.
			if (districtField.commitIfOpen() || areaField.commitIfOpen() || postCodeField.commitIfOpen() ||
				streetField.commitIfOpen() || numberField.commitIfOpen()) {
				return;
			}

			Address address = new Address();
			address.setStreet(selectedPlace().code);
			String cityName = selectedItem.getParent().getName();
			// A city named "-" is sent as an empty string.
			if (cityName.equals("-")) cityName = "";
			address.setCity(cityName);
			address.setDistrict(selectedItem.getName());

			// Placeholder values starting with "<" or equal to "-" are sent as empty
			address.setRegion(areaField.selectable ? (!areaField.getText().startsWith("<") && !areaField.getText().equals("-") ? areaField.getText() : "") : "");
			address.setPostalCode(postCodeField.selectable ? (!postCodeField.getText().startsWith("<") && !postCodeField.getText().equals("-") ? postCodeField.getText() : "") : "");

			// Disabled fields contribute empty strings.
			address.setCounty(streetField.selectable ? streetField.getText() : "");
			address.setHouseNumber(numberField.selectable ? numberField.getText() : "");

			Lightpilot.startRequest("H\u00e4mtar adress", ServerRequest.createAddressRequest(address, true, this));

			break;
			
		// Refills every field from the selected district. With no break, control runs on into
		// cases 504, 505 and 506. Each setOptions call receives the code of the case that refills
		// the fields below it.
		case 500: {
			select = true;
			districtField.setValue(selectedItem.getName());
			Vector areas;
			if (pendingEntry != null) {
				areas = new Vector();
				areas.addElement(pendingEntry);
			}
			else {
				areas = selectedItem.getChildren();
			}
			// A district with no children disables all four lower fields and ends the cascade.
			if (areas != null) {
				areaField.setOptions(areas, 0, (short) 504);
				multiple = areas.size() > 1;
				areaField.selectable = true;
			}
			else {
				areaField.selectable = false;
				postCodeField.selectable = false;
				streetField.selectable = false;
				numberField.selectable = false;
				break;
			}
			}
			
		// Post codes come from the chosen area; with none, the post-code, street and number fields
		// are disabled and the cascade stops.
		case 504: {
			Vector postCodes = ((PlaceNode)areaField.getValue()).getChildren();
			changed = true;
			if (postCodes == null) {
				postCodeField.selectable = false;
				streetField.selectable = false;
				numberField.selectable = false;
				break;
			}
			postCodeField.setOptions(postCodes, 0, (short) 505);
			multiple = multiple || postCodes.size() > 1;
			postCodeField.selectable = true;
			}

		// Streets come from the chosen post code; with none, the street and number fields are
		// disabled.
		case 505: {
			Vector streets = ((PlaceNode)postCodeField.getValue()).getChildren();
			changed = true;
			if (streets == null) {
				streetField.selectable = false;
				numberField.selectable = false;
				break;
			}
			streetField.setOptions(streets, 0, (short) 506);
			multiple = multiple || streets.size() > 1;
			streetField.selectable = true;
			}

		// When the street has no numbers, the street field widens to the screen width less 9;
		// otherwise it stops 9 pixels before the number box.
		case 506: {
			Vector numbers = ((PlaceNode)streetField.getValue()).getStreetNumbers();
			changed = true;
			if (numbers == null) {
				numberField.selectable = false;
				streetField.width = width - 9;
				break;
			}
			numberField.setOptions(numbers, 0, (short) 507);
			multiple = multiple || numbers.size() > 1;
			numberField.selectable = true;
			streetField.width = numberField.x - 9;
			}
			
		case 507:
			break;
				

		}
		
		// select is set only by code 500. multiple records whether any level reached had more than
		// one option: with one area, one post code, one street and one number it stays false and
		// the search starts at once.
		if (select) {
			// Search directly when every field has only one option
			if (multiple) {
				Lightpilot.switchScreen(10, false);
			}
			else {
				handleCommand((short) 18);
			}
		}
		else if (changed) {
			updateView(false);
		}

	}

	/**
	 * arg is cast to SearchResult, and its entry is shown in searchView.
	 */
	public void onNotify(int code, Object arg) {
		
		searchView.showEntry(((SearchResult)arg).getEntry(), true);
		
	}


	/**
	 * Labels are drawn at each field's y plus 4, before the widgets themselves.
	 */
	public void paintWidgets(Graphics g) {

		g.setColor(Skin.colors[3]);

		Theme.boldFont.drawText(g, "Stad:", 3, districtField.y + 4);
		Theme.boldFont.drawText(g, "Omr\u00e5de:", 3, areaField.y + 4);
		Theme.boldFont.drawText(g, "Post nr.:", 3, postCodeField.y + 4);

		super.paintWidgets(g);

	}

	
	/**
	 * Fixed width of the house-number box, used by layout.
	 */
	private static final int NUMBER_BOX_WIDTH = 40;

}

/*
 * WidgetGroup that wraps a listed widget with a selection picture on its left and a command that
 * flips a shared Toggle. The picture shown, the preferred height and the command label all follow
 * selectionState.isEnabled(), so a run() changes all three at the next layout and paint. The item
 * serves as both the command's StringValue and its Action.
 */
package com.bridato.menu;

import com.bridato.snc.a.flag.Toggle;
import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.ui.image.BlankImage;
import com.bridato.snc.ui.image.Picture;
import com.bridato.snc.a.stringvalue.StringValue;
import com.bridato.ui.PaintContext;
import com.bridato.ui.Widget;
import com.bridato.ui.WidgetGroup;
import com.bridato.ui.command.Action;
import com.bridato.ui.command.Command2;

public class SelectableItem extends WidgetGroup implements Action, StringValue {

	private Picture unselectedStyle = BlankImage.getInstance();
	private Picture selectedStyle = BlankImage.getInstance();
	private Toggle selectionState;
	private int counter = 0;

	/**
	 * The item is passed as both label source and action, so the command's text comes from
	 * getValue() and running it calls run().
	 */
	private Command2 button = new Command2(this, 8, 0, this);

	private int margin = 2;

	public SelectableItem(Widget listedItem, Toggle selectionState, Picture selected, Picture unselected) {
		setText(listedItem.getText());
		this.selectionState = selectionState;
		setChild(0, listedItem);
		addDetail(button);

		selectedStyle = selected;
		unselectedStyle = unselected;
	}

	public final Command2 getButton() {
		return button;
	}

	public final void layoutChildren() {
		// E.g. getWidth() 100 and a picture 16 wide give x = 84.
		int x = getWidth() - getCurrentStyle().getWidth();
		// E.g. getHeight() 40 and a limited width of 12 give 40 / 2 - 12 / 2 + 1 = 15.
		getChild(0).setLocation(margin + getCurrentStyle().getWidth(), (getHeight() / 2 - getLimitedTextWidth(x) / 2 + 1));
		getChild(0).setSize(x, getLimitedTextWidth(x));
	}

	private int getLimitedTextWidth(int x) {
		int result = getChild(0).getPreferredHeight(x);
		// Caps the child's spacing at getHeight().
		if (result > getHeight()) {
			return getHeight();
		} else {
			return result;
		}
	}

	public final int getPreferredHeight(int aWidth) {
		// Takes the larger of the picture height plus a margin above and below, and the child's
		// preferred height; e.g. margin 2 and a picture 16 high give 20, which beats a child of
		// 14.
		return ((margin << 1) + getCurrentStyle().getHeight()) > getChild(0).getPreferredHeight(aWidth) ? ((margin << 1) + getCurrentStyle().getHeight())
				: getChild(0).getPreferredHeight(aWidth);
	}

	public final void paintChildren(PaintContext aContext) {
		aContext.drawImage(getCurrentStyle().getImage(), margin, getHeight() / 2 - getCurrentStyle().getHeight() / 2, 20);
		super.paintChildren(aContext);
	}

	private Picture getCurrentStyle() {
		return isSelected() ? selectedStyle : unselectedStyle;
	}

	protected final boolean isSelected() {
		return selectionState.isEnabled();
	}

	public final void setValue(String aValue) {
		// no-op
	}

	/**
	 * Returns the label of the command that toggles the selection.
	 */
	public String getValue() {
		return isSelected() ? Localisation.translate("command.deselect") : Localisation.translate("command.select");
	}

	public final void run() {
		selectionState.setEnabled(!isSelected());
	}

	public final Widget childAt(int anX, int aY) {
		// Any hit inside the item resolves to the item itself, so hit tests stop here instead of
		// reaching the wrapped child.
		return this;
	}
}

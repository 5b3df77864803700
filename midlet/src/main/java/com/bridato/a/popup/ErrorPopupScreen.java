/*
 * Scrollable full-screen error display. Its single OK command carries an action named HIDE_ERROR,
 * the event that PopupErrorController answers by showing the next queued alert. Each showMessage
 * call stores the text and replaces the view with a new container holding one wrapping white list
 * in a small font. Painting fills black before the base class draws the view.
 */
package com.bridato.a.popup;

import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.ui.color.ColorRegistry;
import com.bridato.snc.a.stringvalue.MutableStringValue;
import com.bridato.ui.PaintContext;
import com.bridato.ui.TextFont;
import com.bridato.ui.WidgetGroup;
import com.bridato.ui.command.Command2;
import com.bridato.ui.command.ManagedAction;
import com.bridato.menu.LayoutContainer;
import com.bridato.menu.ScrollContainer;
import com.bridato.ui.widget.ItemList;

public final class ErrorPopupScreen extends ScrollContainer {

	/**
	 * PopupErrorController compares this with incoming alert ids to tell whether that alert is
	 * already on screen.
	 */
	String message;

	public String getText() {
		return "ERROR_SCREEN";
	}

	public ErrorPopupScreen() {
		message = "";
		final ManagedAction action = new ManagedAction("HIDE_ERROR");
		addDetail(new Command2(Localisation.translate("command.ok"), 8, 0,
				action));
	}

	public void showMessage(final String message) {
		this.message = message;
		// A new container is built on every call, so the old message's widgets are not reused.
		final WidgetGroup list = new LayoutContainer();
		final ItemList listLayout = new ErrorListLayout(this);
		listLayout.setMeasurer(TextFont.createSmall());
		listLayout.setText(new MutableStringValue(this.message));
		listLayout.setNormalColor(ColorRegistry.getColor("white"));
		list.addChild(listLayout);
		setView(list);
	}

	public void paint(final PaintContext pc) {
		pc.setColor(ColorRegistry.getColor("black").toRgb());
		pc.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
		super.paint(pc);
	}
}

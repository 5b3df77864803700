/*
 * Scrollable popup screen. Its two commands are labelled by live body and footer text sources and
 * run the primary and secondary actions. setContent stores the content and rebuilds the view as a
 * white, small-font list showing the title. Every text source reads the content lazily and falls
 * back to emptyText while none is set. Painting fills black before the base class draws the view.
 */
package com.bridato.a.popup;

import com.bridato.snc.ui.color.ColorRegistry;
import com.bridato.ui.PaintContext;
import com.bridato.ui.TextFont;
import com.bridato.ui.WidgetGroup;
import com.bridato.ui.command.Command2;
import com.bridato.menu.LayoutContainer;
import com.bridato.menu.ScrollContainer;
import com.bridato.ui.widget.ItemList;

public final class PopupScreen extends ScrollContainer {
	private PopupContent content;

	/**
	 * Shared fallback text for all three text sources.
	 */
	static String emptyText;

	public PopupScreen() {
		addDetail(new Command2(
				  new BodyTextSource(this), 8, 10, new PopupPrimaryAction(this)));
		addDetail(new Command2(
				  new FooterTextSource(this), 3, 11, new PopupSecondaryAction(this)));
	}

	public void paint(final PaintContext pc) {
		pc.setColor(ColorRegistry.getColor("black").toRgb());
		pc.fillRect(0, 0, getWidth(), getHeight());
		super.paint(pc);
	}

	public void setContent(final PopupContent content) {
		this.content = content;
		// A new view is built on each call, and the title source inside it reads the content just
		// stored.
		final WidgetGroup list = new LayoutContainer();
		final ItemList listLayout = new ListLayout(this);
		listLayout.setMeasurer(TextFont.createSmall());
		listLayout.setText(new TitleTextSource(this));
		listLayout.setNormalColor(ColorRegistry.getColor("white"));
		list.addChild(listLayout);
		setView(list);
	}

	public PopupContent getContent() {
		return content;
	}

	static {
		PopupScreen.emptyText = "";
	}
}

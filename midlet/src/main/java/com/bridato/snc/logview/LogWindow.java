/*
 * Builds the log screen and serves its rows from the Vector returned by Logger.getLog(null).
 * buildMenu must run first, because it sets logLines and logView, which size, get, scrollToEnd and
 * getLines read. The screen's commands hide it through the "EVENT_HIDE_LOG" event, clear the
 * lines, save them to a file and toggle following. Static package-level accessors let the helper
 * actions and the writer thread read the lines and read or change the follow flag.
 */
package com.bridato.snc.logview;

import com.bridato.menu.HorizontalScroller;
import com.bridato.menu.ItemProvider;
import com.bridato.menu.ThreeSlotLayout;
import com.bridato.snc.core.list.ItemStore;
import com.bridato.snc.a.stringvalue.MutableStringValue;
import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.log.Logger;
import com.bridato.ui.TextFont;
import com.bridato.ui.Widget;
import com.bridato.ui.WidgetGroup;
import com.bridato.ui.command.Command2;
import com.bridato.ui.command.CommandFactory;
import com.bridato.ui.command.ManagedAction;
import com.bridato.ui.widget.ItemList;

import java.util.Vector;

public final class LogWindow implements ItemProvider, ItemStore {

	private Vector logLines;

	/**
	 * While true, LogWriterThread keeps scrolling the view to the last line.
	 */
	private boolean follow = false;

	private HorizontalScroller logView;

	public final WidgetGroup buildMenu() {
        
		this.logLines = Logger.getLog(null);

		ThreeSlotLayout menu = new LogViewListener(this);

		String uiText = Localisation.translate("log.title");

		MutableStringValue ssv = new MutableStringValue(uiText);
		ItemList slotOneWdg = new ItemList();
        slotOneWdg.setText(ssv);
        slotOneWdg.setMeasurer(TextFont.createMedium());
		menu.setSlotOne(slotOneWdg);

		this.logView = new HorizontalScroller(this, new LogCellRenderer());
		menu.setSlotTwo(this.logView);
		menu.addDetail(CommandFactory.createCancelCommand(new ManagedAction("EVENT_HIDE_LOG")));
        // Clear and Save are both built as OK commands and are told apart only by the titles set
        // afterwards.
        Command2 okCmd = CommandFactory.createOkCommand(new ClearLogAction(this, this.logView));
        okCmd.setTitle("Clear");
        menu.addDetail(okCmd);
        Command2 okCmdSL = CommandFactory.createOkCommand(new SaveLogAction(this));
        okCmdSL.setTitle("Save");
        menu.addDetail(okCmdSL);
        menu.addDetail(new Command2("Toggle Follow", 6, 0, new ToggleFollowAction(this)));
		return menu;
	}

	public final int size() {
		return this.logLines.size();
	}

	public final Object get(int idx) {

		// Indexes outside the Vector return an empty string instead of throwing.
		if (idx >= 0 && idx < this.logLines.size()) {
			return this.logLines.elementAt(idx);
		}
        return "";
	}

	public final void removeAt(int idx) {

	}

	public final int getCursor() {
		return 0;
	}

	public final Widget createItem(Object element) {

		HighlightedLogCell newCell = new HighlightedLogCell();
		newCell.setText(new MutableStringValue(element.toString()));
		newCell.setMeasurer(TextFont.createSmall());
		return newCell;
	}

	/**
	 * Selects the last line: with three lines the index is 2, and with no lines it is -1.
	 */
	static void scrollToEnd(LogWindow window) {
		window.logView.setIndex(window.logLines.size() - 1);
    }

	/**
	 * Returns the value it was given, not the previous state.
	 */
	static boolean setFollowing(LogWindow window, boolean follow) {
	    window.follow = follow;
        return follow;
    }

    static boolean isFollowing(LogWindow window) {
        return window.follow;
    }

    static void startWriter(LogWindow window) {
        new LogWriterThread(window).start();
    }

	static Vector getLines(LogWindow window) {
        return window.logLines;
    }
}

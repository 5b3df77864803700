/*
 * Menu action that dispatches an event switching to the about screen; the builder argument is
 * ignored.
 */
package com.bridato.snc.tmo.ui;

import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventBus;
import com.bridato.ui.command.Action;

final class AboutCommand implements Action
{
	/** @noinspection UnusedParameters*/
	AboutCommand(UploadScreenBuilder upScrnB)
	{

	}

	public void run()
	{
		EventBus.dispatch(new Event("EVENT_GOTO_SCREEN",
				"ABOUT_SCREEN"));
	}

}

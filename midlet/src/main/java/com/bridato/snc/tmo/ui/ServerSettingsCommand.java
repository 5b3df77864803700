/*
 * Menu action that dispatches an event switching to the server settings screen; the builder
 * argument is ignored.
 */
package com.bridato.snc.tmo.ui;

import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventBus;
import com.bridato.ui.command.Action;

final class ServerSettingsCommand implements Action
{
	/** @noinspection UnusedParameters*/
	ServerSettingsCommand(UploadScreenBuilder upScrnB)
	{
	}

	public void run()
	{
		EventBus.dispatch(new Event("EVENT_GOTO_SCREEN",
				"SETTINGS_SERVER"));

	}

}

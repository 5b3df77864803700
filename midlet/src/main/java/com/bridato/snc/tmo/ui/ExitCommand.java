/*
 * Action that shows an exit confirmation popup on a transparent background, built with the manager
 * the builder stored during createScreen.
 */
package com.bridato.snc.tmo.ui;

import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.tmo.screen.ExitConfirmation;
import com.bridato.ui.command.Action;

final class ExitCommand implements Action
{
	private final UploadScreenBuilder screen;

	ExitCommand(UploadScreenBuilder screen)
	{
		this.screen = screen;
	}

	public void run()
	{
		EventBus.dispatch(new Event("SHOW_POPUP_WITH_TRANSPARENT_BACKGROUND",
				new ExitConfirmation(UploadScreenBuilder.getManager(screen))));
	}

}

/*
 * Shows error and alert popups on the error screen and queues them when one is already open.
 * SHOW_ERROR, SHOW_ERROR_WITH_TRANSPARENT_BACKGROUND and SHOW_ALERT accept a PopupAlert or wrap
 * the event text in one. enqueueOrShow either queues the alert by priority or displays it at once.
 * HIDE_ERROR pops the highest-priority alert, or hides host widget 3 and the slider when nothing
 * is waiting. Displaying logs the id, puts it on the error screen, selects the slider at fraction
 * 0.5, shows it and fires REPAINT.
 */
package com.bridato.a.popup;

import com.bridato.snc.core.event.Event;
import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.core.event.EventListener;
import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.log.Logger;
import com.bridato.ui.MainCanvas;
import com.bridato.ui2.SliderView;

public final class PopupErrorController implements EventListener {
	private MainCanvas host;

	private SliderView stack;

	private ErrorPopupScreen errorScreen;

	/**
	 * Alerts waiting while another is on screen, highest priority first.
	 */
	private PopupQueue queue;

	public PopupErrorController(final MainCanvas host, final SliderView stack,
			final ErrorPopupScreen errorScreen) {
		queue = new PopupQueue();
		this.host = host;
		this.stack = stack;
		this.errorScreen = errorScreen;
	}

	private synchronized void showNext() {
		// An empty queue closes the popup; otherwise the next alert replaces the current one
		// without closing it.
		if (queue.isEmpty()) {
			host.hideWidget(3);
			this.stack.onHide();
		} else {
			show(queue.poll());
		}
	}

	private void enqueueOrShow(final PopupAlert alert) {
		// The alert is queued only if the slider is enabled, its id is not the message on screen
		// and no queued alert has the same id; in every other case it is shown at once.
		if (stack.isEnabled()
				&& !errorScreen.message.equals(alert.getId())
				&& queue.isNewId(alert.getId())) {
			queue.add(alert);
		} else {
			show(alert);
		}
	}

	private void show(PopupAlert alert) {
		alert.isShown();
		logAndShow(alert);
		// Same slider setup as ShowPopupHandler: selected, at fraction 0.5.
		setProgress(true, 0.5);
		refresh();
	}

	private void setProgress(final boolean b, final double progress) {
		stack.setSelected(true);
		stack.setFraction(progress);
	}

	private void refresh() {
		stack.onShow();
		host.showWidget(3);
		EventBus.fire("REPAINT");
	}

	private void logAndShow(PopupAlert alert) {
		Logger.log("Error = " + alert.getId());
		// The id, not the message, is the text the user sees.
		errorScreen.showMessage(alert.getId());
	}

	public void onEvent(final Event e) {
		if (e.getName().equals("SHOW_ERROR")
				|| e.getName().equals("SHOW_ERROR_WITH_TRANSPARENT_BACKGROUND")) {
			if (!(e.getData() instanceof PopupAlert)) {
				// The translated title becomes the message and the event text the id, so the event
				// text is what gets displayed.
				enqueueOrShow(new PopupAlert(Localisation.translate("error.popup.title"),
						e.getDataText(), false, false, 0));
			} else {
				enqueueOrShow((PopupAlert) e.getData());
			}
		} else if (e.getName().equals("HIDE_ERROR")) {
			showNext();
		} else if (e.getName().equals("SHOW_ALERT")) {
			Logger.log("Alert fired");
			if (!(e.getData() instanceof PopupAlert)) {
				enqueueOrShow(new PopupAlert(" ", e.getDataText(),
						false, false, 0));
			} else {
				enqueueOrShow((PopupAlert) e.getData());
			}
		}
	}
}

/*
 * Popup content that asks the user to confirm exit, with the translated yes label as its body and
 * no as its footer.
 */
package com.bridato.snc.tmo.screen;

import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.tmo.engine.UploadManager;
import com.bridato.a.popup.PopupContent;

public final class ExitConfirmation implements PopupContent
{
    public ExitConfirmation(UploadManager uploadmanager)
    {
        manager = uploadmanager;
    }

    public String getTitle()
    {
        return Localisation.translate("exit.confirmation");
    }

    public String getBody()
    {
        return Localisation.translate("command.yes");
    }

    public String getFooter()
    {
        return Localisation.translate("command.no");
    }

    /**
     * Confirming fires EVENT_MINIMIZE. EVENT_QUEUE_IS_NOW_EMPTY follows only when the upload
     * manager has no pending uploads, so while uploads are queued only the minimize event is sent.
     * Declining does nothing.
     */
    public void onPrimary()
    {
        EventBus.fire("EVENT_MINIMIZE");
        if(!manager.hasPendingUploads())
        {
            EventBus.fire("EVENT_QUEUE_IS_NOW_EMPTY");
        }
    }

    public void onSecondary()
    {
    }

    private UploadManager manager;
}

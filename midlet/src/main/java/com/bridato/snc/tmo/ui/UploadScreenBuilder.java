/*
 * Builds the upload activity screen for a given manager: a three-slot layout with a styled title
 * in slot one, a horizontal scroller over the manager's upload list in slot two, and menu
 * commands. Retry and cancel are item details on the scroller, each paired with a condition that
 * reads the selected item, while server settings, about and exit are layout details. The manager
 * is kept in a field so ExitCommand can fetch it when run.
 */
package com.bridato.snc.tmo.ui;

import com.bridato.snc.a.config.AppProperties;
import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.ui.image.Picture;
import com.bridato.snc.tmo.engine.UploadManager;
import com.bridato.snc.tmo.screen.HeaderFooterScreen;
import com.bridato.snc.tmo.screen.ScreenBuilder;
import com.bridato.ui.ScreenFactory;
import com.bridato.ui.WidgetGroup;
import com.bridato.ui.command.Command2;
import com.bridato.menu.HorizontalScroller;
import com.bridato.menu.ThreeSlotLayout;

public final class UploadScreenBuilder implements ScreenBuilder
{
    private UploadManager manager;

	public WidgetGroup createScreen(final UploadManager _manager)
    {
        // Stored before anything else, since getManager returns this field and ExitCommand reads
        // it when it runs.
        this.manager = _manager;
        ThreeSlotLayout m_layout;
        /**
         * This is the Layout definition for the composite screen
         */

        (m_layout = new ThreeSlotLayout()).setSlotOne(
        ScreenFactory.createStyledScreen("lblUploadActivityTitle",
                Localisation.translate("upload.activity"),
                Picture.loadPicture("/content_header.png")));

        HorizontalScroller upload;
        UploadManager _this = _manager;
        {
            // Both the list model and the renderer wrap the same manager, so the scroller's rows
            // are the engine's upload queue.
            upload = new HorizontalScroller(_this.getListModel(), new UploadItemRenderer(_this));

            /**retry command*/
            final Command2 retry;
            {
                (retry = new Command2(Localisation.translate("upload.retry"),
                        6, 0, new RetryCommand(this, upload, _this)))
                        .setCondition(new CanRetryCondition(this, upload));
            }
            /**cancel command*/
            final Command2 cancel;
            {
                (cancel = new Command2(Localisation.translate("command.upload.cancel"),
                        6, 0, new CancelCommand(this, upload, _this)))
                        .setCondition(new CanCancelCondition(this, upload));
            }
            upload.addDetail(retry);
            upload.addDetail(cancel);

        }

        m_layout.setSlotTwo(upload);

        /** server settings command*/
        Command2 serverSettings;
        {
            // The server settings command is added only when this property equals "true" exactly,
            // compared case-sensitively.
            if (AppProperties.getString("serverSettings")
                    .equals("true"))
            {
                serverSettings = new Command2(Localisation
                        .translate("command.server.settings"), 6, 3, new ServerSettingsCommand(this));
                m_layout.addDetail(serverSettings);
            }
        }
        /**about command*/
        Command2 about;
        {
            about = new Command2(Localisation.translate("command.about"),
                    6, 1, new AboutCommand(this));
            m_layout.addDetail(about);
        }
        /**exit command*/
        Command2 exit;
        {
            exit = new Command2(Localisation.translate("command.exit"),
                    9, 0, new ExitCommand(this));
            m_layout.addDetail(exit);
        }

        // The layout is wrapped in a header-footer screen, which is what callers receive.
        return new HeaderFooterScreen(m_layout);
    }

    /**
     * Returns the manager kept by the last createScreen call, or null if none has run.
     */
    static UploadManager getManager(UploadScreenBuilder builder)
    {
        return builder.manager;
    }
}

/*
 * Grabs a frame from a video through MMAPI and scales it to the requested size.
 * createVideoThumbnail realizes a Player and moves its video off screen, hidden. It mutes and
 * starts playback when a volume control exists, takes a snapshot, and releases the player before
 * decoding the bytes. The finally block closes the player on every path, including early returns
 * and caught failures.
 */
package com.bridato.snc.thumbnail;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import com.bridato.snc.a.recordstore.RecordStorage;
import com.bridato.snc.log.Logger;
import com.bridato.snc.ui.image.ImageUtils;

// takes a snapshot of a video with the media player and scales it to a
// thumbnail, falling back to the movie icon
public final class VideoThumbnail {
	/**
	 * The storage argument is ignored; callers use the static method.
	 */
	public VideoThumbnail(RecordStorage recordstorage) {
	}

	public static Image createVideoThumbnail(String src, int width, int height) {
		Player player = null;
		VideoControl videocontrol = null;
		VolumeControl volumecontrol = null;
		Image image = null;
		byte[] snapshot = null;
		try {
			player = Manager.createPlayer(src);
			// prefetch realizes an unrealized player first, so realize afterwards has nothing left
			// to do.
			player.prefetch();
			player.realize();

			videocontrol = (VideoControl) ((Controllable) player).getControl("VideoControl");
			if (videocontrol == null) {
				// The finally block still closes the player on this early return.
				return ImageUtils.loadCached("/movie_icon_small.png");
			}

			videocontrol.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
			// A negative x equal to the source width puts the whole frame left of the visible
			// area.
			videocontrol.setDisplayLocation(-videocontrol.getSourceWidth(), 0);
			videocontrol.setDisplaySize(videocontrol.getSourceWidth(), videocontrol.getSourceHeight());
			videocontrol.setVisible(false);

			volumecontrol = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
			// Playback starts only when a volume control can mute it; otherwise the snapshot is
			// taken from the prefetched, unstarted player. A failed start is ignored.
			if (volumecontrol != null) {
				volumecontrol.setMute(true);
				try {
					player.start();
				} catch (MediaException mediaexception) {
				}
			}
			// null asks for the platform's default snapshot encoding; createImage decodes the
			// bytes below.
			snapshot = videocontrol.getSnapshot(null);
			videocontrol.setVisible(false);

			try {
				if (player.getState() == Player.STARTED) {
					player.stop();
				}
				// The player is released before the snapshot is decoded, so its buffers can be
				// reclaimed by the gc calls. The later close in finally is then ignored, since a
				// closed player stays closed.
				player.deallocate();
				player.close();
			} catch (Exception e) {
				Logger.logElapsed("ERROR video deallocating: " + e);
			}
			System.gc();

			if (snapshot != null) {
				image = Image.createImage(snapshot, 0, snapshot.length);
				if (image != null) {
					image = ImageUtils.scaleImage(image, width, height);
				}
			}
			System.gc();
		} catch (OutOfMemoryError e) {
			image = null;
			Logger.logElapsed("ERROR getVideoThumbnail OOME: " + e);
		} catch (IOException e) {
			image = null;
			Logger.logElapsed("ERROR IOException getVideoThumbnail: " + e);
		} catch (Exception e) {
			Logger.logElapsed("ERROR getVideoThumbnail: " + e);
		} finally {
			if (player != null) {
				player.close();
			}
		}

		if (image != null) {
			return image;
		}

		return ImageUtils.loadCached("/movie_icon_small.png");
	}
}

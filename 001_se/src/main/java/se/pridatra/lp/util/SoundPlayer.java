/*
 * Plays announcement sounds on one background thread. queueSound stores the latest list of sound
 * ids under the object's monitor and wakes the thread. The thread then closes any previous Player,
 * builds a new one from a single resource or from several resources concatenated into a reusable
 * buffer, and starts it. A newer request replaces one not yet picked up. The listener frees each
 * Player when it ends or fails, and shutdown ends the loop.
 */
package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;

public class SoundPlayer extends Announcer implements Runnable, PlayerListener {

	/**
	 * Concatenation buffer, kept at the largest total length needed so far and reset to 10 bytes
	 * after a failure that leaves it null.
	 */
	private byte[] buffer = new byte[10];
	private byte[] pendingIds = null;
	private int pendingCount = 0;
	private boolean stopRequested = false;
	private Player player = null;
	private int bufferOffset = 0;
	private boolean paused = false;
	private boolean soundPending = false;

	protected SoundPlayer() {
		// Worker thread for concurrent audio playback
		Thread th = new Thread(this);
		th.start();
		if (".mp3".equals(".amr")) {
			// Leading bytes skipped on each sound after the first
			bufferOffset = 6;
		}
	}

	/**
	 * Sets the flag before notifying, so the worker sees it once woken and returns.
	 */
	public void shutdown() {
		stopRequested = true;
		synchronized (this) {
			notify();
		}
	}

	public boolean isPlaying() {
		return player != null && player.getState() == Player.STARTED;
	}

	/**
	 * Overwrites any request the worker has not yet taken, so only the latest one plays; no is how
	 * many ids of message are used.
	 */
	protected void queueSound(byte[] message, int no) {
		synchronized (this) {
			pendingIds = message;
			pendingCount = no;
			soundPending = true;
			notify();
		}
	}
	
	public void run() {
		while (!stopRequested) {
			try {
				int no;
				byte[] message;
				synchronized (this) {
					// Waits in a loop, so a wakeup with neither a pending sound nor a stop request
					// goes back to waiting.
					while (!soundPending && !stopRequested) {
						wait();
					}
					if (stopRequested) {
						return;
					}
					soundPending = false;
					// Copy member fields as worker may be getting new sound
					no = pendingCount;
					message = pendingIds;
				}
				
				Lightpilot.log("before playSound");
				
				// Releases the previous player before building a new one, so a new sound cuts off
				// the one playing; errors while closing are ignored.
				if (player != null) {
					try {
						player.stop();
						player.deallocate();
						player.close();
						player = null;
					} catch (Throwable t) {
					}
				}
				
				// Player creation holds Lightpilot.recordLock, so it cannot overlap other code
				// synchronizing on that lock.
				synchronized (Lightpilot.recordLock) {
					int[] sizes = Settings.soundSizes;
					
					if (no == 1) {
						byte soundId = message[0];
						String file = getSoundFile(soundId, true);
						InputStream is = getClass().getResourceAsStream(file);
						Lightpilot.log("before createPlayer 1");
						player = Manager.createPlayer(is, "audio/mpeg");
					} else {
						// The total is each sound's size from Settings.soundSizes minus
						// bufferOffset, plus one bufferOffset back because the first sound keeps
						// its leading bytes. With offset 0 and sizes 400 and 600, totalLen is
						// 1000.
						int totalLen = bufferOffset;
						for (int i = 0; i < no; i++) {
							int soundIndex = message[i];
							totalLen += sizes[soundIndex] - bufferOffset;
						}
						if (totalLen > buffer.length) {
							Lightpilot.log("New sound buffer " + totalLen);
							// Drops the old buffer and asks for a collection before allocating, so
							// both arrays need not be held at once.
							buffer = null;
							System.gc();
							buffer = new byte[totalLen];
							Lightpilot.log("After new buffer");
						}
						
						// Concatenate mp3 samples into a buffer
						int offset = 0;
						InputStream is = null;
						for (int i = 0; i < no; i++) {
							byte soundId = message[i];
							String file = getSoundFile(soundId, true);
							boolean useOffs = i != 0 && bufferOffset > 0;
							int len = sizes[soundId] - (useOffs ? bufferOffset : 0);
							is = getClass().getResourceAsStream(file);
							if (useOffs) {
								is.skip(bufferOffset);
							}
							// Reads until len bytes are in. A read returning zero or less stops
							// this sound early, but offset still advances by the full len.
							for (int j = 0; j < len;) {
								int numRead =
									is.read(buffer, offset + j, len - j);
								if (numRead <= 0) {
									Lightpilot.log("Sound bailout!");
									break;
								}
								j += numRead;
							}
							offset += len;
							is.close();
							is = null;
						}
						ByteArrayInputStream bais =
							new ByteArrayInputStream(buffer, 0, offset);
						Lightpilot.log("before createPlayer 2");
						player = Manager.createPlayer(bais, "audio/mpeg");
					}
					Lightpilot.log("before createPlayer 3");
					player.realize();
					Lightpilot.log("before createPlayer 4");
					player.prefetch();
				}
				Lightpilot.log("before createPlayer 5");
				// Volume from Settings.volume is set after prefetch. The listener is attached
				// before start so that end-of-media is caught.
				VolumeControl ct = (VolumeControl)
					player.getControl("VolumeControl");
				ct.setLevel(Settings.volume);
				Lightpilot.log(" volume to player " + Settings.volume);
				player.addPlayerListener(this);
				player.start();
				
			} catch (Throwable e) {
				// A null buffer here means the allocation above failed, so a small buffer is
				// restored for later requests.
				if (buffer == null) {
					buffer = new byte[10];	// recover from out of memory
				}
				Lightpilot.logError("playSound", e);
			}
			Lightpilot.log("after playSound");
		}
	}

	/**
	 * On end of media or an error, stops, deallocates and closes the player, each step guarded on
	 * its own so one failure doesn't skip the rest. The field is cleared only if it still refers
	 * to that player.
	 */
	public void playerUpdate(Player source, String event, Object data) {
		if (event == PlayerListener.END_OF_MEDIA ||
			event == PlayerListener.ERROR)
		{
			try {
				source.stop();
			} catch (Throwable t) {
			}
			try {
				source.deallocate();
			} catch (Throwable t) {
			}
			try {
				source.close();
			} catch (Throwable t) {
			}
			if (player == source) {
				player = null;
			}
		}
	}

}

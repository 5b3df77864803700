/*
 * Plays sounds identified by byte codes on a worker thread that the constructor starts. sendBytes
 * stores a request and wakes the worker. The worker copies the request under the object lock,
 * closes any previous Player and builds a new one: a single sound streams from its resource file,
 * while several are concatenated into buf using per-sound lengths from the locale. The player is
 * realized, prefetched, set to the Settings.brightness level and started with this object as
 * listener. playerUpdate releases a finished player and, after a prompt, plays a silent MIDI once.
 */
package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;

/**
 * Plays a voice prompt on demand
 */
public class SoundPlayer extends VoicePrompt implements Runnable, PlayerListener {

	private byte[] buf = new byte[10];
	private byte[] sounds = null;
	private int numSounds = 0;
	private boolean shouldQuit = false;
	private Player player = null;
	private int skipCount = 0;
	private boolean cleanup = false;
	private boolean soundPending = false;
	
	protected SoundPlayer() {
		new Thread(this).start();
		
		// Number of bytes skipped at the start of each following audio file
		if (".mp3".equals(".amr")) {
			skipCount = 6;
		}
	}

	public void stop() {
		shouldQuit = true;
		// shouldQuit is set before notify, so the woken worker sees it and returns instead of
		// waiting again.
		synchronized (this) {
			notify();
		}
	}

	public boolean isBusy() {
		if (player == null) return false;
		return (player.getState() == Player.STARTED);
	}

	/**
	 * Stores the array reference itself. A request made while the worker is busy stays pending, and
	 * the latest stored request is played when the worker next looks.
	 */
	protected void sendBytes(byte[] sounds, int count) {
		synchronized (this) {
			this.sounds = sounds;
			this.numSounds = count;
			soundPending = true;
			notify();
		}
	}

	public void run() {
		while (!shouldQuit) {
			try {
				Controllable c;
				int myNumSounds;
				byte[] mySounds;
				synchronized (this) {
					// Looping on the condition handles wakeups that arrive without a request.
					// Copying the fields inside the lock lets sendBytes replace them while this
					// sound is being built.
					while (!soundPending && !shouldQuit) {
						wait();
					}
					if (shouldQuit) return;
					soundPending = false;
					myNumSounds = numSounds;
					mySounds = sounds;
				}

				Lightpilot.log("before playSound");
				
				// Cleanup any old player
				if (player != null) {
					try {
						player.stop();
						player.deallocate();
						player.close();
						player = null;
					} catch (Throwable t) {
						// Ignore
					}
				}

				synchronized (Lightpilot.licenseLock) {

					int[] slen = Settings.getLocale().soundLengths;

					if (myNumSounds == 1) {

						byte s = mySounds[0];
						String filePath = getFilePath(s, true);
						InputStream is = getClass().getResourceAsStream(filePath);
						Lightpilot.log("before createPlayer 1");
						player = Manager.createPlayer(is, "audio/mpeg");

					} else {

						// We create a single input stream containing all sounds.
						int neededLength = skipCount;
						for (int i = 0; i < myNumSounds; i++) {
							byte s = mySounds[i];
							neededLength += slen[s] - skipCount;
						}
						// buf only grows. Dropping the old reference first lets System.gc reclaim
						// it before the larger array is allocated.
						if (neededLength > buf.length) {
							Lightpilot.log("New sound buffer " + neededLength);
							buf = null;
							System.gc();
							buf = new byte[neededLength];
							Lightpilot.log("After new buffer");
						}

						int nextIndex = 0;

						for (int i = 0; i < myNumSounds; i++) {

							byte s = mySounds[i];
							String filePath = getFilePath(s, true);
							boolean doSkip = (i != 0 && skipCount > 0);
							int soundLength = slen[s] - (doSkip ? skipCount : 0);

							InputStream is = getClass().getResourceAsStream(filePath);

							int numRead = 0;
							int read;
							if (doSkip) {
								is.skip(skipCount);
							}
							// InputStream.read may return fewer bytes than requested, so reading
							// repeats until the sound's length is filled or the stream ends.
							while (numRead < soundLength) {
								read = is.read(buf, nextIndex + numRead, soundLength - numRead);
								
								if (read <= 0) {
									Lightpilot.log("Sound bailout!");
									break;
								}
								numRead += read;
							}
							nextIndex += soundLength;
							
							is.close();
							is = null;

						}

						ByteArrayInputStream is = new ByteArrayInputStream(buf, 0, nextIndex);
						Lightpilot.log("before createPlayer 2");
						player = Manager.createPlayer(is, "audio/mpeg");

					}
					// Marks that a prompt player was created, so that playerUpdate follows it with
					// the silent MIDI.
					cleanup = true;
					Lightpilot.log("before createPlayer 3");
					player.realize();
					Lightpilot.log("before createPlayer 4");
					player.prefetch();
				}
				Lightpilot.log("before createPlayer 5");
				c = player;
				((VolumeControl) c.getControl("VolumeControl")).setLevel(Settings.brightness);

				Lightpilot.log(" volume to player " + Settings.brightness);

				player.addPlayerListener(this);

				player.start();

			} catch (Throwable t) {
				// buf is null only when the larger allocation failed; restoring a small buffer
				// lets the next request try to grow it again.
				if (buf == null) {
					buf = new byte[10];
				}
				Lightpilot.logError("playSound", t);
			}
			Lightpilot.log("after playSound");
		}
	}

	public void playerUpdate(Player player, String event, Object eventData) {
		
		// A late event of a player the worker has already replaced is ignored.
		if ((event == PlayerListener.END_OF_MEDIA || event == PlayerListener.ERROR) && player == this.player) {

			// Events are compared by reference with the PlayerListener constants. Each teardown
			// step has its own try, so a failure in one still runs the rest and player always ends
			// up null.
			try {
				this.player.stop();
			} catch (Throwable t) {
				// Ignore
			}
			try {
				this.player.deallocate();
			} catch (Throwable t) {
				// Ignore
			}
			try {
				this.player.close();
			} catch (Throwable t) {
				// Ignore
			}
			this.player = null;

			// After a voice prompt, play a silent midi once
			if (cleanup) {
				// Cleared before the MIDI starts, so the MIDI player's own end event does not
				// start another MIDI.
				cleanup = false;
				try {
					this.player = Manager.createPlayer(getClass().getResourceAsStream("/s.mid"), "audio/midi");
					this.player.realize();
					this.player.prefetch();
					((VolumeControl) ((Controllable) this.player).getControl("VolumeControl")).setLevel(0);
					this.player.addPlayerListener(this);
					this.player.start();
				} catch (Throwable t) {
					// Ignore
				}
			}
		}
		
	}
}

/*
 * Plays a queue of voice clips one after another through the media API, on a thread of its own.
 * send hands over an array of phrase indexes and wakes run. run builds a chain of prefetched
 * players in players: a silent /s.mid clip in slot 0, then the phrase clips, then another silent
 * clip, then a null slot. playerUpdate moves along the chain on each END_OF_MEDIA: it closes the
 * finished player, starts the next one, and sets index back to -2 when it reaches the null slot.
 * Both threads change the chain only while holding lock.
 */
package se.pridatra.lp.util;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.MainCanvas;

public class SoundPlayer extends VoiceOutput implements PlayerListener, Runnable {
	private byte[] soundIds = null;
	private int soundCount = 0;

	private Player[] players = new Player[25];
	private Object lock = new Object();
	private Player current = null;
	/**
	 * Holds -2 when idle and -1 when a new chain waits behind a clip that is still playing;
	 * otherwise it is the slot of the playing clip.
	 */
	private int index = -2;
	private boolean stopRequested = false;
	private boolean soundPending = false;

	private long lastPlayTime = 0;

	protected SoundPlayer() {
		new Thread(this).start();
	}

	public void close() {
		// Setting this flag makes run leave both its wait loop and its main loop; notify wakes the
		// thread if it is waiting.
		stopRequested = true;
		synchronized (this) {
			notify();
		}
	}

	public boolean isBusy() {
		return index != -2;
	}

	private void prepareNext() throws Exception {
	}

	/** Closes the queued players that have not started. */
	private void closeQueued() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) players[i].close();
			players[i] = null;
		}
	}

	protected void send(byte[] soundIds, int soundCount) {
		// Reset the playback state if it has been busy for more than 20 seconds
		long now = System.currentTimeMillis();
		// A chain still busy 20 seconds after the previous send is dropped, so current becomes
		// null and run starts the new chain at once instead of waiting for an end event.
		if (index != -2 && (now - lastPlayTime) > 20000) {
			Lightpilot.log("Sound reset");
			current = null;
			index = -2;
		}
		lastPlayTime = now;

		// These are set outside the monitor, and run reads them only once it wakes, so a second
		// send before then replaces the first request.
		this.soundIds = soundIds;
		this.soundCount = soundCount;
		synchronized (this) {
			soundPending = true;
			notify();
		} 
	}

	public void playerUpdate(Player source, String event, Object data) {
		if (event == PlayerListener.END_OF_MEDIA) {
			try {
				synchronized (lock) {
					if (current != null) {
						current.stop();
						current.deallocate();
						current.close();
						current = null;
					}
					// From index -1 this becomes 0, so a chain queued behind the old clip starts
					// with its own slot 0 placeholder.
					index++;
					current = players[index];
					players[index] = null;
					if (current != null) {
						prepareNext();
						current.start();
						if (System.currentTimeMillis() - MainCanvas.lastPaintTime > 2000)
							NavigationUtils.repaintAsync(Lightpilot.currentCanvas());
					}
					else {
						// Reached at the null slot that follows the end placeholder, which ends
						// the chain.
						index = -2;
						System.gc();
					}
				}
			} catch (Throwable t) {
				Lightpilot.logError("S ERROR 3", t);				
				current = null;
				index = -2;
			}
		}
		else if (event == PlayerListener.ERROR) {
			Lightpilot.log("S ERROR");
			synchronized (lock) {
				if (current != null) current.close();
				source.close();
				closeQueued();
				current = null;
				index = -2;
			}
		}
	}

	public void run() {
	    while (!stopRequested) {
	    	try {
		        byte[] requiredPhrases; 
		        @SuppressWarnings("unused")
		        int requiredOrdinal = 0;
		        int count;
		        synchronized (this) {
		            while (!soundPending && !stopRequested) {
		                wait();
		            }
		            soundPending = false;
		            requiredPhrases = soundIds;
		            count = soundCount;
		        }
		        if (!stopRequested) {
					boolean placeholder = true;
		        	boolean placeholderAtEnd = true;
					
					synchronized (Lightpilot.lightsLock) {
						synchronized (lock) {
							Class c = getClass();
							InputStream in; 
							Player p;
		
							// Clips of an earlier queue that have not started give way to this one.
							closeQueued();
							prepareNext();
		
							if (placeholder) {
								in = c.getResourceAsStream("/s.mid");
								p = Manager.createPlayer(in, "audio/midi");
								p.addPlayerListener(this);
								p.prefetch();
								((VolumeControl)((Controllable)p).getControl("VolumeControl")).setLevel(0);
								players[0] = p;
							}
		
							if (placeholderAtEnd) {
								in = c.getResourceAsStream("/s.mid");
								p = Manager.createPlayer(in, "audio/midi");
								p.addPlayerListener(this);
								p.prefetch();
								((VolumeControl)((Controllable)p).getControl("VolumeControl")).setLevel(0);
								// count grows by one here: with soundCount 2, the phrases fill
								// players[1] and players[2], this placeholder lands in players[3]
								// and the null goes to players[4].
								players[++count] = p;
							}
									
							// n equals the original soundCount, because count was raised for the
							// end placeholder.
							for (int i = 0, n = count - (placeholderAtEnd ? 1 : 0); i < n; i++) {
								prepareNext();
								if (requiredPhrases[i] != -1)
									in = c.getResourceAsStream("/snd/" + phrases[requiredPhrases[i]] + ".mp3");
								else 
									in = c.getResourceAsStream("/s.mid");
								p = Manager.createPlayer(in, (requiredPhrases[i] != -1) ? "audio/mpeg" : "audio/midi");
								p.addPlayerListener(this);
								p.prefetch();
		
								// Phrases play at Settings.volume; -1 entries play
								// /s.mid at level 1.
								if (requiredPhrases[i] != -1) {
									((VolumeControl)((Controllable)p).getControl("VolumeControl")).setLevel(Settings.volume);
								}
								else {
									((VolumeControl)((Controllable)p).getControl("VolumeControl")).setLevel(1);
								}
								
								players[i + (placeholder ? 1 : 0)] = p;
							}
							
							players[count + (placeholder ? 1 : 0)] = null;
							// With nothing playing, the chain starts here; otherwise index -1 lets
							// playerUpdate start it when the current clip ends.
							if (current == null) {
								current = players[0];
								players[0] = null;
								prepareNext();
								current.start();
								index = 0;
							}
							else
								index = -1;
						}
					}
		        }
	    	} catch (Throwable t) {
				// A failure while building the chain closes what was queued and returns to idle,
				// so the loop still serves later requests.
				synchronized (lock) {
					if (current != null) current.close();
					closeQueued();
				}
				current = null;
				index = -2;
				Lightpilot.logError("S ERROR 7", t);
	    	}
	    }
	}
}

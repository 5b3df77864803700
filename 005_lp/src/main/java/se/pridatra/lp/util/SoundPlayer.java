/*
 * Plays one sound, or several clips joined into one sound, on a worker thread that the constructor
 * starts. setSoundData hands over ids and a count under the object lock and wakes the worker. The
 * worker takes the latest request and stops the previous player. It then either streams a single
 * clip or joins several clips into one buffer sized from the sound table, and builds an MPEG
 * player from it under Lightpilot.soundLock. When a sound ends or fails, playerUpdate releases its
 * player and plays a muted MIDI clip once; shutdown makes the worker return.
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

public class SoundPlayer extends SoundBase implements Runnable, PlayerListener {

    /**
     * Join buffer for sounds of several clips. It starts at 10 bytes and is only ever replaced by
     * a larger one, never shrunk.
     */
    private byte[] buffer = new byte[10];
    private byte[] soundIds = null;
    private int soundCount = 0;
    private boolean stopped = false;
    private Player player = null;
    private int offset = 0;
    private boolean hasSound = false;
    /**
     * Set by setSoundData and cleared by the worker when it takes a request, both under the object
     * lock.
     */
    private boolean soundPending = false;

    protected SoundPlayer() {
        new Thread(this).start();
        if (".mp3".equals(".amr"))
            offset = 6;
    }

    public void shutdown() {
        // The flag is set before notify, so a worker woken from wait sees it and returns.
        stopped = true;
        synchronized (this) {
            notify();
        }
    }

    public boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    protected void setSoundData(byte[] ids, int count) {
        // The array is kept as is, not copied. Only the first count ids are played. A request
        // made while the worker is busy stays pending until the worker next looks.
        synchronized (this) {
            // A later call made before the worker wakes overwrites these fields, so only the
            // latest request is played.
            soundIds = ids;
            soundCount = count;
            soundPending = true;
            notify();
        }
    }

    public void run() {
        while (!stopped) {
            try {
                int soundCount;
                byte[] soundIds;
                // Ids and count are copied to locals under the lock, and the lock is released
                // before playback, so setSoundData never waits on decoding.
                synchronized (this) {
                    while (!soundPending && !stopped) {
                        wait();
                    }
                    if (stopped) {
                        return;
                    }
                    soundPending = false;
                    soundCount = this.soundCount;
                    soundIds = this.soundIds;
                }
                Lightpilot.log("before playSound");
                // The earlier player is stopped and released first. Failures there are ignored so
                // the new sound still starts.
                if (player != null) {
                    try {
                        player.stop();
                        player.deallocate();
                        player.close();
                        player = null;
                    } catch (Throwable t) {
                    }
                }
                synchronized (Lightpilot.soundLock) {
                    int[] sizes = Settings.getSoundTable().sizes;
                    if (soundCount == 1) {
                        byte id = soundIds[0];
                        InputStream in = getClass().getResourceAsStream(soundPath(id, true));
                        Lightpilot.log("before createPlayer 1");
                        player = Manager.createPlayer(in, "audio/mpeg");
                    } else {
                        // Each clip after the first loses its first offset bytes, so tot is offset
                        // plus each size minus offset. With offset 0 and sizes 3000 and 2000, tot
                        // is 5000, and the clips land at 0 and 3000.
                        int tot = offset;
                        for (int i = 0; i < soundCount; i++) {
                            tot += sizes[soundIds[i]] - offset;
                        }
                        if (tot > buffer.length) {
                            Lightpilot.log("New sound buffer " + tot);
                            // Dropping the old array and collecting before allocating lets its
                            // memory be reclaimed first. If the allocation throws, buffer stays
                            // null and the catch below restores a 10-byte array.
                            buffer = null;
                            System.gc();
                            buffer = new byte[tot];
                            Lightpilot.log("After new buffer");
                        }
                        int n = 0;
                        for (int i = 0; i < soundCount; i++) {
                            byte id = soundIds[i];
                            String path = soundPath(id, true);
                            boolean doOffset = i != 0 && offset > 0;
                            int size = sizes[id] - (doOffset ? offset : 0);
                            InputStream in = getClass().getResourceAsStream(path);
                            int pos = 0;
                            int len;
                            if (doOffset) {
                                in.skip(offset);
                            }
                            // read may return fewer bytes than asked, so it loops until the clip
                            // is full. At end of stream it stops early, but n still advances by
                            // the full size, so later clips keep their positions.
                            for (; pos < size; pos += len) {
                                len = in.read(buffer, n + pos, size - pos);
                                if (len <= 0) {
                                    Lightpilot.log("Sound bailout!");
                                    break;
                                }
                            }
                            n += size;
                            in.close();
                            in = null;
                        }
                        ByteArrayInputStream in = new ByteArrayInputStream(buffer, 0, n);
                        Lightpilot.log("before createPlayer 2");
                        player = Manager.createPlayer(in, "audio/mpeg");
                    }
                    // Marks that a real sound was started, so that its end starts the muted MIDI
                    // clip in playerUpdate exactly once.
                    hasSound = true;
                    Lightpilot.log("before createPlayer 3");
                    player.realize();
                    Lightpilot.log("before createPlayer 4");
                    player.prefetch();
                }
                Lightpilot.log("before createPlayer 5");
                VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                vc.setLevel(Settings.volume);
                Lightpilot.log(" volume to player " + Settings.volume);
                // The listener is added before start, so END_OF_MEDIA or ERROR reaches
                // playerUpdate.
                player.addPlayerListener(this);
                player.start();
            } catch (Throwable t1) {
                if (buffer == null) {
                    buffer = new byte[10];
                }
                Lightpilot.logError("playSound", t1);
            }
            Lightpilot.log("after playSound");
        }
    }

    /**
     * Acts on this.player; a late event of a player the worker has already replaced is ignored.
     * Each release step is guarded on its own so one failure does not skip the rest.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if ((event == PlayerListener.END_OF_MEDIA || event == PlayerListener.ERROR) && player == this.player) {
            try {
                this.player.stop();
            } catch (Throwable t) {
            }
            try {
                this.player.deallocate();
            } catch (Throwable t) {
            }
            try {
                this.player.close();
            } catch (Throwable t) {
            }
            this.player = null;
            // after a sound has finished, play a muted MIDI clip once
            if (hasSound) {
                // Cleared before the MIDI player starts, so that player's own end releases it
                // without starting another.
                hasSound = false;
                try {
                    this.player = Manager.createPlayer(getClass().getResourceAsStream("/s.mid"), "audio/midi");
                    this.player.realize();
                    this.player.prefetch();
                    VolumeControl vc = (VolumeControl) ((Controllable) this.player).getControl("VolumeControl");
                    vc.setLevel(0);
                    this.player.addPlayerListener(this);
                    this.player.start();
                } catch (Throwable t) {
                }
            }
        }
    }
}

// Stand-in for a phone's MMAPI player where the host cannot play the clip (see
// javax.microedition.media.Manager): it plays the clip silently for the clip's length, keeps the
// volume level it is given and tells its listeners as a phone's player does. Not part of the program.
package stub.media;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiSystem;

import org.microemu.MIDletBridge;

public class SilentPlayer implements Player, VolumeControl {

	/** MPEG audio layer III bitrates in kbit/s by header index, for MPEG-1 and for MPEG-2 and 2.5. */
	private static final int[][] MP3_BITRATES = {
			{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
			{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };

	private final String type;
	/** Microseconds, or TIME_UNKNOWN. */
	private final long duration;
	private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();
	private int state = UNREALIZED;
	private long mediaTime = 0;
	private int loopCount = 1;
	private int level = 100;
	private boolean muted = false;
	private Thread playing = null;

	public SilentPlayer(byte[] clip, String type) {
		this.type = type;
		this.duration = lengthOf(clip, type);
	}

	/** The clip's length in microseconds from its MP3 frame header or MIDI sequence, else TIME_UNKNOWN. */
	static long lengthOf(byte[] clip, String type) {
		try {
			if ("audio/midi".equals(type)) {
				return MidiSystem.getSequence(new ByteArrayInputStream(clip)).getMicrosecondLength();
			}
			if ("audio/mpeg".equals(type)) {
				int at = clip.length > 10 && clip[0] == 'I' && clip[1] == 'D' && clip[2] == '3'
						? 10 + ((clip[6] & 0x7f) << 21 | (clip[7] & 0x7f) << 14 | (clip[8] & 0x7f) << 7 | (clip[9] & 0x7f)) : 0;
				// the first frame header: 11 sync bits, then version and layer III
				for (; at + 2 < clip.length; at++) {
					if ((clip[at] & 0xff) == 0xff && (clip[at + 1] & 0xe6) == 0xe2) {
						int kbits = MP3_BITRATES[(clip[at + 1] & 0x08) != 0 ? 0 : 1][(clip[at + 2] >> 4) & 0x0f];
						return kbits == 0 ? TIME_UNKNOWN : (clip.length - at) * 8000L / kbits;
					}
				}
			}
		} catch (Exception notReadable) {
			// the length stays unknown
		}
		return TIME_UNKNOWN;
	}

	public synchronized void realize() throws MediaException {
		if (state == CLOSED) {
			throw new IllegalStateException("player closed");
		}
		state = Math.max(state, REALIZED);
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		state = Math.max(state, PREFETCHED);
	}

	/** Plays to the end loopCount times (-1: until stopped), then reports END_OF_MEDIA. */
	public void start() throws MediaException {
		synchronized (this) {
			prefetch();
			if (state == STARTED) {
				return;
			}
			state = STARTED;
			playing = new Thread(this::play, "SilentPlayer " + type);
			playing.setDaemon(true);
			playing.start();
		}
		tell(PlayerListener.STARTED, Long.valueOf(mediaTime));
	}

	private void play() {
		long length = duration == TIME_UNKNOWN ? 0 : duration;
		try {
			for (int loop = 0; loopCount < 0 || loop < loopCount; loop++) {
				Thread.sleep((length - mediaTime) / 1000);
				mediaTime = 0;
			}
		} catch (InterruptedException stopped) {
			return;
		}
		synchronized (this) {
			if (playing != Thread.currentThread()) {
				return;
			}
			playing = null;
			state = PREFETCHED;
		}
		tell(PlayerListener.END_OF_MEDIA, Long.valueOf(length));
	}

	public void stop() throws MediaException {
		synchronized (this) {
			if (state != STARTED) {
				return;
			}
			state = PREFETCHED;
			playing.interrupt();
			playing = null;
		}
		tell(PlayerListener.STOPPED, Long.valueOf(mediaTime));
	}

	public void deallocate() {
		try {
			stop();
		} catch (MediaException notPlaying) {
			// nothing to stop
		}
		synchronized (this) {
			state = Math.min(state, REALIZED);
		}
	}

	public void close() {
		deallocate();
		synchronized (this) {
			state = CLOSED;
		}
		MIDletBridge.removeMediaPlayer(this);
		tell(PlayerListener.CLOSED, null);
	}

	public synchronized long setMediaTime(long now) throws MediaException {
		mediaTime = Math.max(0, duration == TIME_UNKNOWN ? 0 : Math.min(now, duration));
		return mediaTime;
	}

	public long getMediaTime() {
		return mediaTime;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return duration;
	}

	public String getContentType() {
		return type;
	}

	public void setLoopCount(int count) {
		loopCount = count;
	}

	public void addPlayerListener(PlayerListener listener) {
		listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String name) {
		return name.endsWith("VolumeControl") ? this : null;
	}

	public int setLevel(int newLevel) {
		level = Math.max(0, Math.min(100, newLevel));
		return level;
	}

	public int getLevel() {
		return level;
	}

	public void setMute(boolean mute) {
		muted = mute;
	}

	public boolean isMuted() {
		return muted;
	}

	private void tell(String event, Object data) {
		for (Object listener : listeners.toArray()) {
			((PlayerListener) listener).playerUpdate(this, event, data);
		}
	}
}

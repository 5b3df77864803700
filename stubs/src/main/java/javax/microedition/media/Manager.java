// Stand-in over MicroEmulator's javax.microedition.media.Manager (microemu-midp 2.0.4), so this class
// must come before that jar on the classpath. MicroEmulator hands audio/mpeg to a javax.sound player
// that Java SE cannot decode (it has no MP3 codec) and whose getControl("VolumeControl") is always
// null, and its MIDI player never reports the end of a clip when the host has no sound device. Here
// a MIDI clip goes to MicroEmulator's player when that opens; any other clip, and MIDI without a sound
// device, goes to stub.media.SilentPlayer, which plays it silently for its length.
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

import stub.media.SilentPlayer;

public final class Manager {

	private static final PCTone pcTone = new PCTone();

	/** Cleared when MicroEmulator's MIDI player fails to open, so later clips skip it. */
	private static boolean midiDevice = true;

	/** As in MicroEmulator: no player for a locator. */
	public static Player createPlayer(String locator) throws IOException, MediaException {
		return null;
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (stream == null) {
			throw new IllegalArgumentException("no stream");
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = stream.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		Player player = null;
		if ("audio/midi".equals(type) && midiDevice) {
			MidiAudioPlayer midi = new MidiAudioPlayer();
			midiDevice = midi.open(new ByteArrayInputStream(bytes.toByteArray()), type);
			player = midiDevice ? midi : null;
		}
		if (player == null) {
			player = new SilentPlayer(bytes.toByteArray(), type);
		}
		MIDletBridge.addMediaPlayer(player);
		return player;
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		pcTone.play(note, duration, volume);
	}
}

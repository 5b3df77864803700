/*
 * Turns route maneuvers into short byte sequences of prompt codes and hands them to a subclass's
 * write. Each send method fills a 25-byte buffer through encodeInstruction, which adds an optional
 * lead-in code, a distance phrase and the maneuver codes, then writes only the bytes used. When
 * Settings.beepInstructions is on, a single toggle command is sent instead. isBusy lets sendPair
 * and sendManeuver skip output, and makes sendCommand refuse commands with nonzero data.
 */
package se.pridatra.lp.util;

import se.pridatra.lp.Settings;
import se.pridatra.lp.route.Turn;

public abstract class VoiceInstructionEncoder {

	/**
	 * Always returns a new SoundPlayer.
	 */
	public static VoiceOutput create()
	{
		return new SoundPlayer();
	}

	protected VoiceInstructionEncoder() {
	}
	public void reset() {
	}
	
	public abstract boolean isBusy();
	
	/**
	 * Receives the buffer and the number of leading bytes that are valid.
	 */
	protected abstract void write(byte[] bytes, int count);
	
	/**
	 * Estimates the prompt count: one for the lead-in, three for a distance, a per-type amount for
	 * the maneuver, plus one. Example: a type 32 turn with distance and lead-in costs 1 + 3 + 4 +
	 * 1 = 9.
	 */
	public int signalCost(Turn marker, boolean meters, boolean notify) {
		int cost = 0;
		if(notify) ++cost;
		if(meters) cost += 3;

		switch(marker.getType()) {
			case 12: case 28: cost++; break;
			case 20: case 24: cost += 3; break;
			case 32: cost += (meters || notify)? 4 : 3; break;
			case 36: cost += 4; break;
			case 44: cost += 1; break;
			default: cost += 2; break;
		}
		cost++;
		return cost;
	}
	
	public void sendToggle(boolean enable) {
		// Toggles pass data 0, so sendCommand never skips them even when busy.
		sendCommand(enable ? (byte) 52 : (byte) 53, (byte)0);
	}

	public void sendInstruction(Turn marker, int meters) {
		if(Settings.beepInstructions) {
			sendToggle(true);
		}
		else {
			final byte[] bytes = new byte[25];
			int i = 0;
			// A nonzero distance adds the distance phrase before the maneuver codes.
			i = encodeInstruction(bytes, i, meters, marker, false);
			write(bytes, i);
		}
	}
	
	public void sendTwoInstructions(Turn start, int meters, Turn next) {
		if(Settings.beepInstructions) {
			sendToggle(true);
		}
		else {
			final byte[] bytes = new byte[25];
			int i = 0;
			i = encodeInstruction(bytes, i, meters, start, false);
			// The second turn uses force and zero meters, so it gets the lead-in code 33 and no
			// distance.
			i = encodeInstruction(bytes, i, 0, next, true);
			write(bytes, i);
		}
	}
	
	public void sendPair(Turn current, Turn next) {
		if (isBusy()) {
			return;
		}
		if(Settings.beepInstructions) {
			sendToggle(true);
		}
		else {
			int i = 0;
			final byte[] bytes = new byte[25];
			i = encodeInstruction(bytes, i, 0, current, false);
			i = encodeInstruction(bytes, i, 0, next, true);
			write(bytes, i);
		}
	}

	public boolean sendCommand(byte command, byte data) {
		if(data != 0 && isBusy()) {
			return false;
		}
		byte[] bytes = new byte[3];
		// Only the command byte is written; data is used solely for the busy check.
		bytes[0] = command;
		write(bytes, 1);
		return true;
	}

	public void sendManeuver(Turn next) {
		if (isBusy()) {
			return;
		}
		if(Settings.beepInstructions) {
			sendToggle(false);
		}
		else {
			final byte[] bytes = new byte[25];
			int i = encodeInstruction(bytes, 0, 0, next, false);
			// Maneuver types without codes produce zero bytes, and then nothing is written.
			if(i > 0) {
				write(bytes, i);
			}
		}
	}
	
	private boolean shouldAnnounce(Turn next, boolean notify) {
		return true;
	}
	
	private int encodeInstruction(byte[] bytes, int i, int totalMeters, Turn next, boolean force) {
		// A nonzero distance adds code 23 and the distance phrase; force puts code 33 before them.
		boolean notify = totalMeters != 0;
		boolean speedCam = next.getType() == 44;
		if(force && shouldAnnounce(next, notify)) {
			bytes[i++] = 33;
		}
		if(notify) {
			bytes[i++] = 23;
		}
		if(notify) {
			i = encodeDistance(bytes, i, totalMeters, speedCam);
		}
		i = encodeManeuver(bytes, i, next, notify, force);
		return i;
	}

	private int encodeManeuver(byte[] bytes, int i, Turn next, boolean preSignal, boolean force) {
		boolean rule_right_side = next.getDirection() == 2;
		
		switch(next.getType()) {
			
			case 4: {
				bytes[i++] = rule_right_side ? (byte) 28 : (byte) 27;
				bytes[i++] = 24;
				break;
			}
			
			case 8:
			case 16: {
				bytes[i++] = rule_right_side ? (byte) 28 : (byte) 27;
				bytes[i++] = 25;
				break;
			}
			case 12: {
				bytes[i++] = 31;
				break;
			}
			case 20:
			case 24: {
				bytes[i++] = rule_right_side ? (byte) 28 : (byte) 27;
				bytes[i++] = 25;
				bytes[i++] = 30;
				break;
			}
			
			case 28: {
				bytes[i++] = 29;
				break;
			}
			
			case 32: {
				bytes[i++] = 37;
				if (preSignal || force) {
					bytes[i++] = 34;
				}
				// Exit codes start at 11, so exit 1 is written as 12.
				bytes[i++] = (byte)(11 + next.exit);
				bytes[i++] = 20;
				break;
			}
			
			case 36: {
				int roundAboutExitNum = next.exit;
				// Counts exits from whichever side is closer. Example with 5 exits and direction
				// 2: limitFor is 2, so exit 1 is written as 11 + 2 with code 27, while exit 3
				// exceeds the limit and becomes 11 + (5 - 3) with code 28. For other directions
				// limitFor is 3.
				int limitFor = (next.exitCount + (rule_right_side ? 0 : 1)) / 2;
				boolean takeRightmost = roundAboutExitNum + 1 > limitFor;
				int exitNum = takeRightmost ? next.exitCount - roundAboutExitNum : roundAboutExitNum + 1;
				
				byte rotation = takeRightmost ? (byte) 28 : (byte) 27;
				
				bytes[i++] = 37;
				bytes[i++] = (byte)(11 + exitNum);
				bytes[i++] = 20;
				bytes[i++] = rotation;
				
				break;
			}
			
			case 44: {
				// Speed cameras use code 32 when a distance precedes them and 36 otherwise.
				bytes[i++] = preSignal ? (byte) 32 : (byte) 36;
				break;
			}
			
			case 56: {
				bytes[i++] = 35;
				break;
			}
			
			default:
				break;
		}
		
		return i;
	}
	
	// Prompt names, indexed by the codes written to the instruction buffer
	protected static final String[] promptKeys = {
		"30",
		"50",
		"70",
		"100",
		"150",
		"200",
		"300",
		"400",
		"500",
		"600",
		"1",
		"1point5",
		"1st",
		"2nd",
		"3rd",
		"4th",
		"5th",
		"6th",
		"7th",
		"8th",
		"exit",
		"meters",
		"kilometer",
		"in",
		"turn",
		"bear",
		"keep",
		"left",
		"right",
		"performU",
		"toExitMotorway",
		"mergeOntoMotorway",
		"toDestination",
		"then",
		"atRoundabout",
		"embarkFerry",
		"youHaveReachedYourDestination",
		"take",
		"forkOnThe",
		"wrongWayBeep",
		"signBeep",
		"speedCamera",
		"silent",
		"special1",
		"special2",
		"special3",
		"special4",
		"special5",
		"special6",
		"special7",
		"special8",
		"special9",
		"naviBeep",
		"naviBeep2",
		"roaming",
		"trafficInfo"
	};
	
	private int encodeDistance(byte[] bytes, int i, int meters, boolean newBeep) {
		// Distances become a number code followed by a unit code: above 1200 m gives 11 and 22,
		// above 900 gives 10 and 22; otherwise the largest threshold reached picks 0 to 9,
		// followed by 21. Example: 650 m gives 9, 21, and exactly 1200 m gives 10, 22.
		if(meters > 1200) { bytes[i++] = 11; bytes[i++] = 22; }
		else if(meters > 900) { bytes[i++] = 10; bytes[i++] = 22; }
		else {
			if(meters >= 600) bytes[i++] = 9;
			else if(meters >= 500) bytes[i++] = 8;
			else if(meters >= 400) bytes[i++] = 7;
			else if(meters >= 300) bytes[i++] = 6;
			else if(meters >= 200) bytes[i++] = 5;
			else if(meters >= 150) bytes[i++] = 4;
			else if(meters >= 100) bytes[i++] = 3;
			else if(meters >= 70) bytes[i++] = 2;
			else if(meters >= 50) bytes[i++] = 1;
			else bytes[i++] = 0;
			bytes[i++] = 21;
		}
		return i;
	}
}

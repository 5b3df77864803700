/*
 * Turns route maneuvers into sequences of phrase codes, each byte being an index into PHRASES, and
 * hands them to a subclass through writeBuffer for playback. The public speak methods fill a
 * buffer with encodeStep, which chains an optional "then", "in", encodeDistance and
 * encodeManeuverCode. The "then" and pair variants encode two steps into one buffer so they play
 * as one announcement. Subclasses decide silencing through isSilenced, which only some speak
 * methods consult.
 */
package se.pridatra.lp.util;

import se.pridatra.lp.route.Turn;

public abstract class SoundBank {

    /**
     * Order matters: encoded bytes are positions in this array, so 35 is "in", 45 "then" and 49
     * "take", and inserting an entry would shift every code after it.
     */
    protected static final String[] PHRASES = new String[] {
        "1", "2", "3", "4", "5", "6", "7", "8", "9", "100", "10",
        "20", "30", "40", "50", "60", "70", "80", "90",
        "point",
        "1st", "2nd", "3rd", "4th", "5th", "6th", "7th", "8th", "exit",
        "meters", "kilometer", "kilometers", "yards", "mile", "miles",
        "in",
        "turn", "bear", "keep",
        "left", "right",
        "performU", "toExitMotorway", "mergeOntoMotorway", "toDestination",
        "then",
        "atRoundabout", "embarkFerry", "youHaveReachedYourDestination",
        "take", "forkOnThe",
        "wrongWayBeep", "signBeep", "speedCamera",
        // Special sounds for pieces of speech
        "special1", "special2", "special3", "special4", "special5", "special6", "special7", "special8", "special9", "special10"
    };

    /**
     * Each call builds a new SoundPlayer, which callers see only as a VoiceOutput.
     */
    public static VoiceOutput create() {
        return new SoundPlayer();
    }

    protected SoundBank() {
    }

    public void reset() {
    }

    /**
     * Checked by speakStep, speakManeuverPair and speakByte before they write anything.
     */
    protected abstract boolean isSilenced();

    /**
     * Receives the phrase codes, of which only the first length bytes of buffer are meaningful.
     */
    protected abstract void writeBuffer(byte[] buffer, int length);

    /* === Local methods === */

    /**
     * Computes the number of bytes needed to store codes for
     * a step in a turn instruction.
     * @param sayDistance turn distance will be spoken
     * @param sayThen then- prefix will be spoken before maneuver
     */
    public int computeCodeLength(Turn step, boolean sayDistance, boolean sayThen) {
        int length = 0;

        // One byte for "then" and four for the distance part are reserved on top of the maneuver's
        // own codes.
        if (sayThen) length += 1;
        if (sayDistance) length += 4;

        // Maneuver byte counts per type: one for merge, U-turn and arrival, three for the two
        // exit-motorway types, four for a fork, and two for the rest, which covers a verb plus a
        // side.
        switch (step.getType()) {

            case 12:
            case 28:
                length += 1;
                break;
            case 20:
            case 24:
                length += 3;
                break;
            case 32:
                // A roundabout adds "atRoundabout" only when a distance or "then" is spoken;
                // otherwise it is just take, ordinal and exit.
                length += (sayDistance || sayThen) ? 4 : 3;
                break;
            case 36:
                length += 4;
                break;
            case 44:
                length += 1;
                break;
            default:
                length += 2;
                break;
        }

        return length;
    }

    /**
     * Generates sounds for a step in a turn instruction, without
     * speaking distance before instruction. Nothing is generated
     * while sound is silenced.
     */
    public void speakStep(Turn nextStep) {

        if (!isSilenced()) {
            // 25 bytes covers the worst case of two steps, since each step is at most then, in,
            // four distance codes and four maneuver codes, ten bytes.
            byte[] buffer = new byte[25];

            // No distance, no then
            int length = encodeStep(buffer, 0, 0, nextStep, false);
            // An unknown maneuver type with no distance encodes nothing, and an empty buffer is
            // not passed on.
            if (length > 0) {
                writeBuffer(buffer, length);
            }
        }
    }

    public void speakManeuver(Turn nextStep, int distance) {

        byte[] buffer = new byte[25];
        // Unlike speakStep, this does not consult isSilenced and writes whatever length encodeStep
        // returns, which is zero for an unknown type with zero distance.
        writeBuffer(buffer, encodeStep(buffer, 0, distance, nextStep, false));
    }

    public void speakManeuverThen(Turn nextStep, int distance, Turn stepAfterNext) {

        byte[] buffer = new byte[25];
        // The second step starts where the first ended, has no distance, and has "then" enabled so
        // it is announced as a follow-up.
        int length = encodeStep(buffer, 0, distance, nextStep, false);
        length = encodeStep(buffer, length, 0, stepAfterNext, true);
        writeBuffer(buffer, length);
    }

    public void speakManeuverPair(Turn nextStep, Turn stepAfterNext) {

        // Same as speakManeuverThen without a distance for the first step, and skipped entirely
        // while silenced.
        if (!isSilenced()) {

            int length = 0;
            byte[] buffer = new byte[25];
            length = encodeStep(buffer, length, 0, nextStep, false);
            length = encodeStep(buffer, length, 0, stepAfterNext, true);
            writeBuffer(buffer, length);
        }
    }

    /**
     * Queues a single sound for playback. If optional is 0, the sound is played
     * even when sound is silenced; otherwise it is played only when sound is
     * not silenced.
     */
    public void speakByte(byte sound, byte optional) {
        if (optional == 0 || !isSilenced()) {
            byte[] buffer = new byte[1];
            buffer[0] = sound;
            writeBuffer(buffer, 1);
        }
    }

    /* === Private methods === */

    private int encodeStep(byte[] buffer, int bufferPos, int distance,
            Turn instruction, boolean sayThen) {

        // A distance of 0 means no distance is spoken; any other value, including a negative one,
        // goes through encodeDistance.
        boolean sayDistance = distance != 0;
        boolean silentDistance = (instruction.getType() == 44); // Arrival: no "in" before the distance

        // needsDirectionWord decides whether "then" leads. For verb-and-side maneuvers without a
        // distance, encodeManeuverCode puts it after the verb instead, so it is spoken once either
        // way.
        if (sayThen && needsDirectionWord(instruction, sayDistance)) {
            buffer[bufferPos++] = (byte) 45; // then
        }

        if (!silentDistance && sayDistance) {
            buffer[bufferPos++] = (byte) 35; // in
        }

        if (sayDistance) {
            bufferPos = encodeDistance(buffer, bufferPos, distance, silentDistance);
        }

        bufferPos = encodeManeuverCode(buffer, bufferPos, instruction, sayDistance, sayThen);

        return bufferPos;
    }

    private boolean needsDirectionWord(Turn instruction, boolean sayDistance) {

        // "then" goes first when a distance is spoken; otherwise only for
        // maneuvers that do not put it after their verb
        int kind = instruction.getType();
        // Example: type 4 with "then" and no distance returns false, giving turn, then, right;
        // with a distance it returns true, giving then, in, distance, turn, right.
        return sayDistance || (kind != 4 &&
                kind != 8 && kind != 20 &&
                kind != 16 && kind != 24);
    }

    private int encodeManeuverCode(byte[] buffer, int bufferPos,
            Turn instruction, boolean sayDistance, boolean sayThen) {

        // Any direction value other than 2 is spoken as left.
        boolean right = instruction.getDirection() == 2;

        switch (instruction.getType()) {

            case 4:
                buffer[bufferPos++] = (byte) 36; // turn
                if (!sayDistance && sayThen) {
                    buffer[bufferPos++] = (byte) 45; // then
                }
                buffer[bufferPos++] = right ? (byte) 40 : (byte) 39; // right/left
                break;

            case 8:
                buffer[bufferPos++] = (byte) 37; // bear
                if (!sayDistance && sayThen) {
                    buffer[bufferPos++] = (byte) 45; // then
                }
                buffer[bufferPos++] = right ? (byte) 40 : (byte) 39; // right/left
                break;

            case 12:
                buffer[bufferPos++] = (byte) 43; // mergeOntoMotorway
                break;

            case 16:
                buffer[bufferPos++] = (byte) 38; // keep
                if (!sayDistance && sayThen) {
                    buffer[bufferPos++] = (byte) 45; // then
                }
                buffer[bufferPos++] = right ? (byte) 40 : (byte) 39; // right/left
                break;

            case 20:
                buffer[bufferPos++] = (byte) 37; // bear
                if (!sayDistance && sayThen) {
                    buffer[bufferPos++] = (byte) 45; // then
                }
                buffer[bufferPos++] = right ? (byte) 40 : (byte) 39; // right/left
                buffer[bufferPos++] = (byte) 42; // toExitMotorway
                break;

            case 24:
                buffer[bufferPos++] = (byte) 38; // keep
                if (!sayDistance && sayThen) {
                    buffer[bufferPos++] = (byte) 45; // then
                }
                buffer[bufferPos++] = right ? (byte) 40 : (byte) 39; // right/left
                buffer[bufferPos++] = (byte) 42; // toExitMotorway
                break;

            case 28:
                buffer[bufferPos++] = (byte) 41; // performU
                break;

            case 32:
                if (sayDistance || sayThen) {
                    buffer[bufferPos++] = (byte) 46; // atRoundabout
                }
                buffer[bufferPos++] = (byte) 49; // take
                // The exit number is 1-based here: exit 1 gives code 20, "1st", and exit 3 gives
                // 22, "3rd".
                buffer[bufferPos++] = (byte) (19 + instruction.exit); // ordinal
                buffer[bufferPos++] = (byte) 28; // exit
                break;

            case 36: {
                int branchIndex = instruction.exit;
                int branchCount = instruction.exitCount;
                // Count from the right when the branch lies in the right half
                boolean fromRight = branchIndex + 1 > (branchCount + (right ? 0 : 1)) / 2;
                // Example: with three branches, index 2 and direction right, (3 + 0) / 2 = 1 and 3
                // > 1, so fromRight holds and the ordinal is 3 - 2 = 1, spoken as take 1st fork on
                // the right. With index 1 heading left, (3 + 1) / 2 = 2 and 2 > 2 fails, so the
                // result is the 2nd fork on the left.
                int ordinal = fromRight ? branchCount - branchIndex : branchIndex + 1;
                buffer[bufferPos++] = (byte) 49; // take
                buffer[bufferPos++] = (byte) (19 + ordinal);
                buffer[bufferPos++] = (byte) 50; // forkOnThe
                // The spoken side follows the side the ordinal was counted from, not the turn
                // direction.
                buffer[bufferPos++] = fromRight ? (byte) 40 : (byte) 39; // right/left
                break;
            }

            case 44:
                buffer[bufferPos++] = sayDistance ? (byte) 44 : (byte) 48; // toDestination : youHaveReachedYourDestination
                break;

            case 56:
                buffer[bufferPos++] = (byte) 47; // embarkFerry
                break;

            default:
                break;
        }

        return bufferPos;
    }

    private int encodeDistance(byte[] buffer, int bufferPos, int distance, boolean silent) {

        // Above 1200 the codes are special1, point, 5, kilometer; above 900 they are special1,
        // kilometer.
        if (distance > 1200) {
            buffer[bufferPos++] = (byte) 54;
            buffer[bufferPos++] = (byte) 19;
            buffer[bufferPos++] = (byte) 4;
            buffer[bufferPos++] = (byte) 30;
        }
        else if (distance > 900) {
            buffer[bufferPos++] = (byte) 54;
            buffer[bufferPos++] = (byte) 30;
        }
        else {
            // Up to 900 the distance is rounded down to hundreds from 100 to 600, with 600 also
            // used for anything up to 900, and to tens below 100, each followed by meters.
            if (distance >= 600) {
                buffer[bufferPos++] = (byte) 5;
                buffer[bufferPos++] = (byte) 9;
            } else if (distance >= 500) {
                buffer[bufferPos++] = (byte) 4;
                buffer[bufferPos++] = (byte) 9;
            } else if (distance >= 400) {
                buffer[bufferPos++] = (byte) 3;
                buffer[bufferPos++] = (byte) 9;
            } else if (distance >= 300) {
                buffer[bufferPos++] = (byte) 2;
                buffer[bufferPos++] = (byte) 9;
            } else if (distance >= 200) {
                buffer[bufferPos++] = (byte) 1;
                buffer[bufferPos++] = (byte) 9;
            } else if (distance >= 150) {
                buffer[bufferPos++] = (byte) 0; // one hundred
                buffer[bufferPos++] = (byte) 9;
                buffer[bufferPos++] = (byte) 14; // fifty
            } else if (distance >= 100) {
                buffer[bufferPos++] = (byte) 0;
                buffer[bufferPos++] = (byte) 9;
            } else if (distance >= 90) { // 90
                buffer[bufferPos++] = (byte) 18;
            } else if (distance >= 80) {
                buffer[bufferPos++] = (byte) 17;
            } else if (distance >= 70) {
                buffer[bufferPos++] = (byte) 16;
            } else if (distance >= 60) {
                buffer[bufferPos++] = (byte) 15;
            } else if (distance >= 50) {
                buffer[bufferPos++] = (byte) 14;
            } else if (distance >= 40) {
                buffer[bufferPos++] = (byte) 13;
            } else if (distance >= 30) {
                buffer[bufferPos++] = (byte) 12;
            } else if (distance >= 20) {
                buffer[bufferPos++] = (byte) 11;
            } else { // 10
                // Everything under 20, including values from 1 to 9 and negatives, is spoken as
                // ten.
                buffer[bufferPos++] = (byte) 10;
            }
            buffer[bufferPos++] = (byte) 29; // meters
        }

        return bufferPos;
    }
}

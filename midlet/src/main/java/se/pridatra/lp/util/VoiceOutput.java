/*
 * Each announce method fills a 25-byte array via encodeCue, which writes an optional "then", then
 * "in" with a distance, then the maneuver words. encodeCue returns the next free position so a
 * second cue can follow in the same array. Methods checking isBusy skip sending while the player
 * is busy, and create returns a SoundPlayer.
 */
package se.pridatra.lp.util;

import se.pridatra.lp.route.Turn;

/**
 * Builds voice cues as sequences of indexes into {@link #phrases}
 * and passes them to a player implementation.
 */
public abstract class VoiceOutput {
  
  public abstract boolean isBusy();
  
  public void close() {}
  
  protected abstract void send(byte[] data, int size);
  
  public static VoiceOutput create() {
    return new SoundPlayer();
  }
  
  protected VoiceOutput() {}

  /**
   * Counts one phrase for a follow-up, three for "in" plus a two-phrase distance, a type-dependent
   * count, then one more; a type-4 turn with distance and follow-up gives 1+3+2+1 = 7.
   */
  public int getCueLength(Turn turn, boolean withDistance, boolean followUp) {
    // number of phrases a cue for this turn takes
    int length = 0;
    if (followUp) {
      length++;
    }
    if (withDistance) {
      length += 3;
    }
    switch (turn.getType()) {
    case 12:
    case 28:
      length++;
      break;
    case 20:
    case 24:
      length += 3;
      break;
    case 32:
      length += (withDistance || followUp) ? 4 : 3;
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
    length++;
    return length;
  }
  
  public void announceDistance(Turn nextTurn, int distance) {
    byte[] data = new byte[25];
    int size = encodeCue(data, 0, distance, nextTurn, false);
    send(data, size);
  }

  /**
   * A right type-4 turn at 450 followed by type 28 yields "in", "400", "meters", "turn", "right",
   * "then", "performU".
   */
  public void announceDistanceThen(Turn nextTurn, int distance, Turn nextNextTurn) {
    byte[] data = new byte[25];
    int size = encodeCue(data, 0, distance, nextTurn, false);
    size = encodeCue(data, size, 0, nextNextTurn, true);
    send(data, size);
  }

  public void announceIfIdle(Turn nextTurn, Turn nextNextTurn) {
    if (!isBusy()) {
      byte[] data = new byte[25];
      int size = encodeCue(data, 0, 0, nextTurn, false);
      size = encodeCue(data, size, 0, nextNextTurn, true);
      send(data, size);
    }
  }
  
  /**
   * Sends the single phrase index data; a nonzero onlyIfIdle sends only when not busy, and the
   * result tells whether it was sent.
   */
  public boolean sendCode(byte data, byte onlyIfIdle) {
    if (onlyIfIdle == 0 || !isBusy()) {
      byte[] bytes = new byte[3];
      bytes[0] = data;
      send(bytes, 1);
      return true;
    } else {
      return false;
    }
  }

  public void announceManeuver(Turn turn) {
    if (!isBusy()) {
      byte[] data = new byte[25];
      int size = encodeCue(data, 0, 0, turn, false);
      // A type with no maneuver phrase, sent without a distance, gives an empty cue, which is not
      // sent.
      if (size > 0) {
        send(data, size);
      }
    }
  }
  
  private int encodeCue(byte[] data, int pos, int distance, Turn nextTurn, boolean includesSign) {
    int announceDistance = distance == 0 ? 0 : 1;
    boolean destinationCue = nextTurn.getType() == 44;

    // For types 4, 8, 16, 20 and 24 without a distance, no leading "then" is written, and
    // encodeManeuver puts it after the verb, as in "bear then left".
    if (includesSign && isSignNeeded(nextTurn, announceDistance != 0)) {
      data[pos++] = 33; // "then"
    }
    
    if (!destinationCue && announceDistance != 0) {
      data[pos++] = 23; // "in"
    }
    
    if (announceDistance != 0) {
      pos = encodeDistance(data, pos, distance, destinationCue);
    }
      
    pos = encodeManeuver(data, pos, nextTurn, announceDistance != 0, includesSign);
    
    return pos;
  }

  private boolean isSignNeeded(Turn turn, boolean announceDistance) {
    switch (turn.getType()) {
    case 4:
    case 8:
    case 16:
    case 20:
    case 24:
      return announceDistance ? true : false;
    default: return true;
    }
  }

  private int encodeManeuver(byte[] data, int pos, Turn turn, boolean atExit, boolean includesSign) {
    boolean right = turn.getDirection() == 2;
    int type = turn.getType();

    // 27 and 28 are the phrases "left" and "right"
    switch (type) {
    case 4:
      data[pos++] = 24; // "turn"
      if (!atExit && includesSign) {
        data[pos++] = 33; // "then"
      }
      data[pos++] = right ? (byte) 28 : (byte) 27;
      break;
    case 8:
    case 16:
      data[pos++] = 25; // "bear"
      if (!atExit && includesSign) {
        data[pos++] = 33;
      }
      data[pos++] = right ? (byte) 28 : (byte) 27;
      break;
    case 12:
      data[pos++] = 31; // "mergeOntoMotorway"
      break;    
    case 20:
    case 24:
      data[pos++] = 25;
      if (!atExit && includesSign) {
        data[pos++] = 33;
      }
      data[pos++] = right ? (byte) 28 : (byte) 27;
      data[pos++] = 30; // "toExitMotorway"
      break;
    case 28:
      data[pos++] = 29; // "performU"
      break;
    case 32:
      if (atExit || includesSign) {
        data[pos++] = 34; // "atRoundabout"
      }
      data[pos++] = 37; // "take"
      // Exit 1 gives 12, "1st"; exit 8 gives 19, "8th".
      data[pos++] = (byte) (11 + turn.exit); // ordinal, 12 is "1st"
      data[pos++] = 20; // "exit"
      break;
    case 36:
      // count from the nearer side of the junction
      int point = turn.exit;
      int maxExits = turn.exitCount;
      int adjust = (right ? 0 : 1);
      // With 4 exits, exit 3 to the right gives (4+0)/2 = 2 and 3+1 > 2, so exitPos is 4-3 = 1 on
      // the right; exit 0 to the left gives 1 > 2 false and exitPos 1 on the left.
      boolean lastHalf = ((point + 1) > (maxExits + adjust) / 2);
      int exitPos = lastHalf ? maxExits - point : point + 1;
      data[pos++] = 37; // "take"
      data[pos++] = (byte) (11 + exitPos);
      data[pos++] = 38; // "forkOnThe"
      data[pos++] = lastHalf ? (byte) 28 : (byte) 27;
      break;
    case 44:
      // "toDestination" or "youHaveReachedYourDestination"
      data[pos++] = atExit ? (byte) 32 : (byte) 36;
      break;  
    case 56:
      data[pos++] = 35; // "embarkFerry"
      break;
    default:
      // no maneuver
    }
    
    return pos;
  }

  /**
   * Rounds down to a listed meter phrase, so 450 gives "400 meters" and anything under 50 gives
   * "30 meters"; 601 to 900 gives "600 meters", 901 to 1200 "1 kilometer", and above that "1point5
   * kilometer".
   */
  private int encodeDistance(byte[] data, int pos, int distance, boolean destinationCue) {
    // 0-11 are the distance phrases, 21 is "meters" and 22 "kilometer"
    if (distance > 1200) {
      data[pos++] = 11;
      data[pos++] = 22;
    } else if (distance > 900) {
      data[pos++] = 10;
      data[pos++] = 22;
    } else {
      if (distance >= 600) {
        data[pos++] = 9;
      } else if (distance >= 500) {
        data[pos++] = 8;
      } else if (distance >= 400) {
        data[pos++] = 7;
      } else if (distance >= 300) {
        data[pos++] = 6;
      } else if (distance >= 200) {
        data[pos++] = 5;
      } else if (distance >= 150) {
        data[pos++] = 4;
      } else if (distance >= 100) {
        data[pos++] = 3;
      } else if (distance >= 70) {
        data[pos++] = 2;
      } else if (distance >= 50) {
        data[pos++] = 1;
      } else {
        data[pos++] = 0;
      }
        
      data[pos++] = 21;
    }
    return pos;
  }
  
  protected static final String[] phrases = new String[] {
    "30", "50", "70", "100", "150", "200", "300", "400", "500", "600",
    "1", "1point5", "1st", "2nd", "3rd", "4th", "5th", "6th", "7th", "8th",
    "exit", "meters", "kilometer", "in", "turn", "bear", "keep", 
    "left", "right", "performU", "toExitMotorway", "mergeOntoMotorway",
    "toDestination", "then", "atRoundabout", "embarkFerry",
    "youHaveReachedYourDestination", "take", "forkOnThe", "wrongWayBeep",
    "signBeep", "speedCamera", "silent", "special1", "special2", "special3",
    "special4", "special5", "special6", "special7", "special8", "special9"
  };
}

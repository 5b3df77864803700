/*
 * Turns navigation maneuvers into sequences of prompt codes, each an index into soundFileNames,
 * and hands them to a subclass for playback. The static create() first fixes languageCode from the
 * current locale tag. The play methods then either send a single beep code, when
 * Settings.beepInstructions is set, or build a byte array through encodeManeuver. encodeManeuver
 * appends an optional 'then' code, an optional 'in' code, a language-specific distance phrase and
 * a language-specific maneuver phrase; each helper writes at index p and returns the next free
 * index. Subclasses supply isBusy() and sendBytes(), and getFilePath() maps a code to the mp3 path
 * a player can load.
 */
package se.pridatra.lp.util;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.route.TurnInstruction;

/**
 * Subclasses decide how codes are played; the only state shared here is the static languageCode,
 * so every instance uses the language set by the most recent create().
 */
public abstract class VoicePrompt {

    /** Sound file name suffixes; a prompt code is an index into this table */
    protected static final String[] soundFileNames = {
        "30", "50",
        "70", "100",
        "150", "200",
        "300", "400",
        "500", "600",
        "1",    "1point5",
        "1st", "2nd",
        "3rd", "4th",
        "5th", "6th",
        "7th", "8th",
        "exit", "meters",
        "kilometer", "in",
        "turn", "bear",
        "keep", "left",
        "right", "performU",
        "toExitMotorway", "mergeOntoMotorway",
        "toDestination", "then",
        "atRoundabout", "embarkFerry",
        "youHaveReachedYourDestination", "take",
        "forkOnThe", "special1",
        "special2", "special3",
        "special4", "special5",
        "special6", "special7",
        "special8", "special9",
        "wrongWayBeep", "signBeep",
        "speedCamera", "silent",
        "naviBeep", "naviBeep2",
        "roaming", "trafficInfo" };
    
    /** Language code */
    private static int languageCode = -1;

    /**
     * Factory method to create VoicePrompt instance of the appropriate type
     * for this platform.
     * @return new VoicePrompt instance
     */
    public static VoiceOutput create() {
        // Must run before any encoding, because every encode switch keys on languageCode.
        setLanguage(Settings.getLocale().localeTag);

        // Returns a SoundPlayer on every call; calling create() again re-reads the locale and
        // changes languageCode for all existing instances too.
        return new SoundPlayer();
    }

    protected VoicePrompt() {
    }

    /**
     * Does nothing by default; subclasses can override it.
     */
    public void stop() {
    }

    /**
     * Set the language to use for sound effects
     * @param code sound language code
     */
    private static void setLanguage(String code) {
        // Tags are compared exactly and case-sensitively, so 'EN' or 'en-GB' reach the else
        // branch, and a null tag throws NullPointerException here. The numbers are not in tag
        // order: 'ru' gets 21 while 'cz' to 'id' take 15 to 20. The encode switches rely on these
        // exact numbers, e.g. 0 for 'en', 2 for 'de', 7 for 'nl'.
        if (code.equals("en")) {
            languageCode = 0;
        } else if (code.equals("sv")) {
            languageCode = 1;
        } else if (code.equals("de")) {
            languageCode = 2;
        } else if (code.equals("fr")) {
            languageCode = 3;
        } else if (code.equals("it")) {
            languageCode = 4;
        } else if (code.equals("es")) {
            languageCode = 5;
        } else if (code.equals("fi")) {
            languageCode = 6;
        } else if (code.equals("nl")) {
            languageCode = 7;
        } else if (code.equals("pt")) {
            languageCode = 8;
        } else if (code.equals("dk")) {
            languageCode = 9;
        } else if (code.equals("no")) {
            languageCode = 10;
        } else if (code.equals("bg")) {
            languageCode = 11;
        } else if (code.equals("el")) {
            languageCode = 12;
        }else if (code.equals("ar")) {
            languageCode = 13;
        }else if (code.equals("pl")) {
            languageCode = 14;
        }else if (code.equals("ru")) {
            languageCode = 21;
        }else if (code.equals("cz")) {
            languageCode = 15;
        }else if (code.equals("hr")) {
            languageCode = 16;
        }else if (code.equals("sl")) {
            languageCode = 17;
        }else if (code.equals("hi")) {
            languageCode = 18;
        }else if (code.equals("ms")) {
            languageCode = 19;
        }else if (code.equals("id")) {
            languageCode = 20;
        }else if (code.equals("zh-Hans")) {
            languageCode = 22;
        }else if (code.equals("zh-Hant")) {
            languageCode = 23;
        } else {
            // Unknown tags are logged and treated as English (0) rather than left at -1.
            Lightpilot.log("ERROR: Sound.setLanguage: Unknown soundCode "+code);
            languageCode = 0;
        }

    }

    /**
     * Get path of the sound file that corresponds to the given code
     * @param code prompt code
     * @param storage true to start the path with a slash
     * @return path of sound file
     */
    protected String getFilePath(int code, boolean storage) {
        // Builds, for example, '/en/en_in.mp3' for code 23 with storage true and a fallbackCode of
        // 'en', or 'general/general_naviBeep.mp3' for code 52 with storage false.
        StringBuffer buf = new StringBuffer();
        // Codes 0 to 47 use the locale's fallbackCode as folder and prefix, and 48 to 55 use
        // 'general'. A code outside 0 to 55 makes soundFileNames[code] throw
        // ArrayIndexOutOfBoundsException.
        String prefix = code < 48? // signal sounds are shared by all languages
        		Settings.getLocale().fallbackCode: "general";
        if (storage) {
            buf.append("/");
        }
        buf.append(prefix);
        buf.append("/");
        buf.append(prefix + "_" + soundFileNames[code]);
        buf.append(".mp3");
        return buf.toString();
    }

    /**
     * While this returns true, playSequence and playNextManeuver drop their prompt, and
     * sendCommand with a nonzero enqueue flag sends nothing.
     */
    public abstract boolean isBusy();

    /**
     * Receives a buffer of prompt codes and the count of leading entries to play; entries past
     * count are not part of the prompt, e.g. sendCommand passes a 3-byte array with count 1.
     */
    protected abstract void sendBytes(byte[] data, int count);

    /**
     * Generate estimate of the sequence length for the given maneuver.
     * 
     * @param turn
     *            maneuver to estimate
     * @param includeThen
     *            true to include the "then" part in estimate
     * @param includeYou
     *            true to include the initial prompt in estimate
     * @return estimated sequence length
     */
    public int estimateLength(TurnInstruction turn, boolean includeThen, boolean includeYou) {
        // Counts clips rather than time: one for the initial prompt, three for the 'then' part, a
        // type-specific number for the maneuver and one final clip.
        int length = 0;
        
        if (includeYou) length += 1;
        if (includeThen) length += 3;
        
        // Worked example: type 36 with both flags gives 1 + 3 + 4 + 1 = 9. Type 44 with only
        // includeYou gives 1 - 1 + 1 = 1, and with only includeThen gives 3 + 1 + 1 = 5.
        switch (turn.getType()) {
            case 12:
            case 28:
                length += 1;
                break;
                
            case 20:
            case 24:
                length += 3;
                break;
                
            case 32:
                length += includeYou? 3: 4;
                break;
                
            case 36:
                length += 4;
                break;
                
            case 44:
                length += includeYou? -1 : 1;
                break;
                
            default:
                length += 2;
                break;
        }
        
        length += 1;

        return length;
    }
    
    /**
     * Plays clip 52 ('naviBeep') when incoming and 53 ('naviBeep2') otherwise. It is sent with
     * enqueue 0, so isBusy() never holds it back.
     */
    public void playSignal(boolean incoming) {
        sendCommand(incoming ? (byte) 52 : (byte) 53, (byte)0);
    }

	/**
	 * Does not consult isBusy(), unlike playSequence and playNextManeuver. With
	 * Settings.beepInstructions set, the incoming beep replaces the spoken maneuver.
	 */
	public void playManeuver(TurnInstruction turn, int distance) {
		if(Settings.beepInstructions){
		    this.playSignal(true);
		}else{
            // 25 bytes leaves room: by the cases in encodeManeuver, one maneuver with a distance
            // adds at most eight codes, and one with distance 0 at most six.
            byte[] data = new byte[25];
            sendBytes(data, encodeManeuver(data, 0, distance, turn, false));
		}
    }

	/**
	 * Encodes the first maneuver with its distance, then appends the second with distance 0 and
	 * shortPrompt true. The second part therefore never gets an 'in' or distance clip and may
	 * start with 'then' (33).
	 */
	public void playManeuverThen(TurnInstruction first, int distance, TurnInstruction second) {
		if(Settings.beepInstructions){
		    this.playSignal(true);
		}else{
	        byte[] data = new byte[25];
	        // p carries the end of the first phrase into the second call, so both phrases land in
	        // one buffer and go out in one sendBytes call.
	        int p = encodeManeuver(data, 0, distance, first, false);
	        p = encodeManeuver(data, p, 0, second, true);
	        sendBytes(data, p);
		}
    }

    /**
     * Like playManeuverThen, but the first maneuver also gets distance 0, and the whole sequence
     * is skipped while isBusy() is true.
     */
    public void playSequence(TurnInstruction first, TurnInstruction second) {
		if (isBusy()) return;

		if(Settings.beepInstructions){
		    this.playSignal(true);
		}else{
	        byte[] data = new byte[25];
	        int p = 0;
	        p = encodeManeuver(data, p, 0, first, false);
	        p = encodeManeuver(data, p, 0, second, true);
	        sendBytes(data, p);
		}
    }

    /**
     * Sends a single code. A nonzero enqueue means 'only if idle': a busy player then gets nothing
     * and the method returns false. With enqueue 0 the code is always sent and the result is true.
     */
    public boolean sendCommand(byte code, byte enqueue) {
		if (enqueue != 0 && isBusy()) return false;
        byte[] buf = new byte[3];
        buf[0] = code;
        sendBytes(buf, 1);
	    return true;
	}

	/**
	 * Uses the non-incoming beep (53) in beep mode. In speech mode it encodes without a distance
	 * and sends only when at least one code was produced.
	 */
	public void playNextManeuver(TurnInstruction turn) {
		if (isBusy()) return;

		if(Settings.beepInstructions){
		    this.playSignal(false);
		}else{
            byte[] data = new byte[25];
            int p = encodeManeuver(data, 0, 0, turn, false);
            // p stays 0 when no prefix, 'in' or maneuver code applies, e.g. languageCode 1 with
            // distance 0, so nothing is sent.
            if (p > 0) {
            	sendBytes(data, p);
            }
		}
    }

    /**
     * Writes codes into data starting at p and returns the next free index; callers chain calls by
     * passing the returned value back in. A distance of 0 means no distance is spoken, and type 44
     * sets embark, which changes several code choices below.
     */
    private int encodeManeuver(byte[] data, int p, int distance, TurnInstruction turn, boolean shortPrompt) {
        boolean hasDistance = (distance != 0);
        boolean embark = turn.getType() == 44;

        // The 'then' clip (33) is only added for the second part of a two-maneuver prompt, and
        // shouldPlayPrefix can drop it for some languages.
        if (shortPrompt && shouldPlayPrefix(turn, hasDistance)) {
            data[p++] = 33;
        }

        // Decides whether 'in' (23) comes before the distance. NL says it whenever a distance
        // exists, FI and HI never say it here, and all others say it unless the maneuver is type
        // 44.
        switch (languageCode) {
            case 7: // NL
                if (hasDistance) {
                	data[p++] = 23;
                }
                break;
            case 6: // FI
            case 18: // HI
                break;
            default:
                if (hasDistance && !embark) {
                	data[p++] = 23;
                }
                break;
        }

        // Language codes without a case here, such as 1 or 3 to 10, add no distance codes.
        if (hasDistance) {
         switch (languageCode) {
            case 0:
                p = encodeDistance(data, p, distance, embark);
                break;
            case 2 :
                p = encodeDistanceOnly(data, p, distance, embark);
                break;
            case 11 :
                p = encodeMeters(data, p, distance, embark);
                break;
            case 12 :
                p = encodeMetersWithPrefix(data, p, distance, embark);
                break;
            case 14 :
            case 18:
            case 19:
            case 20:
            case 22:
                p = encodeDistanceWithUnit(data, p, distance, embark, (byte) 21);
                break;
            case 15 :
                // For language 15 the embark case ends with code 43 instead of 'meters' (21), but
                // only when the distance is 900 or less, since only that branch writes the unit.
                p = encodeDistanceWithUnit(data, p, distance, embark, embark? (byte) 43: (byte) 21);
                break;
            case 16 :
                p = encodeRoundaboutDistance(data, p, distance, embark);
                break;
            case 17 :
                p = encodeLongDistance(data, p, distance, embark);
                break;
            default:
                break;
            }
        }

        // HI puts its 'in' code after the distance instead of before it, which matches its skip in
        // the earlier switch.
        if (!embark && languageCode == 18) {
            if (hasDistance) {
            	data[p++] = 23;
            }
        }

        // Languages without a case here, including SV, FI, NL and HI, get no maneuver codes, so
        // their prompts hold only the prefix, 'in' and distance parts.
        switch(languageCode) {
            case 0 : // EN
                p = encodeExit(data, p, turn, hasDistance, shortPrompt);
                break;
            case 2 :
                p = encodeTurn(data, p, turn, hasDistance, shortPrompt);
                break;
            case 11:
                p = encodeTurnDirection(data, p, turn, hasDistance, shortPrompt);
                break;
            case 12 :
                p = encodeExitSequence(data, p, turn, hasDistance, shortPrompt);
                break;
            case 14 : // PL
                p = encodeLaneDirection(data, p, turn, hasDistance, shortPrompt);
                break;
            case 15 :
                p = encodeBearing(data, p, turn, hasDistance, shortPrompt);
                break;
            case 16 :
                p = encodeBearingSide(data, p, turn, hasDistance, shortPrompt);
                break;
            case 17 :
                p = encodeKeep(data, p, turn, hasDistance, shortPrompt);
                break;
            default:
                break;
        }
         
        return p;
    }

    /**
     * For SV and DK the 'then' clip is dropped before types 4, 8, 16, 20 and 24 unless a distance
     * is spoken. Callers passing shortPrompt true always use distance 0, so these types never get
     * the prefix in those two languages. Every other language always keeps it.
     */
    private boolean shouldPlayPrefix(TurnInstruction turn, boolean distanceCalled) {
        switch (languageCode) {
            case 1 : // SV
            case 9 : // DK
                int type = turn.getType();
                return distanceCalled || !(type == 4 || type == 8 || type == 20 || type == 16 || type == 24);
            default:
                return true;
        }
    }
    
    /**
     * For types 16, 20 and 24 the verb (26 'keep' or 25 'bear') comes before the side, and 20 and
     * 24 append 30. Type 36 becomes 37, an ordinal, 38 and a side. Every other type falls through
     * to encodeManeuverCode.
     */
    private int encodeExit(byte[] data, int p, TurnInstruction turn, boolean hasDistance, boolean useY) {
        int type = turn.getType();
        boolean right = turn.getSide() == 2;
        switch (type) {
        case 16:
            data[p++] = 26;
            data[p++] = right? (byte) 28: (byte) 27;
            break;
        case 20:
            data[p++] = 25;
            data[p++] = right? (byte) 28: (byte) 27;
            data[p++] = 30;
            break;
        case 24:
            data[p++] = 26;
            data[p++] = right? (byte) 28: (byte) 27;
            data[p++] = 30;
            break;
        case 36: {
            int exitIndex = turn.exitIndex;
            int exitCount = turn.exitCount;
            // Counts exits from whichever end is nearer. With exitCount 5, exitIndex 3 and right
            // false: (5 + 1) / 2 = 3 and 4 > 3, so doReverse is true and exit = 5 - 3 = 2. That
            // writes ordinal 13 ('2nd') and side 28. With exitIndex 1 the test 2 > 3 fails, so
            // exit = 2 with side 27; the side clip follows doReverse, not getSide().
            boolean doReverse = exitIndex + 1 > (exitCount + (right? 0: 1)) / 2;
            int exit = doReverse? exitCount - exitIndex: exitIndex + 1;
            data[p++] = 37;
            // 11 + exit maps exits 1 to 8 onto codes 12 to 19, '1st' to '8th'.
            data[p++] = (byte)(11 + exit);
            data[p++] = 38;
            data[p++] = doReverse? (byte) 28: (byte) 27;
            break;
        } default:
            p = encodeManeuverCode(data, p, turn, hasDistance, useY);
            break;
        }
        return p;
    }
        
    /**
     * The Settings.useImperialUnits flag is held in a local named metric; when it is true, the
     * distance is scaled by 1094/1000 before bucketing. With the flag set, 1000 becomes 1094,
     * which is over 900. Then 1000 * 621 / 1000 = 621, which is under 1200, so codes 10 and 40 are
     * written. Without the flag, 1000 gives codes 10 and 22.
     */
    private int encodeDistance(byte[] data, int p, int distance, boolean embark) {
        boolean metric = Settings.useImperialUnits;
        int metricCeil = distance;
        if (metric) {
            metricCeil = (distance * 1094) / 1000;
        }

        if (metricCeil > 900) {
            int imperialCeil = metric? (distance * 621) / 1000: distance;

            if (imperialCeil < 1200) {     
                data[p++] = 10;
                data[p++] = metric? (byte) 40: (byte) 22;
            } else {
                data[p++] = 11;
                data[p++] = metric? (byte) 40: (byte) 22;
            }
        } else {
            // Rounds down to the nearest spoken step, e.g. 250 without the flag writes 5 ('200')
            // and then the unit. Anything under 50, including 0, writes code 0.
            if (metricCeil >= 600) {
                data[p++] = 9;
            } else if (metricCeil >= 500) {
                data[p++] = 8;
            } else if (metricCeil >= 400) {
                data[p++] = 7;
            } else if (metricCeil >= 300) {
                data[p++] = 6;
            } else if (metricCeil >= 200) {
                data[p++] = 5;
            } else if (metricCeil >= 150) {
                data[p++] = 4;
            } else if (metricCeil >= 100) {
                data[p++] = 3;
            } else if (metricCeil >= 70) {
                data[p++] = 2;
            } else if (metricCeil >= 50) {
                data[p++] = 1;
            } else {
                data[p++] = 0;
            }

            data[p++] = metric? (byte) 39: (byte) 21;
        }

        return p;
    }
    
    /**
     * The side comes before the verb here, e.g. type 4 to the right writes 28 then 24. Types 32
     * and 36 end with an extra code 41.
     */
    private int encodeTurn(byte[] data, int p, TurnInstruction turn, boolean hasDistance, boolean useY) {
        int type = turn.getType();
        
        boolean right = turn.getSide() == 2;
        switch (type) {
            case 4:
                data[p++] = right? (byte) 28: (byte) 27;
                data[p++] = 24;
                break;
            case 8:
            case 16:
                data[p++] = right? (byte) 28: (byte) 27;
                data[p++] = 25;
                break;
            case 12:
                data[p++] = 31;
                break;
            case 20:
            case 24:
                data[p++] = right? (byte) 28: (byte) 27;
                data[p++] = 31;
                data[p++] = 30;
                break;
            case 28:
                data[p++] = 29;
                break;
            case 32:
                // 'At roundabout' (34) is added when a distance is spoken or when this is the
                // second part of a two-maneuver prompt.
                if (hasDistance || useY) {
                    data[p++] = 34;
                }
                data[p++] = 37;
                // exitIndex 1 gives 12 ('1st'); unlike type 36, no 1 is added to the index here.
                data[p++] = (byte)(11 + turn.exitIndex);
                data[p++] = 20;
                data[p++] = 41;
                break;
            case 36: {
                int exitIndex = turn.exitIndex;
                int exitCount = turn.exitCount;
                boolean doReverse = exitIndex + 1 > (exitCount + (right? 0: 1)) / 2;
                int exit = doReverse? exitCount - exitIndex: exitIndex + 1;
                data[p++] = 37;
                data[p++] = (byte)(11 + exit);
                data[p++] = 38;
                data[p++] = doReverse? (byte) 28: (byte) 27;
                data[p++] = 41;
                break;
            }
            default:
                p = encodeManeuverCode(data, p, turn, hasDistance, useY);
                break;
        }
        return p;
    }
    
    /**
     * Uses a strict > 1200, so exactly 1200 writes 10, not 11. The embark flag swaps the unit: 39
     * instead of 22 above 900, and 40 instead of 21 at 900 and below.
     */
    private int encodeDistanceOnly(byte[] data, int p, int distance, boolean embark) {
        if (distance > 1200) {
        	data[p++] = 11;
            data[p++] = embark? (byte) 39: (byte) 22;
        } else if ( distance > 900) {
        	data[p++] = 10;
            data[p++] = embark? (byte) 39: (byte) 22;
        } else {
            if (distance >= 600) {
            	data[p++] = 9;
            } else if (distance >= 500) {
            	data[p++] = 8;
            } else if (distance >= 400) {
            	data[p++] = 7;
            } else if (distance >= 300) {
            	data[p++] = 6;
            } else if (distance >= 200) {
            	data[p++] = 5;
            } else if (distance >= 150) {
            	data[p++] = 4;
            } else if (distance >= 100) {
            	data[p++] = 3;
            } else if (distance >= 70) {
            	data[p++] = 2;
            } else if (distance >= 50) {
            	data[p++] = 1;
            } else {
            	data[p++] = 0;
            }

            data[p++] = embark? (byte) 40: (byte) 21;
        }

        return p;
    }
    
    /**
     * For type 36 the ordinal becomes 39 for the first exit and 40 for any other. All other types
     * use encodeManeuverCode.
     */
    private int encodeTurnDirection(byte[] data, int p, TurnInstruction turn, boolean hasDistance, boolean useY) {
        int type = turn.getType();
        boolean right = turn.getSide() == 2;
        switch (type) {
            case 36: {
                int exitIndex = turn.exitIndex;
                int exitCount = turn.exitCount;
                boolean doReverse = exitIndex + 1 > (exitCount + (right? 0: 1)) / 2;
                int exit = doReverse? exitCount - exitIndex: exitIndex + 1;
                data[p++] = (exit == 1? (byte) 39: (byte) 40);
                data[p++] = 38;
                data[p++] = doReverse? (byte) 28: (byte) 27;
                break;
            } default:
                p = encodeManeuverCode(data, p, turn, hasDistance, useY);
                break;
        }

        return p;
    }
    
    private int encodeMeters(byte[] data, int p, int distance, boolean embark) {
        // Delegates with 'meters' (21) as the unit.
        return encodeDistanceWithUnit(data, p, distance, embark, (byte) 21);
    }
    
    /**
     * Like encodeExit, except type 36 opens with 38 and puts 39 before the side. Type 44 writes 36
     * only without a distance; with a distance, encodeMetersWithPrefix has already written 32 and
     * 23.
     */
    private int encodeExitSequence(byte[] data, int p, TurnInstruction turn, boolean hasDistance, boolean useY) {
        int type = turn.getType();
        boolean right = turn.getSide() == 2;

        switch(type) {
            case 16:
                data[p++] = 26;
                data[p++] = right? (byte) 28: (byte) 27;
                break;
            case 20:
                data[p++] = 25;
                data[p++] = right? (byte) 28: (byte) 27;
                data[p++] = 30;
                break;
            case 24:
                data[p++] = 26;
                data[p++] = right? (byte) 28: (byte) 27;
                data[p++] = 30;
                break;
            case 36: {
                int exitIndex = turn.exitIndex;
                int exitCount = turn.exitCount;
                boolean doReverse = exitIndex + 1 > (exitCount + (right? 0: 1)) / 2;
                int exit = doReverse ? exitCount - exitIndex : exitIndex + 1;
                data[p++] = 38;
                data[p++] = (byte)(11 + exit);
                data[p++] = 39;
                data[p++] = doReverse ? (byte) 28 : (byte) 27;
                break;
            }
            case 44:
                if (!hasDistance) {
                    data[p++] = 36;
                }
                break;
            default:
                p = encodeManeuverCode(data, p, turn, hasDistance, useY);
                break;
        }
        return p;
    }
    
    /**
     * For embark maneuvers, 32 and 23 go ahead of the distance. For example, 450 with embark gives
     * 32, 23, 7, 21, and without embark the distance part is just 7, 21.
     */
    private int encodeMetersWithPrefix(byte[] data, int p, int distance, boolean embark) {
        if (embark ) {
            data[p++] = 32;
            data[p++] = 23;
        }
        return encodeDistanceWithUnit(data, p, distance, embark, (byte) 21);
    }
    
    /**
     * Uses 41 for right and 42 for left as the side pair, instead of 28 and 27, after the verb 25.
     */
    private int encodeKeep(byte[] data, int p, TurnInstruction turn, boolean hasDistance, boolean useY) {
        int type = turn.getType();
        boolean right = turn.getSide() == 2;

        switch (type) {
            case 8:
            case 16:
                data[p++] = 25;
                data[p++] = right ? (byte) 41 : (byte) 42;
                break;
            case 20:
            case 24:
                data[p++] = 25;
                data[p++] = right ? (byte) 41 : (byte) 42;
                data[p++] = 30;
                break;
            case 36: {
                int exitIndex = turn.exitIndex;
                int exitCount = turn.exitCount;
                boolean doReverse = exitIndex + 1 > (exitCount + (right? 0: 1)) / 2;
                int exit = doReverse? exitCount - exitIndex: exitIndex + 1;
                data[p++] = 37;
                data[p++] = (byte) (11 + exit);
                data[p++] = 38;
                data[p++] = doReverse? (byte) 28: (byte) 27;
                break;
            }
            default:
                p = encodeManeuverCode(data, p, turn, hasDistance, useY);
                break;
        }

        return p;
    }
    
    /**
     * At 1200 or more this writes three codes, 10, 22 and 11. From 901 to 1199 it goes through
     * encodeDistanceWithUnit and writes 10 and 22.
     */
    private int encodeLongDistance(byte[] data, int p, int distance, boolean embark) {
        if (distance >= 1200) {
            data[p++] = 10;
            data[p++] = 22;
            data[p++] = 11;
        } else {
            p = encodeDistanceWithUnit(data, p, distance, embark, (byte) 21);
        }
        return p;
    }
    
    /**
     * Type 36 writes 43 for the first exit or 44 otherwise in place of an ordinal, with the side
     * chosen as 41 or 42 by doReverse.
     */
    private int encodeLaneDirection(byte[] data, int p, TurnInstruction turn, boolean hasDistance, boolean useY) {
        int type = turn.getType();
        boolean right = turn.getSide() == 2;
        switch (type) {
            case 8:
            case 16:
                data[p++] = 25;
                data[p++] = right ? (byte) 41 : (byte) 42;
                break;
            case 20:
            case 24:
                data[p++] = 25;
                data[p++] = right ? (byte) 41 : (byte) 42;
                data[p++] = 30;
                break;
            case 36: {
                int exitIndex = turn.exitIndex;
                int exitCount = turn.exitCount;
                boolean doReverse = exitIndex + 1 > (exitCount + (right? 0: 1)) / 2;
                int exit = doReverse? exitCount - exitIndex: exitIndex + 1;
                data[p++] = 37;
                data[p++] = (exit == 1 ? (byte) 43 : (byte) 44);
                data[p++] = 38;
                data[p++] = doReverse? (byte) 41: (byte) 42;
                break;
            }
            default:
                p = encodeManeuverCode(data, p, turn, hasDistance, useY);
                break;
        }
        return p;
    }
    
    /**
     * Type 36 writes 40, then 41 for the first exit or 42 otherwise, then 38 and a side of 28 or
     * 27 chosen by doReverse.
     */
    private int encodeBearing(byte[] data, int p, TurnInstruction turn, boolean hasDistance, boolean useY) {
        int type = turn.getType();
        
        boolean right = turn.getSide() == 2;
        switch (type) {
        case 36: {
            int exitIndex = turn.exitIndex;
            int exitCount = turn.exitCount;
            boolean doReverse = exitIndex + 1 > (exitCount + (right? 0: 1)) / 2;
            int exit = doReverse? exitCount - exitIndex: exitIndex + 1;
            data[p++] = 40;
            data[p++] = (exit == 1 ? (byte) 41 : (byte) 42);
            data[p++] = 38;
            data[p++] = doReverse? (byte) 28: (byte) 27;
            break;
        } 
        default:
            p = encodeManeuverCode(data, p, turn, hasDistance, useY);
            break;
        }
        return p;
    }

    /**
     * Same as encodeBearing except that the final side code is 44 when counting from the far end
     * and 43 otherwise.
     */
    private int encodeBearingSide(byte[] data, int p, TurnInstruction turn, boolean hasDistance, boolean useY) {
        int type = turn.getType();
        
        boolean right = turn.getSide() == 2;
        switch (type) {
        case 36: {
            int exitIndex = turn.exitIndex;
            int exitCount = turn.exitCount;
            boolean doReverse = exitIndex + 1 > (exitCount + (right? 0: 1)) / 2;
            int exit = doReverse? exitCount - exitIndex: exitIndex + 1;
            data[p++] = 40;
            data[p++] = (exit == 1 ? (byte) 41 : (byte) 42);
            data[p++] = 38;
            data[p++] = doReverse? (byte) 44: (byte) 43;
            break;
        } 
        default:
            p = encodeManeuverCode(data, p, turn, hasDistance, useY);
            break;
        }
        return p;
    }
    
    /**
     * At 1200 or more this writes 11 and 39 in place of the shared 11 and 22; below that it
     * matches encodeDistanceWithUnit.
     */
    private int encodeRoundaboutDistance(byte[] data, int p, int distance, boolean embark) {
        if (distance >= 1200) {
            data[p++] = 11;
            data[p++] = 39;
        } else {
            p = encodeDistanceWithUnit(data, p, distance, embark, (byte) 21);
        }
        return p;
    }
    
    /**
     * Shared fallback for every language encoder. The verb comes before the side, e.g. type 4 to
     * the right gives 24 then 28. Types 12, 28 and 56 are single clips, and any type not listed
     * writes nothing, leaving p unchanged.
     */
    private int encodeManeuverCode(byte[] data, int p, TurnInstruction turn, boolean hasDistance, boolean useY) {
        int type = turn.getType();
        boolean right = turn.getSide() == 2;

        switch (type) {
        case 4:
            data[p++] = 24;
            data[p++] = right? (byte) 28: (byte) 27;
            break;
        case 8:
        case 16:
            data[p++] = 25;
            data[p++] = right? (byte) 28: (byte) 27;
            break;
        case 12:
            data[p++] = 31;
            break;
        case 20:
        case 24:
            data[p++] = 25;
            data[p++] = right? (byte) 28: (byte) 27;
            data[p++] = 30;
            break;
        case 28:
            data[p++] = 29;
            break;
        case 32:
            if (hasDistance || useY) {
                data[p++] = 34;
            }
            data[p++] = 37;
            data[p++] = (byte)(11 + turn.exitIndex);
            data[p++] = 20;
            break;
        case 36: {
            int exitIndex = turn.exitIndex;
            int exitCount = turn.exitCount;
            // Uses the same nearest-end count as encodeExit, but puts 20 ('exit') between the
            // ordinal and the side.
            boolean doReverse = exitIndex + 1 > (exitCount + (right? 0: 1)) / 2;
            int exit = doReverse? exitCount - exitIndex: exitIndex + 1;
            data[p++] = 37;
            data[p++] = (byte)(11 + exit);
            data[p++] = 20;
            data[p++] = doReverse? (byte) 28: (byte) 27;
            break;
        }
        case 44:
            // Writes 32 when a distance was spoken before it, otherwise 36.
            data[p++] = hasDistance? (byte) 32: (byte) 36;
            break;
        case 56:
            data[p++] = 35;
            break;
        default:
            break;
        }

        return p;
    }
    
    /**
     * Shared bucketing: 1200 and up gives 11, 22, and 901 to 1199 gives 10, 22. At 900 and below
     * it rounds down to a step and adds the caller's unit, e.g. 900 gives 9 plus the unit and 49
     * gives 0 plus the unit.
     */
    private int encodeDistanceWithUnit(byte[] data, int p, int distance, boolean embark, byte unit) {
        if (distance >= 1200) {
            data[p++] = 11;
            data[p++] = 22;
        } else if (distance > 900) {
            data[p++] = 10;
            data[p++] = 22;
        } else {
            if (distance >= 600) {
                data[p++] = 9;
            } else if (distance >= 500) {
                data[p++] = 8;
            } else if (distance >= 400) {
                data[p++] = 7;
            } else if (distance >= 300) {
                data[p++] = 6;
            } else if (distance >= 200) {
                data[p++] = 5;
            } else if (distance >= 150) {
                data[p++] = 4;
            } else if (distance >= 100) {
                data[p++] = 3;
            } else if (distance >= 70) {
                data[p++] = 2;
            } else if (distance >= 50) {
                data[p++] = 1;
            } else {
                data[p++] = 0;
            }

            data[p++] = unit;
        }
        return p;
    }
}

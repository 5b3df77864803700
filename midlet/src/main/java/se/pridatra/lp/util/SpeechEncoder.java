/*
 * Builds spoken navigation prompts as byte sequences in which each byte indexes soundNames, then
 * hands them to a subclass through playBytes. encodeInstruction assembles an optional "then", an
 * optional "in" with a distance, and the manoeuvre words. One instruction takes at most 8 bytes,
 * so a pair fits the 25-byte buffer. Subclasses report through isBusy whether sound is playing,
 * and several play methods check it first.
 */
package se.pridatra.lp.util;

import se.pridatra.lp.route.TurnSegment;

public abstract class SpeechEncoder
{
    /**
     * Array order is the byte code: index 0 is "30", 21 is "meters" and 33 is "then". "1st" sits
     * at 12, so 11 + n names ordinal n for n from 1 to 8.
     */
    protected static final String soundNames[] = 
    {
    	"30", "50", "70",
    	"100", "150", "200", "300", "400", "500",
		"600", "1", "1point5", "1st", "2nd",
		"3rd", "4th", "5th", "6th", "7th",
        "8th", "exit", "meters", "kilometer", "in",
        "turn", "bear", "keep",	"left", "right",
        "performU", "toExitMotorway", "mergeOntoMotorway", "toDestination", "then",
        "atRoundabout", "embarkFerry", "youHaveReachedYourDestination", "take", "forkOnThe",
        "wrongWayBeep", "signBeep", "speedCamera", "special1", "special2",
        "special3", "special4", "special5", "special6", "special7",
        "special8", "special9"
    };
    
    public static VoiceOutput createInstance()
    {
    	return new SoundPlayer();
    }

    protected abstract boolean isBusy();
	protected abstract void playBytes(byte data[], int length);
    
    public void release()
    {
    	// Nothing to release by default.
    }
    
    protected SpeechEncoder()
    {
        super();
    }
    
    /**
     * Example: turn type 32 with announceNear and without announceStart counts 1 + 4 = 5.
     */
    public int computeFlagCount(TurnSegment segment, boolean announceStart, boolean announceNear)
    {
        int count = 0;
        
        if (announceNear)
        	count++;
        
        if (announceStart)
        	count += 4;
    	
        switch (segment.getTurnType())
    	{
    	case 12:
    	case 28:
    		count++;
    		break;
    	case 20:
    	case 24:
    		count += 3;
    		break;
    	case 32:
    		count += (announceStart || announceNear) ? 4 : 3;
    		break;
    	case 36:
    		count += 4;
    		break;
    	case 44:
    		count += 1;
    		break;
    	default:
    		count += 2;
    	}

        return count;
    }
    
    public void playInstruction(TurnSegment segment, int distance)
    {
    	byte[] buffer = new byte[25];
    	// Plays without checking isBusy, unlike playTransition and playManeuver.
    	int length = encodeInstruction(buffer, 0, distance, segment, false);
		playBytes(buffer, length);
    }
    
    public void playInstructionPair(TurnSegment imminent, int dist, TurnSegment next)
    {
    	byte[] buffer = new byte[25];
    	
    	int offset = encodeInstruction(buffer, 0, dist, imminent, false);
    	// The second instruction carries no distance and is flagged as following, so it gets
    	// "then" in front of or inside its words.
    	offset = encodeInstruction(buffer, offset, 0, next, true);

    	playBytes(buffer, offset);
    }
    
    public void playTransition(TurnSegment prev, TurnSegment next)
    {
    	if (!isBusy())
    	{
	    	byte[] buffer = new byte[25];
	    	int offset;
	    	offset = encodeInstruction(buffer, 0, 0, prev, false);
	    	offset = encodeInstruction(buffer, offset, 0, next, true);
	    	playBytes(buffer, offset);
    	}
    }
    
    public boolean playSound(byte id, byte priority)
    {
    	// Priority 0 always plays. Any other priority is dropped, returning false, while busy.
    	if (priority != 0 && isBusy())
    		return false;
    	
    	byte[] buffer = new byte[1];
    	buffer[0] = id;
    	playBytes(buffer, 1);
    	return true;
    }

    public void playManeuver(TurnSegment segment)
    {
    	if (!isBusy())
    	{
	    	byte[] buffer = new byte[25];
	    	int offset = encodeInstruction(buffer, 0, 0, segment, false);
	    	
	    	// An unlisted turn type with no distance encodes nothing, and then nothing is played.
	    	if (offset > 0)
	    		playBytes(buffer, offset);
    	}
    }
    
    // The encoded bytes are indexes into soundNames.
    private int encodeInstruction(byte[] buffer, int offset, int distance, TurnSegment segment, boolean addBeep)
    {
    	boolean hasDistance = distance != 0;
    	// Type 44 uses the destination phrases, and its distance is spoken without "in".
    	boolean storage = segment.getTurnType() == 44;
        
		// Types 4, 8, 16, 20 and 24 without a distance skip this prefix. encodeManeuver then puts
		// "then" after the verb instead, as in "turn then right".
		if (addBeep && needsBeep(segment, hasDistance))
		{
			buffer[offset++] = 33; // then
		}
        
		if (!storage && hasDistance)
		{
			buffer[offset++] = 23; // in
		}
		
    	if (hasDistance)
		{
			offset = encodeDistance(buffer, offset, distance, storage);
		}
			
		return encodeManeuver(buffer, offset, segment, hasDistance, addBeep);
    }

	private boolean needsBeep(TurnSegment segment, boolean hasDistance)
	{
		int type = segment.getTurnType();
		return hasDistance
				|| (type != 4 && type != 8
					&& type != 20 && type != 16 && type != 24);
	}	

	/**
	 * firstSegment receives addBeep, so it is true for the second instruction of a pair.
	 */
	private int encodeManeuver(byte[] buffer, int offset, TurnSegment segment, boolean hasDistance, boolean firstSegment)
	{
		boolean rightSide = (segment.getSide() == 2);
		
		switch (segment.getTurnType())
        {
		case 4:
			buffer[offset++] = 24; // turn
			
			if (!hasDistance && firstSegment)
				buffer[offset++] = 33; // then
			
			buffer[offset++] = (byte) (rightSide ? 28 : 27); // right / left
			break;

		case 8:
		case 16:
			buffer[offset++] = 25; // bear
			
			if (!hasDistance && firstSegment)
				buffer[offset++] = 33; // then
			
			buffer[offset++] = (byte) (rightSide ? 28 : 27); // right / left
			break;

		case 12:
			buffer[offset++] = 31; // mergeOntoMotorway
			break;

		case 20:
		case 24:
			buffer[offset++] = 25; // bear
			
			if (!hasDistance && firstSegment)
				buffer[offset++] = 33; // then
			
			buffer[offset++] = (byte) (rightSide ? 28 : 27); // right / left
			buffer[offset++] = 30; // toExitMotorway
			break;

		case 28:
			buffer[offset++] = 29; // performU
			break;

		case 32:
	    	if (hasDistance || firstSegment)
	    		buffer[offset++] = 34; // atRoundabout

	    	buffer[offset++] = 37; // take
	    	// exitIndex 3 gives byte 14, the word "3rd".
	    	buffer[offset++] = (byte) (11 + segment.exitIndex);
	    	buffer[offset++] = 20; // exit
	    	break;
        case 36:
        	
        	int exitPos = segment.exitIndex;
            
            int exitCount = segment.exitCount;
            // Counts the fork from the nearer edge. Example: 3 exits, exitIndex 2, right side: (3
            // + 0) / 2 = 1 and 3 > 1, so index is 3 - 2 = 1, "take 1st fork on the right".
            // exitIndex 0 on the left: (3 + 1) / 2 = 2, and 1 is not above 2, so it is "1st fork
            // on the left".
            int sign = rightSide ? 0 : 1;
            
            boolean reverse = ((exitPos + 1) > (exitCount + sign) / 2);
            int index = reverse ? (exitCount - exitPos) : (exitPos + 1);
            
            buffer[offset++] = 37; // take
            buffer[offset++] = (byte) (11 + index);
        	buffer[offset++] = 38; // forkOnThe
        	buffer[offset++] = (byte) (reverse ? 28 : 27); // right / left
            break;
        case 44:
			buffer[offset++] = (byte) (hasDistance ? 32 : 36); // toDestination / youHaveReachedYourDestination
			break;
        case 56:
        	buffer[offset++] = 35; // embarkFerry
            break;
        }
		
		return offset;
	}
	
	private int encodeDistance(byte[] buffer, int offset, int distance, boolean isVoice)
	{
		// Over 1200 says one and a half kilometres and over 900 one kilometre. Anything else drops
		// to the listed metre step at or below it, so 450 becomes "400 meters" and anything under
		// 50 becomes "30 meters".
		if (distance > 1200)
		{
			buffer[offset++] = 11; // 1point5
	        buffer[offset++] = 22; // kilometer
		}
		else if (distance > 900)
		{
			buffer[offset++] = 10; // 1
			buffer[offset++] = 22; // kilometer
		}
		else
		{
			if (distance >= 600)
				buffer[offset++] = 9;
			else if (distance >= 500)
				buffer[offset++] = 8;
			else if (distance >= 400)
				buffer[offset++] = 7;
			else if (distance >= 300)
				buffer[offset++] = 6;
			else if (distance >= 200)
				buffer[offset++] = 5;
			else if (distance >= 150)
				buffer[offset++] = 4;
			else if (distance >= 100)
				buffer[offset++] = 3;
			else if (distance >= 70)
				buffer[offset++] = 2;
			else if (distance >= 50)
				buffer[offset++] = 1;
			else 
				buffer[offset++] = 0;
			
			buffer[offset++] = 21; // meters
		}
		
		return offset;
	}
}

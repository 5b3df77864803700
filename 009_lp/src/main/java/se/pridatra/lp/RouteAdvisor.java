/*
 * Turns navigation progress into voice prompts. evaluateState resets three static gates (arrived,
 * waypointPassed, suppressed) and picks a following turn close enough to be voiced with the
 * current one; onModeChanged calls it on entering mode 3. advise runs per GPS event and chooses
 * which prompt, if any, to play. The three filter methods each take the distance to the next turn,
 * subtract the distance covered while the prompt is spoken, and return that reminder distance or
 * -1. All state is static and is reached through manager, which must be set before most methods
 * run.
 */
package se.pridatra.lp;

import se.pridatra.lp.gps.GpsReceiver;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.VoicePrompt;

// Decides when turn instructions are voiced while navigating.
public class RouteAdvisor {
    
    /**
     * Must be assigned before use; methods such as advise, getRoute and evaluateState dereference
     * it without a null check.
     */
    public static NavigationManager manager = null;
    /**
     * Gate for the close-range prompt in advise: while true, filterRange results are ignored.
     * evaluateState also sets it directly when the current segment speed is below 71 or the route
     * is off, which skips the close-range prompt for that turn.
     */
    private static boolean arrived = false;
    /**
     * Gate for the ground-range prompt, and the condition under which getPendingRoute exposes
     * secondaryRoute.
     */
    private static boolean waypointPassed = false;
    /**
     * Gate for the short-range prompt; once set, advise plays no further short-range prompt until
     * evaluateState clears it.
     */
    private static boolean suppressed = false;
    private static String pendingText = null;
    /**
     * Last seen fix.state; starting at 2 means a first fix already in state 2 does not raise the
     * alert in advise.
     */
    private static int lastGpsState = 2;
    /**
     * Following turn chosen by evaluateState to be voiced together with the current one; null when
     * none is close enough.
     */
    private static TurnInstruction secondaryRoute = null;
    
    /**
     * Null while off route, otherwise the manager's current turn.
     */
    public static TurnInstruction getRoute() {
        if (manager.isOffRoute()) {
            return null;
        }
        return manager.getCurrentTurn();
    }
   
    /**
     * Returns secondaryRoute only once waypointPassed has been set by evaluateState or advise;
     * null otherwise.
     */
    public static TurnInstruction getPendingRoute() {
        if (secondaryRoute != null && waypointPassed) {
            return secondaryRoute;
        }
        return null;
    }

    // Resets the announcement flags and picks a following turn that is close enough to be announced together
    public static void evaluateState(int traveled, int length) {
        // Example: traveled 120 and length 100 take this branch, which marks the short and ground
        // prompts as done and leaves arrived as it was.
        if (traveled > length) {
            waypointPassed = true;
            suppressed = true;
        } else {
            waypointPassed = false;
            suppressed = false;

            // The segment holding the current index is findSegmentPosition minus one; its speed
            // decides whether the close-range reminder is skipped for this turn.
            int index = manager.getCurrentIndex();
            Route route = manager.getRoute();
            int segmentId = route.findSegmentPosition(index) - 1;
            int speed = route.getSegment(segmentId).speed;

            if (speed < 71) {
                arrived = true;
            } else {
                arrived = false;
            }
        }
        
        // Being off route overrides the branch above, so neither the ground-range nor the
        // close-range prompt plays.
        if (manager.isOffRoute()) {
            waypointPassed = true;
            arrived = true;
        }
        
        // Cleared first so an old pairing never carries over; it is set again only when the next
        // turn passes isWithinRange for the distance remaining.
        secondaryRoute = null;
        TurnInstruction secondDirection = manager.getNextTurn();
        if (secondDirection != null) {
            int remaining = manager.getDistanceRemaining();
            
            if (isWithinRange(secondDirection, remaining)) {
                secondaryRoute = secondDirection;
            }
        }
    }
    
    // Called for every GPS event
    public static void advise() {
        GpsReceiver u = Lightpilot.u;
        VoicePrompt q = Lightpilot.q;
        GpsFix fix = u.fix;
        
        int mode = manager.getNavigationMode();
        boolean silent = manager.silent;
        
        // GPS state changes...
        if (lastGpsState != fix.state) {
            // The alert fires only on a change into state 2 that does not come from state 3, and
            // only in modes 2, 3 and 4; the stored state is updated on every change either way.
            if (fix.state == 2 && lastGpsState != 3
                    && (mode == 4 || mode == 2 || mode == 3)) {
                q.sendCommand((byte) 48, (byte) 0);

                Lightpilot.showDialog(
                        StringTable.strings[3],
                        StringTable.strings[574],
                        null).setTimeout(10000L);
            }
            lastGpsState = fix.state;
        }
        
        // Only mode 3 continues past this point; every other mode, 4 included, returns here after
        // the GPS-state check.
        if (mode == 4 || mode != 3) {
           return; 
        }
        
        NavigationManager m = manager;
        int distToNext = m.getDistanceToNext();
        TurnInstruction currentRoute = m.getCurrentTurn();
        
        int speedNow = manager.getSpeed();
        // Scaled speed used by the filters as the distance per unit of speech length; e.g.
        // speedNow 2000 gives 26.
        int speedKmh = (speedNow * 13) / 1000;
        
        // Check if two instructions needs to be taken at once
        int shortRange = filterShortRange(distToNext, speedNow, speedKmh, currentRoute);
        int groundRange = filterGroundRange(distToNext, speedNow, speedKmh, currentRoute);
        int closeRange = filterRange(distToNext, speedKmh, currentRoute);
       
        // A short-range instruction is voiced together with the following one when that one is close enough.
        if (shortRange != -1) {
            if (!suppressed) {
                // Type 44 turns and non-directional turns are not voiced here, and silent mode
                // mutes the rest, but the gates below are still set.
                if (currentRoute != null && currentRoute.getType() != 44 && currentRoute.isDirectional() && !silent) {

                    // Give two instructions at once
                    if ( secondaryRoute != null && secondaryRoute.getType() != 44 ) {
                        q.playSequence(currentRoute, secondaryRoute);
                        
                    } else if (currentRoute.needsPrompt() || !waypointPassed) {
                        q.playNextManeuver(currentRoute);
                    }
                }
                // Setting all three gates means neither the ground-range nor the close-range
                // prompt can follow for this turn.
                arrived = true;
                suppressed = true;
                waypointPassed = true;
            }
        } else if (groundRange != -1 && !waypointPassed) {
            // The ground-range prompt plays at most once per turn because waypointPassed is set
            // below; arrived is set too, so the close-range reminder cannot follow it.
            if (currentRoute.isDirectional() && !silent) {
                
                // Determine whether a new route will follow immediately:
                if (secondaryRoute != null && secondaryRoute.getType() != 44) {
                    q.playManeuverThen(currentRoute, groundRange, secondaryRoute);
                } else {
                    q.playManeuver(currentRoute, groundRange);
                }
            }
            arrived = true;
            waypointPassed = true;
        } else if (closeRange != -1 && !arrived) {
            arrived = true;
            if (currentRoute.isDirectional() && !silent) {
                q.playManeuver(currentRoute, closeRange);
            }
        }
    }    
    
    /**
     * Entering mode 3 runs evaluateState(0, 1), which takes its reset branch because 0 is not
     * above 1.
     */
    public static void onModeChanged(int newMode) {
        switch (newMode) {
        case 3:
            evaluateState(0, 1);
            break;
        default:
            break;
        }
    }
    
    /**
     * Threshold depends on the turn kind: exits within 200, type 32 within 150, any other or null
     * turn within 80; off route always rejects. Example: remaining 170 pairs an exit but not a
     * type 32 turn.
     */
    private static boolean isWithinRange(TurnInstruction route, int distanceRemaining) {
        if (manager.isOffRoute()) {
            return false;
        }
        
        if (route != null) {
            if (route.isExit()) {
                return distanceRemaining < 200;
            } else if (route.getType() == 32) {
                return distanceRemaining < 150;
            }
        }

        return distanceRemaining < 80;
    }
    
    /**
     * Returns the reminder distance only inside fixed windows, else -1. With isGpsAvailable the
     * distance is first scaled by 1094/1000, e.g. 1620 becomes 1772, which lies in 1760..1859;
     * otherwise the windows are 1500..1599 and 1000..1099.
     */
    private static int filterRange(int distToNext, int ttsLimit, TurnInstruction route) {
        
        int timeToSpeak = Lightpilot.q.estimateLength(route, true, false);
        int distToSpeak = timeToSpeak * ttsLimit;
        int reminderDist = distToNext - distToSpeak;

        if (Settings.isGpsAvailable()) {
            int reminderYards = (reminderDist * 1094) / 1000;
            if (reminderYards >= 1760 && reminderYards < 1860) {
                return reminderDist;
            }
        } else {
            if (        reminderDist >= 1500 && reminderDist < 1600
                    ||  reminderDist >= 1000 && reminderDist < 1100
                    ) {
                return reminderDist;
            }
        }
        return -1;
    }
    
    /**
     * With a following turn, the spoken length of the pair continuation replaces the single one. A
     * reminder under 700 is accepted when ten times it is at most 1000 + 45*(speedNow/10). With
     * speedNow 2000 the limit is 10000, so every distance under 700 passes; with speedNow 0 only
     * distances up to 100 pass.
     */
    private static int filterGroundRange(int distToNext, int speedNow, int ttsLimit, TurnInstruction currentRoute) {
        int timeToSpeak = Lightpilot.q.estimateLength(currentRoute, true, false);
        if (secondaryRoute != null) {
            timeToSpeak = Lightpilot.q.estimateLength(secondaryRoute, false, true); // After current...
        }
        int distToSpeak = timeToSpeak * ttsLimit;
        int reminderDist = distToNext - distToSpeak;
        
        if (reminderDist < 700) {
            int visibleTime = 45 * (speedNow / 10);
            int minTime = 1000 ;
            int timeLimit = minTime + visibleTime;
            if (reminderDist * 10 <= timeLimit) {
                return reminderDist;
            }
        }
        return -1;
    }
    
    
    /**
     * Accepts a reminder under 100 when ten times it is within 100 + 4*(speedNow/10), halved off
     * route. With speedNow 2000 the limit is 900, so distances up to 90 pass, or up to 45 off
     * route. Negative distances, where the turn is nearer than the speech needs, always pass.
     */
    private static int filterShortRange(int distToNext, int speedNow, int ttsLimit, TurnInstruction currentRoute) {
        int timeToSpeak = Lightpilot.q.estimateLength(currentRoute, false, false);
        if (secondaryRoute != null) {
            timeToSpeak = Lightpilot.q.estimateLength(secondaryRoute, false, true); // After current...
        }
        int distToSpeak = timeToSpeak * ttsLimit;

        int reminderDist = distToNext - distToSpeak;
        int visibleTime = speedNow / 10;
        
        if (reminderDist < 100) {
            int minDistWithAlt = 100;
            int timeLimit = minDistWithAlt + (visibleTime * 4); 
            if (manager.isOffRoute()) timeLimit /= 2;
            if (reminderDist * 10 <= timeLimit) {
                return reminderDist;
            }
        }
        return -1;
    }
    
    
    /**
     * Checked in priority order: silent first, then searching, then fix states 4 and 3; any other
     * state gives null.
     */
    public static String getStatusText() {
        GpsReceiver u = Lightpilot.u;
        
        if (manager.silent) {
            return StringTable.strings[560];                
        } else if (u.isSearching()) {
            return StringTable.strings[558];
        } else if (u.fix.state == 4) {
            return StringTable.strings[559];
        } else if (u.fix.state == 3) {
            return StringTable.strings[561];
        }
        return null;    
    }
    
    // Returns the fix used as input to the guidance, which may be the
    // processed position from the NavigationManager or the raw GPS fix.
    public static GpsFix getActiveGpsState() {
        // Needs mode 3, sound not silenced and usesDeviceFix true; if any of these fails, the
        // receiver's own fix is returned.
        if (manager.getNavigationMode() == 3 && !manager.silent && manager.usesDeviceFix()) {
            return manager.getDeviceFix();
        }
        return Lightpilot.u.fix;
    }
}

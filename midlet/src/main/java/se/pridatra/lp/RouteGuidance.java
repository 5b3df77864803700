/*
 * Decides when spoken route instructions are given, using static flags shared across calls.
 * updateState and onStateChange set or clear these flags and pick the next segment as a hint turn
 * when the current segment is short. checkAnnouncements, called repeatedly, first reports a change
 * of GPS state. In routing state 3 it then tests three distance windows in order (immediate,
 * approach and deviation), each firing at most once until the flags are cleared. The class also
 * supplies the current segment, a GPS status text and the position to show, which is snapped when
 * available.
 */
package se.pridatra.lp;

import se.pridatra.lp.gps.LocationTracker;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.Turn;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.VoiceOutput;

public class RouteGuidance
{
	/**
	 * Most methods dereference this, so it must be set before they run.
	 */
	public static RouteNavigator session = null;

	/**
	 * alertShown gates the deviation cue, guided gates the approach cue and enables getHintRoute,
	 * and suppressed gates the immediate cue.
	 */
	private static boolean alertShown = false;
	private static boolean guided = false;
	private static boolean suppressed = false;
	private static String lastText = null;
	/**
	 * Starts at 2, so no GPS message fires until the state first changes away from 2.
	 */
	private static int lastGpsState = 2;
	private static Turn hintRoute = null;

	public static Turn currentRoute()
	{
		return session.getState() != 4 ? session.getCurrentSegment() : null;
	}

	public static Turn getHintRoute()
	{
		if (hintRoute != null && guided)
		{
			return hintRoute;
		}
		else
		{
			return null;
		}
	}

	public static void updateState(int oldState, int newState)
	{
		// A falling state marks the cues as given. Otherwise every cue is re-armed, except that
		// the deviation cue stays off when the link before the current turn has a speed below 71.
		if (oldState > newState)
		{
			guided = true;
			suppressed = true;
		}
		else
		{
			guided = false;
			suppressed = false;

			int lastIndex = session.getCurrentIndex();
			Route route = session.getRoute();
			int lastTurn = route.indexOfTurnLink(lastIndex);

			alertShown = route.getLink(lastTurn - 1).speed < 71;
		}

		// State 4 silences the approach and deviation cues whatever the transition.
		if (session.getState() == 4)
		{
			guided = true;
			alertShown = true;
		}

		hintRoute = null;

		// Use the following instruction as hint when it is close enough
		Turn major = session.getNextSegment();
		// The range is below 200 for a motorway exit, below 150 for type 32 and below 80
		// otherwise, and never in state 4.
		if (major != null && isWithinRange(major, session.getSegmentLength()))
		{
			hintRoute = major;
		}
	}

	public static void checkAnnouncements()
	{
		CompassBar position = Lightpilot.locator.position;
		int routingState = session.getState();
		boolean walking = session.busy;
		VoiceOutput announcer = Lightpilot.audio;

		// A change to GPS state 2 from any state but 3, while routing is in state 2, 3 or 4, sends
		// audio code 48 and shows a message; the new state is stored either way.
		if (lastGpsState != position.state)
		{
			if (position.state == 2 &&
					lastGpsState != 3 && (routingState == 4 ||
					routingState == 2 || routingState == 3))
			{
				announcer.sendCode((byte)48, (byte)0);

				Lightpilot.showMessage(
						TextTable.texts[5],
						TextTable.texts[617],
						null).scheduleAt(10000L);
			}

			lastGpsState = position.state;
		}

		if (routingState != 4 && routingState == 3)
		{
			int distanceLeft = session.getRemainingDistance();
			Turn currentRoute = session.getCurrentSegment();

			int speed = session.getSpeed();
			// Scales cue lengths by speed: speed 400 gives 10, while speed 39 gives 0, which makes
			// the cue length drop out of the immediate and approach checks.
			int divisor = speed * 25 / 1000;

			int alertNow = checkImmediate(distanceLeft, speed, divisor, currentRoute);
			int alertSoon = checkApproach(distanceLeft, speed, divisor, currentRoute);
			int alertDeviation = checkDeviation(distanceLeft, divisor, currentRoute);

			// At most one cue fires per call, in priority order: the approach cue also needs
			// guided to be false, and the deviation cue needs alertShown to be false.
			if (alertNow != -1)
			{
				if (!suppressed)
				{
					if (currentRoute != null && currentRoute.getType() != 44 && currentRoute.isRoad() &&
							!walking)
					{
						// With a hint that is not type 44, both turns go to announceIfIdle;
						// otherwise the manoeuvre alone is announced if it is turnable or guidance
						// has not yet been given.
						if (hintRoute != null && hintRoute.getType() != 44)
						{
							announcer.announceIfIdle(currentRoute, hintRoute);
						}
						else if (currentRoute.isTurnable() || !guided)
						{
							announcer.announceManeuver(currentRoute);
						}
					}

					// All three flags are set even when nothing was spoken, for example while
					// busy.
					alertShown = true;
					suppressed = true;
					guided = true;
				}
			}
			else if (alertSoon != -1 && !guided)
			{
				if (currentRoute.isRoad() && !walking)
				{
					if (hintRoute != null && hintRoute.getType() != 44)
					{
						announcer.announceDistanceThen(currentRoute, alertSoon, hintRoute);
					}
					else
					{
						announcer.announceDistance(currentRoute, alertSoon);
					}
				}
				alertShown = true;
				guided = true;
			}
			else if (alertDeviation != -1 && !alertShown)
			{
				alertShown = true;

				if (currentRoute.isRoad() && !walking)
				{
					announcer.announceDistance(currentRoute, alertDeviation);
				}
			}
		}
	}

	public static void onStateChange(int state)
	{
		switch (state)
		{
			case 3:
				updateState(0, 1);
				break;

			default:
				break;
		}
	}

	private static boolean isWithinRange(Turn hintRoute, int distance)
	{
		if (session.getState() == 4)
		{
			return false;
		}

		if (hintRoute != null)
		{
			if (hintRoute.isMotorwayExit())
			{
				return distance < 200;
			}

			if (hintRoute.getType() == 32)
			{
				return distance < 150;
			}
		}

		return distance < 80;
	}

	private static int checkDeviation(int distanceLeft, int divisor, Turn currentRoute)
	{
		int deviation = distanceLeft - divisor * Lightpilot.audio.getCueLength(currentRoute, true, false);

		// With imperial units the distance is compared in yards
		boolean miles = Settings.useImperialUnits;
		// Example: a deviation of 1650 falls outside both metric windows, but in imperial units
		// 1650*1094/1000/10 gives 180, which is inside 176 to 185.
		if (miles)
		{
			int adjustedDistance = deviation * 1094 / 1000 / 10;
			if (adjustedDistance < 176 || adjustedDistance >= 186)
			{
				return -1;
			}
		}
		else if (deviation < 1500 || deviation >= 1600)
		{
			if (deviation < 1000 || deviation >= 1100)
			{
				return -1;
			}
		}

		return deviation;
	}

	/**
	 * Called with speed as divisor and the speed factor as divisor2, so the tolerance is speed/10.
	 * Example: speed 400 with cue length 3 gives distToTurn 30; a distanceLeft of 250 leaves 220,
	 * and since 2200 <= 1000 + 40*45 = 2800, the cue fires.
	 */
	private static int checkApproach(int distanceLeft, int divisor, int divisor2, Turn currentRoute)
	{
		int distToTurn = Lightpilot.audio.getCueLength(currentRoute, true, false);

		if (hintRoute != null)
		{
			distToTurn = Lightpilot.audio.getCueLength(hintRoute, false, true);
		}

		distToTurn = distToTurn * divisor2;

		int distanceFrom700 = distanceLeft - distToTurn;
		int preApproachTolerance = divisor / 10;

		if (distanceFrom700 < 700 && distanceFrom700 * 10 <= 1000 + preApproachTolerance * 45)
		{
			return distanceFrom700;
		}

		return -1;
	}

	/**
	 * Takes the same arguments as checkApproach. Example: speed 400 with cue length 2 gives 20; a
	 * distanceLeft of 40 leaves 20, and since 200 <= 100 + 40*4 = 260, it returns 20. Negative
	 * remainders also pass, and state 4 halves the tolerance.
	 */
	private static int checkImmediate(int distanceLeft, int divisor, int divisor2, Turn currentRoute)
	{
		int distToTurn = Lightpilot.audio.getCueLength(currentRoute, false, false);

		if (hintRoute != null)
		{
			distToTurn = Lightpilot.audio.getCueLength(hintRoute, false, true);
		}

		distToTurn = distToTurn * divisor2;

		int distanceFrom100 = distanceLeft - distToTurn;
		int immediateTolerance = divisor / 10;

		if (distanceFrom100 < 100)
		{
			int tol = 100 + immediateTolerance * 4;

			if (session.getState() == 4)
			{
				tol = tol / 2;
			}

			if (distanceFrom100 * 10 <= tol)
			{
				return distanceFrom100;
			}
		}

		return -1;
	}

	public static String describeGpsStatus()
	{
		LocationTracker gps = (LocationTracker) Lightpilot.locator;

		// Checked in priority order; null means no status text is needed.
		if (session.busy)
		{
			return TextTable.texts[603];
		}
		else if (gps.isForcedOff())
		{
			return TextTable.texts[601];
		}
		else if (gps.position.state == 4)
		{
			return TextTable.texts[602];
		}
		else if (gps.position.state == 3)
		{
			return TextTable.texts[604];
		}

		return null;
	}

	public static CompassBar currentFix()
	{
		// The snapped position is used only in routing state 3, when not busy and when one exists.
		if (session.getState() != 3 ||
				session.busy || session.getSnappedPosition() == null)
		{
			return Lightpilot.locator.position;
		}

		return session.getSnappedPosition();
	}
}

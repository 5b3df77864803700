package se.pridatra.lp;

import se.pridatra.lp.gps.GpsManager;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.Announcer;
import se.pridatra.lp.util.GpsPosition;

public class RouteGuidance
{
	public static NavigationState session = null;

	private static boolean alertShown = false;
	private static boolean guided = false;
	private static boolean suppressed = false;
	private static String lastText = null;
	private static int lastGpsState = 2;
	private static TurnInstruction hintRoute = null;

	public static TurnInstruction currentRoute()
	{
		return !session.isOffRoute() ? session.getCurrentInstruction() : null;
	}

	public static TurnInstruction getHintRoute()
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
		if (oldState > newState)
		{
			guided = true;
			suppressed = true;
		}
		else
		{
			guided = false;
			suppressed = false;

			int lastIndex = session.getInstructionIndex();
			Route route = session.getRoute();
			int lastTurn = route.findRoadForTurn(lastIndex);

			alertShown = route.getRoad(lastTurn - 1).weight < 71;
		}

		if (session.isOffRoute())
		{
			guided = true;
			alertShown = true;
		}

		hintRoute = null;

		// Use the following instruction as hint when it is close enough
		TurnInstruction major = session.getFollowingInstruction();
		if (major != null && isWithinRange(major, session.getDistanceToNext()))
		{
			hintRoute = major;
		}
	}

	public static void checkAnnouncements()
	{
		GpsPosition position = Lightpilot.locator.position;
		int routingState = session.getState();
		boolean walking = session.walking;
		Announcer announcer = Lightpilot.audio;

		if (lastGpsState != position.fixStatus)
		{
			if (position.fixStatus == 2 &&
					lastGpsState != 3 && (routingState == 4 ||
					routingState == 2 || routingState == 3))
			{
				announcer.announce((byte)48, (byte)0);

				Lightpilot.showMessage(
						TextTable.texts[5],
						TextTable.texts[617],
						null).postDelayed(10000L);
			}

			lastGpsState = position.fixStatus;
		}

		if (routingState != 4 && routingState == 3)
		{
			int distanceLeft = session.getDistanceLeft();
			TurnInstruction currentRoute = session.getCurrentInstruction();

			int speed = session.getSpeed();
			int divisor = speed * 25 / 1000;

			int alertNow = checkImmediate(distanceLeft, speed, divisor, currentRoute);
			int alertSoon = checkApproach(distanceLeft, speed, divisor, currentRoute);
			int alertDeviation = checkDeviation(distanceLeft, divisor, currentRoute);

			if (alertNow != -1)
			{
				if (!suppressed)
				{
					if (currentRoute != null && currentRoute.getTurnType() != 44 && currentRoute.isNotArrival() &&
							!walking)
					{
						if (hintRoute != null && hintRoute.getTurnType() != 44)
						{
							announcer.announce(currentRoute, hintRoute);
						}
						else if (currentRoute.isTurnable() || !guided)
						{
							announcer.announce(currentRoute);
						}
					}

					alertShown = true;
					suppressed = true;
					guided = true;
				}
			}
			else if (alertSoon != -1 && !guided)
			{
				if (currentRoute.isNotArrival() && !walking)
				{
					if (hintRoute != null && hintRoute.getTurnType() != 44)
					{
						announcer.announce(currentRoute, alertSoon, hintRoute);
					}
					else
					{
						announcer.announce(currentRoute, alertSoon);
					}
				}
				alertShown = true;
				guided = true;
			}
			else if (alertDeviation != -1 && !alertShown)
			{
				alertShown = true;

				if (currentRoute.isNotArrival() && !walking)
				{
					announcer.announce(currentRoute, alertDeviation);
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

	private static boolean isWithinRange(TurnInstruction hintRoute, int distance)
	{
		if (session.isOffRoute())
		{
			return false;
		}

		if (hintRoute != null)
		{
			if (hintRoute.isBranch())
			{
				return distance < 200;
			}

			if (hintRoute.getTurnType() == 32)
			{
				return distance < 150;
			}
		}

		return distance < 80;
	}

	private static int checkDeviation(int distanceLeft, int divisor, TurnInstruction currentRoute)
	{
		int deviation = distanceLeft - divisor * Lightpilot.audio.getLeadTime(currentRoute, true, false);

		// With imperial units the distance is compared in yards
		boolean miles = Settings.useImperialUnits;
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

	private static int checkApproach(int distanceLeft, int divisor, int divisor2, TurnInstruction currentRoute)
	{
		int distToTurn = Lightpilot.audio.getLeadTime(currentRoute, true, false);

		if (hintRoute != null)
		{
			distToTurn = Lightpilot.audio.getLeadTime(hintRoute, false, true);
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

	private static int checkImmediate(int distanceLeft, int divisor, int divisor2, TurnInstruction currentRoute)
	{
		int distToTurn = Lightpilot.audio.getLeadTime(currentRoute, false, false);

		if (hintRoute != null)
		{
			distToTurn = Lightpilot.audio.getLeadTime(hintRoute, false, true);
		}

		distToTurn = distToTurn * divisor2;

		int distanceFrom100 = distanceLeft - distToTurn;
		int immediateTolerance = divisor / 10;

		if (distanceFrom100 < 100)
		{
			int tol = 100 + immediateTolerance * 4;

			if (session.isOffRoute())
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
		GpsManager gps = Lightpilot.locator;

		if (session.walking)
		{
			return TextTable.texts[603];
		}
		else if (gps.isDisabled())
		{
			return TextTable.texts[601];
		}
		else if (gps.position.fixStatus == 4)
		{
			return TextTable.texts[602];
		}
		else if (gps.position.fixStatus == 3)
		{
			return TextTable.texts[604];
		}

		return null;
	}

	public static GpsPosition currentFix()
	{
		if (session.getState() != 3 ||
				session.walking || !session.hasSnappedPosition())
		{
			return Lightpilot.locator.position;
		}

		return session.getSnappedPosition();
	}
}

package se.pridatra.lightpilot;

import java.io.IOException;

import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.gui.GpsInfoPage;
import se.pridatra.lp.route.RoadLink;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteNode;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.Tokenizer;

/**
 * Source of positions, either parsed from NMEA sentences or simulated by
 * driving along the current route.
 * External sources are classes that extend PositionSource and have their
 * own constructor.
 */

public class PositionSource
{
	/**
	 * Its state field decides the answers of isRunning, hasFix and startDriving; 2 marks a
	 * position with no live source behind it.
	 */
	public CompassBar position = null; // current position
	private long lastSentTime = 0; // time when position was last stored
	protected boolean stopped = false;
	private int missCount=0; // number of consecutive failures to get fix
	private int satelliteCount=0;
	private int hdop=0;
	protected DriveThread driveThread=null;
	private int sampleOffset = 14; // distance advanced per second while driving
	private long distanceSum=0; // sum of measured speeds, used to calculate average speed
	private int sampleCount=0; // number of samples
	private int maxSpeed=0; // max measured speed
	private long startTime = System.currentTimeMillis(); // start time of sampling
	private Tokenizer parser=new Tokenizer(',');

	/**
	 * Restores the position stored in record 2. If the record cannot be read or parsed, it starts
	 * at fixed fallback coordinates in state 2.
	 */
	protected PositionSource() {
		try {
			position=new CompassBar(Lightpilot.readRecord(2));
			lastSentTime=System.currentTimeMillis();
		}
		catch(Exception e) { // first time initialise is triggered by an unparseable record
			position=new CompassBar(5933217, 1806243, 0);
			position.state=2;
		}
	}

	/**
	 * Factory method
	 */

    public static PositionSource create() throws Exception {
            return new BluetoothGpsSource();

    }

	/**
	 * Start a discovery process to find peers
	 * @return true if a search has been activated
	 */

	public boolean startSearch() {
		return false;
	}

	/**
	 * Open connection to a device found in a previous search
	 * @param peer
	 */

	public void connect(Object peer) {
	}

	/**
	 * Close connection, releasing resources and suspending thread
	 */

	public void stop()
	{
		stopped=true;
		synchronized(this) { // trigger thread to close
			this.notify();
		}
		if(driveThread!=null) {
			synchronized(driveThread) {
				driveThread.notify();
			}
		}
	}

	public boolean isRunning() {
		// Reports true while simulating or while in state 2, so a source with no live fix still
		// counts as running.
		return (driveThread!=null && driveThread.isRunning()) || position.state==2;
	}

	// ----------------------------------------------
	// Driving along the route
	// -----------------------------------------------

	/**
	 * Start driving from the last position, using the current route
	 */

	public void startDriving() {
		// Driving can start only from state 2 or while already driving; any older drive thread is
		// told to end before a new one starts from the navigator's current node.
		if(position.state==2 || isDriving()) {
			if(driveThread!=null) {
				driveThread.setRunning(false);
			}
			driveThread=new DriveThread();
		}
	}

	public boolean isDriving() {
		return driveThread!=null && driveThread.isRunning();
	}

	public void stopDriving()
	{
		if(driveThread!=null) {
			// Passing true only clears the route. On its next pass the thread reports state 2 and
			// ends. Passing false instead ends the loop without that final update.
			driveThread.setRunning(true);
		}
	}

	public int getAverageSpeed() {
		if(sampleCount!=0) {
			return (int)(distanceSum/sampleCount);
		}
		return -1;
	}

	public int getMaxSpeed() {
		return maxSpeed;
	}

	public int getElapsedSeconds() {
		return (int)((System.currentTimeMillis()-startTime)/1000L);
	}

	public void resetStats()
	{
		maxSpeed=0;
		startTime=System.currentTimeMillis();
		// If the current position passes isReady(), its speed becomes the first sample of the
		// new average.
		if(position.isReady()) {
			sampleCount=1;
			distanceSum=position.speed;
		}
		else {
			sampleCount=0;
			distanceSum=0L;
		}
	}

	public void setPosition(CompassBar pos) {
		// An explicitly set position is always marked state 2 and persisted, so it is restored on
		// the next start.
		pos.state=2;
		position=pos;
		try {
			Lightpilot.writeRecord(2,position.toBytes(),false);
		}
		catch(IOException e) { // ignore
			Lightpilot.logError("setLastPostion", e);
		}
	}

	public boolean hasFix() {
		// True when no live fix is shown: the stored position (2), or 5 misses in a row (1);
		// NavigationScreen then shows "Ingen GPS Signal".
		int state=position.state;
		if(state==2) {
			return true;
		}
		if(state==1) {
			return missCount>=5;
		}
		return false;
	}

	// -------------------------
	// NMEA parsing
	// -------------------------

	/**
	 * Parse a sequence of digits as a coordinate
	 * @param s
	 * @return coordinate in 1/100000 degrees
	 */

	private int parseCoordinate(String s) throws Exception {
		try {
			int pos=0;
			// Input is NMEA ddmm.mmmm. For "5933.2170": 59 degrees and 33 minutes give
			// 5900000+55000, and 2170 ten-thousandths of a minute give (2170+3)/6=362, so the
			// result is 5955362. The +3 rounds to the nearest unit.
			int len=s.length();
			int iout=0;
			if(len>0) {
				pos=s.indexOf('.');
				// The minute fraction must have four digits, and a shorter one is padded with zeros.
				// A missing '.' throws from substring.
				while(s.length()-pos<5) {
					s+='0'; // adjust for one less digit
				}
				int ideg=Integer.parseInt(s.substring(0,pos));
				int imin=Integer.parseInt(s.substring(pos+1,pos+5));
				int intdeg=ideg/100;
				int intmin=(ideg-intdeg*100);
				iout=100000*intdeg+(10000*intmin)/6+(imin+3)/6;
			}
			return iout;
		}
		catch(Exception e) {
			Lightpilot.logError("parsePos "+s, e);
			throw e;
		}
	}

	/**
	 * Parse tenth fraction (e.g knots, hdop)
	 * @param s
	 * @return value in tenths
	 */

	private int parseTenths(String s)
	{
		// Only the first decimal digit is used, without rounding: "12.34" gives 123, "5" gives 50,
		// and "" gives 0.
		int ideg=0;
		if(s.length()>0) {
			int pos=s.indexOf('.');
			if(pos==-1) {
				ideg=10*Integer.parseInt(s);
			}
			else {
				int tenth=Integer.parseInt(s.substring(pos+1,pos+2));
				int value=Integer.parseInt(s.substring(0,pos));
				ideg=value*10+tenth;
			}
		}
		return ideg;
	}

	/**
	 * Check NMEA checksum
	 * @param parseString
	 * @return true if checksum verified, false if wrong or no checksum in sentence
	 */

	protected boolean checkChecksum(String parseString)
	{
		int len=parseString.length();
		// The sentence must end with '*' and two hex digits, with no trailing CR/LF. The XOR runs
		// over everything between '$' and '*', and the hex digits may be upper or lower case.
		if(len<=10 || parseString.charAt(len-3)!='*') {
			return false; // no checksum or too short to be valid
		}
		byte buf[]=parseString.getBytes();
		int vc=0;
		for(int p=1;p<len-3;p++) {
			vc^=buf[p];
		}
		char c1=Character.toLowerCase((char)buf[len-2]);
		char c2=Character.toLowerCase((char)buf[len-1]);
		int check=((c1-(c1>='a'?('a'-10):'0'))*16+
				(c2-(c2>='a'?('a'-10):'0')));
		return vc==check;
	}

	protected void parseSentence(String parseString)
	{
		try {
			if(parseString.startsWith("$GPRMC")) {
				parser.setInput(parseString);
				/* GPRMC */
				parser.nextToken(); // "$GPRMC"
				parser.nextToken(); // timestamp
				if(parser.nextToken().equals("A")) { // GPS fix found
					int ilat=parseCoordinate(parser.nextToken());
					if(parser.nextToken().equals("S")) {
						ilat=0-ilat;
					}
					int ilon=parseCoordinate(parser.nextToken());
					if(parser.nextToken().equals("W")) {
						ilon=0-ilon;
					}
					int ispeed=parseTenths(parser.nextToken()); // tenth of knots
					// For example, 100 tenths of a knot gives 18. Other code treats this value as
					// speed: 5 or less keeps the old bearing, and the drive thread stores 50.
					int imetersPerHour=(ispeed*1852)/10000;
					// The NMEA course is turned into 90 minus the course in whole degrees, wrapped
					// into 0..359. For example, course 270.0 gives -180, then 180.
					int ibearing=90-parseTenths(parser.nextToken())/10;
					if(ibearing<0) {
						ibearing+=360;
					}
					CompassBar nextPos=new CompassBar(ilat,ilon,ibearing);
					nextPos.speedKnots=ispeed;
					nextPos.speed=imetersPerHour;
					// Uses the HDOP and satellite count from the most recent GPGGA sentence.
					nextPos.precision=hdop;
					nextPos.satellites=satelliteCount;
					long now=System.currentTimeMillis();
					if(now>lastSentTime+20000) { // every 20 s
						lastSentTime=now;
						try {
							// Persists the new fix, at most once every 20 seconds.
							Lightpilot.writeRecord(2,nextPos.toBytes(),false);
						}
						catch(IOException e) { // ignore
							Lightpilot.logError("parseString", e);
						}
					}
					if(nextPos.speed<=5) // no sufficiently large motion to define a bearing
						nextPos.bearing=position.bearing; // keep bearing unchanged
					else {
						applyOffset(nextPos);
					}
					missCount=0;
					CompassBar oldpos=position; // old position shown as ghost
					position=nextPos;
					oldpos=null;
				}
				else {
					// Unreliable signal:
					// track route like behaviour until counter reaches fail value

					CompassBar estimate = snapToRoute();
					if(estimate!=null) {
						missCount=0;
						CompassBar oldpos=position; // old position shown as ghost
						position=estimate;
						oldpos=null;
					}
					else {
						missCount++;
						if(position.state!=1) {
							position.state=1;
						}
					}
				}
				// Any GPRMC sentence, with or without a fix, ends a simulated drive.
				if(driveThread!=null) { // stop if running
					driveThread.setRunning(false);
				}
				position.resetTimestamp();
				updatePosition(position);
			}
			else if(parseString.startsWith("$GPGGA")) {
				parser.setInput(parseString);
				parser.nextToken(); /* "$GPGGA" */
				parser.nextToken(); /* utc of position */
				parser.nextToken(); /* Lat */
				parser.nextToken(); /* N/S */
				parser.nextToken(); /* Lon */
				parser.nextToken(); /* E/W */
				parser.nextToken(); /* GPS quality indicator */
				String ssats=parser.nextToken(); /* Number of satellites in use */
				String hdop=parser.nextToken();
				if(hdop.length()>0) {
					int pos=hdop.indexOf('.');
					// "1.2" gives 12. A value without '.' throws here, so both HDOP and satellite
					// count then keep their previous values.
					this.hdop=10*Integer.parseInt(hdop.substring(0,pos))+(hdop.charAt(pos+1)-'0');
				}
				else {
					this.hdop=0;
				}
				this.satelliteCount=Integer.parseInt(ssats);
			}
		}
		catch(Exception e) {
			Lightpilot.logError(parseString, e);
		}
	}

	/**
	 * Try to retrieve an approximate position when signal is bad.
	 * @return estimated position if route allows for it, null otherwise
	 */

	private CompassBar snapToRoute()
	{
		RouteNavigator navigator=Lightpilot.navigator;
		// Estimation works only in navigator state 3 and only near a road class 1 segment.
		if(navigator.getState()==3) {
			Route route=navigator.getRoute();
			int nodeIndex=navigator.getNodeIndex();
			int offset=navigator.getOffset();
			RouteNode node=route.getNode(nodeIndex);
			int segmentIndex=node.roadIndex;
			RoadLink segment=route.getLink(segmentIndex);
			boolean nearTurn=false;
			if(segmentIndex>0) {
				RoadLink previous=route.getLink(segmentIndex-1);
				if(previous.roadType==1) {
					nearTurn=true;
				}
			}
			if(!nearTurn && segment.roadType==1) { // less than 70 left on a segment of road class 1
				int limit=segment.cumulativeDistance-(node.cumulativeDistance-offset);
				if(limit<70) {
					nearTurn=true;
				}
			}
			if(nearTurn) { // only in cases where previous or current segment has road class 1
				// Use distance left on segment to estimate position
				int nodeCount=route.getNodeCount();
				// This turns speed back into distance per second: the minimum of 7 gives 10*7/36 =
				// 1. That distance is subtracted from what is left to the current node, and the
				// walk moves on to later nodes while it goes negative.
				int average=Math.max(position.speed,7); // last measured speed, at least 7
				int samplesLeft=offset-10*average/36;
				while(samplesLeft<0 && nodeIndex<nodeCount-1) { // after segment, until samples gone or out of segments
					nodeIndex++;
					int oldOffset=node.cumulativeDistance;
					node=route.getNode(nodeIndex);
					samplesLeft+=(node.cumulativeDistance-oldOffset);
				}
				if(samplesLeft<0) {
					samplesLeft=0;
				}
				// New position; node index 0 is read as 1 so node index - 1 exists
				if(nodeIndex==0) {
					nodeIndex=1;
					node=route.getNode(nodeIndex);
				}
				RouteNode prevNode=route.getNode(nodeIndex-1);
				int dist=node.cumulativeDistance-prevNode.cumulativeDistance;
				// Percentage of the way from prevNode to node. For example, dist 200 with 50 left
				// gives 75.
				int fraction=dist==0?100:(100*(dist-samplesLeft))/dist;
				CompassBar pos=new CompassBar();
				pos.latitude=prevNode.latitude+(node.latitude-prevNode.latitude)*fraction/100;
				pos.longitude=prevNode.longitude+(node.longitude-prevNode.longitude)*fraction/100;
				pos.bearing=prevNode.bearingTo(node);
				pos.speed=position.speed; // same as old position
				// State 3 marks a position that is not a measured fix, either estimated or
				// simulated.
				pos.state=3;
				return pos;
			}
		}
		return null;
	}

	/**
	 * Shift position along its bearing in proportion to its speed
	 * @param pos
	 */

	private void applyOffset(CompassBar pos) {
		// The shift grows with speed (count 50 gives 1500 before scaling). Longitude is divided by
		// a latitude-dependent table value, so the same distance spans more longitude farther from
		// the equator.
		int deltaLength=(3*pos.speed*10);
		int rlimit=NavigationUtils.cosScaledDegrees(pos.latitude);
		int dlat=NavigationUtils.sinDegrees(pos.bearing)*deltaLength/12700;
		int dlon=NavigationUtils.cosDegrees(pos.bearing)*deltaLength/(100*rlimit); // longitude arcs are shorter closer to pole
		pos.latitude+=dlat;
		pos.longitude+=dlon;
	}

	/**
	 * Notify listeners that position has been updated
	 * @param pos
	 */

	protected void updatePosition(CompassBar pos) {
		CompassBar old=position;
		position=pos;
		old=null;
		int speed=pos.speed;
		// Samples count toward max and average only when isReady() is true and speed is within
		// 0..999.
		if(pos.isReady() && speed>=0 && speed<1000) {
			maxSpeed=Math.max(speed,maxSpeed);
			distanceSum+=speed;
			sampleCount++;
		}
		Lightpilot.deliverPosition(position);
	}

	protected GpsInfoPage getScreen() {
		return (GpsInfoPage)Lightpilot.getScreen(8);
	}

	/**
	 * Interface used by lightpilot to close serial connection
	 *
	 */

	public void closeIdleConnection()
	{
	}

	class DriveThread extends Thread
	{
		private Route route = null;
		private boolean running = false;
		private int index = 0;
		private int distanceLeft = 0;

		DriveThread() {
			RouteNavigator navigator=Lightpilot.navigator;
			route=navigator.getRoute();
			index=navigator.getNodeIndex();
			running=true;
			distanceLeft=navigator.getOffset();
			start();
		}

		public void setRunning(boolean running) {
			route=null;
			if(!running) {
				this.running=false;
			}
		}

		public boolean isRunning() {
			return running;
		}

		public void run()
		{
			setPriority(Thread.MAX_PRIORITY);
			try {
				while(running && !stopped) {
					Route current=route;
					if(current!=null) { // advance along route, until end
						// Advances sampleOffset units each second, consuming whole node-to-node
						// legs while the remainder goes negative.
						distanceLeft-=sampleOffset;
						int dx;
						for(;;) {
							int oldOffset=current.getNode(index).cumulativeDistance;
							dx=oldOffset-current.getNode(index-1).cumulativeDistance;
							if(distanceLeft<0) { // need to move to next segment
								index++;
								// Past the last node, the position stays there with speed 0. Route
								// is cleared, so the next pass reports state 2 and the thread
								// ends.
								if(index==current.getNodeCount()) {
									// end of route reached, stay at last node
									GeoPoint nodeB=current.getNode(index-2);
									GeoPoint nodeA=current.getNode(index-1);
									position=new CompassBar();
									position.longitude=nodeA.longitude;
									position.latitude=nodeA.latitude;
									position.speed=0;
									position.bearing=nodeB.bearingTo(nodeA);
									position.state=3;
									current=null;
									route=null;
									break;
								}
								distanceLeft+=current.getNode(index).cumulativeDistance-current.getNode(index-1).cumulativeDistance;
							}
							else {
								break; // inside segment
							}
						}
						if(current!=null) {
							if(dx==0) {
								// Guards against division by zero for two nodes with equal
								// cumulative distance.
								dx=1;
							}
							// For example, dx 100 with 30 left gives 70, meaning 70% of the way
							// from nodeA to nodeB.
							int fraction=(100*(dx-distanceLeft))/dx;
							GeoPoint nodeA=current.getNode(index-1);
							GeoPoint nodeB=current.getNode(index);
							position=new CompassBar();
							position.latitude=nodeA.latitude+(nodeB.latitude-nodeA.latitude)*fraction/100;
							position.longitude=nodeA.longitude+(nodeB.longitude-nodeA.longitude)*fraction/100;
							position.bearing=nodeA.bearingTo(nodeB);
							// 14 units per second times 3.6 gives 50.
							int speed=36*sampleOffset/10;
							position.speed=speed;
							position.state=3;
						}
						position.resetTimestamp();
						updatePosition(position);
					}
					else { // stopped
						position.state=2;
						updatePosition(position);
						running=false;
					}
					if(running) {
						try {
							synchronized(this) {
								this.wait(1000); // every second
							}
						}
						catch(InterruptedException e) {
						}
					}
				}
			}
			catch(Throwable e) {
				Lightpilot.logError("Drivethread", e);
			}
			running=false;
			route=null;
		}
	}
}

// Stand-in for a GPS receiver's view of the world: the track that the stand-in GPS devices (the
// JSR-179 LocationProvider and TrackGpsDevice) drive along. Not part of the program.
package stub.gps;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A recorded drive: points with the second of the drive at which they are reached. It is read from
 * the file named by the system property {@code gps.track}, else from the resource
 * {@code /track.nmea}. A file holds NMEA lines ($GPRMC or $GPGGA, also $GN..; a fix reported by
 * both sentences counts once; status V or quality 0 is a point without fix) or plain
 * "latitude,longitude" lines in degrees, one point a second. Other lines are skipped.
 */
public class Track {

	/** Earth radius in metres. */
	private static final double EARTH_RADIUS = 6371000.0;

	private final double[] latitudes;
	private final double[] longitudes;
	/** Seconds from the first point; a point without fix has NaN coordinates. */
	private final double[] times;

	private Track(List<double[]> points) {
		int n = points.size();
		latitudes = new double[n];
		longitudes = new double[n];
		times = new double[n];
		for (int i = 0; i < n; i++) {
			double[] p = points.get(i);
			latitudes[i] = p[0];
			longitudes[i] = p[1];
			times[i] = p[2] - points.get(0)[2];
		}
	}

	/** Reads the track named by {@code gps.track}, else the sample track. */
	public static Track load() throws IOException {
		String path = System.getProperty("gps.track");
		InputStream in = path != null ? new FileInputStream(path) : Track.class.getResourceAsStream("/track.nmea");
		if (in == null) {
			throw new IOException("no track: set -Dgps.track=<file>");
		}
		try {
			return parse(in);
		} finally {
			in.close();
		}
	}

	static Track parse(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
		List<double[]> points = new ArrayList<double[]>();
		double lastTime = -1;
		double dayOffset = 0;
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			double[] point;
			if (line.startsWith("$")) {
				int star = line.indexOf('*');
				String[] f = (star < 0 ? line : line.substring(0, star)).split(",", -1);
				String type = f[0].length() >= 6 ? f[0].substring(3, 6) : "";
				int at;
				boolean fix;
				if ("RMC".equals(type) && f.length > 6) {
					at = 3;
					fix = "A".equals(f[2]);
				} else if ("GGA".equals(type) && f.length > 6) {
					at = 2;
					fix = !"0".equals(f[6]) && f[6].length() > 0;
				} else {
					continue;
				}
				double time = f[1].length() >= 6 ? parseTime(f[1]) + dayOffset : lastTime + 1;
				if (lastTime >= 0 && time < lastTime - 43200) {
					// the drive passed midnight UTC
					dayOffset += 86400;
					time += 86400;
				}
				if (time == lastTime) {
					continue;
				}
				lastTime = time;
				point = new double[] { Double.NaN, Double.NaN, time };
				if (fix) {
					point[0] = parseDegrees(f[at], f[at + 1]);
					point[1] = parseDegrees(f[at + 2], f[at + 3]);
				}
			} else {
				String[] f = line.split("[,;\\s]+");
				try {
					point = new double[] { Double.parseDouble(f[0]), Double.parseDouble(f[1]), ++lastTime };
				} catch (RuntimeException notAPoint) {
					continue;
				}
			}
			points.add(point);
		}
		if (points.isEmpty()) {
			throw new IOException("track holds no points");
		}
		return new Track(points);
	}

	private static double parseTime(String hhmmss) {
		return Integer.parseInt(hhmmss.substring(0, 2)) * 3600 + Integer.parseInt(hhmmss.substring(2, 4)) * 60
				+ Double.parseDouble(hhmmss.substring(4));
	}

	/** NMEA "dddmm.mmmm" with hemisphere N, S, E or W to signed degrees. */
	private static double parseDegrees(String value, String hemisphere) {
		double v = Double.parseDouble(value);
		int degrees = (int) (v / 100);
		double result = degrees + (v - degrees * 100) / 60.0;
		return "S".equals(hemisphere) || "W".equals(hemisphere) ? -result : result;
	}

	/** Seconds from the first point to the last. */
	public double duration() {
		return times[times.length - 1];
	}

	/**
	 * The fix reached after the given milliseconds of the drive, which starts over a second after
	 * the last point. Speed and course come from this point and the next: they are 0 and NaN where
	 * the next is the same place or there is no next.
	 */
	public Fix fixAt(long elapsedMillis) {
		int n = times.length;
		double t = elapsedMillis / 1000.0 % (times[n - 1] + 1);
		int i = 0;
		while (i + 1 < n && times[i + 1] <= t) {
			i++;
		}
		Fix fix = new Fix();
		fix.latitude = latitudes[i];
		fix.longitude = longitudes[i];
		if (i + 1 < n && !Double.isNaN(latitudes[i + 1])) {
			double metres = distance(latitudes[i], longitudes[i], latitudes[i + 1], longitudes[i + 1]);
			if (metres > 0) {
				fix.speed = (float) (metres / (times[i + 1] - times[i]));
				fix.course = (float) bearing(latitudes[i], longitudes[i], latitudes[i + 1], longitudes[i + 1]);
			}
		}
		return fix;
	}

	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/** Initial bearing from the first point to the second, degrees clockwise from north, 0 to 360. */
	static double bearing(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1);
		double p2 = Math.toRadians(lat2);
		double dLon = Math.toRadians(lon2 - lon1);
		double y = Math.sin(dLon) * Math.cos(p2);
		double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dLon);
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	/** One position of the drive. */
	public static class Fix {
		/** Degrees; NaN when the receiver has no fix at this point. */
		public double latitude;
		public double longitude;
		/** Metres per second. */
		public float speed = 0;
		/** Degrees clockwise from north; NaN when standing still. */
		public float course = Float.NaN;

		public boolean isValid() {
			return !Double.isNaN(latitude);
		}

		/** The fix as $GPRMC and $GPGGA sentences stamped with the given UTC time, CR LF after each. */
		public String toNmea(long utcMillis, float horizontalAccuracy) {
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			c.setTimeInMillis(utcMillis);
			String time = String.format(Locale.ROOT, "%02d%02d%02d.%02d", c.get(Calendar.HOUR_OF_DAY),
					c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND) / 10);
			String date = String.format(Locale.ROOT, "%02d%02d%02d", c.get(Calendar.DAY_OF_MONTH),
					c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) % 100);
			if (!isValid()) {
				return sentence("GPRMC," + time + ",V,,,,,,," + date + ",,,N")
						+ sentence("GPGGA," + time + ",,,,,0,00,,,M,,M,,");
			}
			String position = degrees(latitude, 2, "N", "S") + "," + degrees(longitude, 3, "E", "W");
			String course = Float.isNaN(this.course) ? "" : String.format(Locale.ROOT, "%.1f", this.course);
			return sentence("GPRMC," + time + ",A," + position + ","
					+ String.format(Locale.ROOT, "%.1f", speed * 3600 / 1852.0) + "," + course + "," + date + ",,,A")
					+ sentence("GPGGA," + time + "," + position + ",1,08,"
							+ String.format(Locale.ROOT, "%.1f", horizontalAccuracy / 5) + ",0.0,M,0.0,M,,");
		}

		private static String degrees(double value, int digits, String positive, String negative) {
			double v = Math.abs(value);
			int d = (int) v;
			String format = "%0" + digits + "d%07.4f,%s";
			return String.format(Locale.ROOT, format, d, (v - d) * 60, value < 0 ? negative : positive);
		}

		private static String sentence(String body) {
			int sum = 0;
			for (int i = 0; i < body.length(); i++) {
				sum ^= body.charAt(i);
			}
			return String.format(Locale.ROOT, "$%s*%02X\r\n", body, sum);
		}
	}
}

// Stand-in for JSR-179 javax.microedition.location.Criteria (not served by any registry).
package javax.microedition.location;

/** The wishes a LocationProvider is chosen by: horizontal accuracy in metres, speed and course. */
public class Criteria {

	/** Accuracy wished in metres; 0 means no requirement. */
	int horizontalAccuracy = 0;

	/** The track receiver always gives speed and course, so this never rules it out. */
	boolean speedAndCourseRequired = false;

	public void setHorizontalAccuracy(int accuracy) {
		horizontalAccuracy = accuracy;
	}

	public void setSpeedAndCourseRequired(boolean required) {
		speedAndCourseRequired = required;
	}
}

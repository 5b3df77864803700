/*
 * Wraps a java.util.Calendar to represent a date and time built from the current time, from
 * milliseconds or from a fixed-position timestamp string. It offers field getters, ordering tests,
 * ISO-style output and localised text through Localisation keys. The friendly form says today,
 * yesterday, a number of days ago, or an ordinal day with the month. Day arithmetic works on
 * copies, so an instance changes after creation only through setSecond.
 */
package com.bridato.snc.a.date;

import java.util.Calendar;
import java.util.Date;

import com.bridato.snc.localisation.Localisation;

public class DateValue {
	/**
	 * Starts at the moment of construction; parse and fromMillis overwrite it afterwards.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Indexed by Calendar's zero-based month, so index 0 is the January key.
	 */
	private String[] monthKeys = new String[] { "date.january", "date.february", "date.march", "date.april", "date.may", "date.june", "date.july", "date.august", "date.september", "date.october", "date.november", "date.december" };

	public DateValue() {
		super();
	}

	/**
	 * Reads fixed character positions: year 0-3, month 5-6, day 8-9, hour 11-12, minute 14-15 and
	 * second 17-18, with one separator between fields. A non-numeric field becomes 0, and the
	 * month is shifted down by one for Calendar. A string shorter than 19 characters makes
	 * substring throw, and the result is then a fresh instance at the current time. Milliseconds
	 * keep their value from construction.
	 */
	public static DateValue parse(String value) {
		try {
			DateValue d = new DateValue();
			d.calendar.set(Calendar.YEAR, parseIntOrZero(value.substring(0, 4)));
			d.calendar.set(Calendar.MONTH, parseIntOrZero(value.substring(5, 7)) - 1);
			d.calendar.set(Calendar.DAY_OF_MONTH, parseIntOrZero(value.substring(8, 10)));
			d.calendar.set(Calendar.HOUR_OF_DAY, parseIntOrZero(value.substring(11, 13)));
			d.calendar.set(Calendar.MINUTE, parseIntOrZero(value.substring(14, 16)));
			d.calendar.set(Calendar.SECOND, parseIntOrZero(value.substring(17, 19)));
			return d;
		} catch (Throwable ex) {
			return new DateValue();
		}
	}

	private static int parseIntOrZero(String number) {
		try {
			return Integer.parseInt(number);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public final int getYear() {
		return calendar.get(Calendar.YEAR);
	}

	private int getMonth() {
		return calendar.get(Calendar.MONTH);
	}

	public static DateValue fromMillis(long millis) {
		DateValue result = new DateValue();
		result.calendar.setTime(new Date(millis));
		return result;
	}

	public final int getDay() {
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	public final int getHour() {
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	public final int getMinute() {
		return calendar.get(Calendar.MINUTE);
	}

	public final int getSecond() {
		return calendar.get(Calendar.SECOND);
	}

	public final void setSecond(int second) {
		calendar.set(Calendar.SECOND, second);
	}

	/**
	 * Checks in order. The same calendar day as now gives the today text. If one day later lands
	 * on today, it gives yesterday. A time after the point six days before now gives the days-ago
	 * text, with daysSince as its number. Otherwise the day number picks an ordinal key, so 22
	 * picks date.second and 11 picks date.nth. The year is added only when it differs from the
	 * current year, and trim removes the space an empty year would leave.
	 */
	public final String toFriendlyString() {
		String result;
		if (DateFactory.getToday().isSameDay(this)) {
			result = Localisation.translate("date.today");
		} else if (DateFactory.getToday().isSameDay(plusDays(1))) {
			result = Localisation.translate("date.yesterday");
		} else if (DateFactory.getToday().plusDays(-6).isBefore(this)) {
			result = Localisation.translateFormat("date.daysAgo", new String[] { String.valueOf(daysSince(DateFactory.getToday())) });
		} else {
			String day;
			int d = getDay();
			if (d == 1 || d == 21 || d == 31) {
				day = Localisation.translateFormat("date.first", new String[] { String.valueOf(d) });
			} else if (d == 2 || d == 22) {
				day = Localisation.translateFormat("date.second", new String[] { String.valueOf(d) });
			} else if (d == 3 || d == 23) {
				day = Localisation.translateFormat("date.third", new String[] { String.valueOf(d) });
			} else {
				day = Localisation.translateFormat("date.nth", new String[] { String.valueOf(d) });
			}

			String year;
			if (getYear() == DateFactory.getToday().getYear()) {
				year = "";
			} else {
				year = String.valueOf(getYear());
			}

			result = Localisation.translateFormat("date.friendlyDateFormat", new String[] { day, getMonthName(), year }).trim();
		}
		return result;
	}

	/**
	 * When this day of month is not above today's, the result is the plain difference, so 10 minus
	 * 7 gives 3. A larger day of month means a month boundary lies between them, so a copy of
	 * today is stepped back one day at a time while it is still after this, and the steps are
	 * counted.
	 */
	private int daysSince(DateValue today) {
		int result;
		if (getDay() > today.getDay()) {
			int daysBetween = 0;
			DateValue counting = today.copy();
			while (counting.isAfter(this)) {
				counting = counting.plusDays(-1);
				daysBetween++;
			}
			result = daysBetween;
		} else {
			result = today.getDay() - getDay();
		}
		return result;
	}

	public final boolean isAfter(DateValue date) {
		return calendar.after(date.calendar);
	}

	public final boolean isBefore(DateValue date) {
		return calendar.before(date.calendar);
	}

	/**
	 * Returns a copy shifted by whole 24-hour spans, leaving this instance unchanged.
	 */
	private DateValue plusDays(int days) {
		DateValue newDate = copy();
		// 86400000 ms per day
		newDate.calendar.setTime(new Date(newDate.toMillis() + days * 86400000));
		return newDate;
	}

	/**
	 * Gives the copy its own Calendar set to the same instant, so shifting the copy cannot affect
	 * this date.
	 */
	private DateValue copy() {
		DateValue result = new DateValue();
		result.calendar = Calendar.getInstance();
		result.calendar.setTime(new Date(toMillis()));
		return result;
	}

	private long toMillis() {
		return calendar.getTime().getTime();
	}

	/**
	 * Compares day, month and year only; the time of day is ignored.
	 */
	private boolean isSameDay(DateValue date) {
		return date.getDay() == getDay() && date.getMonth() == getMonth() && date.getYear() == getYear();
	}

	/**
	 * Zero-pads month, day, hour, minute and second to two digits and turns Calendar's zero-based
	 * month into 1 to 12.
	 */
	public final String toIsoString() {
		return "" + getYear() + "-" + pad2(getMonth() + 1) + "-" + pad2(getDay()) + "T" + pad2(getHour()) + ":" + pad2(getMinute()) + ":" + pad2(getSecond()) + "Z";
	}

	private static String pad2(int number) {
		// Adds a leading zero only below 10: 7 becomes "07", while 12 stays "12".
		return new StringBuffer().append(number < 10 ? "0" : "").append(number).toString();
	}

	public boolean equals(Object obj) {
		DateValue that = (DateValue) obj;
		// Equality goes down to the second; milliseconds are not compared, unlike in isAfter and
		// isBefore.
		return that.getDay() == getDay() && that.getMonth() == getMonth() && that.getYear() == getYear() && that.getHour() == getHour() && that.getMinute() == getMinute() && that.getSecond() == getSecond();
	}

	public String toString() {
		return Localisation.translateFormat("date.dateFormatFull", new String[] { String.valueOf(getDay()), String.valueOf(getMonth() + 1), String.valueOf(getYear()), String.valueOf(getHour()), String.valueOf(getMinute()), String.valueOf(getSecond()) });
	}

	public final String getMonthName() {
		return Localisation.translate(monthKeys[getMonth()]);
	}

	/**
	 * Ordinary dates report false; PlaceholderDate overrides this to mark its shared instance.
	 */
	public boolean isPlaceholder() {
		return false;
	}
}

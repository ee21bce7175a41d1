/*
 * Chooses two point values from an expiry date, the previous expiry date and today. It returns
 * null without a previous date. It returns the inputs unchanged when expireDate is within the past
 * year, or when the latest anniversary of expireDate on or before today is not after
 * prevExpireDate. Otherwise the values shift down to 0 and startPoints, or 0 and 0.
 */
package app.area;

import java.util.Calendar;

public class ValidityPeriodCalculator {
	public int[] calculate(FlexDate expireDate, FlexDate prevExpireDate, FlexDate today, int startPoints, int endPoints) {
		if (prevExpireDate == null) {
			return null;
		}
		int[] points = new int[2];
		FlexDate oneYearAgo = today.truncatedCopy();
		oneYearAgo.addField(Calendar.YEAR, -1);
		if (oneYearAgo.compareTo(expireDate) < 0) {
			points[0] = startPoints;
			points[1] = endPoints;
			return points;
		}
		FlexDate expireThisYear = expireDate.truncatedCopy();
		expireThisYear.setYear(today.getYear());
		if (expireThisYear.compareTo(today) > 0) {
			expireThisYear.addField(Calendar.YEAR, -1);
		}
		if (prevExpireDate.compareTo(expireThisYear) >= 0) {
			points[0] = startPoints;
			points[1] = endPoints;
			return points;
		} else if (expireThisYear.isSameDay(expireDate)) {
			points[0] = startPoints;
			points[1] = endPoints;
			return points;
		} else if (oneYearAgo.compareTo(prevExpireDate) < 0 && today.compareTo(expireThisYear) >= 0 && prevExpireDate.compareTo(expireThisYear) <= 0) {
			points[0] = 0;
			points[1] = startPoints;
		} else if (oneYearAgo.compareTo(prevExpireDate) >= 0) {
			FlexDate tmpCal = expireThisYear.truncatedCopy();
			int counter = 0;
			// Counts how many of the latest anniversary and the one a year before it fall after
			// both dates: one gives {0, startPoints}, and two or none leave {0, 0}.
			for (int i = 0; i < 2; i++) {
				tmpCal.addField(Calendar.YEAR, -1 * i);
				if (prevExpireDate.compareTo(tmpCal) < 0 && expireDate.compareTo(tmpCal) < 0) {
					counter++;
				}
			}
			if (counter == 1) {
				points[0] = 0;
				points[1] = startPoints;
			} else if (counter == 2) {
				points[0] = 0;
				points[1] = 0;
			}
		}
		return points;
	}
}

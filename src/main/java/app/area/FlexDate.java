/*
 * Extends Date with parsing of several fixed timestamp layouts, and does field changes and reads
 * through Calendar and SimpleDateFormat, so results follow the default time zone and locale. The
 * string constructor picks a pattern from the exact shape of the input and parses it strictly. The
 * overridden getters and setters use calendar-style values: months run 1 to 12 and years are full
 * years. clone, truncatedCopy and isSameDay work on copies made with the Date constructor, so they
 * leave the receiver unchanged.
 */
package app.area;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FlexDate extends Date {
	public FlexDate() {
	}
	
	/**
	 * Each regex fixes the digit counts and separators. Any other shape throws
	 * IllegalArgumentException, and a null source fails in matches. Leniency is off, so a value of
	 * the right shape with an impossible field, such as month 13, raises ParseException, which is
	 * rethrown as IllegalArgumentException.
	 */
	public FlexDate(String source) {
		super();
		SimpleDateFormat f = new SimpleDateFormat();
		f.setLenient(false);
		Date date = null;
		try {
			if (source.matches("^[0-9]{4}\\-[0-9]{2}\\-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}$")) {
				f.applyPattern("yyyy-MM-dd HH:mm:ss");
				date = f.parse(source);
			} else if (source.matches("^[0-9]{4}\\/[0-9]{2}\\/[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}$")) {
				f.applyPattern("yyyy/MM/dd HH:mm:ss");
				date = f.parse(source);
			} else if (source.matches("^[0-9]{14}$")) {
				f.applyPattern("yyyyMMddHHmmss");
				date = f.parse(source);
			} else if (source.matches("^[0-9]{12}$")) {
				f.applyPattern("yyyyMMddHHmm");
				date = f.parse(source);
			} else if (source.matches("^[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}$")) {
				f.applyPattern("yyyy-MM-dd");
				date = f.parse(source);
			} else if (source.matches("^[0-9]{4}\\/[0-9]{2}\\/[0-9]{2}$")) {
				f.applyPattern("yyyy/MM/dd");
				date = f.parse(source);
			} else if (source.matches("^[0-9]{4}\\/[0-9]{2}\\/[0-9]{2}$")) {
				f.applyPattern("yyyy/MM/dd");
				date = f.parse(source);
			} else if (source.matches("^[0-9]{8}$")) {
				f.applyPattern("yyyyMMdd");
				date = f.parse(source);
			} else if (source.matches("^[0-9]{10}$")) {
				// Ten digits are read with a two-digit year, which SimpleDateFormat places within
				// 80 years before and 20 years after the current time.
				f.applyPattern("yyMMddHHmm");
				date = f.parse(source);
			} else if (source.matches("^[0-9]{6}$")) {
				f.applyPattern("yyMMdd");
				date = f.parse(source);
			} else {
				throw new IllegalArgumentException("Invalid source=" + source);
			}
			// Replaces the current time that super() set.
			this.setTime(date.getTime());
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid source=" + source);
		}
	}
	
	public FlexDate(Date date) {
		super();
		this.setTime(date.getTime());
	}
	
	/**
	 * Calendar.add carries into larger fields, so adding 1 to MINUTE at minute 59 moves into the
	 * next hour.
	 */
	public void addField(int field, int amount) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(this);
		cal.add(field, amount);
		this.setTime(cal.getTimeInMillis());
	}
	
	public FlexDate truncatedCopy() {
		FlexDate fd = (FlexDate)this.clone();
		fd.truncateToDay();
		return fd;
	}
	
	/**
	 * Both sides are truncated to local midnight before comparing, so any two times on the same
	 * local calendar day are equal.
	 */
	public boolean isSameDay(Date date) {
		FlexDate base = new FlexDate(this);
		base.truncateToDay();
		FlexDate target = new FlexDate(date);
		target.truncateToDay();
		return base.equals(target);
	}
	
	public Object clone() {
		return new FlexDate(this);
	}
	
	public void truncateToDay() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(this);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		this.setTime(cal.getTimeInMillis());
	}
	
	@SuppressWarnings("deprecation")
	public void setDayOfMonth(int dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(this);
		cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		super.setTime(cal.getTimeInMillis());
	}
	
	public String format(String pattern) {
		SimpleDateFormat f2 = new SimpleDateFormat(pattern);
		return f2.format(this);
	}
	
	@SuppressWarnings("deprecation")
	public int getDay() {
		// Pattern u gives 1 for Monday up to 7 for Sunday. Taking % 7 turns Sunday into 0,
		// matching Date's 0 = Sunday to 6 = Saturday numbering.
		return Integer.parseInt(this.format("u")) % 7;
	}
	
	@SuppressWarnings("deprecation")
	public int getMinutes() {
		return Integer.parseInt(this.format("mm"));
	}
	
	@SuppressWarnings("deprecation")
	public int getMonth() {
		// Returns 1 to 12, not Date's 0-based month. setMonth takes the same range and subtracts 1
		// for Calendar.
		return Integer.parseInt(this.format("MM"));
	}
	
	@SuppressWarnings("deprecation")
	public int getSeconds() {
		return Integer.parseInt(this.format("ss"));
	}
	
	@SuppressWarnings("deprecation")
	public int getYear() {
		// Returns the full year, not Date's year minus 1900.
		return Integer.parseInt(this.format("yyyy"));
	}
	
	@SuppressWarnings("deprecation")
	public void setMinutes(int minutes) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(this);
		cal.set(Calendar.MINUTE, minutes);
		super.setTime(cal.getTimeInMillis());
	}
	
	@SuppressWarnings("deprecation")
	public void setMonth(int month) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(this);
		cal.set(Calendar.MONTH, month - 1);
		super.setTime(cal.getTimeInMillis());
	}
	
	@SuppressWarnings("deprecation")
	public void setSeconds(int seconds) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(this);
		cal.set(Calendar.SECOND, seconds);
		super.setTime(cal.getTimeInMillis());
	}
	
	@SuppressWarnings("deprecation")
	public void setYear(int year) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(this);
		cal.set(Calendar.YEAR, year);
		super.setTime(cal.getTimeInMillis());
	}
	
	/**
	 * Uses the same layout as the first pattern the string constructor accepts, so the output
	 * parses back at second precision.
	 */
	public String toString() {
		return this.format("yyyy-MM-dd HH:mm:ss");
	}
}

/*
 * Stand-in for the "datetime" picker library's datetime.DateTime (the library is not
 * available). The date and time picked in timepicker.TimePicker, as a point in time.
 */
package datetime;

public class DateTime {

	private final long timeInMillis;

	public DateTime(long timeInMillis) {
		this.timeInMillis = timeInMillis;
	}

	/** 自 1970-01-01 UTC 起的毫秒数 */
	public long getTimeInMillis() {
		return timeInMillis;
	}
}

/*
 * Stand-in for the "datetime" picker library's datetime.util.StringUtil (the library is not
 * available).
 */
package datetime.util;

public class StringUtil {

	/** null 或空串 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}

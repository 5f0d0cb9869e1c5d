package sg.peltetia.soshiok_android.utility;

import java.util.Locale;

/**
 * Matching used by the alphabet indexes of the sectioned lists: whether value holds keyword,
 * ignoring case. For the indexes both are one character, e.g. match("b", "B") is true.
 */
public class StringMatcher {

	public static boolean match(String value, String keyword) {
		if (value == null || keyword == null) {
			return false;
		}
		if (keyword.length() > value.length()) {
			return false;
		}
		return value.toUpperCase(Locale.US).contains(keyword.toUpperCase(Locale.US));
	}
}

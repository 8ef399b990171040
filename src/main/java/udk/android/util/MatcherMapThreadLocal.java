package udk.android.util;

import java.util.HashMap;

/**
 * Gives each thread its own map from a pattern string to a spare Matcher (see RegexUtil).
 */
public class MatcherMapThreadLocal extends ThreadLocal {

	@Override
	protected Object initialValue() {
		return new HashMap();
	}
}

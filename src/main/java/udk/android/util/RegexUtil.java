/*
 * Regex helpers that reuse matchers per thread. getMatcher hands out a cached Matcher for a
 * pattern string and compiles one only on a miss. recycleMatcher puts the matcher back under that
 * pattern string. Every string-pattern method follows get, use, recycle, so a matcher sits in the
 * map only while no caller holds it. The Pattern overloads bypass the cache. Searches return null
 * rather than an empty result when nothing matches.
 */
package udk.android.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import udk.android.code.KeepName;

@KeepName
public class RegexUtil implements Serializable {



	//	------------
	//	Static Fiedl and Serial version ID
	//	------------

	private static final long serialVersionUID = -6849358413016619132L;

	public static final String WHITESPACE = "\\s";
	public static final String AMP = "&";
	public static final String ESCAPED_AMP = "&amp;";

	/**
	 * Captures the leading run of non-whitespace: "ab cd" gives "ab", and text that starts with a
	 * space gives an empty string. Because . does not cross line breaks, input with a newline
	 * fails under matches() and yields null.
	 */
	private static final String FIRSTWORD = "^([^\\s]*).*$";

	/**
	 * Each thread gets its own pattern-to-matcher map, because a Matcher carries per-search state.
	 */
	private final static ThreadLocal THREAD_LOCAL_MATCHER_MAP = new MatcherMapThreadLocal();


	//	-------------
	//	Static Method
	//	-------------

	public static String findFirst(String source, String regexp, int group) {

		final Matcher matcher = getMatcher(regexp, source);
		final String result;

		// A group of zero or less returns the whole match. A group beyond the pattern's count
		// throws IndexOutOfBoundsException before the matcher is recycled.
		if (matcher.find())
			if (group <= 0)
				result = matcher.group();
			else
				result = matcher.group(group);
		else
			result = null;

		recycleMatcher(matcher);

		return result;
	}

	public static String[] match(String source, String regexp) {

		final Matcher matcher = getMatcher(regexp, source);

		final List<String> founds = new ArrayList<String>();
		while (matcher.find())
			founds.add(matcher.group());

		recycleMatcher(matcher);

		// Returns null, not an empty array, when nothing is found.
		return AssignChecker.isEmpty(founds) ? null : founds.toArray(new String[] {});
	}



	/**
	 * Uses the given Pattern directly, so nothing is cached or recycled.
	 */
	public static String findFirst(String source, Pattern pattern, int group) {

		final Matcher matcher = pattern.matcher(source);

		if (matcher.find())
			if (group <= 0)
				return matcher.group();
			else
				return matcher.group(group);
		else
			return null;
	}

	public static String[] match(String source, Pattern pattern) {

		final Matcher matcher = pattern.matcher(source);

		final List<String> founds = new ArrayList<String>();
		while (matcher.find())
			founds.add(matcher.group());

		return AssignChecker.isEmpty(founds) ? null : founds.toArray(new String[] {});
	}



	public static String findParameterValue(String url, String key) {

		// The key goes into the regex raw, so any metacharacters in it act as syntax. The key must
		// start the string or follow &, so key "b" does not match "ab=1". The lazy .+? stops at
		// the next & or the end: "a=1&b=2" with key "b" gives "2". Because .+? needs at least one
		// character, an empty value swallows the text up to the next & or the end.
		return findFirst(url, "(^|\\" + AMP + ")(" + key + "=)(.+?)($|\\" + AMP + ")", 3);
	}

	public static String findParameterValueFormURL(String url, String key) {

		// Also accepts the key right after ?, so "x?b=2" with key "b" gives "2".
		return findFirst(url, "(^|\\" + AMP + "|\\?)(" + key + "=)(.+?)($|\\" + AMP + ")", 3);
	}



	public static String getFirstWord(final String source) {

		final Matcher matcher = getMatcher(FIRSTWORD, source);
		final String result;
		if ((null != matcher) && matcher.matches())
			result = matcher.group(1);
		else
			result = null;

		recycleMatcher(matcher);

		return result;
	}


	/**
	 * A null pattern throws IllegalArgumentException. A null input is passed straight to the
	 * matcher.
	 */
	public static Matcher getMatcher(String aParamPattern, CharSequence aParamSequence) {

		if (null == aParamPattern)
			throw new IllegalArgumentException("String 'pattern' must not be null");

		final Map regexMap = (Map) THREAD_LOCAL_MATCHER_MAP.get();

		Matcher retMatcher = (Matcher) regexMap.get(aParamPattern);

		if (retMatcher == null)
			retMatcher = Pattern.compile(aParamPattern).matcher(aParamSequence);
		else {
			// Clears the cache slot before handing the matcher out, so a nested call for the same
			// pattern compiles a separate matcher instead of sharing this one.
			regexMap.put(aParamPattern, null);
			retMatcher.reset(aParamSequence);
		}
		return retMatcher;
	}

	public static void main(String[] args) {
	}

	public static boolean matches(final String aParamPattern, CharSequence aParamSequence) {

		Matcher matcher = getMatcher(aParamPattern, aParamSequence);

		boolean matched = matcher.matches();

		recycleMatcher(matcher);

		return matched;
	}



	public static void recycleMatcher(Matcher paramMatcher) {

		final Map regexMap = (Map) THREAD_LOCAL_MATCHER_MAP.get();
		final String pattern = paramMatcher.pattern().pattern();

		// Replaces whatever matcher is already cached for this pattern. Recycling a matcher that a
		// caller still uses would let two callers share it.
		regexMap.put(pattern, paramMatcher);
	}


	public static String replaceAll(final String aParamPattern, CharSequence aParamSequence, String replacement) {

		Matcher mat = RegexUtil.getMatcher(aParamPattern, aParamSequence);

		String ret = mat.replaceAll(replacement);

		recycleMatcher(mat);

		return ret;
	}


	public static String replaceFirst(final String aParamPattern, CharSequence aParamSequence, String replacement) {

		Matcher mat = RegexUtil.getMatcher(aParamPattern, aParamSequence);

		String ret = mat.replaceFirst(replacement);

		recycleMatcher(mat);

		return ret;
	}


	public static String[] split(final String aParamPattern, CharSequence aParamSequence) {

		Matcher mat = RegexUtil.getMatcher(aParamPattern, aParamSequence);

		// Splits with the compiled Pattern. The matcher is fetched only to reach that Pattern.
		String ret[] = mat.pattern().split(aParamSequence);

		recycleMatcher(mat);

		return ret;
	}

	/**
	 * Source comes first and the regex second, the reverse of matches(). The whole source must
	 * match.
	 */
	@KeepName
	public static boolean testEquals(/* source */String aParamSequence, /* regexp */String aParamPattern) {

		final Matcher mat = RegexUtil.getMatcher(aParamPattern, aParamSequence);

		final boolean ret = mat.matches();

		recycleMatcher(mat);

		return ret;
	}


	/**
	 * Succeeds if the regex matches anywhere in the source, unlike testEquals.
	 */
	@KeepName
	public static boolean testInclude(/* source */String aParamSequence, /* regexp */String aParamPattern) {

		final Matcher mat = RegexUtil.getMatcher(aParamPattern, aParamSequence);

		final boolean ret = mat.find();

		recycleMatcher(mat);

		return ret;
	}



}

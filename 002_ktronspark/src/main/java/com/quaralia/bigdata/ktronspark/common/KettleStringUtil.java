/*
 * Expands ${name} and %%name%% references in text from a map in one left-to-right regex pass;
 * names the map lacks stay as written.
 */
package com.quaralia.bigdata.ktronspark.common;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KettleStringUtil {

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}|%%([^%]+)%%");

	/**
	 * 替换文本中的 ${变量} 与 %%变量%%；map 中没有的变量保持原样
	 */
	public static String environmentSubstitute(String text, Map<String, String> properties) {
		// text must not be null, because matcher() rejects null.
		Matcher matcher = VARIABLE.matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			// Group 1 holds a ${} name and group 2 a %% name; exactly one of them is set per
			// match.
			String name = null != matcher.group(1) ? matcher.group(1) : matcher.group(2);
			String value = properties.get(name);
			// quoteReplacement keeps $ and \ in values literal. For example, "${A}/%%B%%" with A=x
			// and no B gives "x/%%B%%".
			matcher.appendReplacement(result, Matcher.quoteReplacement(null == value ? matcher.group() : value));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}

/*
 * Resolves named string variables from one map shared by all steps. `environmentSubstitute` passes
 * text and that same map to `KettleStringUtil`.
 */
package com.quaralia.bigdata.ktronspark.common;

import java.util.Map;
import java.util.Set;

public class VariableHelper {

	private Map<String, String> properties;

	public VariableHelper(Map<String, String> properties) {
		this.properties = properties;
	}

	/**
	 * The default applies when the key is absent or mapped to null, e.g. with {`x`:`1`},
	 * `getVariable("y","d")` gives `d`.
	 */
	public String getVariable(String variableName, String defaultValue) {
		String value = properties.get(variableName);
		if (null == value) {
			return defaultValue;
		}

		return value;
	}

	public String getVariable(String variableName) {
		return properties.get(variableName);
	}

	public String[] listVariables() {
		Set<String> keySet = properties.keySet();
		return keySet.toArray(new String[0]);
	}

	public String environmentSubstitute(String text) {
		// Null and empty text come back unchanged without calling the substitution.
		if (null == text || text.length() == 0) {
			return text;
		}

		return KettleStringUtil.environmentSubstitute(text, properties);
	}

	public String[] environmentSubstitute(String[] texts) {
		// A null array throws; null elements pass through as null.
		int len = texts.length;
		String[] retval = new String[len];
		for (int i = 0; i < len; i++) {
			retval[i] = environmentSubstitute(texts[i]);
		}
		return retval;
	}

	Map<String, String> getProperties() {
		return properties;
	}

}

/*
 * Holds one hop of a transformation, linking a source step name to a target step name, with the
 * enabled flag kept as the raw Y/N text.
 */
package com.quaralia.bigdata.ktronspark.meta;

/**
 * 步骤之间的连线（hop）
 */
public class HopMeta {

	private String from;

	private String to;

	/**
	 * ktr 中的 Y/N
	 */
	private String enabled;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getEnabled() {
		return enabled;
	}

	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}
}

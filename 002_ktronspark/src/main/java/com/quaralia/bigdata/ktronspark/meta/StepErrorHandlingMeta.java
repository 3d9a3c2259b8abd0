/*
 * Records one error link: the step whose failing rows are diverted, the step that receives them,
 * and whether the link is on.
 */
package com.quaralia.bigdata.ktronspark.meta;

/**
 * 步骤的错误处理连线：源步骤的错误数据交给目标步骤
 */
public class StepErrorHandlingMeta {

	private String sourceStep;

	private String targetStep;

	/**
	 * A real boolean here, unlike the Y/N text that HopMeta keeps.
	 */
	private boolean enabled;

	public String getSourceStep() {
		return sourceStep;
	}

	public void setSourceStep(String sourceStep) {
		this.sourceStep = sourceStep;
	}

	public String getTargetStep() {
		return targetStep;
	}

	public void setTargetStep(String targetStep) {
		this.targetStep = targetStep;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}

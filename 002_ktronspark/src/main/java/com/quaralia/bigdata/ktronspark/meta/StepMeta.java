/*
 * Pairs a step's name, ktr type and description with the IStep instance that carries out that
 * step.
 */
package com.quaralia.bigdata.ktronspark.meta;

import com.quaralia.bigdata.ktronspark.step.IStep;

/**
 * 一个步骤的定义及其执行对象
 */
public class StepMeta {

	private String name;

	private String type;

	private String description;

	/**
	 * Set separately from the XML fields; null until setStep is called.
	 */
	private IStep step;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public IStep getStep() {
		return step;
	}

	public void setStep(IStep step) {
		this.step = step;
	}
}

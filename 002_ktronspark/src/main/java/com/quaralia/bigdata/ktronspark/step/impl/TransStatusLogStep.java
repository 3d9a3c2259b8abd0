/*
 * Maps a TransStatusLog ktr step to the transStatusLog call, with only the parent step as input.
 * It reads nothing from its XML node, so resolveXML is empty.
 */
package com.quaralia.bigdata.ktronspark.step.impl;

import com.quaralia.bigdata.ktronspark.step.AbstractStep;
import com.quaralia.bigdata.ktronspark.step.common.StepType;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * 状态增量日志转换
 */
@StepType("TransStatusLog")
public class TransStatusLogStep extends AbstractStep {

	@Override
	public String getEIAnalyseStep() {
		return "transStatusLog";
	}

	@Override
	public void getParam(Map<String, String> params) {
		params.put("inputds", getParentstepguid());
	}

	@Override
	public void resolveXML(Node node) {
	}

	@Override
	public String callBack() {
		return null;
	}

}

/*
 * Forwards five comparison settings, read one tag each from the step's XML, to a replace job.
 * getParam puts the parent step's id under inputds and the settings, unchanged, into one JSON
 * string. This class is not among those StepContainer.init registers.
 */
package com.quaralia.bigdata.ktronspark.step.impl;

import com.quaralia.bigdata.ktronspark.step.AbstractStep;
import com.quaralia.bigdata.ktronspark.step.common.JsonParam;
import com.quaralia.bigdata.ktronspark.step.common.StepType;
import com.quaralia.bigdata.ktronspark.util.XmlHelper;

import java.util.Map;

import org.w3c.dom.Node;

@StepType("ColumnUnit")
public class FieldCompareStep extends AbstractStep {
	private String compareField1;
	private String compareField2;
	/**
	 * compareResultType and compareResultTypeCustom are both always sent. Nothing here decides
	 * which one applies or checks that they agree.
	 */
	private String compareResultType;
	private String compareResultTypeCustom;
	private String compareResultTargetField;
	
	@Override
	public String getEIAnalyseStep() {
		return "replace";
	}

	// inputds: 待转换数据集
	// compareField1: 对比字段
	// compareField2: 被对比字段
	// compareResultType: 结果类型
	// compareResultTypeCustom: 自定义
	// compareResultTargetField: 目标字段
	@Override
	public void getParam(Map<String, String> params) {
		params.put("inputds", getParentstepguid());
		JsonParam jsonParam = new JsonParam();
		jsonParam.add("compareField1", compareField1);
		jsonParam.add("compareField2", compareField2);
		jsonParam.add("compareResultType", compareResultType);
		jsonParam.add("compareResultTypeCustom", compareResultTypeCustom);
		jsonParam.add("compareResultTargetField", compareResultTargetField);
		
		// Settings whose tags were absent may be null. fastjson then leaves those keys out of the
		// JSON instead of writing null, so the job sees them as missing.
		params.put(jsonParam.getParamName(), jsonParam.getParamsString());
	}

	@Override
	public void resolveXML(Node node) {
		// Each setting is read directly under the step node, with no nesting, trimming or
		// validation of the text.
		compareField1 = XmlHelper.getTagValue(node, "compareField1");
		compareField2 = XmlHelper.getTagValue(node, "compareField2");
		compareResultType = XmlHelper.getTagValue(node, "compareResultType");
		compareResultTypeCustom = XmlHelper.getTagValue(node, "compareResultTypeCustom");
		compareResultTargetField = XmlHelper.getTagValue(node, "compareResultTargetField");
	}

	@Override
	public String callBack() {
		return null;
	}

}

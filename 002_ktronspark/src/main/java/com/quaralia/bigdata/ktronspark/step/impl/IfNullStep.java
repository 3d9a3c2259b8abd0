/*
 * Converts an IfNull ktr step into parameters for the emptyFill operation. resolveXML collects
 * each field name with its replacement value, and getParam sends them as one JSON array with
 * getParentstepguid() as the input data set.
 */
package com.quaralia.bigdata.ktronspark.step.impl;

import com.alibaba.fastjson.JSON;
import com.quaralia.bigdata.ktronspark.step.AbstractStep;
import com.quaralia.bigdata.ktronspark.step.common.StepType;
import com.quaralia.bigdata.ktronspark.util.XmlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * 空值替换：字段为空时填入指定值
 */
@StepType("IfNull")
public class IfNullStep extends AbstractStep {

	/**
	 * 每个字段：columnid 为字段名，replacevalue 为替换值
	 */
	private List<Map<String, String>> fills = new ArrayList<>();

	@Override
	public String getEIAnalyseStep() {
		return "emptyFill";
	}

	@Override
	public void getParam(Map<String, String> params) {
		params.put("inputds", getParentstepguid());
		params.put("emptyfilljson", JSON.toJSONString(fills));
	}

	@Override
	public void resolveXML(Node node) {
		// Fields come only from the direct children fields/field. A step without a fields element
		// yields an empty list, which is sent as "[]".
		List<Node> fieldNodes = XmlHelper.getSubNodesByTagName(node, "fields", "field");
		for (Node fieldNode : fieldNodes) {
			// Each entry is a fresh map, so a duplicate field name gives two entries instead of
			// overwriting the first.
			Map<String, String> fill = new HashMap<>();
			fill.put("columnid", XmlHelper.getTagValue(fieldNode, "name"));
			fill.put("replacevalue", XmlHelper.getTagValue(fieldNode, "value"));
			fills.add(fill);
		}
	}

	@Override
	public String callBack() {
		return null;
	}

}

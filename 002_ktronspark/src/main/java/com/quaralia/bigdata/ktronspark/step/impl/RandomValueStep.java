/*
 * Converts a RandomValue ktr step into a generateRandomValue call. Each listed field becomes a
 * {columnid: name} object in the randomcolumnsjson array, applied to the parent step's data.
 */
package com.quaralia.bigdata.ktronspark.step.impl;

import com.alibaba.fastjson.JSON;
import com.quaralia.bigdata.ktronspark.step.AbstractStep;
import com.quaralia.bigdata.ktronspark.step.common.StepType;
import com.quaralia.bigdata.ktronspark.util.XmlHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * 生成随机数：给列出的字段赋随机值
 */
@StepType("RandomValue")
public class RandomValueStep extends AbstractStep {

	private List<Map<String, String>> columns = new ArrayList<>();

	@Override
	public String getEIAnalyseStep() {
		return "generateRandomValue";
	}

	@Override
	public void getParam(Map<String, String> params) {
		params.put("inputds", getParentstepguid());
		params.put("randomcolumnsjson", JSON.toJSONString(columns));
	}

	@Override
	public void resolveXML(Node node) {
		List<Node> fieldNodes = XmlHelper.getSubNodesByTagName(node, "fields", "field");
		for (Node fieldNode : fieldNodes) {
			// singletonMap gives an immutable one-key map, so fields a and b serialize as
			// [{"columnid":"a"},{"columnid":"b"}].
			columns.add(Collections.singletonMap("columnid", XmlHelper.getTagValue(fieldNode, "name")));
		}
	}

	@Override
	public String callBack() {
		return null;
	}

}

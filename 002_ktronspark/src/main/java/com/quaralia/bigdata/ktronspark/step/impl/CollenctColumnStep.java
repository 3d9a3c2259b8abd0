/*
 * Forwards seven scalar settings and a list of field names, all read from the step's XML, to a
 * replace job. getParam puts the parent step's id under inputds and every setting, unchanged, into
 * one JSON string. This class is not among those StepContainer.init registers.
 */
package com.quaralia.bigdata.ktronspark.step.impl;

import com.quaralia.bigdata.ktronspark.step.AbstractStep;
import com.quaralia.bigdata.ktronspark.step.common.JsonParam;
import com.quaralia.bigdata.ktronspark.step.common.StepType;
import com.quaralia.bigdata.ktronspark.util.XmlHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

@StepType("CollenctColumn")
public class CollenctColumnStep extends AbstractStep {
	/**
	 * Each setting holds whatever XmlHelper.getTagValue returned for its tag. No checks or
	 * conversions are applied, so numeric indexes travel as strings.
	 */
	private String collectType;
	private String collectionStartIndex;
	private String collectionEndIndex;
	private String collectionSplitStartStr;
	private String collectionSplitType;
	private String collectionSplitEndStr;
	private String collectionTargetField;
	/**
	 * Filled from names/name nodes and never cleared, so parsing twice appends duplicates.
	 */
	private List<String> fields = new ArrayList<>();

	@Override
	public String getEIAnalyseStep() {
		return "replace";
	}

	// inputds: 待转换数据集
	// collectType: 合并方式
	// collectionTargetField: 目标字段
	// fields: 需要合并的字段
	@Override
	public void getParam(Map<String, String> params) {
		params.put("inputds", getParentstepguid());
		JsonParam jsonParam = new JsonParam();
		jsonParam.add("collectType", collectType);
		jsonParam.add("collectionStartIndex", collectionStartIndex);
		jsonParam.add("collectionEndIndex", collectionEndIndex);
		jsonParam.add("collectionSplitStartStr", collectionSplitStartStr);
		jsonParam.add("collectionSplitType", collectionSplitType);
		jsonParam.add("collectionSplitEndStr", collectionSplitEndStr);
		jsonParam.add("collectionTargetField", collectionTargetField);
		// fields is added as a List, so fastjson writes it as a real JSON array such as ["a","b"].
		// Other steps instead send a comma-joined string.
		jsonParam.add("fields", fields);
		// Null settings are omitted from the JSON, because fastjson skips null map values by
		// default.
		params.put(jsonParam.getParamName(), jsonParam.getParamsString());
	}

	@Override
	public void resolveXML(Node node) {
		collectType = XmlHelper.getTagValue(node, "collectType");
		collectionStartIndex = XmlHelper.getTagValue(node, "collectionStartIndex");
		collectionEndIndex = XmlHelper.getTagValue(node, "collectionEndIndex");
		collectionSplitStartStr = XmlHelper.getTagValue(node, "collectionSplitStartStr");
		collectionSplitType = XmlHelper.getTagValue(node, "collectionSplitType");
		collectionSplitEndStr = XmlHelper.getTagValue(node, "collectionSplitEndStr");
		collectionTargetField = XmlHelper.getTagValue(node, "collectionTargetField");

		List<Node> fieldnodes = XmlHelper.getSubNodesByTagName(node, "names", "name");
		for (Node fieldnode : fieldnodes) {
			fields.add(XmlHelper.getTagValue(fieldnode, "name"));
		}
	}

	@Override
	public String callBack() {
		return null;
	}

}

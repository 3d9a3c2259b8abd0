/*
 * Converts a ReplaceString ktr step into a replace call. Each field node adds its stream field
 * name to fields and one replacement object to replacements, so the two lists stay parallel by
 * index.
 */
package com.quaralia.bigdata.ktronspark.step.impl;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.bigdata.ktronspark.step.AbstractStep;
import com.quaralia.bigdata.ktronspark.step.common.JsonParam;
import com.quaralia.bigdata.ktronspark.step.common.StepType;
import com.quaralia.bigdata.ktronspark.util.XmlHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * 字符串替换：把字段中的字符串替换为另一个字符串
 */
@StepType("ReplaceString")
public class ReplaceStringStep extends AbstractStep {

	private List<String> fields = new ArrayList<>();

	/**
	 * 每个替换：changeFileds 为被替换的字符串，changeResult 为替换成的字符串
	 */
	private List<JSONObject> replacements = new ArrayList<>();

	@Override
	public String getEIAnalyseStep() {
		return "replace";
	}

	@Override
	public void getParam(Map<String, String> params) {
		params.put("inputds", getParentstepguid());
		JsonParam jsonParam = new JsonParam();
		// Field names go as one comma-joined string while replacements go as a list of objects.
		// For example, fields x and y are sent as "x,y" beside [r1, r2].
		jsonParam.add("fields", String.join(",", fields));
		jsonParam.add("replacements", replacements);
		params.put(jsonParam.getParamName(), jsonParam.getParamsString());
	}

	@Override
	public void resolveXML(Node node) {
		List<Node> fieldNodes = XmlHelper.getSubNodesByTagName(node, "fields", "field");
		for (Node fieldNode : fieldNodes) {
			fields.add(XmlHelper.getTagValue(fieldNode, "in_stream_name"));
			JSONObject replacement = new JSONObject();
			// changeFileds is a one-element list holding the search string, such as ["ab"];
			// changeResult is the plain replacement text.
			replacement.put("changeFileds", Collections.singletonList(XmlHelper.getTagValue(fieldNode, "replace_string")));
			replacement.put("changeResult", XmlHelper.getTagValue(fieldNode, "replace_by_string"));
			replacements.add(replacement);
		}
	}

	@Override
	public String callBack() {
		return null;
	}

}

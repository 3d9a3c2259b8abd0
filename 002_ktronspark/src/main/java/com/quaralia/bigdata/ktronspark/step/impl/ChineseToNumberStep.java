/*
 * Configures a caseConversion job of type chinese2number. resolveXML collects field names from the
 * name tag of each fields/field node. getParam emits the parent step's id as inputds, plus a JSON
 * string holding the type and the comma-joined field names.
 */
package com.quaralia.bigdata.ktronspark.step.impl;

import com.quaralia.bigdata.ktronspark.step.AbstractStep;
import com.quaralia.bigdata.ktronspark.step.common.JsonParam;
import com.quaralia.bigdata.ktronspark.step.common.StepType;
import com.quaralia.bigdata.ktronspark.util.ConversionType;
import com.quaralia.bigdata.ktronspark.util.XmlHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * 汉字转数字
 */
@StepType("ChineseToNumber")
public class ChineseToNumberStep extends AbstractStep {
	/**
	 * Filled only by resolveXML and never cleared, so a second parse appends duplicates.
	 */
	private List<String> fields = new ArrayList<>();

	@Override
	public String getEIAnalyseStep() {
		return "caseConversion";
	}

	@Override
	public void getParam(Map<String, String> params) {
		params.put("inputds", getParentstepguid());

		JsonParam jsonParam = new JsonParam();
		// For example, fields a and b give "fields":"a,b". An empty list gives an empty string.
		params.put(jsonParam.getParamName(),
				jsonParam.add("type", ConversionType.CaseConversionType.chinese2number.getValue())
						.add("fields", String.join(",", fields)).getParamsString());
	}

	@Override
	public void resolveXML(Node node) {
		List<Node> fieldNodes = XmlHelper.getNodesByTagName(XmlHelper.getNodeByTagName(node, "fields"), "field");
		for (Node fieldNode : fieldNodes) {
			fields.add(XmlHelper.getTagValue(fieldNode, "name"));
		}
	}

	@Override
	public String callBack() {
		return null;
	}

}

/*
 * Converts a NumberToChinese ktr step into a caseConversion call of type number2chinese over the
 * fields listed in the step.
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
 * 数字转汉字
 */
@StepType("NumberToChinese")
public class NumberToChineseStep extends AbstractStep {

	private List<String> fields = new ArrayList<>();

	@Override
	public String getEIAnalyseStep() {
		return "caseConversion";
	}

	@Override
	public void getParam(Map<String, String> params) {
		params.put("inputds", getParentstepguid());

		JsonParam jsonParam = new JsonParam();
		// Fields travel as one comma-joined string: [a, b] becomes "a,b", an empty list gives "",
		// and a null name joins as the text null.
		params.put(jsonParam.getParamName(),
				jsonParam.add("type", ConversionType.CaseConversionType.number2chinese.getValue())
						.add("fields", String.join(",", fields)).getParamsString());
	}

	@Override
	public void resolveXML(Node node) {
		// The same lookup as getSubNodesByTagName: the direct child fields, then its field
		// children. A missing fields element gives no fields.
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

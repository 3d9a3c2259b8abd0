/*
 * Converts a RegularExpression ktr step into an errorDataSort call with condition type regular.
 * resolveXML pairs each field name with its pattern, and getParam hands the list to JsonParam with
 * the parent step as input.
 */
package com.quaralia.bigdata.ktronspark.step.impl;

import com.quaralia.bigdata.ktronspark.step.AbstractStep;
import com.quaralia.bigdata.ktronspark.step.common.JsonParam;
import com.quaralia.bigdata.ktronspark.step.common.StepType;
import com.quaralia.bigdata.ktronspark.util.ConversionType;
import com.quaralia.bigdata.ktronspark.util.XmlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * 正则校验：字段不匹配正则（或为空）的数据分到错误输出
 */
@StepType("RegularExpression")
public class RegularExpressionStep extends AbstractStep {

	/**
	 * 每个字段：field 为字段名，regular 为正则表达式
	 */
	private List<Map<String, String>> conditions = new ArrayList<>();

	@Override
	public String getEIAnalyseStep() {
		return "errorDataSort";
	}

	@Override
	public void getParam(Map<String, String> params) {
		params.put("inputds", getParentstepguid());

		JsonParam jsonParam = new JsonParam();
		// This is the same errorDataSort call as in IsNullStep; only the type value (3 instead of
		// 2) and the shape of the conditions differ.
		params.put(jsonParam.getParamName(),
				jsonParam.add("type", ConversionType.ErrorDataConditionType.regular.getValue())
						.addString("conditions", this.conditions).getParamsString());
	}

	@Override
	public void resolveXML(Node node) {
		List<Node> fieldNodes = XmlHelper.getSubNodesByTagName(node, "fields", "field");
		for (Node fieldNode : fieldNodes) {
			// Each entry is keyed field and regular. A field without a regular element stores null
			// under regular.
			Map<String, String> condition = new HashMap<>();
			condition.put("field", XmlHelper.getTagValue(fieldNode, "name"));
			condition.put("regular", XmlHelper.getTagValue(fieldNode, "regular"));
			conditions.add(condition);
		}
	}

	@Override
	public String callBack() {
		return null;
	}

}

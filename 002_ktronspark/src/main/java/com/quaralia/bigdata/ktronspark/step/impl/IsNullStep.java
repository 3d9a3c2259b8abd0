/*
 * Converts an IsNull ktr step into an errorDataSort call with condition type isnull. resolveXML
 * gathers the checked field names, and getParam passes them with the parent step as input.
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
 * 空值校验：字段为空或空串的数据分到错误输出
 */
@StepType("IsNull")
public class IsNullStep extends AbstractStep {

	private List<String> fields = new ArrayList<>();

	@Override
	public String getEIAnalyseStep() {
		return "errorDataSort";
	}

	@Override
	public void getParam(Map<String, String> params) {
		params.put("inputds", getParentstepguid());

		// JsonParam supplies both the parameter name and the JSON text, so the key under params is
		// whatever getParamName returns.
		JsonParam jsonParam = new JsonParam();
		params.put(jsonParam.getParamName(),
				jsonParam.add("type", ConversionType.ErrorDataConditionType.isnull.getValue())
						.addString("conditions", this.fields).getParamsString());
	}

	@Override
	public void resolveXML(Node node) {
		List<Node> fieldNodes = XmlHelper.getSubNodesByTagName(node, "fields", "field");
		for (Node fieldNode : fieldNodes) {
			// A field node without a name element adds null to the list.
			fields.add(XmlHelper.getTagValue(fieldNode, "name"));
		}
	}

	@Override
	public String callBack() {
		return null;
	}

}

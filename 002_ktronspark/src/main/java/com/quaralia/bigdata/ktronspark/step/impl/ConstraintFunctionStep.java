/*
 * Builds an errorDataSort job of type constraintfunction. resolveXML turns every fields/field node
 * into one condition map holding the field name, constraint function and constraint value.
 * getParam sends the parent step's id together with the whole condition list.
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
 * x6约束函数
 */
@StepType("ConstraintFunction")
public class ConstraintFunctionStep extends AbstractStep {
	/**
	 * Package-private and never cleared, so a second resolveXML call appends to the existing
	 * conditions.
	 */
	List<Map<String, String>> conditions = new ArrayList<>();// 约束函数条件

	@Override
	public String getEIAnalyseStep() {
		return "errorDataSort";
	}

	@Override
	public void getParam(Map<String, String> params) {
		params.put("inputds", getParentstepguid());

		JsonParam jsonParam = new JsonParam();
		// addString serialises the condition list first, so the outer JSON carries it as an
		// escaped string, for example "conditions":"[{...}]", not as a nested array.
		params.put(jsonParam.getParamName(),
				jsonParam.add("type", ConversionType.ErrorDataConditionType.constraintfunction.getValue())
						.addString("conditions", this.conditions).getParamsString());
	}

	@Override
	public void resolveXML(Node node) {
		List<Node> fieldNodes = XmlHelper.getSubNodesByTagName(node, "fields", "field");
		for (Node fieldnode : fieldNodes) {
			// A fresh map for each field keeps conditions independent. Null tag values stay in the
			// map but are dropped when fastjson serialises it.
			Map<String, String> condition = new HashMap<>();
			condition.put("field", XmlHelper.getTagValue(fieldnode, "name"));
			condition.put("constraintFunction", XmlHelper.getTagValue(fieldnode, "constraintFunction"));
			condition.put("constraintValue", XmlHelper.getTagValue(fieldnode, "constraintValue"));
			conditions.add(condition);
		}
	}

	@Override
	public String callBack() {
		return null;
	}

}

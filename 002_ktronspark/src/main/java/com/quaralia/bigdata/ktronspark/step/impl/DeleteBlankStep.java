/*
 * Asks a removeSpaces job to apply mode all to the fields listed under fields/field. The parent
 * step's id is passed as inputds, and the field names go comma-joined inside the JSON.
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
 * x6去除空格
 */
@StepType("DeleteBlank")
public class DeleteBlankStep extends AbstractStep {
	/**
	 * Filled only by resolveXML and never cleared, so parsing twice repeats field names.
	 */
	private List<String> fields = new ArrayList<>();

	@Override
	public String getEIAnalyseStep() {
		return "removeSpaces";
	}

	@Override
	public void getParam(Map<String, String> params) {
		params.put("inputds", getParentstepguid());
		JsonParam jsonParam = new JsonParam();
		// Names are joined with commas, so a, b and c become "a,b,c", and an empty list becomes an
		// empty string. The type value comes from ConversionType.RemoveSpaces.all.
		params.put(jsonParam.getParamName(), jsonParam.add("fields", String.join(",", fields))
				.add("type", ConversionType.RemoveSpaces.all.getValue()).getParamsString());
	}

	@Override
	public void resolveXML(Node node) {
		List<Node> fieldNodes = XmlHelper.getSubNodesByTagName(node, "fields", "field");
		for (Node fieldNode : fieldNodes) {
			fields.add(XmlHelper.getTagValue(fieldNode, "name"));
		}
	}

	@Override
	public String callBack() {
		return null;
	}

}

/*
 * Converts a ValueMapper ktr step into a numericalConversion call. resolveXML reads the source
 * field, the optional target field, the default for unmatched values and the source-to-target
 * pairs. getParam packs them into one JSON object, serialized once under numericalconversionjson.
 */
package com.quaralia.bigdata.ktronspark.step.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.bigdata.ktronspark.step.AbstractStep;
import com.quaralia.bigdata.ktronspark.step.common.StepType;
import com.quaralia.bigdata.ktronspark.util.XmlHelper;
import com.quaralia.core.utils.string.StringUtil;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * 值映射：按源值到目标值的对照转换字段，未匹配的取默认值
 */
@StepType("ValueMapper")
public class ValueMapperStep extends AbstractStep {

	private String fieldToUse;

	private String targetField;

	private String nonMatchDefault;

	/**
	 * Maps each source_value to its target_value. A repeated source value keeps the last pair
	 * read.
	 */
	private JSONObject codeitemname = new JSONObject();

	@Override
	public String getEIAnalyseStep() {
		return "numericalConversion";
	}

	@Override
	public void getParam(Map<String, String> params) {
		params.put("inputds", getParentstepguid());
		JSONObject numericalconversionjson = new JSONObject();
		// The source field fills both columnid and columnname.
		numericalconversionjson.put("columnid", fieldToUse);
		numericalconversionjson.put("columnname", fieldToUse);
		// 没有目标字段时替换原字段，否则写入新字段
		if (StringUtil.isBlank(targetField)) {
			// The flag is sent as the string "false" or "true". The new column's id and name are
			// added only in the second branch.
			numericalconversionjson.put("isreplacecolumn", "false");
		}
		else {
			numericalconversionjson.put("isreplacecolumn", "true");
			numericalconversionjson.put("newcolumnid", targetField);
			numericalconversionjson.put("newcolumnname", targetField);
		}
		numericalconversionjson.put("converttype", "8");
		// Nested as a JSON object such as {"1":"male"} inside the outer object before that is
		// serialized.
		numericalconversionjson.put("codeitemname", codeitemname);
		numericalconversionjson.put("nonmatchdefault", nonMatchDefault);
		params.put("numericalconversionjson", JSON.toJSONString(numericalconversionjson));
	}

	@Override
	public void resolveXML(Node node) {
		fieldToUse = XmlHelper.getTagValue(node, "field_to_use");
		targetField = XmlHelper.getTagValue(node, "target_field");
		nonMatchDefault = XmlHelper.getTagValue(node, "non_match_default");
		List<Node> fieldNodes = XmlHelper.getSubNodesByTagName(node, "fields", "field");
		for (Node fieldNode : fieldNodes) {
			codeitemname.put(XmlHelper.getTagValue(fieldNode, "source_value"),
					XmlHelper.getTagValue(fieldNode, "target_value"));
		}
	}

	@Override
	public String callBack() {
		return null;
	}

}

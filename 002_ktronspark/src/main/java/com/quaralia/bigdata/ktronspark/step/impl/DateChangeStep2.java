/*
 * The current DateChange step. Like the v1.0 class, it repeats once per field, but it reads field
 * names as the text of names/name nodes. It also reads a pattern list from formats/format. Every
 * repetition sends the field at getIndex(), type string2date, the format yyyy/MM/dd HH:mm:ss.SSS
 * and the whole pattern list.
 */
package com.quaralia.bigdata.ktronspark.step.impl;

import com.alibaba.fastjson.JSON;
import com.quaralia.bigdata.ktronspark.step.AbstractMultiStep;
import com.quaralia.bigdata.ktronspark.step.common.JsonParam;
import com.quaralia.bigdata.ktronspark.step.common.StepType;
import com.quaralia.bigdata.ktronspark.util.ConversionType;
import com.quaralia.bigdata.ktronspark.util.XmlHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * x6日期转换
 */
@StepType("DateChange")
public class DateChangeStep2 extends AbstractMultiStep {

	private List<String> fields = new ArrayList<>();
	/**
	 * Patterns are not paired with fields by index. The full list goes out on every repetition, so
	 * its length need not match fields.
	 */
	private List<String> formats = new ArrayList<>();

	@Override
	public String getEIAnalyseStep() {
		return "dateConversion";
	}

	@Override
	public void getParam(Map<String, String> params) {
		params.put("inputds", getParentstepguid());

		JsonParam jsonParam = new JsonParam();
		// formatPatterns is JSON-encoded before being added, so it appears as an escaped string
		// inside the outer JSON. For example, one pattern p gives "[\"p\"]".
		params.put(jsonParam.getParamName(),
				jsonParam.add("field", fields.get(getIndex()))
						.add("type", ConversionType.DateConversionType.string2date.getValue())
						.add("format", "yyyy/MM/dd HH:mm:ss.SSS").add("formatPatterns", JSON.toJSONString(formats))
						.getParamsString());
	}

	@Override
	public void resolveXML(Node node) {
		List<Node> fieldNodes = XmlHelper.getNodesByTagName(XmlHelper.getNodeByTagName(node, "names"), "name");
		for (Node fieldNode : fieldNodes) {
			// getTextContent returns all of the node's text, including any surrounding whitespace.
			// The value is kept untrimmed.
			fields.add(fieldNode.getTextContent());
		}
		List<Node> formatNodes = XmlHelper.getNodesByTagName(XmlHelper.getNodeByTagName(node, "formats"), "format");
		for (Node formatNode : formatNodes) {
			formats.add(formatNode.getTextContent());
		}
	}

	@Override
	public int repeatCount() {
		return null == fields ? 0 : fields.size();
	}

	@Override
	public String callBack() {
		return null;
	}
}

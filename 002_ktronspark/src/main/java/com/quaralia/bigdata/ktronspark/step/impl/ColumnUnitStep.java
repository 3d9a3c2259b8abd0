/*
 * Reads a source field, a split string and a target field from the step's XML. It passes them to a
 * replace job as one JSON string, with the parent step's id as inputds. This class is not among
 * those StepContainer.init registers.
 */
package com.quaralia.bigdata.ktronspark.step.impl;

import com.quaralia.bigdata.ktronspark.step.AbstractStep;
import com.quaralia.bigdata.ktronspark.step.common.JsonParam;
import com.quaralia.bigdata.ktronspark.step.common.StepType;
import com.quaralia.bigdata.ktronspark.util.XmlHelper;

import java.util.Map;

import org.w3c.dom.Node;

@StepType("ColumnUnit")
public class ColumnUnitStep extends AbstractStep {
	private String unitField;
	private String unitSplitStr;
	private String unitTargetField;
	
	@Override
	public String getEIAnalyseStep() {
		return "replace";
	}

	// inputds: 待转换数据集
	// unitField: 待拆分的字段
	// unitSplitStr: 分割方式
	// unitTargetField: 分割后的目标字段
	@Override
	public void getParam(Map<String, String> params) {
		params.put("inputds", getParentstepguid());
		JsonParam jsonParam = new JsonParam();
		jsonParam.add("unitField", unitField);
		jsonParam.add("unitSplitStr", unitSplitStr);
		jsonParam.add("unitTargetField", unitTargetField);

		// Null settings from absent tags are dropped from the JSON, since fastjson omits null map
		// values by default. The job therefore sees those keys as missing rather than null.
		params.put(jsonParam.getParamName(), jsonParam.getParamsString());
	}

	@Override
	public void resolveXML(Node node) {
		unitField = XmlHelper.getTagValue(node, "unitField");
		unitSplitStr = XmlHelper.getTagValue(node, "unitSplitStr");
		unitTargetField = XmlHelper.getTagValue(node, "unitTargetField");
	}

	@Override
	public String callBack() {
		return null;
	}

}

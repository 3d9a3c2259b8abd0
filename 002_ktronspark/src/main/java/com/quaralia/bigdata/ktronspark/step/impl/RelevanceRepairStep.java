/*
 * Converts a RelevanceRepair ktr step into an errorDataRepair call of type relevance. resolveXML
 * reads the connection name and six table and field tags into one map. getParam then adds the
 * connection's URL and login to that map and sends it as a one-element repairs array.
 */
package com.quaralia.bigdata.ktronspark.step.impl;

import com.alibaba.fastjson.JSON;
import com.quaralia.bigdata.ktronspark.common.DatabaseMetaUtil;
import com.quaralia.bigdata.ktronspark.meta.DatabaseMeta;
import com.quaralia.bigdata.ktronspark.step.AbstractStep;
import com.quaralia.bigdata.ktronspark.step.common.JsonParam;
import com.quaralia.bigdata.ktronspark.step.common.StepType;
import com.quaralia.bigdata.ktronspark.util.ConversionType;
import com.quaralia.bigdata.ktronspark.util.XmlHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * 关联修复：按关联字段从另一张表取值，修复当前字段
 */
@StepType("RelevanceRepair")
public class RelevanceRepairStep extends AbstractStep {

	private static final String[] REPAIR_TAGS = { "sTable", "tTable", "sourceConField", "targetConField", "targetField",
			"sourceField" };

	private String connection;

	/**
	 * Shared by both methods, so getParam must follow resolveXML. A second getParam call
	 * overwrites url, username and password.
	 */
	private Map<String, String> repair = new HashMap<>();

	@Override
	public String getEIAnalyseStep() {
		return "errorDataRepair";
	}

	@Override
	public void getParam(Map<String, String> params) {
		params.put("inputds", getParentstepguid());
		DatabaseMeta databaseMeta = getDatabaseMeta(connection);
		// getJDBCUrl's text can carry ★-separated parts after the URL. Only the part before the
		// first ★ is kept, since the login travels in its own keys.
		repair.put("url", DatabaseMetaUtil.getJDBCUrl(databaseMeta).split("★")[0]);
		repair.put("username", databaseMeta.getUsername());
		repair.put("password", databaseMeta.getPassword());

		JsonParam jsonParam = new JsonParam();
		jsonParam.add("type", ConversionType.ErrorDataRepairType.relevance.getValue());
		jsonParam.add("repairs", JSON.toJSONString(Collections.singletonList(repair)));
		params.put(jsonParam.getParamName(), jsonParam.getParamsString());
	}

	@Override
	public void resolveXML(Node node) {
		connection = XmlHelper.getTagValue(node, "connection");
		for (String tag : REPAIR_TAGS) {
			// A missing tag stores null under its own name.
			repair.put(tag, XmlHelper.getTagValue(node, tag));
		}
	}

	@Override
	public String callBack() {
		return null;
	}

}

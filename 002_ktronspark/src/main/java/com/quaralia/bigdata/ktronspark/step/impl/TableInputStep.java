/*
 * Converts a TableInput ktr step into a customSQL call. resolveXML keeps the connection name and
 * SQL text, and getParam resolves that connection into a JDBC URL.
 */
package com.quaralia.bigdata.ktronspark.step.impl;

import com.quaralia.bigdata.ktronspark.common.DatabaseMetaUtil;
import com.quaralia.bigdata.ktronspark.step.AbstractStep;
import com.quaralia.bigdata.ktronspark.step.common.StepType;
import com.quaralia.bigdata.ktronspark.util.XmlHelper;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * 表输入：在步骤的数据库连接上执行 SQL
 */
@StepType("TableInput")
public class TableInputStep extends AbstractStep {

	private String connection;

	private String sql;

	@Override
	public String getEIAnalyseStep() {
		return "customSQL";
	}

	@Override
	public void getParam(Map<String, String> params) {
		params.put("jdbcUrl", DatabaseMetaUtil.getJDBCUrl(getDatabaseMeta(connection)));
		// The SQL is passed exactly as read from the ktr, with no variable expansion in this
		// class.
		params.put("customsqlstr", sql);
	}

	@Override
	public void resolveXML(Node node) {
		connection = XmlHelper.getTagValue(node, "connection");
		sql = XmlHelper.getTagValue(node, "sql");
	}

	@Override
	public String callBack() {
		return null;
	}

}

/*
 * Converts a TableOutput ktr step into one of two write calls, chosen by whether the step's
 * connection is a Hive connection. writeTempData_hive gets the data set, table, semicolon-joined
 * stream fields and a write mode; writeData gets a JDBC URL and the stream-to-column map. Both
 * getEIAnalyseStep and getParam look the connection up through isHive, so resolveXML must run
 * before either.
 */
package com.quaralia.bigdata.ktronspark.step.impl;

import com.alibaba.fastjson.JSON;
import com.quaralia.bigdata.ktronspark.common.DatabaseMetaUtil;
import com.quaralia.bigdata.ktronspark.step.AbstractStep;
import com.quaralia.bigdata.ktronspark.step.common.StepType;
import com.quaralia.bigdata.ktronspark.util.XmlHelper;
import com.quaralia.core.utils.date.EpointDateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * 表输出：写入步骤连接上的表；Hive 连接写 Hive 表
 */
@StepType("TableOutput")
public class TableOutputStep extends AbstractStep {

	private String connection;

	private String table;

	private String truncate;

	/**
	 * 每个字段：inputid 为流里的字段名，targetid 为表的列名
	 */
	private List<Map<String, String>> fieldmap = new ArrayList<>();

	@Override
	public String getEIAnalyseStep() {
		return isHive() ? "writeTempData_hive" : "writeData";
	}

	@Override
	public void getParam(Map<String, String> params) {
		// Taken at the moment getParam runs, formatted with the pattern yyyy-MM-dd HH:mm:ss, and
		// sent on both paths.
		String writecurrentdate = EpointDateUtil.convertDate2String(new Date(), "yyyy-MM-dd HH:mm:ss");
		if (isHive()) {
			// Hive takes only the stream names, joined by ; (for example a;b). The targetid column
			// names are not used on this path.
			List<String> fields = new ArrayList<>();
			for (Map<String, String> field : fieldmap) {
				fields.add(field.get("inputid"));
			}
			params.put("ds", getParentstepguid());
			params.put("outputtable", table);
			params.put("fields", String.join(";", fields));
			// 清空表（truncate）时重建表，否则按 normal 方式追加
			params.put("writeMode", "Y".equalsIgnoreCase(truncate) ? "overwrite" : "normal");
			params.put("writecurrentdate", writecurrentdate);
		}
		else {
			params.put("inputds", getParentstepguid());
			params.put("outputds", DatabaseMetaUtil.getJDBCUrl(getDatabaseMeta(connection)));
			params.put("outputtable", table);
			// An empty field list is sent as "" rather than "[]".
			params.put("fieldmap", fieldmap.isEmpty() ? "" : JSON.toJSONString(fieldmap));
			params.put("writecurrentdate", writecurrentdate);
		}
	}

	/**
	 * Looks the connection up again on every call.
	 */
	private boolean isHive() {
		return DatabaseMetaUtil.isHive(getDatabaseMeta(connection));
	}

	@Override
	public void resolveXML(Node node) {
		connection = XmlHelper.getTagValue(node, "connection");
		table = XmlHelper.getTagValue(node, "table");
		truncate = XmlHelper.getTagValue(node, "truncate");
		List<Node> fieldNodes = XmlHelper.getSubNodesByTagName(node, "fields", "field");
		for (Node fieldNode : fieldNodes) {
			Map<String, String> field = new HashMap<>();
			field.put("inputid", XmlHelper.getTagValue(fieldNode, "stream_name"));
			field.put("targetid", XmlHelper.getTagValue(fieldNode, "column_name"));
			fieldmap.add(field);
		}
	}

	@Override
	public String callBack() {
		return null;
	}

}

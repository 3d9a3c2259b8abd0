/*
 * Reads a ktr file into a DOM and finds elements by name among direct children only, never deeper
 * descendants. getNodesByTagName does the scan in document order, and the other lookups build on
 * it. A missing parent anywhere in a chain therefore gives an empty list or null instead of an
 * exception.
 */
package com.quaralia.bigdata.ktronspark.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ktr 文件的读取。所有查找只看直接子节点（步骤节点里也有 connection 等标签）。
 */
public class XmlHelper {

	private static final Logger log = Logger.getLogger(XmlHelper.class);

	/**
	 * 读取失败时返回 null
	 */
	public static Document readXML(File file) {
		try {
			// Any parse or I/O error is logged with the file and swallowed, so callers must check
			// the result for null.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		}
		catch (Exception e) {
			log.error("读取XML失败：" + file, e);
			return null;
		}
	}

	/**
	 * 第一个名为 tagName 的直接子节点，没有时返回 null
	 */
	public static Node getNodeByTagName(Node parent, String tagName) {
		List<Node> nodes = getNodesByTagName(parent, tagName);
		return nodes.isEmpty() ? null : nodes.get(0);
	}

	/**
	 * 所有名为 tagName 的直接子节点；parent 为 null 时返回空列表
	 */
	public static List<Node> getNodesByTagName(Node parent, String tagName) {
		List<Node> nodes = new ArrayList<Node>();
		if (null == parent) {
			return nodes;
		}
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Only elements count; text and comment children between tags are skipped.
			if (child.getNodeType() == Node.ELEMENT_NODE && tagName.equals(child.getNodeName())) {
				nodes.add(child);
			}
		}
		return nodes;
	}

	/**
	 * 直接子节点 tagName 的文本，没有该节点时返回 null
	 */
	public static String getTagValue(Node node, String tagName) {
		Node child = getNodeByTagName(node, tagName);
		// getTextContent joins the text of all descendants and gives "" for an empty element such
		// as <sql/>.
		return null == child ? null : child.getTextContent();
	}

	/**
	 * node 下 parentTagName 节点里所有的 childTagName 节点
	 */
	public static List<Node> getSubNodesByTagName(Node node, String parentTagName, String childTagName) {
		return getNodesByTagName(getNodeByTagName(node, parentTagName), childTagName);
	}
}

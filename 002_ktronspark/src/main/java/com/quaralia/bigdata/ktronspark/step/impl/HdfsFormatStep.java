/*
 * A step whose settings are a path and two separators. It reads the path, split and newline tags
 * from its XML. getParam hands them to the hdfsAnalyseHdfs job as flat parameters after
 * environment substitution, with no JSON wrapper and no inputds.
 */
package com.quaralia.bigdata.ktronspark.step.impl;

import com.quaralia.bigdata.ktronspark.step.AbstractStep;
import com.quaralia.bigdata.ktronspark.step.common.StepType;
import com.quaralia.bigdata.ktronspark.util.XmlHelper;

import java.util.Map;

import org.w3c.dom.Node;

@StepType("HdfsFormat") // 定义步骤的节点类型标识，ktr 文件中的类型字段是该值
public class HdfsFormatStep extends AbstractStep {
    private String path;//路径
    private String split;//文件分隔符
    private String newline;//回车符

    @Override
    public String getEIAnalyseStep() {
        return "hdfsAnalyseHdfs";
    }

    // path: 路径
    // columnSeparator: 列分隔符
    // rowSeparator: 行分隔符
    @Override
    public void getParam(Map<String, String> params) {

        // Substitution happens when getParam runs, not during resolveXML, so variables are
        // resolved against the environment at that time.
        params.put("path", environmentSubstitute(path));
        // The XML tags split and newline are sent under the keys columnSeparator and rowSeparator.
        params.put("columnSeparator",environmentSubstitute(split));
        params.put("rowSeparator", environmentSubstitute(newline));

    }

    // 解析 ktr 文件中当前步骤节点内容，部分参数是从 xml 解析而来
    @Override
    public void resolveXML(Node node) {
        path = XmlHelper.getTagValue(node, "path");
        split= XmlHelper.getTagValue(node, "split");
        newline=XmlHelper.getTagValue(node, "newline");

    }

    @Override
    public String callBack() {
        return null;
    }

}

/*
 * Reads split settings and a list of target names from the step XML and passes them to a "replace"
 * analysis step. resolveXML fills the five setting strings and appends the names to fields.
 * getParam copies them unchanged into a JsonParam next to the parent step id, so its output
 * reflects whatever resolveXML has read.
 */
package com.quaralia.bigdata.ktronspark.step.impl;

import com.quaralia.bigdata.ktronspark.step.AbstractStep;
import com.quaralia.bigdata.ktronspark.step.common.JsonParam;
import com.quaralia.bigdata.ktronspark.step.common.StepType;
import com.quaralia.bigdata.ktronspark.util.XmlHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

@StepType("SplitByString")
public class SplitByStringStep extends AbstractStep
{
    /**
     * The five settings are raw tag text, never parsed or checked here. Their names, including
     * splitToFiled, match both the XML tags and the output keys, so renaming one changes both.
     */
    private String splitStr;
    private String splitToFiled;
    private String splitLastAll;
    private String splitDefault;
    private String splitStrInsert;
    /**
     * Names in document order. Repeated resolveXML calls append to this list.
     */
    private List<String> fields = new ArrayList<String>();

    @Override
    public String getEIAnalyseStep() {
        return "replace";
    }

    @Override
    public void getParam(Map<String, String> params) {
        params.put("inputds", getParentstepguid());
        JsonParam jsonParam = new JsonParam();
        jsonParam.add("splitStr", splitStr);
        jsonParam.add("splitToFiled", splitToFiled);
        jsonParam.add("splitLastAll", splitLastAll);
        jsonParam.add("splitDefault", splitDefault);
        jsonParam.add("splitStrInsert", splitStrInsert);
        // Unlike StringChangeStep, the names are added as a list rather than joined into one
        // string.
        jsonParam.add("fields", fields);
        params.put(jsonParam.getParamName(), jsonParam.getParamsString());
    }

    @Override
    public void resolveXML(Node node) {
        splitStr = XmlHelper.getTagValue(node, "splitStr");
        splitToFiled = XmlHelper.getTagValue(node, "splitToFiled");
        splitLastAll = XmlHelper.getTagValue(node, "splitLastAll");
        splitDefault = XmlHelper.getTagValue(node, "splitDefault");
        splitStrInsert = XmlHelper.getTagValue(node, "splitStrInsert");
        List<Node> fieldnodes = XmlHelper.getSubNodesByTagName(node, "names", "name");
        for (Node fieldnode : fieldnodes) {
            fields.add(XmlHelper.getTagValue(fieldnode, "name"));
        }

    }

    @Override
    public String callBack() {
        // This step supplies no callback value.
        return null;
    }

}

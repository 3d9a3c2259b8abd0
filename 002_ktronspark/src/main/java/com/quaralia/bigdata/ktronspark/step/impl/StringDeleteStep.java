/*
 * Gathers per-field delete settings from the step XML and sends them all at once to an
 * "errorDataSort" analysis step. resolveXML builds one string map per field element and appends it
 * to fields. getParam serialises the whole list as a single JSON array next to the parent step id.
 */
package com.quaralia.bigdata.ktronspark.step.impl;

import com.alibaba.fastjson.JSON;
import com.quaralia.bigdata.ktronspark.step.AbstractStep;
import com.quaralia.bigdata.ktronspark.step.common.JsonParam;
import com.quaralia.bigdata.ktronspark.step.common.StepType;
import com.quaralia.bigdata.ktronspark.util.XmlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

@StepType("StringDelete")
public class StringDeleteStep extends AbstractStep
{
    /**
     * Each map holds the name tag under the key field, plus six delete settings keyed by their tag
     * names. Index values stay as text and are not parsed as numbers.
     */
    List<Map<String, String>> fields = new ArrayList<Map<String, String>>();

    @Override
    public String getEIAnalyseStep() {
        return "errorDataSort";
    }

    @Override
    public void getParam(Map<String, String> params) {
        params.put("inputds", getParentstepguid());
        JsonParam jsonParam = new JsonParam();
        // The list is first turned into a JSON string and then added to the JsonParam as that
        // string value, not as a list.
        jsonParam.add("fields", JSON.toJSONString(fields));
        params.put(jsonParam.getParamName(), jsonParam.getParamsString());
    }

    @Override
    public void resolveXML(Node node) {
        List<Node> fieldNodes = XmlHelper.getSubNodesByTagName(node, "fields", "field");
        for (Node fieldnode : fieldNodes) {
            Map<String, String> field = new HashMap<String, String>();
            field.put("field", XmlHelper.getTagValue(fieldnode, "name"));
            field.put("deleteType", XmlHelper.getTagValue(fieldnode, "deleteType"));
            field.put("deleteStartIndex", XmlHelper.getTagValue(fieldnode, "deleteStartIndex"));
            field.put("deleteEndIndex", XmlHelper.getTagValue(fieldnode, "deleteEndIndex"));
            field.put("deleteSplitStartStr", XmlHelper.getTagValue(fieldnode, "deleteSplitStartStr"));
            field.put("deleteSplitType", XmlHelper.getTagValue(fieldnode, "deleteSplitType"));
            field.put("deleteSplitEndStr", XmlHelper.getTagValue(fieldnode, "deleteSplitEndStr"));
            fields.add(field);
        }
    }

    @Override
    public String callBack() {
        // This step supplies no callback value.
        return null;
    }

}

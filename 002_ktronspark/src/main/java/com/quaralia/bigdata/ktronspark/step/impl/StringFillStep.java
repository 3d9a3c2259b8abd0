/*
 * Gathers per-field fill settings from the step XML and sends them all at once to an
 * "errorDataSort" analysis step. resolveXML appends one string map per field element to fields.
 * getParam serialises the whole list as a single JSON array next to the parent step id.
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

@StepType("StringFill")
public class StringFillStep extends AbstractStep
{
    /**
     * Each map holds the name tag under the key field, plus fillIndex, fillStr and fillLength as
     * raw text. Numbers are not parsed or checked here.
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
        // The list is added as an already serialised JSON string; with no field elements that
        // string is "[]".
        jsonParam.add("fields", JSON.toJSONString(fields));
        params.put(jsonParam.getParamName(), jsonParam.getParamsString());
    }

    @Override
    public void resolveXML(Node node) {
        List<Node> fieldNodes = XmlHelper.getSubNodesByTagName(node, "fields", "field");
        for (Node fieldnode : fieldNodes) {
            Map<String, String> field = new HashMap<String, String>();
            field.put("field", XmlHelper.getTagValue(fieldnode, "name"));
            field.put("fillIndex", XmlHelper.getTagValue(fieldnode, "fillIndex"));
            field.put("fillStr", XmlHelper.getTagValue(fieldnode, "fillStr"));
            field.put("fillLength", XmlHelper.getTagValue(fieldnode, "fillLength"));
            fields.add(field);
        }
    }

    @Override
    public String callBack() {
        // This step supplies no callback value.
        return null;
    }

}

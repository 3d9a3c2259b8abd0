/*
 * Passes a replacement definition, and the field names it applies to, to a "replace" analysis
 * step. resolveXML stores the changeJson tag text and collects each field's name. getParam sends
 * the names joined by commas and the definition under replacements.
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

@StepType("StringChange")
public class StringChangeStep extends AbstractStep
{
    /**
     * Kept as the raw tag text; nothing here parses or checks it as JSON.
     */
    private String changeJson;
    private List<String> fields = new ArrayList<String>();

    @Override
    public String getEIAnalyseStep() {
        return "replace";
    }

    @Override
    public void getParam(Map<String, String> params) {
        params.put("inputds", getParentstepguid());
        JsonParam jsonParam = new JsonParam();
        // The names are joined in document order, e.g. fields "a" and "b" become "a,b".
        jsonParam.add("fields", String.join(",", fields));
        jsonParam.add("replacements", changeJson);
        params.put(jsonParam.getParamName(), jsonParam.getParamsString());
    }

    @Override
    public void resolveXML(Node node) {
        changeJson = XmlHelper.getTagValue(node, "changeJson");
        List<Node> fieldnodes = XmlHelper.getSubNodesByTagName(node, "fields", "field");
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

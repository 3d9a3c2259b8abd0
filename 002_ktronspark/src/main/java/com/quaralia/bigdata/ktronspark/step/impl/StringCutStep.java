/*
 * Turns each field entry of a string-cut step into its own "numericalConversion" parameter set
 * with conversion code 9. resolveXML parses every field element under fields into a FieldNode.
 * repeatCount exposes how many there are, and getParam builds the JSON for the entry at
 * getIndex(). resolveXML must therefore run first, and the index must be inside fields. The start
 * bound leaves shifted by one, while the end bound is passed as read.
 */
package com.quaralia.bigdata.ktronspark.step.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.bigdata.ktronspark.step.AbstractMultiStep;
import com.quaralia.bigdata.ktronspark.step.common.StepType;
import com.quaralia.bigdata.ktronspark.util.XmlHelper;
import com.quaralia.core.utils.string.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

@StepType("StringCut")
public class StringCutStep extends AbstractMultiStep
{
    /**
     * Parsed entries in document order; the position is the index getParam reads through
     * getIndex().
     */
    private List<FieldNode> fields = new ArrayList<FieldNode>();

    @Override
    public String getEIAnalyseStep() {
        return "numericalConversion";
    }

    @Override
    public void getParam(Map<String, String> params) {
        // An index outside 0 to fields.size()-1 makes List.get throw IndexOutOfBoundsException.
        FieldNode field = fields.get(getIndex());
        params.put("inputds", getParentstepguid());
        JSONObject numericalconversionjson = new JSONObject();
        numericalconversionjson.put("columnid", field.getIn_stream_name());
        numericalconversionjson.put("columnname", field.getIn_stream_name());
        // A blank out_stream_name sets isreplacecolumn to "false". Otherwise the flag is "true"
        // and out_stream_name becomes the new column id and name. Example: in "code" with no
        // output name gives "false"; output "code_part" gives "true" with newcolumnid "code_part".
        if (StringUtil.isBlank(field.getOut_stream_name())) {
            numericalconversionjson.put("isreplacecolumn", "false");
        }
        else {
            numericalconversionjson.put("isreplacecolumn", "true");
            numericalconversionjson.put("newcolumnid", field.getOut_stream_name());
            numericalconversionjson.put("newcolumnname", field.getOut_stream_name());
        }
        numericalconversionjson.put("converttype", "9");
        // cut_from is zero-based, the start index is passed one-based
        numericalconversionjson.put("startindex", String.valueOf(field.getCut_from() + 1));
        // The end bound is not shifted. Example: cut_from 2 and cut_to 5 give startindex "3" and
        // endindex "5".
        numericalconversionjson.put("endindex", String.valueOf(field.getCut_to()));
        params.put("numericalconversionjson", JSON.toJSONString(numericalconversionjson));

    }

    @Override
    public void resolveXML(Node node) {
        List<Node> fieldnodes = XmlHelper.getNodesByTagName(XmlHelper.getNodeByTagName(node, "fields"), "field");
        for (Node fieldnode : fieldnodes) {
            FieldNode field = new FieldNode();
            field.setIn_stream_name(XmlHelper.getTagValue(fieldnode, "in_stream_name"));
            field.setOut_stream_name(XmlHelper.getTagValue(fieldnode, "out_stream_name"));
            // Integer.valueOf throws NumberFormatException on text that is not a decimal integer.
            // Parsed bounds are therefore never null, so the unboxing in getCut_from() + 1 cannot
            // fail.
            field.setCut_from(Integer.valueOf(XmlHelper.getTagValue(fieldnode, "cut_from")));
            field.setCut_to(Integer.valueOf(XmlHelper.getTagValue(fieldnode, "cut_to")));
            fields.add(field);
        }
    }

    @Override
    public int repeatCount() {
        // Equals the number of field elements parsed; it is zero before resolveXML runs.
        return fields.size();
    }

    /**
     * Holds one field element: the input and output column names and the two cut bounds.
     */
    static class FieldNode
    {
        private String in_stream_name;
        private String out_stream_name;
        private Integer cut_from;
        private Integer cut_to;

        public String getIn_stream_name() {
            return in_stream_name;
        }

        public void setIn_stream_name(String in_stream_name) {
            this.in_stream_name = in_stream_name;
        }

        public String getOut_stream_name() {
            return out_stream_name;
        }

        public void setOut_stream_name(String out_stream_name) {
            this.out_stream_name = out_stream_name;
        }

        public Integer getCut_from() {
            return cut_from;
        }

        public void setCut_from(Integer cut_from) {
            this.cut_from = cut_from;
        }

        public Integer getCut_to() {
            return cut_to;
        }

        public void setCut_to(Integer cut_to) {
            this.cut_to = cut_to;
        }

    }

    @Override
    public String callBack() {
        // This step supplies no callback value.
        return null;
    }

}

/*
 * Converts each field entry of a string-operations step into its own parameter set for a
 * "stringOperations" analysis step. resolveXML maps each field element's tags onto a
 * StringOperationsField and appends it to fields. repeatCount returns how many were read, and
 * getParam serialises the entry at getIndex() with fastjson under jsonstr. resolveXML must run
 * before the other two, and the index must lie inside fields.
 */
package com.quaralia.bigdata.ktronspark.step.impl;

import com.alibaba.fastjson.JSON;
import com.quaralia.bigdata.ktronspark.step.AbstractMultiStep;
import com.quaralia.bigdata.ktronspark.step.common.StepType;
import com.quaralia.bigdata.ktronspark.util.XmlHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;

@StepType("StringOperations")
public class StringOperationsStep extends AbstractMultiStep
{
    /**
     * Parsed entries in document order; the position is the index getParam reads through
     * getIndex().
     */
    private List<StringOperationsField> fields = new ArrayList<StringOperationsField>();

    @Override
    public int repeatCount() {
        // Equals the number of field elements parsed; it is zero before resolveXML runs.
        return fields.size();
    }

    @Override
    public String getEIAnalyseStep() {
        return "stringOperations";
    }

    @Override
    public void getParam(Map<String, String> params) {
        params.put("inputds", getParentstepguid());
        // fastjson builds the JSON from the getters, so the keys are bean property names rather
        // than XML tags. For example, an in_stream_name of "city" becomes "inStreamField":"city".
        // Null properties, such as a padLength left unset by a blank pad_len, are omitted under
        // fastjson's default settings.
        params.put("jsonstr", JSON.toJSONString(fields.get(getIndex())));
    }

    @Override
    public void resolveXML(Node node) {
        List<Node> fieldnodes = XmlHelper.getSubNodesByTagName(node, "fields", "field");
        for (Node fieldnode : fieldnodes) {
            StringOperationsField field = new StringOperationsField();
            // Several tags map to differently named properties: lower_upper to lowerOrUpper,
            // padding_type to padding, mask_xml to escape, and remove_special_characters to
            // removeSpecialCharacter. Those property names are what reach the JSON.
            field.setInStreamField(XmlHelper.getTagValue(fieldnode, "in_stream_name"));
            field.setOutStreamField(XmlHelper.getTagValue(fieldnode, "out_stream_name"));
            field.setTrimType(XmlHelper.getTagValue(fieldnode, "trim_type"));
            field.setLowerOrUpper(XmlHelper.getTagValue(fieldnode, "lower_upper"));
            field.setPadding(XmlHelper.getTagValue(fieldnode, "padding_type"));
            // A blank pad_len (null, empty or only whitespace) gives a null padLength instead of a
            // parse error. Any other text goes through Integer.valueOf, so "5a" still throws
            // NumberFormatException.
            field.setPadLength(StringUtils.isBlank(XmlHelper.getTagValue(fieldnode, "pad_len")) ? null
                    : Integer.valueOf(XmlHelper.getTagValue(fieldnode, "pad_len")));
            field.setPadChar(XmlHelper.getTagValue(fieldnode, "pad_char"));
            field.setInitCap(XmlHelper.getTagValue(fieldnode, "init_cap"));
            field.setEscape(XmlHelper.getTagValue(fieldnode, "mask_xml"));
            field.setDigits(XmlHelper.getTagValue(fieldnode, "digits"));
            field.setRemoveSpecialCharacter(XmlHelper.getTagValue(fieldnode, "remove_special_characters"));
            fields.add(field);
        }
    }

    /**
     * Bean whose getters decide the JSON keys sent in jsonstr, so renaming a getter renames the
     * key downstream.
     */
    static class StringOperationsField
    {
        private String inStreamField;
        private String outStreamField;
        private String trimType;
        private String lowerOrUpper;
        private String padding;
        private String padChar;
        /**
         * The only numeric property. It is null when pad_len was blank.
         */
        private Integer padLength;
        private String initCap;
        private String escape;
        private String digits;
        private String removeSpecialCharacter;

        public String getInStreamField() {
            return inStreamField;
        }

        public void setInStreamField(String inStreamField) {
            this.inStreamField = inStreamField;
        }

        public String getOutStreamField() {
            return outStreamField;
        }

        public void setOutStreamField(String outStreamField) {
            this.outStreamField = outStreamField;
        }

        public String getTrimType() {
            return trimType;
        }

        public void setTrimType(String trimType) {
            this.trimType = trimType;
        }

        public String getLowerOrUpper() {
            return lowerOrUpper;
        }

        public void setLowerOrUpper(String lowerOrUpper) {
            this.lowerOrUpper = lowerOrUpper;
        }

        public String getPadding() {
            return padding;
        }

        public void setPadding(String padding) {
            this.padding = padding;
        }

        public String getPadChar() {
            return padChar;
        }

        public void setPadChar(String padChar) {
            this.padChar = padChar;
        }

        public Integer getPadLength() {
            return padLength;
        }

        public void setPadLength(Integer padLength) {
            this.padLength = padLength;
        }

        public String getInitCap() {
            return initCap;
        }

        public void setInitCap(String initCap) {
            this.initCap = initCap;
        }

        public String getEscape() {
            return escape;
        }

        public void setEscape(String escape) {
            this.escape = escape;
        }

        public String getDigits() {
            return digits;
        }

        public void setDigits(String digits) {
            this.digits = digits;
        }

        public String getRemoveSpecialCharacter() {
            return removeSpecialCharacter;
        }

        public void setRemoveSpecialCharacter(String removeSpecialCharacter) {
            this.removeSpecialCharacter = removeSpecialCharacter;
        }
    }

    @Override
    public String callBack() {
        // This step supplies no callback value.
        return null;
    }
}

/*
 * Reads the date-conversion settings of a select-values step from XML and turns them into
 * parameters for a "numericalConversion" analysis step, one meta entry at a time. resolveXML
 * parses each meta element under fields into a MetaNode and appends it to metas. repeatCount
 * reports how many entries were parsed, and getParam builds the parameters for the entry at
 * getIndex(). resolveXML must therefore run before the other two, and the index must fall inside
 * metas. Only entries of type Date produce parameters; any other type throws.
 */
package com.quaralia.bigdata.ktronspark.step.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.bigdata.ktronspark.step.AbstractMultiStep;
import com.quaralia.bigdata.ktronspark.step.common.StepType;
import com.quaralia.bigdata.ktronspark.util.XmlHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

@StepType("SelectValues")
public class SelectValuesStep extends AbstractMultiStep
{
    /**
     * Entries parsed by resolveXML, in document order. Position in this list is the index getParam
     * reads through getIndex(). Calling resolveXML again appends to the list rather than replacing
     * it.
     */
    private List<MetaNode> metas = new ArrayList<MetaNode>();

    @Override
    public String getEIAnalyseStep() {
        // Every entry of this step targets the same analysis step name, whatever its type.
        return "numericalConversion";
    }

    @Override
    public void getParam(Map<String, String> params) {
        // Selects the entry for the current repetition. An index outside 0 to metas.size()-1 makes
        // List.get throw IndexOutOfBoundsException.
        MetaNode meta = metas.get(getIndex());
        // inputds ties the conversion to the output of the parent step.
        params.put("inputds", getParentstepguid());
        JSONObject numericalconversionjson = new JSONObject();
        // The source column is named by the field name, used for both the id and the display name.
        numericalconversionjson.put("columnid", meta.getName());
        numericalconversionjson.put("columnname", meta.getName());
        // Equal name and rename set isreplacecolumn to "false". Otherwise the flag is "true" and
        // rename becomes the new column id and name. Example: name "birth" with rename "birth"
        // gives "false"; rename "birth_dt" gives "true" with newcolumnid "birth_dt".
        if (meta.getName().equals(meta.getRename())) {
            numericalconversionjson.put("isreplacecolumn", "false");
        }
        else {
            numericalconversionjson.put("isreplacecolumn", "true");
            numericalconversionjson.put("newcolumnid", meta.getRename());
            numericalconversionjson.put("newcolumnname", meta.getRename());
        }
        // The type is compared to "Date" ignoring case, so "DATE" also matches. A null type does
        // not match and falls into the exception branch. Converttype "2" is sent with
        // conversion_mask as the date format.
        if ("Date".equalsIgnoreCase(meta.getType())) {
            numericalconversionjson.put("converttype", "2");
            numericalconversionjson.put("dateformat", meta.getConversion_mask());
            // The whole JSON object is stored as one string. This happens only in the Date branch,
            // so on the exception path params holds inputds but no numericalconversionjson.
            params.put("numericalconversionjson", JSON.toJSONString(numericalconversionjson));
        }
        else {
            throw new RuntimeException(String.format("暂不支持[%s]类型的转换处理", meta.getType()));
        }

    }

    @Override
    public void resolveXML(Node node) {
        // Collects every meta child of the fields element. Their order fixes the index each entry
        // is later read under.
        List<Node> metanodes = XmlHelper.getNodesByTagName(XmlHelper.getNodeByTagName(node, "fields"), "meta");
        for (Node metanode : metanodes) {
            MetaNode meta = new MetaNode();
            meta.setName(XmlHelper.getTagValue(metanode, "name"));
            meta.setRename(XmlHelper.getTagValue(metanode, "rename"));
            meta.setType(XmlHelper.getTagValue(metanode, "type"));
            // Integer.valueOf throws NumberFormatException for length or precision text that is
            // not a decimal integer. The loop then stops, and entries parsed earlier stay in
            // metas.
            meta.setLength(Integer.valueOf(XmlHelper.getTagValue(metanode, "length")));
            meta.setPrecision(Integer.valueOf(XmlHelper.getTagValue(metanode, "precision")));
            // Of all the values stored here, getParam reads only name, rename, type and
            // conversion_mask. The remaining values are kept on the MetaNode but are not sent on.
            meta.setConversion_mask(XmlHelper.getTagValue(metanode, "conversion_mask"));
            meta.setDate_format_lenient(XmlHelper.getTagValue(metanode, "date_format_lenient"));
            meta.setDate_format_locale(XmlHelper.getTagValue(metanode, "date_format_locale"));
            meta.setDate_format_timezone(XmlHelper.getTagValue(metanode, "date_format_timezone"));
            meta.setLenient_string_to_number(XmlHelper.getTagValue(metanode, "lenient_string_to_number"));
            meta.setEncoding(XmlHelper.getTagValue(metanode, "encoding"));
            meta.setDecimal_symbol(XmlHelper.getTagValue(metanode, "decimal_symbol"));
            meta.setGrouping_symbol(XmlHelper.getTagValue(metanode, "grouping_symbol"));
            meta.setCurrency_symbol(XmlHelper.getTagValue(metanode, "currency_symbol"));
            meta.setStorage_type(XmlHelper.getTagValue(metanode, "storage_type"));
            metas.add(meta);

        }
    }

    @Override
    public int repeatCount() {
        // Equals the number of meta elements parsed. It is zero before resolveXML runs or when the
        // fields element has no meta children.
        return metas.size();
    }

    /**
     * Plain holder for one meta element. Length and precision are boxed Integers; every other
     * value is the raw tag text.
     */
    static class MetaNode
    {
        private String name;
        private String rename;
        private String type;
        private Integer length;
        private Integer precision;
        private String conversion_mask;
        private String date_format_lenient;
        private String date_format_locale;
        private String date_format_timezone;
        private String lenient_string_to_number;
        private String encoding;
        private String decimal_symbol;
        private String grouping_symbol;
        private String currency_symbol;
        private String storage_type;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getRename() {
            return rename;
        }

        public void setRename(String rename) {
            this.rename = rename;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public Integer getLength() {
            return length;
        }

        public void setLength(Integer length) {
            this.length = length;
        }

        public Integer getPrecision() {
            return precision;
        }

        public void setPrecision(Integer precision) {
            this.precision = precision;
        }

        public String getConversion_mask() {
            return conversion_mask;
        }

        public void setConversion_mask(String conversion_mask) {
            this.conversion_mask = conversion_mask;
        }

        public String getDate_format_lenient() {
            return date_format_lenient;
        }

        public void setDate_format_lenient(String date_format_lenient) {
            this.date_format_lenient = date_format_lenient;
        }

        public String getDate_format_locale() {
            return date_format_locale;
        }

        public void setDate_format_locale(String date_format_locale) {
            this.date_format_locale = date_format_locale;
        }

        public String getDate_format_timezone() {
            return date_format_timezone;
        }

        public void setDate_format_timezone(String date_format_timezone) {
            this.date_format_timezone = date_format_timezone;
        }

        public String getLenient_string_to_number() {
            return lenient_string_to_number;
        }

        public void setLenient_string_to_number(String lenient_string_to_number) {
            this.lenient_string_to_number = lenient_string_to_number;
        }

        public String getEncoding() {
            return encoding;
        }

        public void setEncoding(String encoding) {
            this.encoding = encoding;
        }

        public String getDecimal_symbol() {
            return decimal_symbol;
        }

        public void setDecimal_symbol(String decimal_symbol) {
            this.decimal_symbol = decimal_symbol;
        }

        public String getGrouping_symbol() {
            return grouping_symbol;
        }

        public void setGrouping_symbol(String grouping_symbol) {
            this.grouping_symbol = grouping_symbol;
        }

        public String getCurrency_symbol() {
            return currency_symbol;
        }

        public void setCurrency_symbol(String currency_symbol) {
            this.currency_symbol = currency_symbol;
        }

        public String getStorage_type() {
            return storage_type;
        }

        public void setStorage_type(String storage_type) {
            this.storage_type = storage_type;
        }

    }

    @Override
    public String callBack() {
        // This step supplies no callback value.
        return null;
    }
}

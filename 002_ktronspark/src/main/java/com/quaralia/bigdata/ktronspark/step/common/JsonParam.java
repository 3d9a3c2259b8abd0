/*
 * Collects key/value pairs in a HashMap and serialises them with fastjson into one JSON string.
 * Callers store that string under paramName, which defaults to jsonstr. add and addString return
 * this, so calls can be chained.
 */
package com.quaralia.bigdata.ktronspark.step.common;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

public class JsonParam {
	private String paramName="jsonstr";
	private Map<String,Object> params=null;
	
	public JsonParam() {
		params=new HashMap<>();
	}
	
	public JsonParam(String paramName) {
		this();
		this.paramName=paramName;
	}
	
	public JsonParam add(String key,Object value) {
		params.put(key, value);
		return this;
	}
	
	/**
	 * The value is turned into JSON text before it is stored, so it ends up in the final output as
	 * an escaped string rather than as a nested object.
	 */
	public JsonParam addString(String key,Object value) {
		params.put(key, JSON.toJSONString(value));
		return this;
	}

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public Map<String, Object> getParams() {
		return params;
	}
	
	public String getParamsString() {
		return JSON.toJSONString(params);
	}
}

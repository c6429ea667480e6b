// Stand-in for the TOP Android SDK's TopParameters (no registry serves that SDK): holds one API call's method, fields and parameters.
package com.taobao.top.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class TopParameters {
	private String method;
	private String fields = "";
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public void setMethod(String method) {
		this.method = method;
	}

	public void addFields(String fields) {
		this.fields = this.fields.length() == 0 ? fields : this.fields + "," + fields;
	}

	public void addParam(String key, String value) {
		params.put(key, value);
	}

	String getMethod() {
		return method;
	}

	String getFields() {
		return fields;
	}

	Map<String, String> getParams() {
		return params;
	}
}

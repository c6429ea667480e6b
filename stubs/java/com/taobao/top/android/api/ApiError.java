// Stand-in for the TOP Android SDK's ApiError (no registry serves that SDK): the gateway's error_response.
package com.taobao.top.android.api;

import org.json.JSONObject;

public class ApiError {
	private final String msg;

	public ApiError(JSONObject errorResponse) {
		msg = errorResponse.optString("code") + ": " + errorResponse.optString("msg");
	}

	public String getMsg() {
		return msg;
	}
}

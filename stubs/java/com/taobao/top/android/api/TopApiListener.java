// Stand-in for the TOP Android SDK's listener interface (no registry serves that SDK).
package com.taobao.top.android.api;

import org.json.JSONObject;

public interface TopApiListener {
	void onComplete(JSONObject json);

	void onError(ApiError error);

	void onException(Exception e);
}

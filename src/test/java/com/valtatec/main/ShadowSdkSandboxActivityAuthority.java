/*
 * Robolectric shadow whose @Implementation replaces the static check with a fixed false, so every
 * intent is handled as an ordinary activity intent.
 */
package com.valtatec.main;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Host set-up: at SDK 35 LocalActivityManager (MainActivity is an ActivityGroup) asks this authority,
// which Robolectric cannot build; no intent here is an SDK sandbox activity.
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}

/*
 * Tests extend this class so that the @BeforeClass hook starts StandInServer before each test
 * class; start ignores repeat calls, so only the first class really starts it. The helpers work
 * only through Robolectric shadows and the app's own preferences file. All waiting is done by
 * idling the main looper in await, which started also builds on.
 */
package com.valtatec.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

// Test helper: the phone's side of a run (saved session, launcher start, waiting for the app's threads),
// with the stand-in server up.
public class Phone {
	@BeforeClass
	public static void server() throws Exception {
		StandInServer.start();
	}

	/** Saves a session as the app does and starts the app's process again, which restores it. */
	public static void session(int userid, String usercode) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("Sessionfile", 0).edit()
				.putInt("Userid", userid).putString("UserCode", usercode).commit();
		// commit, not apply, so the values are on disk before onCreate reads Sessionfile.
		RuntimeEnvironment.getApplication().onCreate();
	}

	/** Starts the launcher activity as the home screen does. */
	public static MainActivity launch() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	public static OneActivity home(MainActivity main) {
		return (OneActivity) main.getLocalActivityManager().getActivity(OneActivity.class.getName());
	}

	public static String url(WebView wv) {
		return shadowOf(wv).getLastLoadedUrl();
	}

	/** The page's call android.callAndroid(n, s), as the WebView hands it to the app's bridge. */
	public static void js(WebView wv, int n, String s) throws Exception {
		Object bridge = shadowOf(wv).getJavascriptInterface("android");
		// Reflection reaches callAndroid without knowing the bridge's class, and setAccessible
		// covers a bridge class that is not public. The idle afterwards runs whatever the call
		// posted to the main thread.
		java.lang.reflect.Method call = bridge.getClass().getMethod("callAndroid", int.class, String.class);
		call.setAccessible(true);
		call.invoke(bridge, n, s);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (the app's threads answer) or five seconds pass. */
	public static boolean await(Callable<Boolean> condition) throws Exception {
		// 100 rounds of 50 ms make the five-second limit. The condition is checked right after
		// each idle, so work the looper has just run counts at once.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** The next activity the app starts, waiting for it. */
	public static Intent started() throws Exception {
		final Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent it read. getNextStartedActivity
		// removes the intent it returns, so it must be kept from that same call. If nothing starts
		// within the limit, null is returned.
		await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static int background(Activity a, int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}
}

package com.valtatec.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: Robolectric, as the phone, launches the manifest's MAIN/LAUNCHER
 * activity (SampleApplication first) and this prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		for (int i = 0; i < 100 && MainActivity.lay_Userinfo.getVisibility() != View.VISIBLE
				&& SampleApplication.userinfo.UserCode.length() > 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		OneActivity home = (OneActivity) main.getLocalActivityManager().getActivity(OneActivity.class.getName());
		StringBuilder menu = new StringBuilder();
		ViewGroup items = (ViewGroup) main.findViewById(R.id.btn_wdsy).getParent().getParent();
		for (int i = 1; i < items.getChildCount(); i++) {
			menu.append(' ').append(((TextView) ((ViewGroup) items.getChildAt(i)).getChildAt(1)).getText());
		}
		System.out.println("== " + launch.getComponent().getClassName() + " with " + home.getClass().getName() + " inside");
		System.out.println("menu:" + menu);
		System.out.println("header: " + (MainActivity.btn_login.getVisibility() == View.VISIBLE ? "login button (登录)"
				: "avatar " + (SampleApplication.userinfo.UserImg != null ? "loaded" : "none") + " + nickname " + MainActivity.tv_nc.getText()));
		System.out.println("home WebView: " + shadowOf((WebView) home.findViewById(R.id.webview4)).getLastLoadedUrl());
	}
}

/*
 * Runs the app once under Robolectric and prints the first screen's state: activity classes,
 * side-menu labels, whether the header shows the login button or avatar and nickname, and the home
 * WebView's URL.
 */
package com.valtatec.main;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: Robolectric, as the phone, launches the manifest's MAIN/LAUNCHER
 * activity (SampleApplication first) with the stand-in server up, and this prints what the first
 * screen shows. -DUserid=N -DUserCode=T start it with that session saved in Sessionfile.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends Phone {
	@Test
	public void start() throws Exception {
		if (System.getProperty("UserCode") != null) {
			// Userid defaults to 0 when only UserCode is given.
			session(Integer.parseInt(System.getProperty("Userid", "0")), System.getProperty("UserCode"));
		}
		MainActivity main = launch();
		// A restored non-empty code means the header is filled in later, so it is awaited before
		// being read.
		if (SampleApplication.userinfo.UserCode.length() > 0) {
			await(() -> MainActivity.lay_Userinfo.getVisibility() == View.VISIBLE);
		}
		OneActivity home = home(main);
		StringBuilder menu = new StringBuilder();
		ViewGroup items = (ViewGroup) main.findViewById(R.id.btn_wdsy).getParent().getParent();
		// Child 0 is skipped; each remaining entry's second child is read as its label.
		for (int i = 1; i < items.getChildCount(); i++) {
			menu.append(' ').append(((TextView) ((ViewGroup) items.getChildAt(i)).getChildAt(1)).getText());
		}
		System.out.println("== " + main.getClass().getName() + " with " + home.getClass().getName() + " inside");
		System.out.println("menu:" + menu);
		System.out.println("header: " + (MainActivity.btn_login.getVisibility() == View.VISIBLE ? "login button (登录)"
				: "avatar " + (SampleApplication.userinfo.UserImg != null ? "loaded" : "none") + " + nickname " + MainActivity.tv_nc.getText()));
		System.out.println("home WebView: " + url((WebView) home.findViewById(R.id.webview4)));
	}
}

package com.valtatec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherShowsMenuAroundHomeAndLoginButtonForNewUser() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.valtatec.main")).setup().get();
		OneActivity home = (OneActivity) main.getLocalActivityManager().getActivity(OneActivity.class.getName());
		WebView wv = (WebView) home.findViewById(R.id.webview4);
		assertEquals("http://m.rebate.example/?version=1&key=E7aq", shadowOf(wv).getLastLoadedUrl());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_login).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.lay_Userinfo).getVisibility());
		assertFalse(MainActivity.slidingMenuView.isshow);
	}
}

package com.valtatec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherShowsMenuAroundHomeAndLoginButtonForNewUser() throws Exception {
		MainActivity main = Phone.launch();
		assertEquals("http://m.rebate.example/?version=1&key=E7aq", Phone.url((WebView) Phone.home(main).findViewById(R.id.webview4)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_login).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.lay_Userinfo).getVisibility());
		assertFalse(MainActivity.slidingMenuView.isshow);
	}
}

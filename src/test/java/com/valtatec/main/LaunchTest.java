package com.valtatec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends Phone {
	@Test
	public void launcherShowsMenuAroundHomeAndLoginButtonForNewUser() throws Exception {
		MainActivity main = launch();
		assertEquals("http://m.rebate.example/?version=1&key=E7aq", url((WebView) home(main).findViewById(R.id.webview4)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_login).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.lay_Userinfo).getVisibility());
		assertFalse(MainActivity.slidingMenuView.isshow);
	}

	@Test
	public void savedSessionIsRestoredAndHeaderShowsUserFromSite() throws Exception {
		session(1, "tok-alice-7f3a");
		launch();
		assertTrue(await(() -> MainActivity.lay_Userinfo.getVisibility() == View.VISIBLE));
		assertEquals("小爱", MainActivity.tv_nc.getText().toString());
		assertEquals(View.GONE, MainActivity.btn_login.getVisibility());
		assertNotNull(SampleApplication.userinfo.UserImg);
	}
}

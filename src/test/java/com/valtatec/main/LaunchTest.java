/*
 * Robolectric tests of start-up: a new user sees the home page and login button with the menu
 * hidden, a saved session brings up the header with the site's nickname and avatar, and a saved
 * empty session leaves the login button.
 */
package com.valtatec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;


import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends Phone {
	@Test
	public void launcherShowsMenuAroundHomeAndLoginButtonForNewUser() throws Exception {
		MainActivity main = launch();
		// The home WebView opens the site root with version and key query parameters.
		assertEquals("http://m.rebate.example/?version=1&key=E7aq", url((WebView) home(main).findViewById(R.id.webview4)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_login).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.lay_Userinfo).getVisibility());
		assertFalse(MainActivity.slidingMenuView.isshow);
	}

	@Test
	public void savedSessionIsRestoredAndHeaderShowsUserFromSite() throws Exception {
		final boolean[] onMain = new boolean[1];
		ProxySelector system = ProxySelector.getDefault();
		// onMain turns true if any connection made during launch opens on the main looper's
		// thread; the avatar must load elsewhere.
		ProxySelector.setDefault(new ProxySelector() { // asked on the thread that opens the avatar's connection
			@Override
			public List<Proxy> select(URI uri) {
				onMain[0] |= Looper.getMainLooper().isCurrentThread();
				return Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			session(1, "tok-alice-7f3a");
			launch();
			assertTrue(await(() -> MainActivity.lay_Userinfo.getVisibility() == View.VISIBLE));
		} finally {
			// Restored in finally so later tests get the normal proxy settings even if the wait
			// fails.
			ProxySelector.setDefault(system);
		}
		assertEquals("小爱", MainActivity.tv_nc.getText().toString());
		assertEquals(View.GONE, MainActivity.btn_login.getVisibility());
		assertNotNull(SampleApplication.userinfo.UserImg);
		assertFalse(onMain[0]);
	}

	@Test
	public void emptySessionSavedAtLogoutKeepsLoginButtonAfterRestart() throws Exception {
		session(0, new String("")); // as read back from Sessionfile, not the "" literal
		launch();
		// The header must never appear for the empty code, so await has to give up and return
		// false.
		assertFalse(await(() -> MainActivity.lay_Userinfo.getVisibility() == View.VISIBLE));
		assertEquals(View.VISIBLE, MainActivity.btn_login.getVisibility());
	}
}

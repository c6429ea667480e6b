/*
 * Robolectric tests of the app's side menu. Each test launches MainActivity through Phone, presses
 * menu buttons by resource id and then checks one of three outcomes: where the home WebView
 * navigates, which activity starts, or what result an activity returns. Logged-in cases save a
 * session with Phone.session first. They then wait in awaitUser, because the user panel only
 * appears after the app's threads answer. The fields main and wv are set by open and read by every
 * later step, so open must run first in each test.
 */
package com.valtatec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends Phone {
	MainActivity main;
	WebView wv;

	void open() throws Exception {
		main = launch();
		// The home page's WebView belongs to the OneActivity child that Phone.home takes from
		// MainActivity's LocalActivityManager, and the menu loads its pages there.
		wv = (WebView) home(main).findViewById(R.id.webview4);
	}

	void awaitUser() throws Exception {
		// lay_Userinfo is a static view on MainActivity; await idles the main looper until it
		// becomes visible, which these tests take as the sign that the saved session is in place.
		assertTrue(await(() -> MainActivity.lay_Userinfo.getVisibility() == View.VISIBLE));
	}

	@Test
	public void menuWhenLoggedOutAsksForLoginFirst() throws Exception {
		open();
		// With no session, btn_wdsc does not load in place. It starts NewPopActivity with the
		// target page and jumpback "1", which PopTest shows sends the user back to the home
		// WebView after login.
		main.findViewById(R.id.btn_wdsc).performClick();
		Intent pop = started();
		assertEquals(NewPopActivity.class.getName(), pop.getComponent().getClassName());
		assertEquals("http://m.mall.example/my/?option=collect", pop.getStringExtra("url"));
		assertEquals("1", pop.getStringExtra("jumpback"));
		main.findViewById(R.id.btn_login).performClick();
		assertEquals("http://m.mall.example/?option=passport", started().getStringExtra("url"));
	}

	@Test
	public void menuWhenLoggedInLoadsEachPageWithToken() throws Exception {
		session(1, "tok-alice-7f3a");
		open();
		awaitUser();
		String[][] pages = { { "btn_wdsy", "http://m.mall.example/" },
				{ "btn_wdzh", "http://m.mall.example/my/?a=1&token=tok-alice-7f3a" },
				{ "btn_wddd", "http://m.mall.example/my/?option=order&token=tok-alice-7f3a" },
				{ "btn_wytx", "http://m.mall.example/my/?option=draw&token=tok-alice-7f3a" },
				{ "btn_jfdh", "http://m.mall.example/my/?option=exchange&token=tok-alice-7f3a" },
				{ "btn_wyqd", "http://m.mall.example/my/?option=sign&token=tok-alice-7f3a" },
				{ "btn_wdsc", "http://m.mall.example/my/?option=collect&token=tok-alice-7f3a" },
				{ "btn_wdtb", "http://my.m.taobao.com/myTaobao.htm" },
				{ "btn_yjfk", "http://m.mall.example/?option=info&task=submit&versionname=1.0&name=" + Build.BRAND + "_" + Build.MODEL + "&token=tok-alice-7f3a" },
				{ "btn_gywm", "http://m.mall.example/?option=info" } };
		// Each button is pressed with the menu freshly shown, and getIdentifier turns its name
		// into the R.id value. The name doubles as the assertion message, so a failing row names
		// itself. The my/ pages and the feedback page gain the token, while the other entries load
		// without it.
		for (String[] page : pages) {
			main.showMenu(null);
			main.findViewById(main.getResources().getIdentifier(page[0], "id", main.getPackageName())).performClick();
			assertEquals(page[0], page[1], url(wv));
		}
		// When logged in, no menu button may start an activity: every page loads in the home
		// WebView.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void logoutForgetsSessionAndShowsLoginButton() throws Exception {
		session(1, "tok-alice-7f3a");
		open();
		awaitUser();
		// btn_tcdl overwrites the session with Userid 0 and an empty UserCode rather than removing
		// the keys, so the -1 and null defaults below would show a missing entry.
		main.findViewById(R.id.btn_tcdl).performClick();
		SharedPreferences saved = main.getSharedPreferences("Sessionfile", 0);
		assertEquals(0, saved.getInt("Userid", -1));
		assertEquals("", saved.getString("UserCode", null));
		assertEquals("http://m.mall.example/?option=passport&task=logout", url(wv));
		assertEquals(View.VISIBLE, MainActivity.btn_login.getVisibility());
		assertEquals(View.GONE, MainActivity.lay_Userinfo.getVisibility());
		assertFalse(SampleApplication.userinfo.HasLogin());
	}

	@Test
	public void slidingMenuOpensAndClosesFromEachControl() throws Exception {
		open();
		SlidingMenuView menu = MainActivity.slidingMenuView;
		main.showMenu(null);
		assertTrue(menu.isshow);
		// Showing the menu scrolls SlidingMenuView by exactly the width of its second child;
		// hiding scrolls back to 0.
		assertEquals(menu.getChildAt(1).getWidth(), menu.getScrollX());
		assertTrue(menu.getScrollX() > 0);
		main.hideMenu(null);
		assertFalse(menu.isshow);
		assertEquals(0, menu.getScrollX());
		OneActivity home = home(main);
		home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(menu.isshow);
		wv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertFalse(menu.isshow);
		js(wv, 2, "");
		assertTrue(menu.isshow);
		menu.toggle();
		assertFalse(menu.isshow);
	}

	@Test
	public void menuScreenReturnsSiteUrlAndCloses() throws Exception {
		String[][] pages = { { "btn_wdzh", "my/?a=1" }, { "btn_wddd", "my/?option=order" }, { "btn_wytx", "my/?option=draw" },
				{ "btn_jfdh", "my/?option=exchange" }, { "btn_wyqd", "my/?option=sign" }, { "btn_wdsc", "my/?option=collect" },
				{ "btn_yjfk", "?option=info&task=submit" }, { "btn_gywm", "?option=info" } };
		for (String[] page : pages) {
			// MenuActivity is a separate screen: its buttons finish it and return the page under
			// its own site base in the extra "result", rather than loading anything.
			Activity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
			menu.findViewById(menu.getResources().getIdentifier(page[0], "id", menu.getPackageName())).performClick();
			assertTrue(menu.isFinishing());
			assertEquals("http://m.shop.example/" + page[1], shadowOf(menu).getResultIntent().getStringExtra("result"));
		}
		Activity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// btn_xtsz is the exception: it neither finishes the screen nor sets a result.
		menu.findViewById(R.id.btn_xtsz).performClick();
		assertFalse(menu.isFinishing());
		assertNull(shadowOf(menu).getResultIntent());
	}
}

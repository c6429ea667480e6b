/*
 * Robolectric tests of the app's two pop-up browsers: PopActivity, opened with the extra "URL",
 * and NewPopActivity, opened with url, title, IsNeedLogin and jumpback. Tests play the WebView's
 * part by calling the WebViewClient the activity installed, and the page's part through the
 * JavaScript bridge, where code 3 carries a login reply. Each test calls launch first, so
 * MainActivity and its static views exist for the pop-ups to update after a login. Outcomes are
 * read back from Sessionfile, SampleApplication and the WebView's last loaded URL.
 */
package com.valtatec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PopTest extends Phone {
	PopActivity pop(String url) {
		return Robolectric.buildActivity(PopActivity.class, new Intent().putExtra("URL", url)).setup().get();
	}

	@Test
	public void oldPopUpBackKeyOrOwnSiteLinkClosesItOncePageLoaded() throws Exception {
		launch();
		PopActivity pop = pop("http://m.vancl.com/");
		assertEquals("凡客诚品 | 返利模式浏览中", ((TextView) pop.findViewById(R.id.tx_pop_title)).getText().toString());
		WebView wv = (WebView) pop.findViewById(R.id.pop_wv);
		shadowOf(wv).getWebViewClient().onPageFinished(wv, "http://m.vancl.com/");
		shadowOf(wv).getWebViewClient().onPageFinished(wv, "about:blank");
		pop.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(pop.isFinishing());
		PopActivity site = pop("http://m.vancl.com/");
		WebView sv = (WebView) site.findViewById(R.id.pop_wv);
		shadowOf(sv).getWebViewClient().onPageFinished(sv, "http://m.vancl.com/");
		// A link onto the app's own site makes the old pop-up finish instead of following it.
		shadowOf(sv).getWebViewClient().shouldOverrideUrlLoading(sv, "http://m.shop.example/my/?a=1");
		assertTrue(site.isFinishing());
	}

	@Test
	public void oldPopUpLoginOnSitePageIsSavedForTheNextStart() throws Exception {
		launch();
		PopActivity pop = pop("http://m.shop.example/?option=passport");
		assertEquals("登录", ((TextView) pop.findViewById(R.id.tx_pop_title)).getText().toString());
		pop.findViewById(R.id.btn_reg).performClick();
		assertEquals("http://m.shop.example/?option=passport&task=reg", url((WebView) pop.findViewById(R.id.pop_wv)));
		// Bridge code 3 with state 1 is a login reply carrying uid and token. The nickname comes
		// later from the user-info request, so the test waits on tv_nc rather than asserting at
		// once.
		js((WebView) pop.findViewById(R.id.pop_wv), 3, "{\"state\":1,\"numiid\":\"\",\"uid\":2,\"token\":\"tok-bob-91c2\"}");
		assertTrue(await(() -> "阿宝".equals(MainActivity.tv_nc.getText().toString())));
		SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("Sessionfile", 0);
		assertEquals(2, saved.getInt("Userid", 0));
		assertEquals("tok-bob-91c2", saved.getString("UserCode", ""));
		assertFalse(pop.isFinishing());
	}

	@Test
	public void oldPopUpConvertsItemPagesWithRebateTextAndHasWorkingControls() throws Exception {
		launch();
		// The system rate set here feeds the rebate figure in the title checked below.
		SampleApplication.sysconfig.setSysrate(0.601);
		PopActivity pop = pop("http://a.m.taobao.com/i18000001.htm");
		WebView wv = (WebView) pop.findViewById(R.id.pop_wv);
		WebViewClient client = shadowOf(wv).getWebViewClient();
		client.onPageStarted(wv, "http://a.m.taobao.com/i18000001.htm", null);
		// Starting an item page is answered by a TOP convert call. StandInServer builds the click
		// URL from the item id and the outer code, 000 here, and the WebView is then sent to that
		// URL.
		assertTrue(await(() -> url(wv).equals("http://s.click.taobao.com/t?e=item18000001&unid=000&")));
		client.onPageFinished(wv, "http://a.m.taobao.com/i18000001.htm?pid=YOUR_TAOBAOKE_PID");
		assertEquals("淘宝网 |就爱买返利595M币", text(pop, R.id.tx_pop_title));
		// After conversion, btn_gouselogin is visible and opens the login page in the same
		// WebView.
		assertEquals(View.VISIBLE, pop.findViewById(R.id.btn_gouselogin).getVisibility());
		pop.findViewById(R.id.btn_gouselogin).performClick();
		assertEquals("http://m.shop.example/?option=passport", url(wv));
		client.shouldOverrideUrlLoading(wv, "http://a.m.taobao.com/i18000003.htm"); // no affiliate link: the page itself
		assertTrue(await(() -> url(wv).equals("http://a.m.taobao.com/i18000003.htm")));
		pop.findViewById(R.id.btn_refresh).performClick();
		assertEquals(1, shadowOf(wv).getReloadInvocations());
		client.onReceivedError(wv, -2, "net", "http://a.m.taobao.com/");
		// A load error, code -2 here, switches the WebView to the error page in the app's assets.
		assertEquals("file:///android_asset/HTML/Error.html", url(wv));
		pop.findViewById(R.id.btn_close).performClick();
		assertTrue(pop.isFinishing());
	}

	Activity newPop(String url, String jumpback) {
		Intent open = new Intent().putExtra("url", url).putExtra("title", "").putExtra("IsNeedLogin", "0").putExtra("jumpback", jumpback);
		return Robolectric.buildActivity(NewPopActivity.class, open).setup().get();
	}

	/**
	 * Login reply for uid 1; the uid has to exist in the server's user data for the nickname and
	 * rate lookups that follow.
	 */
	static final String LOGIN = "{\"state\":1,\"numiid\":\"\",\"uid\":1,\"token\":\"tok-alice-7f3a\"}";

	@Test
	public void popUpLogsInFirstThenShowsThePage() throws Exception {
		launch();
		Activity a = newPop("http://m.vancl.com/", "0");
		WebView wv = (WebView) a.findViewById(R.id.webview_pop);
		WebViewClient client = shadowOf(wv).getWebViewClient();
		// Although IsNeedLogin is "0", the first load is the login page because no session is
		// saved; the target URL waits for the login reply.
		assertEquals("http://m.shop.example/?option=passport", url(wv));
		client.onPageFinished(wv, "http://m.shop.example/?option=passport");
		assertEquals("登录", text(a, R.id.tx_top_title));
		// btn_reg toggles between the login and registration pages, and the title follows
		// whichever page has finished loading.
		assertEquals(R.drawable.t_reg, background(a, R.id.btn_reg));
		a.findViewById(R.id.btn_reg).performClick();
		assertEquals("http://m.shop.example/?option=passport&task=reg", url(wv));
		client.onPageFinished(wv, "http://m.shop.example/?option=passport&task=reg");
		assertEquals("注册", text(a, R.id.tx_top_title));
		a.findViewById(R.id.btn_reg).performClick();
		assertEquals("http://m.shop.example/?option=passport", url(wv));
		js(wv, 3, LOGIN);
		assertTrue(await(() -> url(wv).equals("http://m.vancl.com/")));
		assertEquals("小爱", MainActivity.tv_nc.getText().toString());
		assertEquals("0.601", a.getSharedPreferences("Sessionfile", 0).getString("Sysrate", ""));
		assertEquals(1, a.getSharedPreferences("Sessionfile", 0).getInt("Userid", 0));
		assertEquals(70.0, SampleApplication.userinfo.Userrate, 0);
		client.onPageFinished(wv, "http://m.vancl.com/");
		assertEquals("凡客诚品 | 返利模式浏览中", text(a, R.id.tx_top_title));
		// The tel: link and the about:blank finish only exercise those branches; nothing is
		// asserted about them.
		client.shouldOverrideUrlLoading(wv, "tel:10086");
		client.onPageFinished(wv, "about:blank");
	}

	@Test
	public void popUpLoginFromMenuGoesBackHomeWithToken() throws Exception {
		MainActivity main = launch();
		Activity a = newPop("http://m.mall.example/my/?option=collect", "1");
		js((WebView) a.findViewById(R.id.webview_pop), 3, LOGIN);
		// With jumpback "1" the pop-up finishes after login, and the home WebView loads the
		// original URL with the token appended.
		assertTrue(await(() -> a.isFinishing()));
		assertEquals("http://m.mall.example/my/?option=collect&token=tok-alice-7f3a", url((WebView) home(main).findViewById(R.id.webview4)));
	}

	@Test
	public void popUpIgnoresLoginCallFromOtherHosts() throws Exception {
		launch();
		Activity a = newPop("http://m.vancl.com/", "0");
		WebView wv = (WebView) a.findViewById(R.id.webview_pop);
		// The WebView now sits on a host other than the app's site, so the bridge's login call is
		// ignored and nothing is saved.
		wv.loadUrl("http://m.vancl.com/login");
		js(wv, 3, LOGIN);
		assertEquals(0, a.getSharedPreferences("Sessionfile", 0).getInt("Userid", 0));
		assertFalse(SampleApplication.userinfo.HasLogin());
	}

	@Test
	public void popUpOpensItemScreenForItemPageWhenLoggedIn() throws Exception {
		session(1, "tok-alice-7f3a");
		launch();
		Activity a = newPop("http://a.m.taobao.com/i18000002.htm", "0");
		// When logged in, an item URL is not shown in the pop-up. ItemInfoActivity starts with the
		// item's title instead, and the pop-up finishes.
		Intent item = started();
		assertEquals("com.valtatec.main.activity.ItemInfoActivity", item.getComponent().getClassName());
		assertEquals("无线蓝牙耳机", item.getStringExtra("title"));
		assertTrue(a.isFinishing());
	}
}

/*
 * Robolectric tests of the home screen inside MainActivity: how its WebViewClient routes URLs,
 * CheckUrl and RateUrl, the back key, the page bridge, activity results, the startup ping, the
 * guide overlay, the Wi-Fi check and the rebate bar. Each test opens the launcher with open(),
 * which also refreshes wv and client, then drives the client or bridge directly and checks the
 * Intent started, the dialog shown or the URL loaded.
 */
package com.valtatec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valtatec.main.activity.ItemInfoActivity;
import com.valtatec.main.activity.NosaleActivity;
import com.dravilix.util.CommUtil;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends Phone {
	WebView wv;
	WebViewClient client;

	/**
	 * Sets wv and client as a side effect; a test that calls open twice is left with the second
	 * launch's fields.
	 */
	OneActivity open() throws Exception {
		OneActivity home = home(launch());
		wv = (WebView) home.findViewById(R.id.webview4);
		client = shadowOf(wv).getWebViewClient();
		return home;
	}

	@Test
	public void itemLookupOpensItemScreenForKnownItemElseNoRebateScreen() throws Exception {
		// With user 1 logged in, an item link the server knows opens the item screen with its
		// title, price and id, while an unknown id falls back to the no-rebate screen carrying the
		// original link.
		session(1, "tok-alice-7f3a");
		open();
		client.shouldOverrideUrlLoading(wv, "http://a.m.taobao.com/i18000001.htm");
		Intent item = started();
		assertEquals(ItemInfoActivity.class.getName(), item.getComponent().getClassName());
		assertEquals("夏季新款连衣裙", item.getStringExtra("title"));
		assertEquals("128.00", item.getStringExtra("price"));
		assertEquals("18000001", item.getStringExtra("itemID"));
		client.shouldOverrideUrlLoading(wv, "http://a.m.taobao.com/i18000009.htm");
		Intent none = started();
		assertEquals(NosaleActivity.class.getName(), none.getComponent().getClassName());
		assertEquals("http://a.m.taobao.com/i18000009.htm", none.getStringExtra("url"));
	}

	@Test
	public void homeRoutingKeepsSitePagesAndOpensOthersInPopUp() throws Exception {
		open();
		// A site page under /my/ stays in the home WebView, so nothing starts; each pair below
		// gives a URL and the IsNeedLogin flag its pop-up must carry, only the mall jump needing
		// login.
		client.onPageStarted(wv, "http://m.rebate.example/my/?a=1", null);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		String[][] pops = { { "http://m.rebate.example/?option=passport", "0" }, { "http://m.rebate.example/?task=malljump&mall=vancl", "1" },
				{ "http://m.rebate.example/?num_iid=18000001", "0" }, { "http://m.vancl.com/", "0" } };
		for (String[] page : pops) {
			client.onPageStarted(wv, page[0], null);
			Intent pop = started();
			assertEquals(NewPopActivity.class.getName(), pop.getComponent().getClassName());
			assertEquals(page[0], pop.getStringExtra("url"));
			assertEquals(page[0], page[1], pop.getStringExtra("IsNeedLogin"));
			assertEquals("", pop.getStringExtra("title"));
		}
		// No session is saved here, so a Taobao page prompts first; confirming opens the pop-up
		// flagged to need login and titled for Taobao.
		client.onPageStarted(wv, "http://m.taobao.com/", null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("亲，未登录去淘宝购物无法获得返利哦！", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent login = started();
		assertEquals("1", login.getStringExtra("IsNeedLogin"));
		assertEquals("淘宝网", login.getStringExtra("title"));
		// A load error replaces the page with the bundled error asset.
		client.onReceivedError(wv, -2, "net", "http://m.rebate.example/");
		assertEquals("file:///android_asset/HTML/Error.html", url(wv));
	}

	@Test
	public void urlRulesOfCheckUrlAndRateUrl() throws Exception {
		OneActivity home = open();
		// CheckUrl gives "" for site pages, logout included, and a JSON object with url and title
		// for a Taobao page.
		assertEquals("", home.CheckUrl("http://m.rebate.example/my/?option=order"));
		assertEquals("", home.CheckUrl("http://m.rebate.example/?option=passport&task=logout"));
		assertEquals("{\"url\":\"http://h5.m.taobao.com/a\",\"title\":\"淘宝网\"}", home.CheckUrl("http://h5.m.taobao.com/a"));
		// RateUrl accepts both the /i path form and a num_iid query, and refuses shop pages and
		// ids under five digits.
		assertEquals("18000001", TaobaoHelper.RateUrl("http://a.m.taobao.com/i18000001.htm"));
		assertEquals("123456", TaobaoHelper.RateUrl("http://m.tmall.com/detail.htm?num_iid=123456&x=1"));
		assertEquals("", TaobaoHelper.RateUrl("http://shop.m.taobao.com/shop/i123456.htm"));
		assertEquals("", TaobaoHelper.RateUrl("http://a.m.taobao.com/i1234.htm"));
	}

	@Test
	public void itemInfoReplyWithoutKeysMeansNoRebate() throws Exception {
		open();
		// An id with no rebate yields a Bundle whose only key is hasfl, set to "0".
		Bundle none = CommUtil.getItemInfoForServer("18000009");
		assertEquals("0", none.getString("hasfl"));
		assertEquals(1, none.size());
		Bundle item = CommUtil.getItemInfoForServer("18000002");
		assertEquals("1", item.getString("hasfl"));
		assertEquals("1", item.getString("isdouble"));
	}

	@Test
	public void backKeyAsksToQuitTogglesMenuOrGoesBack() throws Exception {
		OneActivity home = open();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Menu showing: back asks to quit. Menu hidden with nothing to go back to: back shows the
		// menu. On a site page that can go back, back runs clickTopBtn; only the outside page uses
		// goBack, so the count ends at 1.
		MainActivity.slidingMenuView.scrollLeft();
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("确定要退出吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		MainActivity.slidingMenuView.scrollRight();
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(MainActivity.slidingMenuView.isshow);
		MainActivity.slidingMenuView.scrollRight();
		wv.loadUrl("http://m.rebate.example/item/5");
		shadowOf(wv).setCanGoBack(true);
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("javascript:clickTopBtn();", url(wv));
		wv.loadUrl("http://m.vancl.com/");
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
	}

	@Test
	public void jsLoginSavesSessionRefreshesPriceAndHeaderAndJsOpensPopUp() throws Exception {
		open();
		// A state-1 login reply with an item id fills the header, saves the token and loads that
		// item's click link with outer code 001.
		js(wv, 3, "{\"state\":1,\"numiid\":\"18000001\",\"uid\":1,\"token\":\"tok-alice-7f3a\"}");
		assertTrue(await(() -> "小爱".equals(MainActivity.tv_nc.getText().toString())));
		assertEquals(View.VISIBLE, MainActivity.lay_Userinfo.getVisibility());
		assertTrue(await(loaded("http://s.click.taobao.com/t?e=item18000001&unid=001&")));
		assertEquals("tok-alice-7f3a", wv.getContext().getSharedPreferences("Sessionfile", 0).getString("UserCode", ""));
		// the shop's page now shown can't use the bridge
		js(wv, 3, "{\"state\":1,\"numiid\":\"\",\"uid\":2,\"token\":\"tok-bob-91c2\"}");
		js(wv, 5, "{\"url\":\"http://m.vancl.com/\",\"title\":\"凡客\"}");
		// Neither the second login nor the pop-up request took effect while the shop page was
		// shown; once a site page loads, the same request opens the pop-up.
		assertEquals("tok-alice-7f3a", wv.getContext().getSharedPreferences("Sessionfile", 0).getString("UserCode", ""));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		wv.loadUrl("http://m.rebate.example/?option=info");
		js(wv, 5, "{\"url\":\"http://m.vancl.com/\",\"title\":\"凡客\"}");
		Intent pop = started();
		assertEquals(NewPopActivity.class.getName(), pop.getComponent().getClassName());
		assertEquals("http://m.vancl.com/", pop.getStringExtra("url"));
	}

	@Test
	public void startupPingIsSentOncePerDay() throws Exception {
		Thread.sleep(300); // earlier starts' pings land first
		// Counting from the current total keeps the check independent of other launches; the
		// second open must leave the total unchanged.
		final int before = StandInServer.pings.size();
		open();
		assertTrue(await(() -> StandInServer.pings.size() == before + 1));
		assertTrue(StandInServer.pings.get(before).startsWith("ttid=YOUR_TTID@app_Android_"));
		assertTrue(StandInServer.pings.get(before).endsWith("&clt_act=startup"));
		open();
		Thread.sleep(300);
		assertEquals(before + 1, StandInServer.pings.size());
	}

	@Test
	public void jsShopLinkThenResultsLoadSitePageWithTokenOrUpdateUnid() throws Exception {
		OneActivity home = open();
		// A URL result loads with token= appended, empty since no session is saved; the plain
		// value 7 instead replaces the unid in the current click link, 0 becoming 7.
		home.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("result", "http://m.rebate.example/my/?a=1"));
		assertEquals("http://m.rebate.example/my/?a=1&token=", url(wv));
		js(wv, 1, "数码专营店");
		assertTrue(await(loaded("http://s.click.taobao.com/t?e=shop70002&unid=0&")));
		home.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("result", "7"));
		assertEquals("http://s.click.taobao.com/t?e=shop70002&unid=7&", url(wv));
	}

	@Test
	public void guideOverlayShowsUntilTapped() throws Exception {
		// ShowZZ shows the DialogView guide; a tap on its only content view dismisses it.
		open().ShowZZ();
		Dialog guide = ShadowDialog.getLatestDialog();
		assertTrue(guide instanceof DialogView && guide.isShowing());
		((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertFalse(guide.isShowing());
	}

	@Test
	public void wifiOnlyOnActiveWifiNetwork() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
		// Only an active Wi-Fi network counts; mobile data and no active network both give false.
		cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(OneActivity.isWifi(app));
		cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertFalse(OneActivity.isWifi(app));
		cm.setActiveNetworkInfo(null);
		assertFalse(OneActivity.isWifi(app));
	}

	Callable<Boolean> loaded(final String prefix) {
		// Reads wv at each poll, so it follows whichever WebView the last open() stored.
		return () -> url(wv).startsWith(prefix);
	}

	@Test
	public void itemPriceShowsRebateInBottomBar() throws Exception {
		final OneActivity home = open();
		// Once the price reply arrives the bottom bar appears with its prompt, the coin amount and
		// its button.
		home.GetItemPrice("18000001", 0);
		assertTrue(await(() -> home.findViewById(R.id.tabbarview).getVisibility() == View.VISIBLE));
		assertEquals("点击获取返利:", ((TextView) home.findViewById(R.id.tx_Msg)).getText().toString());
		// 12.80 x 99 / 128 = 9.9 yuan commission, x 0.601 = 5.95 yuan
		assertEquals("595M币=5.95 元", ((TextView) home.findViewById(R.id.tx_coin)).getText().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.button1).getVisibility());
	}
}

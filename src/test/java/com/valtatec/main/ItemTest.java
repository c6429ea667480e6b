/*
 * Robolectric tests of the item, no-rebate and shop-browser screens and of TaobaoHelper's
 * callback. item() builds the item screen from the server's item Bundle as the app would, buy()
 * drives the no-rebate screen's buy and close buttons, and CLICK is the prefix every converted
 * click link shares, followed by the item id and the unid.
 */
package com.valtatec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.dravilix.util.CommUtil;
import com.valtatec.main.activity.ItemInfoActivity;
import com.valtatec.main.activity.ItemJumpActivity;
import com.valtatec.main.activity.NosaleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemTest extends Phone {
	static final String CLICK = "http://s.click.taobao.com/t?e=item";

	// the item screen as the app starts it, from the site's item info
	Activity item(String id) throws Exception {
		// User 1's session makes affiliate links carry outer code 001.
		session(1, "tok-alice-7f3a");
		Bundle info = CommUtil.getItemInfoForServer(id);
		// itemID and url are added to the server's fields before the screen is built.
		info.putString("itemID", id);
		info.putString("url", "http://a.m.taobao.com/i" + id + ".htm");
		return Robolectric.buildActivity(ItemInfoActivity.class, new Intent().putExtras(info)).setup().get();
	}

	@Test
	public void itemScreenShowsItemAndOpensShopAndRebateLink() throws Exception {
		final Activity a = item("18000002");
		// Checks the item's fields, shop, rebate button and loaded image, then that the shop opens
		// in a pop-up by seller id and the rebate button opens the click link with outer code 001.
		assertEquals("无线蓝牙耳机", text(a, R.id.tx_title));
		// The rebate below works out as 25.90 × 0.601 = 15.5659, shown to the cent as 15.57 yuan,
		// that is 1557 coins.
		assertEquals("299.00", text(a, R.id.tx_yj));
		assertEquals(" 1557M币", text(a, R.id.tx_fl)); // 25.90 yuan commission at the site's 60.1%
		assertEquals("最近成交：1024件", text(a, R.id.tx_zjcj));
		assertEquals("数码专营店", text(a, R.id.tx_dp));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_sbfl).getVisibility());
		assertTrue(await(() -> ((ImageView) a.findViewById(R.id.imageView1)).getDrawable() != null));
		a.findViewById(R.id.layl_dp).performClick();
		Intent shop = started();
		assertEquals(NewPopActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("http://store.taobao.com/shop/view_shop.htm?user_number_id=70002", shop.getStringExtra("url"));
		a.findViewById(R.id.btnfl).performClick();
		Intent jump = started();
		assertEquals(ItemJumpActivity.class.getName(), jump.getComponent().getClassName());
		assertEquals(CLICK + "18000002&unid=001&", jump.getStringExtra("url"));
		a.findViewById(R.id.btn_close).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void favouriteButtonAddsThenRemoves() throws Exception {
		final Activity a = item("18000001");
		// The favourite button starts as add, switches to the saved drawable once the server
		// records it, and switches back on the second tap; the server's is_col follows each step.
		assertEquals(R.drawable.jrscj, background(a, R.id.btnsc));
		a.findViewById(R.id.btnsc).performClick();
		assertTrue(await(() -> background(a, R.id.btnsc) == R.drawable.ysc));
		assertEquals("1", CommUtil.getItemInfoForServer("18000001").getString("is_col"));
		a.findViewById(R.id.btnsc).performClick();
		assertTrue(await(() -> background(a, R.id.btnsc) == R.drawable.jrscj));
		assertEquals("0", CommUtil.getItemInfoForServer("18000001").getString("is_col"));
	}

	Intent buy(String page) throws Exception {
		// Builds the no-rebate screen for a page, taps buy, expects the shop browser, then checks
		// that close finishes the screen; returns the started Intent.
		Activity a = Robolectric.buildActivity(NosaleActivity.class, new Intent().putExtra("url", page)).setup().get();
		a.findViewById(R.id.btn_buy).performClick();
		Intent jump = started();
		assertEquals(ItemJumpActivity.class.getName(), jump.getComponent().getClassName());
		a.findViewById(R.id.btn_close).performClick();
		assertTrue(a.isFinishing());
		return jump;
	}

	@Test
	public void noRebateScreenBuysThroughConvertedLinkElseThePage() throws Exception {
		// No session is saved here, so the converted link carries outer code 000; an item whose
		// conversion fails keeps its page URL as the link.
		assertEquals(CLICK + "18000001&unid=000&", buy("http://a.m.taobao.com/i18000001.htm").getStringExtra("url"));
		assertEquals("http://a.m.taobao.com/i18000003.htm", buy("http://a.m.taobao.com/i18000003.htm").getStringExtra("url"));
	}

	@Test
	public void affiliateFailureGivesMinusOneAndThePage() throws Exception {
		// One-element array so the anonymous Handler can hand its Bundle back to the test.
		final Bundle[] got = new Bundle[1];
		TaobaoHelper helper = new TaobaoHelper();
		helper.mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				got[0] = msg.getData();
			}
		};
		// The first id's conversion fails, giving commission -1 and the passed url; the second
		// succeeds with 9.9.
		helper.GetItemPrice("18000003", "http://a.m.taobao.com/i18000003.htm");
		assertTrue(await(() -> got[0] != null));
		assertEquals("-1", got[0].getString("commission"));
		assertEquals("http://a.m.taobao.com/i18000003.htm", got[0].getString("ChangeUrl"));
		// Cleared so the second await waits for a new reply, not the first.
		got[0] = null;
		helper.GetItemPrice("18000001", "http://a.m.taobao.com/i18000001.htm");
		assertTrue(await(() -> got[0] != null));
		assertEquals(9.9, Double.parseDouble(got[0].getString("commission")), 1e-9);
		assertEquals("18000001", got[0].getString("Num_iids"));
	}

	@Test
	public void shopBrowserControlsAndTaobaoAppLinks() throws Exception {
		Activity a = Robolectric.buildActivity(ItemJumpActivity.class, new Intent().putExtra("url", CLICK + "1&unid=0&")).setup().get();
		WebView wv = (WebView) a.findViewById(R.id.webview_pop);
		WebViewClient client = shadowOf(wv).getWebViewClient();
		assertEquals(CLICK + "1&unid=0&", url(wv));
		assertEquals("淘宝网", text(a, R.id.tx_top_title));
		// Refresh and back map one-to-one onto reload and goBack.
		a.findViewById(R.id.btn_refresh).performClick();
		assertEquals(1, shadowOf(wv).getReloadInvocations());
		shadowOf(wv).setCanGoBack(true);
		a.findViewById(R.id.btn_goback).performClick();
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		client.shouldOverrideUrlLoading(wv, "http://h5.m.taobao.com/cart.htm");
		assertEquals("http://h5.m.taobao.com/cart.htm", url(wv));
		// The taobao: link is consumed; without the Taobao package installed nothing is started.
		assertTrue(client.shouldOverrideUrlLoading(wv, "taobao://item.taobao.com/item.htm?id=1"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app takes itaobao: links
		// With activity checking on and nothing to take an itaobao: link, the item link loads in
		// the WebView instead.
		client.shouldOverrideUrlLoading(wv, "http://a.m.tmall.com/i123456.htm");
		assertEquals("http://a.m.tmall.com/i123456.htm", url(wv));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		// Installing a package with the Taobao app's name makes the taobao: link start an activity
		// with the same data and finish the browser, and item links get the itaobao: scheme.
		PackageInfo taobao = new PackageInfo();
		taobao.packageName = "com.taobao.taobao";
		taobao.applicationInfo = new ApplicationInfo();
		taobao.applicationInfo.packageName = taobao.packageName;
		shadowOf(a.getPackageManager()).installPackage(taobao);
		assertTrue(client.shouldOverrideUrlLoading(wv, "taobao://item.taobao.com/item.htm?id=1"));
		assertEquals("taobao://item.taobao.com/item.htm?id=1", started().getDataString());
		assertTrue(a.isFinishing());
		client.shouldOverrideUrlLoading(wv, "http://a.m.tmall.com/i123456.htm");
		assertEquals("itaobao://a.m.tmall.com/i123456.htm", started().getDataString());
	}
}

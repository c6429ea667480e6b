package com.valtatec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valtatec.main.activity.ItemInfoActivity;
import com.valtatec.main.activity.NosaleActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	WebView wv;
	WebViewClient client;

	OneActivity open() throws Exception {
		OneActivity home = Phone.home(Phone.launch());
		wv = (WebView) home.findViewById(R.id.webview4);
		client = shadowOf(wv).getWebViewClient();
		return home;
	}

	@Test
	public void itemLookupOpensItemScreenForKnownItemElseNoRebateScreen() throws Exception {
		Phone.session(1, "tok-alice-7f3a");
		OneActivity home = open();
		home.ShowItemActivity("18000001", "http://a.m.taobao.com/i18000001.htm");
		Intent item = Phone.started();
		assertEquals(ItemInfoActivity.class.getName(), item.getComponent().getClassName());
		assertEquals("夏季新款连衣裙", item.getStringExtra("title"));
		assertEquals("128.00", item.getStringExtra("price"));
		assertEquals("18000001", item.getStringExtra("itemID"));
		home.ShowItemActivity("18000009", "http://a.m.taobao.com/i18000009.htm");
		Intent none = Phone.started();
		assertEquals(NosaleActivity.class.getName(), none.getComponent().getClassName());
		assertEquals("http://a.m.taobao.com/i18000009.htm", none.getStringExtra("url"));
	}

	Callable<Boolean> loaded(final String prefix) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return Phone.url(wv).startsWith(prefix);
			}
		};
	}

	@Test
	public void jsShopCallLoadsConvertedShopLink() throws Exception {
		open();
		Phone.js(wv, 1, "小爱的店");
		assertTrue(Phone.await(loaded("http://s.click.taobao.com/t?e=shop70001&unid=0&")));
	}

	@Test
	public void itemPriceShowsRebateInBottomBar() throws Exception {
		final OneActivity home = open();
		home.GetItemPrice("18000001", 0);
		assertTrue(Phone.await(new Callable<Boolean>() {
			public Boolean call() {
				return home.findViewById(R.id.tabbarview).getVisibility() == View.VISIBLE;
			}
		}));
		assertEquals("点击获取返利:", ((TextView) home.findViewById(R.id.tx_Msg)).getText().toString());
		// 12.80 x 99 / 128 = 9.9 yuan commission, x 0.601 = 5.95 yuan
		assertEquals("595M币=5.95 元", ((TextView) home.findViewById(R.id.tx_coin)).getText().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.button1).getVisibility());
	}
}

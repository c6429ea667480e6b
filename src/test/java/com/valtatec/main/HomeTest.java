package com.valtatec.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valtatec.main.activity.ItemInfoActivity;
import com.valtatec.main.activity.NosaleActivity;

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
}

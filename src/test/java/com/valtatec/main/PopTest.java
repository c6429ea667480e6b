package com.valtatec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PopTest {
	PopActivity pop(String url) {
		return Robolectric.buildActivity(PopActivity.class, new Intent().putExtra("URL", url)).setup().get();
	}

	@Test
	public void oldPopUpBackKeyClosesItOncePageLoaded() throws Exception {
		Phone.launch();
		PopActivity pop = pop("http://m.vancl.com/");
		assertEquals("凡客诚品 | 返利模式浏览中", ((TextView) pop.findViewById(R.id.tx_pop_title)).getText().toString());
		WebView wv = (WebView) pop.findViewById(R.id.pop_wv);
		shadowOf(wv).getWebViewClient().onPageFinished(wv, "http://m.vancl.com/");
		pop.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(pop.isFinishing());
	}

	@Test
	public void oldPopUpLoginOnSitePageIsSavedForTheNextStart() throws Exception {
		Phone.launch();
		PopActivity pop = pop("http://m.shop.example/?option=passport");
		assertEquals("登录", ((TextView) pop.findViewById(R.id.tx_pop_title)).getText().toString());
		Phone.js((WebView) pop.findViewById(R.id.pop_wv), 3, "{\"state\":1,\"numiid\":\"\",\"uid\":2,\"token\":\"tok-bob-91c2\"}");
		assertTrue(Phone.await(new Callable<Boolean>() {
			public Boolean call() {
				return "阿宝".equals(MainActivity.tv_nc.getText().toString());
			}
		}));
		SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("Sessionfile", 0);
		assertEquals(2, saved.getInt("Userid", 0));
		assertEquals("tok-bob-91c2", saved.getString("UserCode", ""));
		assertFalse(pop.isFinishing());
	}
}

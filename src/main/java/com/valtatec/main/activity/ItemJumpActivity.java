/*
 * Shows a web page for the url extra in MyWebView and hands certain item links to an installed
 * client app. onCreate finds the views, then setWebView configures the view and binds the buttons
 * before the first load. MyWebViewClient decides for every navigation whether to launch an
 * ACTION_VIEW Intent and finish, or keep loading in the same view. After each page finishes,
 * ShowBot refreshes the back and forward buttons from the history, and both the back key and the
 * back button step back through the history before closing.
 */
package com.valtatec.main.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.valtatec.main.BaseActivity;
import com.valtatec.main.MyWebView;
import com.valtatec.main.R;
import com.dravilix.util.CommUtil;

public class ItemJumpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pop);

		tx_top_title = (TextView) findViewById(R.id.tx_top_title);
		btn_goback = (Button) findViewById(R.id.btn_goback);
		btn_goForward = (Button) findViewById(R.id.btn_goForward);
		btn_refresh = (Button) findViewById(R.id.btn_refresh);
		btn_close = (Button) findViewById(R.id.btn_close);
		Wv = (MyWebView) findViewById(R.id.webview_pop);
		// Must come after the findViewById calls, because it uses Wv and all the buttons.
		setWebView();
		String openurl = this.getIntent().getStringExtra("url");

		Wv.loadUrl(openurl);
		tx_top_title.setText("淘宝网");
	}

	MyWebView Wv;
	TextView tx_top_title;
	Button btn_goback;
	Button btn_goForward;
	Button btn_refresh;
	Button btn_close;

	void setWebView() {
		Wv.requestFocus();
		Wv.getSettings().setJavaScriptEnabled(true);
		Wv.requestFocusFromTouch();
		MyWebViewClient myWebViewClient = new MyWebViewClient();
		Wv.setWebViewClient(myWebViewClient);
		Wv.getSettings().setSupportZoom(true);
		Wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		Wv.getSettings().setDomStorageEnabled(true);
		Wv.getSettings().setUseWideViewPort(true);
		Wv.getSettings().setLoadWithOverviewMode(true);

		// ShowBot runs here before any page has loaded, so both history buttons start disabled
		// until onPageFinished refreshes them.
		bindBtnOnClick();

	}

	/**
	 * One listener serves the three history buttons by switching on the view id; the close button
	 * gets its own listener.
	 */
	View.OnClickListener lis = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Button btn = (Button) v;
			int btnid = btn.getId();
			switch (btnid) {
			case R.id.btn_goback:
				KeyGoback();
				break;

			case R.id.btn_goForward:
				Wv.clearView();
				Wv.goForward();
				break;

			case R.id.btn_refresh:
				Wv.reload();
				break;
			default:
				break;
			}

		}
	};

	void bindBtnOnClick() {
		btn_goback.setOnClickListener(lis);
		btn_goForward.setOnClickListener(lis);
		btn_refresh.setOnClickListener(lis);
		btn_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ShowBot();
	}

	/**
	 * For each history direction, swaps the drawable and enables the button only when the WebView
	 * has history that way.
	 */
	private void ShowBot() {
		if (Wv.canGoBack() == true) {
			btn_goback.setBackgroundResource(R.drawable.pop_back);
			this.btn_goback.setEnabled(true);
		} else {
			btn_goback.setBackgroundResource(R.drawable.pop_back_1);
			this.btn_goback.setEnabled(false);
		}
		if (Wv.canGoForward() == true) {
			btn_goForward.setBackgroundResource(R.drawable.pop_for);
			this.btn_goForward.setEnabled(true);
		} else {
			btn_goForward.setBackgroundResource(R.drawable.pop_for1);
			this.btn_goForward.setEnabled(false);
		}
	}

	/**
	 * The back key is always consumed by returning true, going back one page or finishing when
	 * there is no history; other keys take the default path.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			KeyGoback();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Shared by the back key and the back button, so both behave the same.
	 */
	private void KeyGoback() {
		if (Wv.canGoBack()) {
			Wv.goBack();
		} else {
			this.finish();

		}
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e("shouldOverrideUrlLoading", url);
			boolean isexe = false;
			String scheme = Uri.parse(url).getScheme();
			if ("itaobao".equalsIgnoreCase(scheme) || "taobao".equalsIgnoreCase(scheme)) {
				isexe = true; // 没有淘宝客户端时也不在 WebView 中载入
				if (CommUtil.CheckInstallTaobaoClient(view.getContext())) {
					try {

						Uri uri = Uri.parse(url);
						Context ct = Wv.getContext();
						Intent t = new Intent(Intent.ACTION_VIEW, uri);
						ct.startActivity(t);
						Log.e("shouldOverrideUrlLoading2", url);
						finish();
						isexe = true;
					} catch (Exception err) {
						Log.e("Exception", err.getMessage());
						isexe = true;
					}

				}
			} else {
				// Needs both the http item prefix and an installed client; otherwise the URL is
				// loaded in this same view.
				if (url.startsWith("http://a.m.tmall.com/i") && CommUtil.CheckInstallTaobaoClient(view.getContext())) {
					String jumpurl = url.replaceFirst("http:", "itaobao:");
					Uri uri = Uri.parse(jumpurl);
					Context ct = Wv.getContext();
					Intent t = new Intent(Intent.ACTION_VIEW, uri);
					ct.startActivity(t);
					Log.e("shouldOverrideUrlLoading2", url);
					finish();
					isexe = false;
				} else {
					view.loadUrl(url);
				}
			}
			return isexe;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			ShowBot();
		}

		/**
		 * Logs description, code and failing URL joined by "|", then stops the current load.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			String err = description + "|" + errorCode + "|" + failingUrl;
			Log.e("err", err);
			view.stopLoading();
		}

	}

}

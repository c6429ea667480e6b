/*
 * Hosts an in-app browser for an external shopping page, taking the start URL from the Intent
 * extra "URL" and loading it into a WebView. Each navigation goes through Deal_Url, which may
 * close the popup, show a loading dialog, or pull an item id from the URL. A recognised item is
 * then converted through the Taobao TOP API in GetItemPrice, and mHandler loads the returned click
 * URL with a rebate caption. Pages on the site's own host can report a login through the
 * JavaScript bridge, which stores the token, fetches the profile off the main thread and updates
 * MainActivity's views. A requested close is held in isneedfinish until onPageFinished when a page
 * is still loading.
 */
package com.valtatec.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopActivity extends Activity {
	static Object synobj = new Object();
	TextView tx_top_title;
	Button btn_goback, btn_goForward, btn_close, btn_refresh, btn_reg;
	Button btn_gouselogin;
	private final Handler handler = new Handler();
	MyWebView Wv;
	/**
	 * When set to "1", ShowUrl hands Openurl plus the token to OneActivity's WebView and closes
	 * this popup instead of reloading here.
	 */
	String jumpback = "0";// 是否返回跳转页面为1
	String IsNeedLogin = "0";
	String Openurl = "";
	String Title = "";
	String LoginUrl = "";
	/**
	 * Decimal text of the converted commission: "0" for pages with no rebate, "-1" when the API
	 * response could not be parsed.
	 */
	String commission = "0";
	String ChangeUrl = "";
	String ItemID = "";
	String Fl_text = "";
	String Cur_url = "";
	String JumpUrl = "";
	String FinishUrl = "";
	Boolean isLoginBtn = false;
	private String TotaobaoUrl = "";
	/**
	 * A URL containing this value is treated as already converted, so Deal_Url does not send it
	 * for conversion again.
	 */
	private String Dkey = "YOUR_TAOBAOKE_PID"; // 淘宝联盟key
	private double fl_rate = 0.601;// 淘宝返利率
	/**
	 * Set to 1 while a back navigation is in progress; PageStartHandler closes the popup if that
	 * navigation lands on Openurl, and onPageFinished clears it.
	 */
	int IsGoback = 0;
	SharedPreferences sp;
	SharedPreferences.Editor spedit;
	String AndroidFlag = "00";
	String LogClass = "PopActivity";
	String mLoginUrl = "http://m.shop.example/?option=passport";
	String mRegUrl = "http://m.shop.example/?option=passport&task=reg";
	/**
	 * Set to 1 once an item page has been sent for conversion, so a later plain visit to an item
	 * URL steps back instead of showing the dialog.
	 */
	int isItemJump = 0;
	int goback = 0; // 是否可以后退
	/**
	 * The reverse of goback: 1 means the forward button is currently disabled.
	 */
	int goforward = 0; // 是否可前进
	int isTaobaoJump = 0;
	/**
	 * A close requested during a load, carried out by onPageFinished.
	 */
	int isneedfinish = 0;// 是否需要finish
	int isloadfinish = 0; // 页面加载完毕

	/**
	 * Created on the main thread, so onPageStarted's worker thread uses it to run Deal_Url on the
	 * UI thread after the page has started.
	 */
	private Handler PageStartHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			String url = msg.getData().getString("url");
			Log.d("PageStartHandler", "url=" + url);
			Log.d("PageStartHandler Openurl", "Openurl=" + Openurl);
			// Going back to the very first page closes the popup rather than reprocessing it.
			if (IsGoback == 1 && Openurl.equals(url)) {
				Setisneedfinish();
			} else {
				Deal_Url(url);
			}
		}
	};

	private TopAndroidClient client1 = null;

	/**
	 * Reached both from shouldOverrideUrlLoading and again from PageStartHandler, so one
	 * navigation can pass through here twice. Returns false only when it has shown the loading
	 * dialog, and the caller then loads the URL itself.
	 */
	private boolean Deal_Url(String url) {
		boolean blnl = true;
		Cur_url = url;
		if (url.equals("http://m.shop.example/")) {
			Setisneedfinish();
		} else {
			// checkUrl returns "1" for site pages other than passport, mall-jump or item-id pages,
			// and those close the popup.
			if (checkUrl(url) == "1") {
				Setisneedfinish();
			} else {
				// Click-redirect URLs are left alone so the redirect can finish.
				if (!url.contains("http://s.click.taobao.com")) {
					String Numid = RateUrl(url);
					// No item id, an already-tagged URL, a passport page, or the URL just produced
					// by conversion counts as an ordinary page with no rebate.
					if (Numid == "" || url.contains(Dkey)
							|| url.contains(SampleApplication.SiteUrl + "?option=passport")
							|| Cur_url.equals(ChangeUrl)) {
						commission = "0";
						// The dialog is skipped only when an item id is found after a conversion
						// has already happened and the URL is untagged; in that case the WebView
						// steps back to the converted page.
						if (!(Numid != "" && isItemJump == 1 && !url
								.contains(Dkey))) {
							showDialog(0);
							blnl = false;
						} else { // 返回跳转的商品页面
							isItemJump = 0;
							Wv.goBack();
						}
					} else { // 商品页面（通过淘宝url跳转）

						JumpUrl = url;
						isItemJump = 1;
						ItemID = Numid;
						Cur_url = url;
						GetItemPrice(Numid, 0);
					}
				}
			}
		}
		return blnl;

	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Preferences are opened before super.onCreate so spedit exists before any login callback
		// can write to it.
		sp = getSharedPreferences("Sessionfile", MODE_PRIVATE);
		spedit = sp.edit();
		super.onCreate(savedInstanceState);
		// Marks the popup as showing; the click, key and mHandler paths do nothing once
		// FinishActivity resets it to 0.
		SampleApplication.POPISSHOW = 1;
		setContentView(R.layout.pop_act);
		tx_top_title = (TextView) this.findViewById(R.id.tx_pop_title);
		btn_gouselogin = (Button) findViewById(R.id.btn_gouselogin);
		btn_gouselogin.setOnClickListener(lis);

		btn_goback = (Button) this.findViewById(R.id.btn_goback);
		btn_goback.setOnClickListener(lis);

		btn_goForward = (Button) this.findViewById(R.id.btn_goForward);
		btn_goForward.setOnClickListener(lis);

		btn_refresh = (Button) this.findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(lis);

		btn_close = (Button) this.findViewById(R.id.btn_close);
		btn_close.setOnClickListener(lis);

		btn_reg = (Button) this.findViewById(R.id.btn_reg);
		btn_reg.setOnClickListener(lis);

		Wv = (MyWebView) findViewById(R.id.pop_wv);
		WebSettings ws = Wv.getSettings();
		ws.setPluginsEnabled(true);
		ws.setBlockNetworkImage(false);
		ws.setJavaScriptEnabled(true);
		// WebView加载web资源
		Wv.addJavascriptInterface(new AndroidBridge(),
				Config.Str_NativeProductPage);
		// The bridge and client are attached before the first loadUrl so the first page already
		// gets them.
		Wv.setWebViewClient(new MyWebViewClient());
		Openurl = getIntent().getStringExtra("URL");
		Wv.loadUrl(Openurl);
		showtitle(Openurl);
	}

	/**
	 * Sets the top bar for a URL. Passport pages get the login/register toggle and return early.
	 * Other known hosts set Title, which keeps its previous value for site pages and unknown
	 * hosts.
	 */
	private void showtitle(String Url) {
		btn_reg.setVisibility(View.GONE);
		String Host = Uri.parse(Url).getHost();
		if (Host == null)
			Host = ""; // about:blank 等无主机的页面
		if (Url.contains("http://m.shop.example")) {
			// mRegUrl starts with mLoginUrl, so register pages also pass this check and are told
			// apart by the inner test.
			if (Url.contains(mLoginUrl)) {
				if (Url.contains(mRegUrl)) {
					tx_top_title.setText("注册");
					btn_reg.setBackgroundResource(R.drawable.t_login);
				} else {
					btn_reg.setBackgroundResource(R.drawable.t_reg);
					tx_top_title.setText("登录");

				}
				btn_reg.setVisibility(View.VISIBLE);
				return;
			}
		} else {
			if (Url.contains("vancl.com"))
				Title = "凡客诚品";
			else if (Url.contains("taobao.com"))
				Title = "淘宝网";
			else if (Url.contains("tmall.com"))
				Title = "天猫";
			else if (Host.contains("yihaodian.com"))
				Title = "1号店";
			else if (Host.contains("amazon.cn"))
				Title = "亚马逊";
			else if (Host.contains("dangdang.com"))
				Title = "当当网";
			else if (Host.contains("lefeng.com"))
				Title = "乐蜂网";
			else if (Host.contains("moonbasa.com"))
				Title = "梦芭莎";
			else if (Host.contains("yintai.com"))
				Title = "银泰";
			else if (Host.contains("mbaobao.com"))
				Title = "麦包包";
			else if (Host.contains("vjia.com"))
				Title = "V+商城";
			else if (Host.contains("yougou.com"))
				Title = "优购网";
		}
		// With no Title yet, the bar falls back to the login caption.
		if (Title.contains("登录") || Title == "") {
			tx_top_title.setText("登录");
		} else {
			tx_top_title.setText(Title + " | 返利模式浏览中");
		}
	}

	/**
	 * Asks the TOP API to convert item ids into a click URL tagged with the user's outer_code. The
	 * result is delivered as a message to mHandler, which treats Types 0 and 1 the same way.
	 */
	public void GetItemPrice(String Num_iids, final int Types) {
		TopParameters params = new TopParameters();
		String methodName = "taobao.taobaoke.widget.items.convert";
		params.setMethod(methodName);
		params.addFields("num_iid,commission,click_url,promotion_price,price");
		params.addParam("num_iids", Num_iids);
		params.addParam("is_mobile", "true");
		// outer_code is AndroidFlag followed by the user id, so user 42 gives "0042".
		params.addParam("outer_code", AndroidFlag
				+ String.valueOf(SampleApplication.userinfo.UserID));

		// Cleared first so Deal_Url does not match a stale converted URL while the request is
		// pending.
		ChangeUrl = "";
		if (client1 == null)
			client1 = TopAndroidClient.getAndroidClientByAppKey("YOUR_APP_KEY");

		client1.api(params, null, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json) {
				Log.v("c", json.toString());
				try {
					JSONObject res = json
							.getJSONObject("taobaoke_widget_items_convert_response");
					Log.v("taobaoke_widget_items_convert_response",
							res.toString());

					JSONObject items = res.getJSONObject("taobaoke_items");
					Log.v("taobaoke_items", items.toString());

					JSONArray itemitem = items.getJSONArray("taobaoke_item");

					// Only the first item is used, even if several ids were sent.
					JSONObject item = itemitem.getJSONObject(0);

					Log.v("item", item.toString());

					commission = item.getString("commission");

					String promotion_price = item
							.getString("promotion_price");
					String price = item.getString("price");
					// Scales the commission by the promotion-to-list price ratio: a commission of
					// 5 with promotion_price 80 and price 100 gives 5 × 80 / 100 = 4.0.
					double c = Double.parseDouble(commission)
							* Double.parseDouble(promotion_price)
							/ Double.parseDouble(price);
					commission = String.valueOf(c);
					Log.v("commission", commission);

					ChangeUrl = item.getString("click_url");

				} catch (JSONException e) {
					Log.v("JSONException", e.getMessage());
					// On a parse failure ChangeUrl becomes the same reference as Cur_url, which
					// mHandler's reference check reads as "nothing to load".
					commission = "-1";
					ChangeUrl = Cur_url;
				}
				switch (Types) {
				case 0:
					mHandler.sendMessage(Message.obtain(mHandler, 0));
					break;
				case 1:
					mHandler.sendMessage(Message.obtain(mHandler, 1));
					break;
				}
			}

			@Override
			public void onError(ApiError error) {
				// API or transport failure reloads the original page and marks it as already
				// handled.
				LoadCurUrl();
			}

			@Override
			public void onException(Exception e) {
				LoadCurUrl();
			}

		}, true);

	}

	// 转换失败时载入原链接，不再转换
	private void LoadCurUrl() {
		// Setting ChangeUrl to Cur_url makes Deal_Url treat this page as plain on its next pass,
		// so it is not converted again.
		ChangeUrl = Cur_url;
		isItemJump = 0;
		Wv.loadUrl(Cur_url);
	}

	/**
	 * Runs on the main thread after a conversion: it loads the converted URL and builds Fl_text,
	 * which onPageFinished shows once the tagged page arrives.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String ShowText = "淘宝网 |";
			// Compares references, so only the value assigned from Cur_url in the catch block
			// counts as equal.
			if (ChangeUrl != Cur_url) {
				isTaobaoJump = 1;
				Log.d("mHandler", "ChangeUrl=" + ChangeUrl);
				// Skipped after the popup has closed, since the API callback can arrive late.
				if (SampleApplication.POPISSHOW != 0) {
					Wv.loadUrl(ChangeUrl);
					double c = Double.parseDouble(commission);
					if (c <= 0) {
						c = 0;
					}
					// Shown coins are the commission times the system rate, rounded to 2 places,
					// times 100: 4.0 with a rate of 0.5 gives 2.0 and 200 coins.
					double d1 = c * SampleApplication.sysconfig.getSysrate();
					d1 = SampleApplication.round(d1, 2);
					if (c == 0) {
						ShowText += "该商品无返利";

					} else {
						String coin = "就爱买返利" + (int) (100 * d1) + "M币";
						ShowText += coin;
					}
					Fl_text = ShowText; // 返利显示文本

				}
			}
		}
	};

	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(final WebView view, final String url,
				Bitmap favicon) {
			btn_reg.setVisibility(View.GONE);
			isloadfinish = 0;
			// The URL is passed through a worker thread to PageStartHandler, so Deal_Url runs
			// after this callback returns.
			new Thread(new Runnable() {
				public void run() {
					if (PageStartHandler == null) {
						Log.d("onPageStarted Runnable", "null");
					} else {
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("url", url);
						msg.setData(bundle);
						PageStartHandler.sendMessage(msg);
					}
				}
			}).start();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Always returns true, so every load other than a tel: link goes through Deal_Url or
			// an explicit loadUrl here.
			Wv.clearView();
			// Links that contain "tel:" are neither processed nor loaded.
			if (url.indexOf("tel:") < 0) {
				JumpUrl = "";
				if (!Deal_Url(url)) {
					Wv.loadUrl(url);
				}
			}
			Log.i("shouldOverrideUrlLoading", url);
			return true;

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i("Finishedurl", url + "isneedfinish=" + isneedfinish);
			isloadfinish = 1;
			// Any loading dialog shown by Deal_Url closes when a page finishes.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// Carries out a close that Setisneedfinish deferred while the page was loading.
			if (isneedfinish == 1) {
				Wv.stopLoading();
				FinishActivity();
			}
			// Redirect pages are skipped so the title and buttons update only on the page they
			// lead to.
			if (url.contains("http://s.click.taobao.com"))
				;
			else {
				if (IsGoback == 1) {
					IsGoback = 0;
				}
				// A page that finishes twice in a row updates the title only once.
				if (FinishUrl.equals(url))
					;
				else {
					FinishUrl = url;
					// A tagged page reached after conversion shows the rebate caption, and offers
					// login if the user is not logged in.
					if (url.contains(Dkey) && isTaobaoJump == 1) {
						tx_top_title.setText(Fl_text);
						if (!SampleApplication.userinfo.HasLogin()) {
							btn_gouselogin.setVisibility(View.VISIBLE);
						}
					} else if (url.contains("http://s.click.taobao.com"))
						;
					else {
						btn_gouselogin.setVisibility(View.GONE);
						ShowBot();
						showtitle(url);
					}
				}
			}

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Wv.loadUrl("file:///android_asset/HTML/Error.html");
		}
	}

	/**
	 * Returns the 5–12 digit id that follows ".com/i" or "num_iid=", or "" if there is none.
	 * "…&num_iid=1234567" gives "1234567", and four digits give no match. Because of the leading
	 * greedy ".*", the last matching place in the URL wins.
	 */
	private String RateUrl(String _url) {
		String Numid = "";
		String Rate = ".*((\\.com/i|num_iid=)(\\d{5,12})).*";
		if (Rate == "")
			return Numid;
		else {
			// URLs containing this shop path return "" without matching.
			if (_url.contains("shop.m.taobao.com/shop/")) {

			} else {
				Pattern p = Pattern.compile(Rate);
				Matcher m = p.matcher(_url);
				Log.v("RateUrl", _url);
				if (m.find())
					Numid = m.group(3);
			}

		}
		return Numid;
	}

	View.OnClickListener lis = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks that arrive after the popup has started closing are ignored.
			if (SampleApplication.POPISSHOW != 0) {
				Button btn = (Button) v;
				int btnid = btn.getId();
				switch (btnid) {
				case R.id.btn_goback:
					KeyGoback();
					break;
				case R.id.btn_refresh:
					JumpUrl = "";
					Wv.reload();
					break;
				case R.id.btn_goForward:
					JumpUrl = "";
					Wv.clearView();
					Wv.goForward();
					break;
				case R.id.btn_close:
					Setisneedfinish();
					break;
				case R.id.btn_reg: // 登录、注册页面切换
					// The button switches to whichever of login or register is not shown in the
					// title.
					Wv.loadUrl(tx_top_title.getText().equals("注册") ? mLoginUrl : mRegUrl);
					break;
				case R.id.btn_gouselogin: // 登录后 ShowUrl 重新载入 Openurl
					Wv.loadUrl(mLoginUrl);
					break;
				}
			}

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (SampleApplication.POPISSHOW != 0) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				KeyGoback();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void KeyGoback() {
		// With no history the back action closes the popup instead.
		if (Wv.canGoBack()) {
			isItemJump = 0;
			IsGoback = 1;
			Wv.goBack();
		} else {
			Setisneedfinish();
		}
	}

	/**
	 * The goback and goforward flags hold each button's state so the background and enabled state
	 * change only on a transition.
	 */
	private void ShowBot() {
		if (Wv.canGoBack()) {
			if (goback == 0) {
				goback = 1;
				btn_goback.setBackgroundResource(R.drawable.pop_back);
				btn_goback.setEnabled(true);
			}
		} else {
			if (goback == 1) {
				goback = 0;
				btn_goback.setBackgroundResource(R.drawable.pop_back_1);
				btn_goback.setEnabled(false);
			}
		}

		if (Wv.canGoForward()) {
			if (goforward == 1) {
				goforward = 0;
				btn_goForward.setBackgroundResource(R.drawable.pop_for);
				btn_goForward.setEnabled(true);
			}
		} else {
			if (goforward == 0) {
				goforward = 1;
				btn_goForward.setBackgroundResource(R.drawable.pop_for1);
				btn_goForward.setEnabled(false);
			}
		}

	}

	/**
	 * Returns "1" for pages on the site host other than passport, mall-jump and item-id pages, and
	 * "" otherwise, including for a null host.
	 */
	private String checkUrl(String url) {
		String result = "";
		Uri uri = Uri.parse(url);
		if ("m.shop.example".equals(uri.getHost())) {
			if (!url.contains("http://m.shop.example/?option=passport")
					&& !url.contains("http://m.shop.example/?task=malljump")
					&& !url.contains("http://m.shop.example/?num_iid="))
				result = "1";
		}
		return result;
	}

	/**
	 * Matches by host alone, ignoring case, so any page on mLoginUrl's host counts.
	 */
	private boolean isSitePage(String url) {
		if (url == null)
			return false;
		String host = Uri.parse(url).getHost();
		String siteHost = Uri.parse(mLoginUrl).getHost();
		return host != null && siteHost != null
				&& host.equalsIgnoreCase(siteHost);
	}

	/**
	 * Finishing during a load is put off: the load is stopped and onPageFinished closes the popup.
	 */
	private void Setisneedfinish() {
		if (isloadfinish == 1) {
			FinishActivity();
		} else {
			isneedfinish = 1;
			Wv.stopLoading();
		}
	}

	private void FinishActivity() {
		// Cleared before finish so late callbacks and events see that the popup is gone.
		SampleApplication.POPISSHOW = 0;
		finish();
	}

	private ProgressDialog dialog = null;

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only one ProgressDialog is used, and it is kept in a field so onPageFinished can dismiss
		// it.
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setMessage("正在加载，请稍候！");
		dialog.setCancelable(true);
		return dialog;
	}

	private class AndroidBridge {
		/**
		 * Created together with the bridge in onCreate, so its messages run on the main thread
		 * even when sent from ShowLoginMsg's worker thread.
		 */
		private Handler ShowHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					ShowLogin();
					ShowUrl();
					break;
				}
			}
		};

		/**
		 * Called from page JavaScript; the work is posted to the main thread because the WebView
		 * must be read there.
		 */
		public void callAndroid(final int arg, final String args) {
			handler.post(new Runnable() {
				public void run() {
					// Calls from pages outside the site host are logged and dropped.
					if (!isSitePage(Wv.getUrl())) {
						Log.w(LogClass, "callAndroid ignored for page " + Wv.getUrl());
						return;
					}
					switch (arg) {
					case 3:
						ReturnLogin(args);
						break;
					}

				}
			});
		}

		// 登录返回 JSON：state、numiid、uid、token
		private void ReturnLogin(String Jsonstr) {
			// A state of 1 stores uid and token both in memory and in preferences. A missing
			// "numiid" or "token" throws and skips the rest.
			JSONObject jo = null;
			try {
				jo = new JSONObject(Jsonstr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				int state = jo.optInt("state");
				Log.d("ReturnLogin", "state=" + state);
				if (state == 1) { // 登录success
					jo.getString("numiid");
					int uid = jo.optInt("uid");
					String token = jo.getString("token");
					SampleApplication.userinfo.UserID = uid;
					SampleApplication.userinfo.UserCode = token;
					spedit = sp.edit();
					spedit.putInt("Userid", uid);
					spedit.putString("UserCode", token);
					spedit.commit();
					// The profile fetch uses the network, so it runs on its own thread.
					new Thread() {
						public void run() {
							ShowLoginMsg();
						}
					}.start();
				} else { // login fail
					Log.e("ReturnLogin", String.valueOf(state));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// 获取用户信息
		public void ShowLoginMsg() {
			// Does nothing without a session token. Otherwise it fetches the profile, rebuilds
			// userinfo and sends message 1 so ShowLogin and ShowUrl run on the main thread.
			if (!SampleApplication.userinfo.UserCode.equals("")) {
				String url = "http://m.shop.example/?option=passport&task=getuserinfo&sessionid="
						+ SampleApplication.userinfo.UserCode;
				HttpGet httpGet = new HttpGet(url);
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response = httpclient.execute(httpGet);

					int Rescode = response.getStatusLine().getStatusCode();
					Log.i("login", "resCode = " + Rescode);
					if (Rescode == 200) {
						JSONObject jo = new JSONObject(
								EntityUtils
										.toString(response.getEntity(), "utf-8"));
						// Only a uid above 0 replaces userinfo; otherwise the previous values are
						// written back to preferences.
						int Userid = Integer.parseInt(jo.getString("uid")); // 用户id
						if (Userid > 0) {
							jo.getString("score"); // 积分数
							String nick_name = jo.getString("nick_name"); // 用户昵称
							jo.getString("money"); // 账户余额
							// Score and money are read but not kept; if any of them is missing,
							// the exception skips the update and the message.
							SampleApplication.userinfo = new UserInfo(Userid,
									SampleApplication.userinfo.UserCode, "",
									nick_name);
							SampleApplication.userinfo.UserImg = returnBitMap(String
									.valueOf(Userid));
						}
						spedit.putInt("Userid", SampleApplication.userinfo.UserID);
						spedit.putString("UserCode",
								SampleApplication.userinfo.UserCode);
						spedit.commit();
						ShowHandler.sendEmptyMessage(1);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Either hands the start page to OneActivity's WebView and closes, or reloads Openurl here
		 * now that the user is logged in.
		 */
		public void ShowUrl() {
			JumpUrl = "";
			if (jumpback.equals("1")) {
				if (!Openurl.equals("http://m.shop.example/?option=passport")) {
					OneActivity.MyWV.loadUrl(Openurl + "&token="
							+ SampleApplication.userinfo.UserCode);
				}
				Setisneedfinish();
			} else {
				// Takes the text after the first "url=" and decodes it, so "a=b&url=x%2Fy" gives
				// "x/y"; targets on the site host open in OneActivity.
				String[] gourls = Openurl.split("url=");
				if (gourls.length > 1) {
					String gourl = URLDecoder.decode(gourls[1]);
					if (gourl.contains("m.shop.example")) {
						OneActivity.MyWV.loadUrl(gourl);
						Setisneedfinish();
						return;
					}
				}
				Wv.loadUrl(Openurl);
			}
		}

		/**
		 * Downloads the small avatar for the uid on the calling thread, returning null if the
		 * connection or decoding fails.
		 */
		public Bitmap returnBitMap(String Uid) {
			String url = "http://my.shop.example/center/avatar.php?size=small&uid=" + Uid;
			URL myFileUrl = null;
			Bitmap bitmap = null;

			try {
				myFileUrl = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			try {
				HttpURLConnection conn = (HttpURLConnection) myFileUrl
						.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return bitmap;
		}

		private void ShowLogin() {

			// Updates MainActivity's static views, so it is only called from ShowHandler on the
			// main thread.
			MainActivity.lay_Userinfo.setVisibility(View.VISIBLE);
			MainActivity.btn_login.setVisibility(View.GONE);
			MainActivity.btn_wdtx.setImageBitmap(SampleApplication.userinfo.UserImg);
			MainActivity.tv_nc.setText(SampleApplication.userinfo.NickName);
		}
	}
}

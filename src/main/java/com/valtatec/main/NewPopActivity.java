/*
 * Runs a pop-up WebView browser for shop pages. It catches navigation to marketplace item pages
 * and passes them to an item-info screen after a background server lookup, and it sets the title
 * bar from the current host. onCreate reads the intent extras, configures the WebView through
 * setWebView, and then does one of three things: opens the item screen directly, loads the
 * requested URL, or sends the user to the passport login page. MyWebViewClient callbacks drive the
 * progress dialog, the nav buttons and the title. Page scripts reach Java through the "android"
 * bridge, whose login result is saved, enriched by network calls on a worker thread, and replayed
 * on the main thread via ShowHandler. Fields such as jumpItemID, isTaobaoJump, IsJumpPage and
 * Openurl are shared across these callbacks, so the order of events matters.
 */
package com.valtatec.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.valtatec.main.activity.ItemInfoActivity;
import com.valtatec.main.activity.NosaleActivity;
import com.dravilix.util.CommUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPopActivity extends Activity {
	Button btn_close;
	Button btn_goback;
	Button btn_goForward;
	Button btn_refresh;
	Button btn_reg;
	Button btn_gouselogin;

	MyWebView Wv;
	TextView tx_top_title;
	String Openurl = "";
	String jumpback = "0";
	String IsNeedLogin = "0";
	String Title = "";
	/**
	 * Marker substring: needJumpUrl never intercepts URLs that contain it, and on finished item
	 * pages its presence decides between Fl_text and the no-rebate title.
	 */
	private String Dkey = "YOUR_TAOBAO_PID";  //淘宝联盟pid
	private String UrlData = "";
	private String Itaobaourl = "";
	/**
	 * Created on the main thread, so it posts to the main looper; the bridge needs this because
	 * JavascriptInterface calls arrive on a WebView background thread.
	 */
	private final Handler handler = new Handler();
	
	String mLoginUrl = "http://m.shop.example/?option=passport";
	String mRegUrl = "http://m.shop.example/?option=passport&task=reg";
	SharedPreferences sp;
	SharedPreferences.Editor spedit;
	/**
	 * Replaced in onCreate by the in-memory system rate, or by the stored "Sysrate" preference
	 * when that rate is 0.0.
	 */
	private double fl_rate = 0.601;
	String Fl_text = "";
	/**
	 * Set to 1 by GetItemJumpHandle before it loads the commission URL; this class never clears
	 * it, so once it is set every later item page takes the first branch of onPageFinished.
	 */
	int isTaobaoJump = 0; // 是否淘宝跳转
	/**
	 * goback and goforward cache button state so ShowBot only touches drawables when the state
	 * changes; they are encoded in opposite ways: goback 1 means back is enabled, goforward 1
	 * means forward is disabled.
	 */
	int goback = 0;//0:初使化
	int goforward = 0;//0:初使化
	String jumpItemID = "";//记录当前ITEMID
	int IsJumpPage = 0;//是否跳到页面
	/**
	 * isLoginBtn, LoginjumpItemID and LoginUrl are captured when the in-page login button is
	 * pressed, so ShowUrl can resume the item flow after login.
	 */
	Boolean isLoginBtn = false;
	String LoginjumpItemID = "";
	String LoginUrl = "";
	String commission = "0";
	String ChangeUrl="";
	String isloadfinish="0";
	TaobaoHelper taobaoHelper = null;
	/**
	 * When 1, ShowItemActivity finishes this activity just before it starts the item screen.
	 */
	int needClose = 0;
	private ProgressDialog dialog = null;
	void setWebView() {
		Wv.requestFocus();
	
		// JavaScript must be on for the "android" bridge registered below to be callable.
		Wv.getSettings().setJavaScriptEnabled(true);
			
		Wv.requestFocusFromTouch();
		MyWebViewClient myWebViewClient = new MyWebViewClient();
		Wv.setWebViewClient(myWebViewClient);
		// Exposes AndroidBridge to page scripts as window.android; on API 17 and later only
		// @JavascriptInterface methods (callAndroid) are reachable.
		Wv.addJavascriptInterface(new AndroidBridge(), "android"); 
	
		Wv.getSettings().setSupportZoom(true);
		Wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		Wv.getSettings().setDomStorageEnabled(true);
		Wv.getSettings().setUseWideViewPort(true);
		Wv.getSettings().setLoadWithOverviewMode(true);
	}
 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pop);
		btn_close = (Button) findViewById(R.id.btn_close);
		Wv = (MyWebView) findViewById(R.id.webview_pop);
		tx_top_title = (TextView) findViewById(R.id.tx_top_title);

		btn_goback = (Button) findViewById(R.id.btn_goback);
		btn_goForward = (Button) findViewById(R.id.btn_goForward);
		btn_refresh = (Button) findViewById(R.id.btn_refresh);
		btn_reg = (Button) findViewById(R.id.btn_reg);
		btn_gouselogin = (Button) findViewById(R.id.btn_gouselogin);

		btn_goback.setOnClickListener(lis);
		btn_goForward.setOnClickListener(lis);
		btn_refresh.setOnClickListener(lis);
		
		// Same preferences file in which the login code stores Userid, UserCode and Sysrate.
		sp = getSharedPreferences("Sessionfile", Activity.MODE_PRIVATE);
		
			fl_rate = SampleApplication.sysconfig.getSysrate();
			// Fallback when the in-memory config has no rate; parseDouble throws if the stored
			// string is not numeric.
			if (fl_rate == 0.0) {
				String sflrate = sp.getString("Sysrate", "0.601");
				fl_rate = Double.parseDouble(sflrate);
			}

			Intent intent = getIntent();
			Openurl = intent.getStringExtra("url");
			IsNeedLogin = intent.getStringExtra("IsNeedLogin");
			jumpback = intent.getStringExtra("jumpback");
			if (jumpback == null)
			{
				jumpback = "0";
			}
			Title = intent.getStringExtra("title");
			if (Title == null)
			{
				Title = "";
			}
			// Must run before any loadUrl so that MyWebViewClient sees every navigation.
			setWebView();

			taobaoHelper = new TaobaoHelper();
			// Price lookups started through taobaoHelper report back to GetItemJumpHandle on the
			// main thread.
			taobaoHelper.mHandler = new GetItemJumpHandle();
	
		btn_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Setisneedfinish();
			}
		});

		btn_reg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Swaps between the two passport pages; showtitle sets this title and the matching
				// button drawable.
				if (tx_top_title.getText().equals("注册"))
				{
					Wv.loadUrl(mLoginUrl);
				}
				else
				{
					Wv.loadUrl(mRegUrl);
				}
			}
		});
		btn_gouselogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isLoginBtn = true;
				ChangeUrl = "";
				// Saves the current item and page so ShowUrl can continue after login.
				LoginjumpItemID = jumpItemID;
				LoginUrl = Wv.getUrl();
				Openurl = mLoginUrl + "&url=" + URLEncoder.encode(LoginUrl);
				Wv.loadUrl(Openurl);
			} 
		});
		
		// Forces the flag to "1", so the branch below always runs whatever the intent carried, and
		// ShowUrl reloads Openurl after login.
		IsNeedLogin = "1";
		if (!(IsNeedLogin.equals("0"))) {
			if (SampleApplication.userinfo.HasLogin()) {
				if (needJumpUrl(Openurl)) {
					String ItemID = TaobaoHelper.RateUrl(Openurl);
					if (ItemID != "") {
						// The pop-up closes once the item screen opens, and the return skips
						// loading the page at all.
						needClose = 1;
						ShowItemActivity(ItemID,Openurl);
						return;
					}
				}
				Wv.loadUrl(Openurl);
			} else {
				URLEncoder.encode(Openurl);
				// Not logged in: the passport page reports the login through callAndroid, and
				// ShowUrl then loads Openurl.
				Wv.loadUrl(SampleApplication.SiteUrl + "?option=passport");
			}
		}
	}

	@Override
	public void onDetachedFromWindow() {
	    super.onDetachedFromWindow();
	    if (Wv != null)
	    {
	    	Wv.destroy();
	    }
	}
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
	private void KeyGoback()
	{
		// On API 14 and later after a commission redirect (IsJumpPage set by onPageFinished),
		// steps back three history entries at once; if there are fewer, it closes instead.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && IsJumpPage == 1)
		{
			if (Wv.canGoBackOrForward(-3))
			{
				Wv.goBackOrForward(-3);
			} else {
				Setisneedfinish();
			}
		} else {
			if (Wv.canGoBack()) 
			{
				String url = Wv.getUrl();
				if (url.contains("http://wo.m.taobao.com"))
				{
					// Pages on this host whose URL holds "#!list" go back two entries instead of
					// one.
					if (url.contains("#!list"))
					{
						Wv.goBackOrForward(-2);
					} else {
						Wv.goBack();
					}
				} else {
					Wv.goBack();
				}
			} else {
				Setisneedfinish();
			}
		}
	}
	private class MyWebViewClient extends WebViewClient { 

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.e("onPageStarted", url);
			if (!url.contains("http://s.click.taobao.com")) {
				if (dialog == null) {
					onCreateDialog(0);
				}

				showDialog(0);
			} else {
				btn_gouselogin.setVisibility(View.GONE);
			}
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e("shouldOverrideUrlLoading", url);
			if (url.indexOf("itaobao://") >= 0 || url.indexOf("taobao://")>= 0)
			{ 
				//拦住，不给它跳
				return true;
			}
			if (needJumpUrl(url))
			{
				String ItemID = TaobaoHelper.RateUrl(url); 
				if (ItemID.equals(jumpItemID)) //如果是相同的则跳转到新页面
				{	
					Wv.clearView();
					Wv.loadUrl(url);
					return true;
				}
				if (ItemID != "")
				{
					ShowItemActivity(ItemID,url);
					return true;
				}
			}
			// 如果不是需要另外处理的将跳转到WebView内部处理;
			Wv.clearView();
			Wv.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} 
			btn_reg.setVisibility(View.GONE);
			String ItemID = TaobaoHelper.RateUrl(url);
			Log.e("isTaobaoJump,ItemID,url", isTaobaoJump + "," + ItemID + ","+ url);
			if (!url.contains("http://s.click.taobao.com")) {
				if (isTaobaoJump == 1 && (!ItemID.equals(""))) {
					if (url.contains(Dkey))//不做跳转保留样式
					{
						IsJumpPage = 1;
						tx_top_title.setText(Fl_text); 
					} else {
						tx_top_title.setText("该商品无返利");
					}
				} else if (!url.contains("http://s.click.taobao.com")) {
					btn_gouselogin.setVisibility(View.GONE);
					IsJumpPage = 0;
					jumpItemID = "";
					ShowBot();
					showtitle(url);
				}
			}
		}
		@Override
		 public void onReceivedError(WebView view, int errorCode,
		  String description, String failingUrl) {
			Log.e("err", description + "|" + errorCode + "|"+ failingUrl);
			// Only logs and stops; the dialog is left to onPageFinished.
			view.stopLoading();
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setMessage("正在加载，请稍候！");
		dialog.setCancelable(true);
		return dialog;
	}
	private void Setisneedfinish()
	{
		FinishActivity();
	}
	private void FinishActivity()
	{
			// Resets SampleApplication.POPISSHOW to 0 before closing, as ShowItemActivity also
			// does when needClose is 1.
			Wv.destroy();
			SampleApplication.POPISSHOW = 0;
			finish();
	}
	/**
	 * Shared by the three nav buttons and dispatched by view id; back shares KeyGoback with the
	 * hardware key.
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
	/**
	 * True only for URLs that are neither on the excluded click host nor already carrying Dkey,
	 * and whose host contains one of the two domain fragments; matching uses contains, so any
	 * subdomain matches. A null host, e.g. about:blank, gives false.
	 */
	public boolean needJumpUrl(String url)
	{
		boolean blNeedJump = false;
		if (!url.contains("http://s.click.taobao.com"))
		{
			if (!url.contains(Dkey))
			{
				Uri uri = Uri.parse(url);
				final String Host = uri.getHost();
				if (Host != null && (Host.contains("taobao.com") || Host.contains("m.tmall.com")))
				{
					blNeedJump = true;
				}
			}
		}
		return blNeedJump;
	}
 
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Both message codes set the same title text.
			if (msg.what == 1) {
				tx_top_title.setText("该商品有返利");
			}
			if (msg.what == 0) {
				tx_top_title.setText("该商品有返利");
			}
		}
	};
	/**
	 * The site's own passport pages set the login or registration title, show btn_reg with the
	 * drawable for the other page, and return early. Other hosts map to display names; the first
	 * three checks look at the full URL and the rest at the host only. Title keeps its previous
	 * value for unlisted hosts and for non-passport pages of the site, so an unknown host shows
	 * the last known name.
	 */
	private void showtitle(String Url)
	{
		btn_reg.setVisibility(View.GONE);
		String Host = Uri.parse(Url).getHost();
		if (Host == null) {
			Host = ""; //about:blank 等无主机的页面
		}
		if (Url.contains("http://m.shop.example"))
		{
			if (Url.contains("http://m.shop.example/?option=passport"))
			{
				if (Url.contains("http://m.shop.example/?option=passport&task=reg"))
				{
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
			{
				Title = "凡客诚品";
			} else if (Url.contains("taobao.com")) {
				Title = "淘宝网";
			} else if (Url.contains("tmall.com")) {
				Title = "天猫";
			} else if (Host.contains("yihaodian.com")) {
				Title = "1号店";
			} else if (Host.contains("amazon.cn")) {
				Title = "亚马逊";
			} else if (Host.contains("dangdang.com")) {
				Title = "当当网";
			} else if (Host.contains("lefeng.com")) {
				Title = "乐蜂网";
			} else if (Host.contains("moonbasa.com")) {
				Title = "梦芭莎";
			} else if (Host.contains("yintai.com")) {
				Title = "银泰";
			} else if (Host.contains("mbaobao.com")) {
				Title = "麦包包";
			} else if (Host.contains("vjia.com")) {
				Title = "V+商城";
			} else if (Host.contains("vipshop.com")) {
				Title = "唯品会";
			} else if (Host.contains("yougou.com")) {
				Title = "优购网";
			} 
		}
		
		// An empty or login-like Title falls back to the login label; anything else gets the
		// browsing-mode suffix.
		if (Title.contains("登录") || (Title == "")) {
			tx_top_title.setText("登录");
		} else {
			tx_top_title.setText(Title + " | 返利模式浏览中");
		}
	}
	/**
	 * Syncs the nav buttons with WebView history. For example, on the first page goback stays 0
	 * and back stays disabled; after one navigation canGoBack is true, so goback becomes 1 and
	 * back is enabled.
	 */
	private void ShowBot()
	{
		if (Wv.canGoBack())  
		{
			if (goback == 0)
			{
				goback = 1;
				btn_goback.setBackgroundResource(R.drawable.pop_back);
				btn_goback.setEnabled(true);
			} 
		} else {
			if (goback == 1)
			{
				goback = 0;
				btn_goback.setBackgroundResource(R.drawable.pop_back_1);
				btn_goback.setEnabled(false);
			}
		}
		if (Wv.canGoForward()) //如果有前进
		{
			if (goforward == 1)
			{
				goforward = 0;
				btn_goForward.setBackgroundResource(R.drawable.pop_for);
				btn_goForward.setEnabled(true);
			}
		} else {
			if (goforward == 0)
			{
				goforward = 1;
				btn_goForward.setBackgroundResource(R.drawable.pop_for1);
				btn_goForward.setEnabled(false);
			}
		}
	}
	/**
	 * Only callAndroid is exposed to page scripts; the other methods are called from Java.
	 */
	private class AndroidBridge {
		/**
		 * Writes to MainActivity's static views, so it must run on the main thread; ShowHandler
		 * guarantees this.
		 */
		private void ShowLogin()
		{
			MainActivity.lay_Userinfo.setVisibility(View.VISIBLE); 
			MainActivity.btn_login.setVisibility(View.GONE); 
		
			MainActivity.btn_wdtx.setImageBitmap(SampleApplication.userinfo.UserImg);
			MainActivity.tv_nc.setText(SampleApplication.userinfo.NickName);
		}
		@JavascriptInterface
		public void callAndroid(final int arg,final String args) {
			// 必须在主线程中运行
			handler.post(new Runnable() {
				@Override
				public void run() {
					switch (arg) {
					case 3:
						if (isPassportHost(Wv.getUrl()))
						{
							ReturnLogin(args);
						}
						break;
					default:
						break;
					}
				}
			});
		 }
		private boolean isPassportHost(String pageUrl)
		{
			if (pageUrl == null) {
				return false;
			}
			String host = Uri.parse(pageUrl).getHost();
			if (host == null) {
				return false;
			}
			String loginHost = Uri.parse(mLoginUrl).getHost();
			String siteHost = SampleApplication.SiteUrl == null ? null : Uri.parse(SampleApplication.SiteUrl).getHost();
			return host.equalsIgnoreCase(loginHost) || host.equalsIgnoreCase(siteHost);
		}
		/**
		 * Created when setWebView builds the bridge on the main thread, so it runs on the main
		 * looper; ShowLoginMsg sends 1 once the worker finishes.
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
		 * Only state 1 acts. "numiid" and "token" must be present, since getString throws and
		 * aborts before anything is stored, while a missing uid becomes 0. The uid and token go to
		 * memory and to preferences, and the profile fetch runs on a new thread because network
		 * calls are not allowed on the main thread.
		 */
		private void ReturnLogin(String Jsonstr)
		{
			JSONObject jo = null;
			try {
				jo = new JSONObject(Jsonstr);
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			if (jo == null) {
				return;
			}
			try {
				int state = jo.optInt("state");
				Log.d("ReturnLogin", "state = " + state);
				if (state == 1) {
					jo.getString("numiid");
					int uid = jo.optInt("uid");
					String token = jo.getString("token");
					SampleApplication.userinfo.UserID = uid;
					SampleApplication.userinfo.UserCode = token;
					spedit = sp.edit();
					spedit.putInt("Userid", uid);
					spedit.putString("UserCode", token);
					spedit.commit(); 
					new Thread() {
						@Override
						public void run() {
							ShowLoginMsg();
						}
					}.start();
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		/**
		 * Runs on the worker thread. On HTTP 200 a positive uid replaces userinfo, downloads the
		 * avatar and refreshes the rates. Preferences are rewritten and message 1 is sent even
		 * when uid is 0 or less; on any other status or a caught exception nothing is sent and the
		 * UI stays unchanged.
		 */
		public void ShowLoginMsg() {
			if (!SampleApplication.userinfo.UserCode.equals("")) {
				String url = "http://m.shop.example/?option=passport&task=getuserinfo&sessionid=" + SampleApplication.userinfo.UserCode;  
		        HttpGet httpGet = new HttpGet(url);//建立http get联机
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response = httpclient.execute(httpGet);
					int Rescode = response.getStatusLine().getStatusCode();
					Log.i("login", "resCode = " + Rescode); 
					if (Rescode == 200) {
						JSONObject jo = new JSONObject(EntityUtils.toString(response.getEntity(),"utf-8"));
						int Userid = Integer.parseInt(jo.getString("uid"));
						if (Userid > 0) { 
							jo.getString("score");
							String nick_name = jo.getString("nick_name");
							jo.getString("money");
							SampleApplication.userinfo = new UserInfo(Userid, SampleApplication.userinfo.UserCode, "", nick_name);
							SampleApplication.userinfo.UserImg = returnBitMap(String.valueOf(Userid));
							downLoadSysConfig(Userid);
						}
						// Reuses spedit from ReturnLogin, or the one replaced by
						// downLoadSysConfig.
						spedit.putInt("Userid", SampleApplication.userinfo.UserID);
						spedit.putString("UserCode", SampleApplication.userinfo.UserCode);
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
		 * Rates arrive as percentages; e.g. fanli_rate "60.1" gives 0.601, stored as "0.601" for
		 * onCreate to read on a later launch.
		 */
		public void downLoadSysConfig(int Userid)
		{
			String url = "http://m.shop.example/getdata/?task=systemData&uid="+Userid;

			HttpGet httpGet = new HttpGet(url);
			try {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httpGet);
				if (response.getStatusLine().getStatusCode() == 200) {
					JSONObject jo = new JSONObject(EntityUtils.toString(response.getEntity(),
									"utf-8"));
					SampleApplication.sysconfig.setSysrate(Double.parseDouble(jo.getString("fanli_rate"))*0.01);
					SampleApplication.userinfo.Userrate = Double.parseDouble(jo.getString("user_rate"))*0.01;
					SampleApplication.userinfo.Userrate = Double.parseDouble(jo.getString("user_rate"));
					spedit = sp.edit();
					spedit.putString("Sysrate", String.valueOf(SampleApplication.sysconfig.getSysrate()));
					spedit.commit();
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
		public void ShowUrl() {
			if (jumpback.equals("1"))
			{
				if (!Openurl.equals("http://m.shop.example/?option=passport"))
				{
					OneActivity.MyWV.loadUrl(Openurl + "&token=" + SampleApplication.userinfo.UserCode);
				} 
				Setisneedfinish();
			} else {
				if (IsNeedLogin.equals("1"))
				{
					Wv.loadUrl(Openurl);
				} else if (isLoginBtn){
					isLoginBtn = false;
					needClose = 1;
					ShowItemActivity(LoginjumpItemID,Openurl);
				} else {
					String[] gourls = Openurl.split("url=");
					if (gourls.length > 1)
					{
						String gourl = URLDecoder.decode(gourls[1]);
						if (gourl.contains("m.shop.example"))
						{
							if (!(Openurl.contains("http://m.shop.example/?task=malljump")))
							{
								OneActivity.MyWV.loadUrl(gourl);
								Setisneedfinish();
							} else {
								Wv.loadUrl(gourl);
							}
						} else if (gourl.contains(Dkey))
						{
							if (TaobaoHelper.RateUrl(gourl) != "")
							{
								taobaoHelper.GetItemPrice(LoginjumpItemID, LoginUrl);
							} else {
								Wv.loadUrl(gourl); 
							}
						}
					}
				}
			}
		}
		/**
		 * Blocking download, so it must run off the main thread; returns null when the stream
		 * cannot be read or decoded.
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
	}
	
	/**
	 * Takes the result of taobaoHelper's lookup: commission "1.5" gives the has-rebate text, "0"
	 * the no-rebate text. It then loads the converted URL, whose onPageFinished shows that text.
	 */
	public class GetItemJumpHandle extends Handler{
        @Override
        public void handleMessage(Message msg){
        	Bundle data = msg.getData(); 
       	    
       	     String ShowText = "淘宝网 |";
       	     ChangeUrl = data.getString("ChangeUrl");
    		 commission = data.getString("commission");
    		 
    		 double c = Double.parseDouble(commission);
    		 
       	   	 if (c > 0){
   	    		 ShowText = ShowText + "该商品有返利";
       	     } else {
	    		 ShowText = ShowText + "该商品暂无返利";
       	     }
			 Log.e("GetItemJumpHandle",c+"");

			 isTaobaoJump = 1;
			 Fl_text = ShowText; 
			 // Lets shouldOverrideUrlLoading reload in place when the converted page navigates to
			 // this same item.
			 jumpItemID = data.getString("Num_iids");
			 //跳转到带佣金ID链接的页面
			 Wv.loadUrl(ChangeUrl);
        }
	}
	/**
	 * The server lookup runs on a new thread. The intent is this activity's own, so its extras
	 * travel along, with the bundle's "url" taking precedence. hasfl "1" picks ItemInfoActivity,
	 * anything else NosaleActivity, and with needClose the pop-up finishes before the new screen
	 * starts.
	 */
	private void ShowItemActivity(final String ItemID,final String url){
		Thread th = new Thread(new Runnable(){
			@Override
			public void run() {
				Bundle bundle = CommUtil.getItemInfoForServer(ItemID);
				Intent intent = getIntent();
				Context context = Wv.getContext();
				if (bundle.get("hasfl").equals("1")) {
						intent.setClass(context, ItemInfoActivity.class);
				} else {
						intent.setClass(context, NosaleActivity.class);
				}
						
				bundle.putString("itemID", ItemID);
				bundle.putString("url", url);

				intent.putExtras(bundle);
				if (needClose == 1)
				{
					SampleApplication.POPISSHOW = 0;
					NewPopActivity.this.finish();
				}
				startActivity(intent);
			}
		});
		th.start();
	}
}

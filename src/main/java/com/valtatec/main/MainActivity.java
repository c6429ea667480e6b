/*
 * Main screen: an ActivityGroup whose sliding menu of image buttons drives a WebView that lives
 * inside an embedded OneActivity. onCreate builds the menu and embeds OneActivity's view. It then
 * shows either the login button or the user panel from SampleApplication.userinfo, and starts a
 * background refresh. The refresh runs UserLogin, then a message to GetUserInfoHandler, then a new
 * thread running updateListView, which fetches the user's info and avatar and posts the panel
 * update back to the main looper. Static view and preference fields let these static methods reach
 * the views and are set only in onCreate.
 */
package com.valtatec.main;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActivityGroup {
	
	WebView MyWV=null;
	
	/**
	 * Static so the static refresh code can update them; null until onCreate assigns them.
	 */
	public static TextView tv_nc;
	public static LinearLayout lay_Userinfo;
	public static ImageView btn_login;
	
	public static ImageView btn_wdtx;
	ImageView btn_wdtb;
	
	
	ImageView btn_wdzh;
	ImageView btn_wddd;	
	ImageView btn_wytx;
	ImageView btn_jfdh;
	ImageView btn_wyqd;
	ImageView btn_wdsc;
	ImageView btn_xtsz;
	ImageView btn_lxwm;
	ImageView btn_sy;
	ImageView btn_tcdl;
	ImageView btn_yjfk;
	
	
	/**
	 * Opened in onCreate and shared with updateListView; holds "Userid" and "UserCode" in the same
	 * "Sessionfile" that LoginActivity uses.
	 */
	public static SharedPreferences sp;
	public static SharedPreferences.Editor spedit;

	public static SlidingMenuView slidingMenuView;
	ViewGroup tabcontent;
	View MainView;
	InputMethodManager imm;
	
	/**
	 * Created when the class is initialised, so it binds to that thread's looper; each message
	 * only spawns a worker thread, since updateListView does network I/O.
	 */
	public static Handler GetUserInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			//网络请求不在 UI 线程执行
			new Thread(downloadRun).start();
		}
	};
	static Runnable downloadRun = new Runnable() {
		@Override
		public void run() {
			updateListView();					
		}
	};
		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//去系统标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The title request above has to come before setContentView, or the framework refuses it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tag_test);
		slidingMenuView = (SlidingMenuView) findViewById(R.id.sliding_menu_view);
		// tabcontent must be set before showDefaultTab fills it with OneActivity's view; MyWV at
		// the end of onCreate is looked up inside that view.
		tabcontent = (ViewGroup) slidingMenuView.findViewById(R.id.sliding_body);

		//默认第一个Tab的内容  
		showDefaultTab();
		
		btn_wdzh=(ImageView) findViewById(R.id.btn_wdzh);//我的账户
		btn_wddd=(ImageView) findViewById(R.id.btn_wddd);//我的订单
		btn_wytx=(ImageView) findViewById(R.id.btn_wytx);//我要提现
		btn_jfdh=(ImageView) findViewById(R.id.btn_jfdh);//积分兑换	
		btn_wyqd=(ImageView) findViewById(R.id.btn_wyqd);//我要签到	
		btn_wdsc=(ImageView) findViewById(R.id.btn_wdsc);//我的收藏
		btn_xtsz=(ImageView) findViewById(R.id.btn_xtsz);//系统设置	
		btn_yjfk=(ImageView) findViewById(R.id.btn_yjfk);//意见反馈
		btn_lxwm=(ImageView) findViewById(R.id.btn_gywm);//联系我们
		btn_sy=(ImageView) findViewById(R.id.btn_wdsy);//首页
		btn_tcdl=(ImageView) findViewById(R.id.btn_tcdl);//退出登录
		btn_wdtx=(ImageView) findViewById(R.id.btn_wdtx);//用户头像
		tv_nc=(TextView) findViewById(R.id.tv_nc);//右边昵称
		lay_Userinfo=(LinearLayout) findViewById(R.id.lay_Userinfo);//右边用户信息
		btn_login=(ImageView) findViewById(R.id.btn_login);
		btn_wdtb=(ImageView) findViewById(R.id.btn_wdtb);

		// UserImg may already be loaded by an earlier refresh; otherwise the avatar stays unset
		// until updateListView posts it.
		if(SampleApplication.userinfo.UserImg!=null){
			btn_wdtx.setImageBitmap(SampleApplication.userinfo.UserImg);
		}
		
		
		sp = getSharedPreferences("Sessionfile", Activity.MODE_PRIVATE);
		spedit = sp.edit();	
		
		// An empty nickname is treated as logged out and shows the login button; otherwise the
		// user panel is shown.
		if(SampleApplication.userinfo.NickName==""){
			Log.d("ChangeLogin", "0");
			 btn_login.setVisibility(View.VISIBLE);
		}
		else
		{
			lay_Userinfo.setVisibility(View.VISIBLE);
		}
		tv_nc.setText(SampleApplication.userinfo.NickName);
		// Starts the background user-info refresh; updateListView does nothing unless a UserCode
		// is already set.
		UserLogin();
		
		// One listener for all menu buttons, switching on the view ID. Type 0 targets are paths
		// under the mall site that get a token. Type 1 targets are full URLs loaded as given.
		OnClickListener lis = new OnClickListener() {
			
			@Override
			public void onClick(View v) {				
		        // 获得窗口管理器
		        WindowManager manager = getWindowManager();
		        // 用于获取屏幕分辨率的对象,DisplayMetrics是一个描述普通显示信息的结构 ，比如显示大小，密度，字体等
		        DisplayMetrics dm = new DisplayMetrics();
		        // 取得窗口属性
		        manager.getDefaultDisplay().getMetrics(dm);
		        // 窗口的宽度
		        int screenWidth = dm.widthPixels;
		        // 窗口高度
		        int screenHeight = dm.heightPixels;
				
				// Every view this listener is registered on is an ImageView, so the cast holds.
				ImageView btn=(ImageView) v;
				int btnid=btn.getId();
				Log.d("onClick", btnid+"");
				
				String ym="http://m.mall.example/";
				String url;
				switch(btnid){                   
				
				   case R.id.btn_login://登陆
					   Gourl("?option=passport",0);					 
					 break;
				
				   case R.id.btn_wdsy://首页
					   Gourl("",0); 
					 break;
				   
				   case R.id.btn_wdzh://我的账户					   
					   
					   Gourl("my/?a=1",0); 
					 break;
					 
				   case R.id.btn_wddd://我的订单					  
					    Gourl("my/?option=order",0); 
					 break;
					 
				   case R.id.btn_wytx://我要提现
					 	 
						  Gourl("my/?option=draw",0); 
					 break;
					 
				   case R.id.btn_jfdh://积分兑换					 
					   Gourl("my/?option=exchange",0);
				     break;
					 
				   case R.id.btn_wyqd://我要签到					   
				      Gourl("my/?option=sign",0); 
				    break;
				    
				   case R.id.btn_wdsc://我的收藏
					   Gourl("my/?option=collect",0); 
					 break;
					
				   case R.id.btn_wdtb://我的淘宝
					   Gourl("http://my.m.taobao.com/myTaobao.htm",1); 
					 break;
					 
				   case R.id.btn_tcdl://退出登陆
					   LoginOut();
					 break;
					 
				   case R.id.btn_yjfk://意见反馈
					   url=ym+"?option=info&task=submit";
					   url+="&versionname="+AppVersionInfo.VersionName;
					   url+="&name="+Build.BRAND+"_"+Build.MODEL;
					   if(SampleApplication.userinfo.HasLogin()){
						   url+="&token="+SampleApplication.userinfo.UserCode;
					   }
					   Gourl(url,1); 
					 break;					 
						 
				   case R.id.btn_gywm://联系我们				    
					   Gourl(ym+"?option=info",1); 
					 break;
				       
				}	
			}
		};
		
		btn_wdzh.setOnClickListener(lis);
		btn_wddd.setOnClickListener(lis);
		btn_wytx.setOnClickListener(lis);
		btn_jfdh.setOnClickListener(lis);
		btn_wyqd.setOnClickListener(lis);
		btn_wdsc.setOnClickListener(lis);
		btn_xtsz.setOnClickListener(lis);
		btn_yjfk.setOnClickListener(lis);
		btn_lxwm.setOnClickListener(lis);
		btn_sy.setOnClickListener(lis);
		btn_tcdl.setOnClickListener(lis);
		btn_login.setOnClickListener(lis);
		btn_wdtb.setOnClickListener(lis);		
		// MyWV is the WebView inside the embedded OneActivity view, so showDefaultTab must have
		// run first; Gourl and LoginOut load pages through it.
		MyWV=(WebView) MainView.findViewById(R.id.webview4);
	}



	/**
	 * Replaces the global user with a fresh UserInfo and persists its default ID and code, then
	 * resets the panel to the logged-out state.
	 */
	private void LoginOut() {
		SampleApplication.userinfo=new UserInfo();
		spedit.putInt("Userid", SampleApplication.userinfo.UserID);
		spedit.putString("UserCode", SampleApplication.userinfo.UserCode);		
		spedit.commit();
		
		String url="http://m.mall.example/?option=passport&task=logout";
		// Loaded in the web view so the page's own session receives the logout request, not a
		// separate HTTP client.
		MyWV.loadUrl(url);
		
		btn_wdtx.setImageBitmap(null);
		tv_nc.setText("");
		btn_login.setVisibility(View.VISIBLE);
		lay_Userinfo.setVisibility(View.GONE);
		
	}
	
	/**
	 * Only sends a message from a throwaway thread; the handler then starts the thread that does
	 * the network work.
	 */
	public static void UserLogin(){
		new Thread() {
			public void run() {
				GetUserInfoHandler.sendEmptyMessage(0);
			};
		}.start();
	}


	
	private void Gourl(String url,int type) {
		if(type==0){
			slidingMenuView.scrollRight();
			String ym="http://m.mall.example/";
			//是否直接到首页
			if(	url=="")
			{
				MyWV.loadUrl(ym);
				return;
			}
			url=ym+url;
			if(!SampleApplication.userinfo.HasLogin()){
				//直接跳转登陆				
				ShowPop(url,"1");
				return;
			}
			else{
				url+="&token="+SampleApplication.userinfo.UserCode;
			}
			MyWV.loadUrl(url);
		}
		
		if(type==1){
			MyWV.loadUrl(url);
		}
	}

	
	/**
	 * Same scrollRight call Gourl makes before loading a page.
	 */
	public void hideMenu(View view) {
		slidingMenuView.scrollRight();
	}
	
	
	public void showMenu(View view) {
		slidingMenuView.scrollLeft();
	}
	
	public void changeTab1(View view) {
	}
	
	public void changeTab2(View view) {
	}
	
	
	/**
	 * Runs OneActivity inside this group's LocalActivityManager with its class name as ID, then
	 * swaps its decor view into the sliding body; MainView must be set before MyWV is looked up in
	 * it.
	 */
	void showDefaultTab() {
		Intent i = new Intent(this, OneActivity.class);
		MainView = getLocalActivityManager().startActivity(OneActivity.class.getName(), i).getDecorView();
		tabcontent.removeAllViews();
		tabcontent.addView(MainView);
	}
	

	
	/**
	 * Reuses this activity's own launch intent, so its existing extras travel along with url,
	 * title, IsNeedLogin "0" and jumpback.
	 */
	private void ShowPop(String url,String jumpback) {
		Intent intent=this.getIntent();

		intent.putExtra("url", url);
		intent.putExtra("title", "");
		intent.putExtra("IsNeedLogin", "0");
		intent.putExtra("jumpback", jumpback);
		intent.setClass(this, NewPopActivity.class);
		startActivity(intent);
	}



	/**
	 * Runs on a worker thread and is skipped when UserCode is empty. On a 200 reply it parses
	 * JSON. A positive uid rebuilds the global UserInfo with the same code and the returned
	 * nickname and fetches the avatar synchronously. For any 200 reply, the current ID and code
	 * are then saved and the logged-in panel is posted to the main thread.
	 */
	public static void updateListView() {
	  if(!SampleApplication.userinfo.UserCode.equals("")){
		//检测登陆情况
	 	String url="http://m.mall.example/?option=passport&task=getuserinfo&sessionid="+SampleApplication.userinfo.UserCode;
		HttpGet httpGet = new HttpGet(url);
		  try {
		      // A new client per call, separate from the one in LoginActivity.
		      HttpClient httpclient = new DefaultHttpClient();
			  HttpResponse response = httpclient.execute(httpGet);					  
			  int Rescode=response.getStatusLine().getStatusCode();
			  Log.i("login","resCode = "+Rescode);
			  if(Rescode==200){					 
				  JSONObject jo = new JSONObject( EntityUtils.toString(response.getEntity(),"utf-8")); 						  						  
				  int Userid=Integer.parseInt(jo.getString("uid"));
			      if(Userid>0){
			    	  String score=jo.getString("score");
			          String NickName=jo.getString("nick_name");
			          String money=jo.getString("money");
			          //实例化全局变量
			          SampleApplication.userinfo=new UserInfo(Userid, SampleApplication.userinfo.UserCode, "", NickName);
			          SampleApplication.userinfo.UserImg=returnBitMap(String.valueOf(Userid));
			      }
				  spedit.putInt("Userid", SampleApplication.userinfo.UserID);
				  spedit.putString("UserCode", SampleApplication.userinfo.UserCode);
				  spedit.commit();	
				  
				  // Views may only be touched on the main thread, so the update is posted to the
				  // main looper with no delay.
				  Handler handler=new Handler(Looper.getMainLooper());
				  Runnable r=new Runnable() {
					public void run() {
						   //需要延迟加载的代码，数值控制预计时间  
						  
						  lay_Userinfo.setVisibility(View.VISIBLE);
						  btn_login.setVisibility(View.GONE);
						  btn_wdtx.setImageBitmap(SampleApplication.userinfo.UserImg);
						  tv_nc.setText(SampleApplication.userinfo.NickName);
					}
				  };
				  handler.postDelayed(r,0); 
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
	 * Blocking download of the small avatar for a user ID, so it must run off the main thread.
	 * Returns null if the connection fails or BitmapFactory cannot decode the stream.
	 */
	public static Bitmap returnBitMap(String Uid){
		String url="http://my.mall.example/center/avatar.php?size=small&uid="+Uid;
		URL myFileUrl = null;  
		Bitmap bitmap = null;  
		try { 
			
			myFileUrl = new URL(url); 
		} catch (MalformedURLException e) { 
			e.printStackTrace(); 
		} 
		try { 
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection(); 
			conn.setDoInput(true); conn.connect(); 
			InputStream is = conn.getInputStream(); 
			bitmap = BitmapFactory.decodeStream(is); 
			is.close(); 
		 } catch (IOException e) { 
			  e.printStackTrace(); 
		} 
		return bitmap; 
		 } 


}

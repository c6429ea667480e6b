/*
 * Login and registration screen that checks the typed email and password locally. It then posts
 * them as a form on a background thread and turns the server's integer reply into a message. Both
 * buttons share one HTTP client, guarded by a lock, and the params field that is built on the UI
 * thread. On success the credentials are saved to the private "Sessionfile" preferences, which
 * prefill the fields next time. The reply string is then returned to the caller as the "result"
 * extra before the activity finishes.
 */
package com.valtatec.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class LoginActivity extends Activity {

	private Button LoginBtn;
	private Button RegBtn;

	/**
	 * Form fields for the next POST; rebuilt on every valid click and read by the worker thread
	 * that click starts.
	 */
	private LinkedList<BasicNameValuePair> params;
	private DefaultHttpClient httpclient;

	private EditText txb_pwd;
	private EditText txb_User;
	private TextView tv_msg;
	/**
	 * Raw reply body of the last login or registration, kept as a string; "-1" until a request has
	 * returned 200.
	 */
	private String Userid="-1";
	private String LoginUrl="http://passport.mall.example/?option=phone&task=login";
	SharedPreferences sp;
	SharedPreferences.Editor spedit;
	String RegUrl="http://passport.mall.example/?option=phone&task=reg";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		httpclient = new DefaultHttpClient();
		 // Same private preferences file that MainActivity opens; this screen reads and writes
		 // only "user" and "pwd" in it.
		 sp = getSharedPreferences("Sessionfile", Activity.MODE_PRIVATE);
		
		LoginBtn = (Button) findViewById(R.id.btn_login);
		RegBtn = (Button) findViewById(R.id.btn_reg);
		 
		txb_User=(EditText) findViewById(R.id.txb_username);
		txb_pwd=(EditText) findViewById(R.id.txb_psd);
		tv_msg=(TextView) findViewById(R.id.text_msg);
		
		// Prefilled from the last successful login or registration, or empty strings the first
		// time.
		txb_User.setText(sp.getString("user", ""));
		txb_pwd.setText(sp.getString("pwd", ""));
		LoginBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				  tv_msg.setText("");
				  // The username is trimmed but the password is taken as typed, so surrounding
				  // spaces count toward its 6 to 15 length.
				  String USERNAME=txb_User.getText().toString().trim();
				  String PASSWORD=txb_pwd.getText().toString();
				  String msg=CheckLogin(USERNAME,PASSWORD);//校验数据
				  // CheckLogin returns its own "" literal when the input passes, so any other
				  // string is an error to show and no request is sent.
				  if(msg!=""){
					  //提示信息					 
					  tv_msg.setText(msg); 
				  }
				  else{
					  
					  //校验ok，开始登陆
    				  params =new LinkedList<BasicNameValuePair>(); 
    				  params.add(new BasicNameValuePair("username", USERNAME));
    				  params.add(new BasicNameValuePair("password", PASSWORD));
    				  
    				  new Thread(){//网络请求不在 UI 线程执行
    				  public void run(){
    				  // Kept if execute or the body read throws, or if the reply isn't an integer,
    				  // since only the 200 branch overwrites it.
    				  String msg="服务端异常，清稍后再试！";//请求失败时的提示
    				  // Locks the shared client so login and registration threads run one request
    				  // at a time on it.
    				  synchronized (httpclient) {
    				  try {
    					  HttpPost postMethod = new HttpPost(LoginUrl);
    					  postMethod.setEntity(new UrlEncodedFormEntity(params,"utf-8"));
    					  HttpResponse response = httpclient.execute(postMethod); 
    					  int Rescode=response.getStatusLine().getStatusCode();
    					  Log.i("login","resCode = "+Rescode);
    					  if(Rescode==200){					 
    						  // The body is expected to be a bare integer: -1 means a bad
    						  // username, -2 a wrong password, and anything else (including 0) is
    						  // taken as the user ID. A non-numeric body throws
    						  // NumberFormatException, which is caught below.
    						  Userid = EntityUtils.toString(response.getEntity(),"utf-8"); 						  						  
    						  int iUserid=Integer.parseInt(Userid);
    						  Log.i("login","Userid = "+iUserid);
    						  if(iUserid==-1){
        						  msg="用户名无效";
        						 
    						  }
    						  else if(iUserid==-2){
    							  Log.i("login2","Userid length = ");
    							  msg="密码错误！";
    						  }
    						  else{
    							  Log.i("login3","Userid length = ");
    							  msg="登录成功，正在进行跳转。。。：";
        						  // Credentials are stored only after success; onCreate reads them
        						  // back into the fields.
        						  spedit = sp.edit();
        						  spedit.putString("user", USERNAME);
        						  spedit.putString("pwd", PASSWORD);
        						  spedit.commit();
    								final Intent intent = new Intent();
    								// 包装用户ID，设置result code
    								intent.putExtra("result", Userid);
    								// setResult and finish run on the UI thread; the caller
    								// receives the reply string, e.g. "1024", under "result".
    								runOnUiThread(new Runnable(){public void run(){
    								setResult(RESULT_OK, intent);// 向主Activity返回用户ID
    								finish();// 结束这个Activity
    								}});
    						  }    						  
    					  }
    					  else{
    						  Log.i("login","resCode1 = "+Rescode);
    						  msg="服务端异常，清稍后再试！";
    					  }
    				} catch (UnsupportedEncodingException e) {
    					e.printStackTrace();
    				} catch (ClientProtocolException e) {
    					e.printStackTrace();
    				} catch (IOException e) {
    					e.printStackTrace();
    				} catch (NumberFormatException e) {
    					e.printStackTrace();
    				}
    				  }
    				  // Runs after the lock is released in every case, including success, so the
    				  // success text may be shown just as the activity finishes.
    				  ShowMsg(msg);
    				  }
    				  }.start();
					  
				  }
				  
				  
				  
			}
		});
		
		RegBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				 tv_msg.setText("");
				  String USERNAME=txb_User.getText().toString().trim();
				  String PASSWORD=txb_pwd.getText().toString();
				  String msg=CheckLogin(USERNAME,PASSWORD);
				  if(msg!=""){
					  //提示信息					 
					  tv_msg.setText(msg); 
				  }
				  else{
					  
					  //校验ok，开始注册
    				  params =new LinkedList<BasicNameValuePair>(); 
    				  
    				  // The trimmed username goes out as both the email and the nickname.
    				  params.add(new BasicNameValuePair("email", USERNAME));
    				  params.add(new BasicNameValuePair("password", PASSWORD));
    				  params.add(new BasicNameValuePair("nickname", USERNAME));
    				  new Thread(){//网络请求不在 UI 线程执行
    				  public void run(){
    				  String msg="服务端异常，清稍后再试！";//请求失败时的提示
    				  synchronized (httpclient) {
    				  try {
    					  HttpPost postMethod = new HttpPost(RegUrl);
    					  postMethod.setEntity(new UrlEncodedFormEntity(params,"utf-8"));
    					  HttpResponse response = httpclient.execute(postMethod); 
    					  // Cleared as soon as execute returns, so a 200 reply of 0, below -7, or
    					  // not a number leaves the label empty; the default text only survives if
    					  // execute itself throws.
    					  msg="";
    					  int Rescode=response.getStatusLine().getStatusCode();
    					  Log.i("login","resCode = "+Rescode);
    					  if(Rescode==200){					 
    						  Userid = EntityUtils.toString(response.getEntity(),"utf-8"); 						  						  
    						  int iUserid=Integer.parseInt(Userid);
    						  Log.i("login","Userid = "+iUserid);
    						  // Each code from -1 to -7 maps to one reason and only a positive
    						  // value counts as success; the values are distinct, so at most one
    						  // check matches.
    						  if(iUserid==-1){
        						  msg="用户名不合法";        						 
    						  }
    						  if(iUserid==-2){
								 msg="包含不允许注册的词语";
							  }
    						  if(iUserid==-3){
								 msg="用户名已经存在";
							  }
    						  if(iUserid==-4){
								 msg="格式有误";
							  }
    						  if(iUserid==-5){
								 msg="不允许注册";
							  }
    						  if(iUserid==-6){
								 msg="该 Email 已经被注册";
							  }
    						  if(iUserid==-7){
								 msg="昵称已存在";
							  }
    						  if(iUserid>0){
								 msg="注册成功，正在进行跳转。。。：";
								 spedit = sp.edit();
        						  spedit.putString("user", USERNAME);
        						  spedit.putString("pwd", PASSWORD);
        						  spedit.commit();
    								final Intent intent = new Intent();
    								// 包装用户ID，设置result code
    								intent.putExtra("result", Userid);
    								runOnUiThread(new Runnable(){public void run(){
    								setResult(RESULT_OK, intent);// 向主Activity返回用户ID
    								finish();// 结束这个Activity
    								}});
							  }
    						 				    						  
    					  }
    					  else{
    						  Log.i("login","resCode1 = "+Rescode);
    						  msg="服务端异常，清稍后再试！";
    					  }
    				} catch (UnsupportedEncodingException e) {
    					e.printStackTrace();
    				} catch (ClientProtocolException e) {
    					e.printStackTrace();
    				} catch (IOException e) {
    					e.printStackTrace();
    				} catch (NumberFormatException e) {
    					e.printStackTrace();
    				}
    				  }
    				  ShowMsg(msg);
    				  }
    				  }.start();
				  }

			}
		});

	}

	
	//在 UI 线程显示提示信息
	private void ShowMsg(final String msg) {
		// Worker threads can't touch views, so the label update is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tv_msg.setText(msg);
			}
		});
	}

	protected String CheckLogin(String USERNAME, String PASSWORD) {
		String msg="";
		if(USERNAME.equals("")||PASSWORD.equals("")){
			msg="账号或密码不能为空";
		}
		else{
			if(EmailFormat(USERNAME)&&USERNAME.length()<=31){
				if(PASSWORD.length()<6||PASSWORD.length()>15){
					msg="账号不为邮箱或格式不正确";
				}
			}
			else{
				msg="账号不为邮箱或格式不正确";
			}
		}		
		
		return msg;
	}

/**
 * 校验是不是email
 * @param email
 * @return 是否为email格式
 */
	private boolean EmailFormat(String email) {
		Pattern pattern = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
		Matcher mc = pattern.matcher(email);
		return mc.matches();
	}





}

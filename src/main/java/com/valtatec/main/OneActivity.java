/*
 * Shows the rebate site in one WebView and controls where each navigation goes. CheckUrl sorts
 * URLs: passport, mall-jump, item and any off-site page open in a pop-up activity, while other
 * site pages load in place. Page JavaScript calls back through the "android" bridge, which acts
 * only when the current page's host is one of the site hosts, and runs its work on the UI thread.
 * A login is saved to the "Sessionfile" preferences and copied to SampleApplication.userinfo, and
 * a worker thread then fetches the profile and avatar for the drawer. Item lookups through the TOP
 * client fill the shared fields commission and ChangeUrl, which mHandler turns into the bottom
 * rebate bar or a page load.
 */
package com.valtatec.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtatec.main.activity.ItemInfoActivity;
import com.valtatec.main.activity.NosaleActivity;
import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;
import com.dravilix.util.CommUtil;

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

/**
 * Drawer state and drawer views are read from MainActivity's static members, so that activity must
 * have set them up before any touch, key or login event arrives here.
 */
public class OneActivity extends Activity {
    //定义组件
    public static WebView MyWV = null;
    /**
     * Rebate button; ShowBtnText sets its background and its visibility.
     */
    private Button MyImgBtn = null;
    private Button MenuBtn = null;
    /**
     * Rebuilt in onCreate with a key suffix. OnKeyBackClick compares page URLs against it, and
     * isSitePage takes its host as a site host.
     */
    private String MainUrl = "http://m.rebate.example/?version=1";
    private LinearLayout botlay = null;
    private TextView txb_bottv = null;
    private TextView txb_coin = null;
    private RelativeLayout TopLay = null;
    private Button top_btncd = null;
    /**
     * At 0, MenuBtn loads TotaobaoUrl; at any other value it toggles the drawer instead.
     */
    private int MenuBtnFlag=0;
    //淘宝客户端
    private TopAndroidClient client1 = null;
    //定义配置文件
    SharedPreferences sp;
    /**
     * Shared editor. updateListView writes through it without calling sp.edit() again, so it needs
     * ReturnLogin to have set it first.
     */
    SharedPreferences.Editor spedit;
    //定义用户变量
    public int Userid = 0;
    /**
     * Session token. It is appended to site URLs returned by the pop-up and sent as the sessionid
     * when the profile is fetched.
     */
    public String UserCode="";
    //定义接口对象
    public AndroidBridge Bridge = new AndroidBridge();
    //定义控制变量
    String commission = "0";
    /**
     * Click URL from the last TOP conversion. mHandler message 1 loads it, and so does
     * onActivityResult after swapping in the user id.
     */
    String ChangeUrl = "";
    String ItemID="";
    /**
     * Loaded when MenuBtn is pressed with MenuBtnFlag at 0; the shown code never assigns it.
     */
    private String TotaobaoUrl = "";
    /**
     * ShowBtnText's message depends on whether the current page URL contains this string.
     */
    private String Dkey = "YOUR_TAOBAOKE_PID";
    /**
     * Multiplier on the commission shown to the user; a commission of 10.0 displays as 6.01.
     */
    private double fl_rate = 0.601;
    /**
     * Set to 1 by the back handler and cleared in onPageFinished. This lets a page finished after
     * a back press be told apart from others.
     */
    int IsGoback = 0;
    /**
     * Prefix for outer_code in GetItemPrice, so Userid 25 is sent as "0025".
     */
    String AndroidFlag="00";
    /**
     * Chooses the key suffix added to MainUrl; onCreate sets it to 1 before the switch reads it.
     */
    int MainUrlType = 4;
    /**
     * Last URL handled by shouldOverrideUrlLoading. A repeat of the same URL is ignored until
     * onPageFinished or onResume clears it.
     */
    String jumpurl = "";
    /**
     * Built during construction on the UI thread, so runnables the bridge posts here run on that
     * thread.
     */
    private final Handler handler = new Handler();
    public static Object sysobject = new Object();


    @Override
    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // Restores the saved session so API calls made before any login already carry the stored
        // user id.
        sp = getSharedPreferences("Sessionfile",MODE_PRIVATE);
        Userid = sp.getInt("Userid", 0);
        UserCode = sp.getString("UserCode", "");
        // Shared TOP client used by GetShopConvert and GetItemPrice.
        client1 = TopAndroidClient.getAndroidClientByAppKey("YOUR_APP_KEY");

        TopLay = (RelativeLayout)findViewById(R.id.toplay);
        botlay = (LinearLayout)findViewById(R.id.tabbarview);
        txb_bottv = (TextView)findViewById(R.id.tx_Msg);
        txb_coin = (TextView)findViewById(R.id.tx_coin);
        MyImgBtn = (Button)findViewById(R.id.button1);
        MyWV = (WebView)findViewById(R.id.webview4);
        MenuBtn = (Button)findViewById(R.id.btn_cd);
        MyImgBtn.setVisibility(View.VISIBLE);

        //设置webview的js可用，并设置绑定接口

        MyWV.getSettings().setJavaScriptEnabled(true);
        // Builds the ProgressDialog directly, so `dialog` is non-null before page callbacks call
        // showDialog(0) or dismiss().
        onCreateDialog(0);
        // Page scripts reach the bridge as window.android.callAndroid(arg, args).
        MyWV.addJavascriptInterface(Bridge, "android");
        MyWebViewClient myWebViewClient = new MyWebViewClient();
        // With this client set, every navigation passes through CheckUrl before it loads.
        MyWV.setWebViewClient(myWebViewClient);

        //webview放大
        MyWV.getSettings().setSupportZoom(true);
        MyWV.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

        //设置是否开启 DOM storage API 功能
        MyWV.getSettings().setDomStorageEnabled(true);
        //设置是否使用 viewport ，即可见区域
        MyWV.getSettings().setUseWideViewPort(true);
        //设置是否使用 overview mode 加载页面 即缩小内容以适应屏幕宽度
        MyWV.getSettings().setLoadWithOverviewMode(true);
        //设置是否使用 JavaScript

        MyWV.getSettings().setJavaScriptEnabled(true);
        //当一个 view 在获得窗口焦点时，是否需要使用一个 drawable 去标示它被选中了。
        MyWV.getSettings().setNeedInitialFocus(false);

        //设置商城首页
        MainUrlType=1;
        MainUrl = "http://m.rebate.example/?version=1";
        switch(MainUrlType)
        {
            case 1:MainUrl +="&key=E7aq";
                break;
            case 2:MainUrl +="&key=lY5e";
                break;
            case 3:MainUrl +="&key=OvOX";
                break;
            case 4:MainUrl +="&key=LED0";
                break;
        }

        Log.d("MainUrl", MainUrl);
        // While the drawer is open, a touch on the page closes it and is consumed, so the page
        // never receives it.
        MyWV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if( MainActivity.slidingMenuView.isshow ){
                    SlidingMenuToggle();
                    return true;
                }else{
                    return false;
                }
            }
        });

        // Loaded only after the client and bridge are in place, so the first page is filtered and
        // can call back.
        MyWV.loadUrl(MainUrl);

        // Either opens TotaobaoUrl or toggles the drawer, depending on MenuBtnFlag.
        MenuBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (MenuBtnFlag==0){
                    MyWV.loadUrl(TotaobaoUrl);
                }else{
                    SlidingMenuToggle();
                }
            }
        });

        //设置发送TTID信息
        SendTTID();
    }

    /**
     * Shows a DialogView tied to this activity.
     */
    public void ShowZZ(){
        DialogView cdv=new DialogView(OneActivity.this);
        cdv.show();
    }

    /**
     * 发送TTID信息到淘宝平台
     */
    @SuppressWarnings("unused")
    private void SendTTID(){
        // Builds a startup ping carrying the OS release, device id and subscriber id, sent at most
        // once per day key.
        String currentapiVersion = Build.VERSION.RELEASE;
        String TTID="YOUR_TTID@app_Android_"+currentapiVersion;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();
        String imsi = telephonyManager.getSubscriberId();
        final String SendUrl ="http://m.taobao.com/syscheck.htm?ttid="+TTID+"&imei="+imei+"&imsi="+imsi+"&clt_act=startup";
        Time t = new Time();
        t.setToNow();
        int year = t.year;
        int month = t.month;
        int date = t.monthDay;
        // Time.month counts from 0, so this string only serves as a once-per-day key. It is not a
        // calendar date.
        String NowTime=String.valueOf(year)+"-"+String.valueOf(month)+"-"+String.valueOf(date);
        sp = getSharedPreferences("Sessionfile",MODE_PRIVATE);
        // Empty on first run, so the ping is always sent then.
        String SendTime=sp.getString("TTID_TIME", "");
        //每天只发送一次
        if(!NowTime.equals(SendTime)){
            // The day is recorded before the request runs, so a failed request is not retried
            // until the key changes.
            spedit = sp.edit();
            spedit.putString("TTID_TIME",NowTime);
            spedit.commit();
            // The request runs on a plain thread, because network calls are not allowed on the UI
            // thread.
            new Thread(){
                public void run() {
                    HttpClient client = new DefaultHttpClient();
                    try {
                        HttpGet httpGet = new HttpGet(SendUrl);
                        client.execute(httpGet);
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }


    //上一个页面接收回来的值

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Receives the result of NewPopActivity, which ShowPop starts with request code 0. A
        // result with the site host is reloaded with the token added. Any other result is read as
        // a numeric user id.
        if (data!=null) {
            try {
                String result=data.getExtras().getString("result");
                if(result.contains("m.rebate.example")){
                    result+="&token="+UserCode;
                    MyWV.loadUrl(result);

                }else{
                    // A result that is not a number throws NumberFormatException, which the catch
                    // below logs.
                    Userid=Integer.parseInt(result);
                    //更新淘宝联盟Url
                    ChangeUrl=ChangeUrl.replace("&unid=0&", "&unid="+result+"&");
                    MyWV.loadUrl(ChangeUrl);
                    dialog.dismiss();
                }

            } catch (Exception ex) {
                Log.e("onActivityResult", ex.getMessage());
            }

        }
    }

    /**
     * Fills the bottom bar from the shared commission. "10" gives 10 × 0.601 = 6.01, shown as
     * about 601 M币 = 6.01 元. Values of 0 or below, such as the "-1" error marker, reach the
     * no-rebate branch. That branch overrides istrue and hides the button on taobao.com and
     * tmall.com pages.
     */
    private void ShowBtnText(String str,Boolean istrue)
    {
        botlay.setVisibility(View.VISIBLE);
        // Throws NumberFormatException if commission is not numeric; the field always starts as
        // "0".
        double c=Double.parseDouble(commission);
        if(c<=0){
            c=0;
        }
        c=c*fl_rate;
        // SampleApplication.round is called with 2 places before the value is shown.
        c=SampleApplication.round(c,2);
        txb_bottv.setText(str);
        if(c>0){

            // The int cast truncates, so the coin count drops any fraction of c×100.
            txb_coin.setText(String.valueOf((int)(c*100))+"M币=" + c + " 元");
            MyImgBtn.setBackgroundResource(R.drawable.flgm);
        }else{
            txb_bottv.setText("该商品无返利");
            txb_coin.setText("");
            MyImgBtn.setBackgroundResource(R.drawable.btn_fl);
            String Url = MyWV.getUrl();
            if(Url.contains("taobao.com")||Url.contains("tmall.com")){
                istrue=false;
            }else{
                istrue=true;
            }
        }
        Log.d("ShowBtnText ", "istrue="+istrue);
        if(istrue){
            MyImgBtn.setVisibility(View.VISIBLE);
        }else{
            MyImgBtn.setVisibility(View.INVISIBLE);
        }

    }

    /*
     * 拦截各种系统事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back and menu keys are consumed by returning true; every other key goes to the default
        // handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                OnKeyBackClick();
                break;
            case KeyEvent.KEYCODE_MENU:
                SlidingMenuToggle();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    /**
     * 滑动效果
     */
    public void SlidingMenuToggle(){
        // The drawer lives in MainActivity and is toggled through its static reference.
        MainActivity.slidingMenuView.toggle();
    }

    /*
     * 处理返回键
     * 菜单已显示时确认退出，首页类页面切换菜单，其它页面返回上一页
     */
    public void OnKeyBackClick(){
        // Set before anything else, so the next onPageFinished can tell the page came from a back
        // press.
        IsGoback = 1;
        String Mvurl = MyWV.getUrl();
        String Curl = "http://m.rebate.example/";
        //强制退出
        if(MainActivity.slidingMenuView.isshow){
            ShowQuitDialog();
        }
        //当前页面是以下地址
        else if(Mvurl.contains("http://m.rebate.example/my/?a=1") || Mvurl.contains("http://m.rebate.example/my/?option=order")  ||
                Mvurl.contains("http://m.rebate.example/my/?option=draw") ||Mvurl.contains("http://m.rebate.example/my/?option=exchange") ||
                Mvurl.contains("http://m.rebate.example/my/?option=sign") || Mvurl.contains("http://m.rebate.example/my/?option=collect") ||
                Mvurl == "http://m.rebate.example" || Mvurl.equals(MainUrl) || Mvurl.equals(Curl) || Mvurl.contains("http://m.rebate.example/?option=info") ||
                Mvurl.contains("http://m.rebate.example/?option=info&task=submit") ||Mvurl.contains("http://m.rebate.example/?option=passport&token=")){

            // On top-level pages, back opens the drawer instead of leaving the page.
            if(MainActivity.slidingMenuView.isshow){
                ShowQuitDialog();
            }
            else{
                SlidingMenuToggle();
            }
        }else if(MyWV.canGoBack()){
            //不是以上URL，是返回上一页
            if(Mvurl.contains("http://m.rebate.example")&&!Mvurl.equals("http://m.rebate.example/?option=passport")){
                MyWV.loadUrl("javascript:clickTopBtn();");
            }else{
                MyWV.goBack();
            }

        }
    }

    /*
     * 供js调用的接口
     */

    private class AndroidBridge{
        /**
         * Created on the UI thread with the activity. updateListView sends message 1 from its
         * worker thread so that ShowLogin touches views on the UI thread.
         */
        private Handler ShowHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        ShowLogin();
                        break;
                }
            }
        };

        /**
         * Codes: 1 converts a shop nick to a link, 2 toggles the drawer, 3 takes login JSON, 4
         * takes logout, 5 opens a pop-up. Unknown codes are ignored.
         */
        @JavascriptInterface
        public void callAndroid(final int arg, final String args) {
            // js调用的方法不在 UI 线程执行，
            // 所以用 handler 处理 UI
            handler.post(new Runnable() {
                public void run() {
                    // The URL is read inside the posted runnable because WebView methods must run
                    // on the UI thread.
                    if (!isSitePage(MyWV.getUrl())) {
                        return;
                    }
                    switch (arg) {
                        case 1://获得该店铺链接
                            GetShopConvert(args);
                            break;
                        case 2://显示抽屉
                            ShowMenu();
                            break;
                        case 3://接收登录信息
                            ReturnLogin(args);
                            break;
                        case 4://接收退出信息
                            ReturnLogout(args);
                            break;
                        case 5:
                            ShowPop(args,"0");
                            break;
                    }
                }
            });
        }

        //只接受本站页面（首页、菜单和弹出窗口载入的页面）的调用
        private boolean isSitePage(String url){
            String host = url == null ? null : Uri.parse(url).getHost();
            return host != null && (host.equals(Uri.parse(MainUrl).getHost()) || host.equals(Uri.parse(SampleApplication.SiteUrl).getHost())
                    || host.equals("m.mall.example"));
        }

        private void ShowMenu(){
            SlidingMenuToggle();
        }

        //获得该店铺链接
        private void GetShopConvert(String Nicks){
            // The outer_code here is the plain Userid, without the AndroidFlag prefix that
            // GetItemPrice adds.
            TopParameters params = new TopParameters();
            String methodName = "taobao.taobaoke.widget.shops.convert";
            params.setMethod(methodName);
            params.addFields("click_url");
            params.addParam("seller_nicks", Nicks);
            params.addParam("is_mobile", "true");
            String outtcode=String.valueOf(Userid);
            params.addParam("outer_code", outtcode);
            client1.api(params, null, new TopApiListener() {

                @Override
                public void onComplete(JSONObject json) {
                    try {
                        // Only the first converted shop is used. A response of a different shape
                        // is ignored and nothing loads.
                        JSONObject jb = json.getJSONObject("taobaoke_widget_shops_convert_response")
                                .getJSONObject("taobaoke_shops")
                                .getJSONArray("taobaoke_shop")
                                .getJSONObject(0);
                        ChangeUrl=jb.getString("click_url");
                        MyWV.loadUrl(ChangeUrl);
                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onError(ApiError error) {
                    Log.e("GetShopConvert", error.getMsg());
                }

                @Override
                public void onException(Exception e) {
                    Log.e("GetShopConvert", e.getMessage());
                }
            }, true);

        }

        //返回登录信息
        private void ReturnLogin(String Jsonstr){
            // Expects JSON with state, numiid, uid and token. Only state 1 changes the session.
            JSONObject jo = null;
            try {
                jo = new JSONObject(Jsonstr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                int state = jo.optInt("state");
                Log.d("ReturnLogin ", "state="+String.valueOf(state));
                if (state==1){
                    String Numiid = jo.getString("numiid");
                    Log.d("ReturnLogin ", "Numiid="+Numiid);
                    int uid = jo.optInt("uid");
                    Log.d("ReturnLogin ", "uid="+String.valueOf(uid));
                    String token = jo.getString("token");
                    Log.d("ReturnLogin ", "token received");
                    Userid=uid;
                    UserCode=token;
                    // The session is saved before anything else so it survives a restart even if
                    // later steps fail.
                    spedit=sp.edit();
                    spedit.putInt("Userid",Userid);
                    spedit.putString("UserCode",UserCode);
                    spedit.commit();

                    //是否更新参数
                    if(!Numiid.equals("")){
                        GetItemPrice(Numiid,1);
                    }
                    SampleApplication.userinfo.UserID = Userid;
                    SampleApplication.userinfo.UserCode = UserCode;
                    // The profile fetch goes to a worker thread because updateListView does
                    // blocking HTTP.
                    new Thread() {
                        @Override
                        public void run() {
                            updateListView();
                        }
                    }.start();
                }else{
                    Log.e("ReturnLogin",String.valueOf(state));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**
         * Runs on a worker thread. It does nothing when there is no token, and updates the drawer
         * only on HTTP 200.
         */
        public void updateListView() {
            if(!SampleApplication.userinfo.UserCode.equals("")){
                String url = "http://m.rebate.example/?option=passport&task=getuserinfo&sessionid="
                        + SampleApplication.userinfo.UserCode;
                HttpGet httpGet = new HttpGet(url);
                try {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpResponse response = httpclient.execute(httpGet);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        JSONObject jo = new JSONObject(EntityUtils.toString(response.getEntity(),"utf-8"));
                        // This local Userid shadows the field, so the activity's Userid is not
                        // changed here.
                        int Userid = Integer.parseInt(jo.getString("uid"));
                        if (Userid > 0) {
                            jo.getString("score");
                            String nick_name = jo.getString("nick_name");
                            jo.getString("money");
                            // Replaces the shared user object and keeps the token; the stored
                            // image field is set to "".
                            SampleApplication.userinfo = new UserInfo(Userid, SampleApplication.userinfo.UserCode,"", nick_name);
                            SampleApplication.userinfo.UserImg = returnBitMap(String.valueOf(Userid));
                        }
                        // Saves whatever userinfo now holds, including the old values when uid
                        // came back as 0 or less.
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

        //退出返回
        private void ReturnLogout(String Jsonstr){
        }

        /**
         * Downloads the small avatar for a user id. It returns null on an I/O failure or when the
         * body cannot be decoded as an image.
         */
        public Bitmap returnBitMap(String Uid){
            String url = "http://my.rebate.example/center/avatar.php?size=small&uid="+Uid;
            URL myFileUrl = null;
            Bitmap bitmap = null;
            try {
                myFileUrl = new URL(url);

            } catch (MalformedURLException e) {
                e.printStackTrace();

            }
            try {
                HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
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

        /**
         * 显示登录的画面
         */
        private void ShowLogin(){
            MainActivity.lay_Userinfo.setVisibility(View.VISIBLE);
            MainActivity.btn_login.setVisibility(View.GONE);
            MainActivity.btn_wdtx.setImageBitmap(SampleApplication.userinfo.UserImg);
            MainActivity.tv_nc.setText(SampleApplication.userinfo.NickName);
        }

        /**
         * 显示淘宝客户端UI界面
         * @param Jsonstr 含url和title的json
         * @param IsNeedLogin 1:需要登录，0:不需要登录
         */
        private void ShowPop(String Jsonstr,String IsNeedLogin){
            // Reuses this activity's own intent, adds url, title and IsNeedLogin, and points it at
            // NewPopActivity. Request code 0 sends its result to onActivityResult.
            Intent intent =getIntent();
            try {
                JSONObject jo = new JSONObject(Jsonstr);
                String Title = jo.getString("title");
                intent.putExtra("url", jo.getString("url"));
                intent.putExtra("title", Title);
                intent.putExtra("IsNeedLogin", IsNeedLogin);
                intent.setClass(OneActivity.this, NewPopActivity.class);
                // Build.VERSION.SDK is the API level as a string. Levels above ECLAIR get the
                // slide animation.
                int version = Integer.valueOf(Build.VERSION.SDK);
                Log.d("version",String.valueOf(version)+",");
                startActivityForResult(intent, 0);
                if (version > Build.VERSION_CODES.ECLAIR) {
                    overridePendingTransition(android.R.anim.slide_in_left,
                            android.R.anim.slide_out_right);
                }
            } catch (JSONException e) {
                Log.d("ShowPop err=", e.getMessage());
                e.printStackTrace();
            }
        }
    }


    /**
     * Created on the UI thread. Message 0 refreshes the rebate bar, and message 1 loads ChangeUrl;
     * both are sent from GetItemPrice.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==0){
                String url = MyWV.getUrl();
                // The bar says the current page already earns the rebate when the URL contains
                // Dkey; otherwise it offers the button.
                if(url.contains(Dkey)){
                    ShowBtnText("当前页面就可返利:",false);
                }else{
                    ShowBtnText("点击获取返利:",true);
                }
            }
            if(msg.what==1){
                MyWV.loadUrl(ChangeUrl);
            }
        };


    };

    /**
     * Routes each page through CheckUrl. Pop-up pages are stopped and handed to NewPopActivity,
     * and the rest load here with a progress dialog.
     */
    private class MyWebViewClient extends WebViewClient {
        /**
         * Last CheckUrl result; onPageFinished reads it to stop a load that should have gone to a
         * pop-up.
         */
        public String RetUrl="";
        private String PreUrl = "";
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Catches loads that did not pass through shouldOverrideUrlLoading, such as the first
            // loadUrl.
            RetUrl = CheckUrl(url);
            if(RetUrl!=""){
                // An anonymous user opening the Taobao home page is asked to log in first.
                if(!SampleApplication.userinfo.HasLogin() && url.equals("http://m.taobao.com/")){
                    ShowLoginDialog(RetUrl);
                }else if(url.contains("http://m.rebate.example/?task=malljump")){
                    Bridge.ShowPop(RetUrl,"1");
                }else{
                    Bridge.ShowPop(RetUrl,"0");
                }
                view.stopLoading();
            }else{
                // Normal page loads close the drawer and show the shared progress dialog.
                MainActivity.slidingMenuView.scrollRight();
                if (dialog!=null){
                    showDialog(0);
                }

                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The same URL reported twice in a row is acted on only once.
            if(!jumpurl.equals(url)){
                jumpurl=url;
                Log.d("shouldOverrideUrlLoading",url);
                // tel: links are neither loaded nor handed off, because returning true cancels
                // them.
                if (url.indexOf("tel:") < 0) {
                    RetUrl = CheckUrl(url);
                    if(RetUrl!=""){
                        MyWV.stopLoading();
                        if(!SampleApplication.userinfo.HasLogin() && url.equals("http://m.taobao.com/")){
                            ShowLoginDialog(RetUrl);
                        }else if(url.contains("http://m.rebate.example/?task=malljump")){
                            Bridge.ShowPop(RetUrl,"1");
                        }else{
                            // TaobaoHelper.RateUrl's result is treated as an item id; an empty
                            // result sends the URL to the generic pop-up.
                            String ItemId=TaobaoHelper.RateUrl(url);
                            if(ItemId.equals("")){
                                Bridge.ShowPop(RetUrl,"0");
                            }else{
                                // Only logged-in users get the item screen; others go to the
                                // pop-up without a login requirement.
                                if(SampleApplication.userinfo.HasLogin()){
                                    ShowItemActivity(ItemId,url);
                                }else{
                                    Bridge.ShowPop(RetUrl,"0");
                                }

                            }
                        }
                    }else{
                        // Returning true cancels the WebView's own load, so in-place pages have to
                        // be loaded explicitly.
                        MyWV.loadUrl(url);
                    }
                }
            }

            return true;

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A page that CheckUrl marked for a pop-up is stopped here as well.
            if( RetUrl!=""){
                MyWV.stopLoading();
            }
            // After a back press that lands on an s.click.taobao.com page, this returns early. The
            // dialog and jumpurl then stay as they are.
            if(IsGoback==1){
                IsGoback=0;
                if(url.contains("http://s.click.taobao.com")){
                    return;
                }
            }
            if( dialog!=null && dialog.isShowing()){
                dialog.dismiss();
            }
            // Cleared so the same URL can be handled again on the next navigation.
            jumpurl="";
        }

        /**
         *当前不在检测页面上，清空检测结果
         */
        private void ClearBot(){
            // Hides the bottom rebate bar.
            botlay.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // Any load error shows the bundled error page and hides the progress dialog.
            MyWV.loadUrl("file:///android_asset/HTML/Error.html");
            dialog.dismiss();
        }
    }

    /*
     * 判断该页面是否需要弹出窗口打开
     * 需要时返回含url和title的json，否则返回""
     */
    public String CheckUrl(String Url) {
        String Title="";
        Uri uri = Uri.parse(Url);
        String Host=uri.getHost();
        if (Url.contains("http://m.rebate.example")){
            if(Url.contains("http://m.rebate.example/?option=passport")){
                // Logout stays in the WebView, so the site can clear its own session.
                if(Url.contains("http://m.rebate.example/?option=passport&task=logout")){
                    return "";
                }
                Url="{\"url\":\""+Url+"\",\"title\":\""+Title+"\"}";
            }else if(Url.contains("http://m.rebate.example/?task=malljump")){
                Url="{\"url\":\""+Url+"\",\"title\":\""+Title+"\"}";
            }else if(Url.contains("http://m.rebate.example/?num_iid=")){
                Url="{\"url\":\""+Url+"\",\"title\":\""+Title+"\"}";
            }else{
                Url="";
            }
        }else{
            if(Host != null && Host.contains("taobao.com")){
                Title="淘宝网";
            }
            Url="{\"url\":\""+Url+"\",\"title\":\""+Title+"\"}";
        }
        return Url;
    }

    /**
 * 取得全网淘宝客佣金信息
 * type=0 更新返利提示，1还需要载入转换后的url
 */
    public void GetItemPrice(String Num_iids,final int Types){

        // Converts item ids to a click URL and an effective commission. The commission is scaled
        // by promotion_price / price, so commission 10, promotion 80 and price 100 give 8.0. If
        // parsing fails, commission becomes "-1" and ChangeUrl becomes "", which ShowBtnText shows
        // as no rebate.
        TopParameters params = new TopParameters();
        String methodName = "taobao.taobaoke.widget.items.convert";
        params.setMethod(methodName);
        params.addFields("num_iid,commission,click_url,promotion_price,price");
        params.addParam("num_iids",Num_iids);
        params.addParam("is_mobile", "true");
        // Prefixes the user id with AndroidFlag, so Userid 25 is sent as "0025".
        String outtcode=AndroidFlag+String.valueOf(Userid);
        params.addParam("outer_code", outtcode);
        client1.api(params, null, new TopApiListener() {

            @Override
            public void onComplete(JSONObject json) {

                try {
                    JSONObject jb1 = json.getJSONObject("taobaoke_widget_items_convert_response")
                            .getJSONObject("taobaoke_items")
                            .getJSONArray("taobaoke_item")
                            .getJSONObject(0);
                    commission=jb1.getString("commission");
                    String promotion_price=jb1.getString("promotion_price");
                    String price=jb1.getString("price");
                    double c=(Double.parseDouble(commission)*Double.parseDouble(promotion_price))/Double.parseDouble(price);
                    commission=String.valueOf(c);
                    ChangeUrl = jb1.getString("click_url");
                } catch (JSONException e) {
                    commission="-1";
                    ChangeUrl="";
                }
                // Types 0 and 1 map to the mHandler messages of the same number. Any other value
                // posts nothing.
                switch (Types)
                {

                    case 0:
                        mHandler.sendMessage(Message.obtain(mHandler, 0));
                        break;
                    case 1:
                        mHandler.sendMessage(Message.obtain(mHandler, 1));
                        break;
                }
            }

            // API errors and exceptions post nothing, so the bar and page stay as they were.
            @Override
            public void onError(ApiError error) {
            }

            @Override
            public void onException(Exception e) {
            }
        }, true);
    }

    //Loading 提示框
    private ProgressDialog dialog = null;

    @Override
    protected Dialog onCreateDialog(int id) {
        // One dialog, created once, is returned for every id, so onCreate, showDialog and dismiss
        // all share the same instance.
        if (dialog==null){
            dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage("正在加载，请稍候！");
            dialog.setCancelable(true);
        }
        return dialog;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears jumpurl so a link tapped again after returning from another activity is handled
        // again.
        jumpurl="";
    }


    /**
     * 检测是否为WiFi网络
     * @return
     */
    public static boolean isWifi(Context context) {
        // Returns false when there is no active network.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }
    /**
     * Choosing yes finishes this activity; choosing no only closes the dialog.
     */
    public void ShowQuitDialog() {
        new AlertDialog.Builder(this)
                .setTitle("确认")
                .setMessage("确定要退出吗？")
                .setPositiveButton("是",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        finish();
                    }
                })
                .setNegativeButton("否",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                })
                .show();

    }
    /**
     * Both buttons open the pop-up. Login passes IsNeedLogin "1", and skip passes "0".
     */
    public void ShowLoginDialog(final String Jsonurl) {
        new AlertDialog.Builder(this)
                .setTitle("确认")
                .setMessage("亲，未登录去淘宝购物无法获得返利哦！")
                .setPositiveButton("登录",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Bridge.ShowPop(Jsonurl,"1");
                    }
                })
                .setNegativeButton("跳过",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Bridge.ShowPop(Jsonurl,"0");
                    }
                })
                .show();
    }


    /**
     * 显示商品信息界面
     * @param ItemID
     */
    public void ShowItemActivity(final String ItemID,final String url){
        // Runs the item lookup off the UI thread. Then it opens ItemInfoActivity when hasfl is
        // "1", and NosaleActivity otherwise.
        Thread th =new Thread(new Runnable(){
            public void run(){
                Bundle bundle = CommUtil.getItemInfoForServer(ItemID);
                Intent intent =getIntent();
                if (bundle.get("hasfl").equals("1")){
                    intent.setClass(OneActivity.this, ItemInfoActivity.class);
                }else {

                    intent.setClass(OneActivity.this, NosaleActivity.class);
                }
                // The item id and original URL are added to the lookup bundle, so the next screen
                // receives both with the lookup data.
                bundle.putString("itemID", ItemID);
                bundle.putString("url", url);
                intent.putExtras(bundle);
                OneActivity.this.startActivity(intent);
            }
        });
        th.start();
    }

}

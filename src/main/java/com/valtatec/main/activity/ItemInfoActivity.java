/*
 * Shows a product detail screen filled from the extras of the launching Intent, and runs three
 * network actions from it. A background thread downloads the picture with returnBitMap and posts
 * message 0 to ShowHandler, which sets the image on the main thread. The collect button flips
 * iscol through an HTTP call on another thread and posts message 1 so changeScbtn repaints the
 * button. The rebate button hands the item id to TaobaoHelper, whose reply reaches
 * GetItemJumpHandle and opens ItemJumpActivity, while the shop row opens NewPopActivity on a shop
 * page built from seller_id.
 */
package com.valtatec.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtatec.main.HttpUtil;
import com.valtatec.main.NewPopActivity;
import com.valtatec.main.R;
import com.valtatec.main.SampleApplication;
import com.valtatec.main.TaobaoHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ItemInfoActivity extends Activity {
	 TextView tx_title;
	 TextView tx_yj;
	 TextView tx_fl;
	 TextView tx_zjcj;
	 TextView tx_dp;
	 Button btn_fl;
	 Button btn_sc;
	 /**
	  * Holds this activity so the collect Runnable can lock on it; set in onCreate before any
	  * listener can run.
	  */
	 ItemInfoActivity t;
	 Button btn_close;
	 ImageView imageView1;
	 ImageView btn_sbfl; //双倍奖励
	 String itemID;
	 String url;
	 String imgurl;
	 LinearLayout layl_dp;
	 /**
	  * "1" means collected and "0" not; read by the collect thread and changeScbtn, and written
	  * only by the collect thread after the server confirms.
	  */
	 String iscol;
	 /**
	  * Written by the image thread just before it sends message 0, so the handler reads it only
	  * after the download has finished.
	  */
	 Bitmap bm;
	 /**
	  * Created with the activity on the main thread, so handleMessage runs on the UI thread:
	  * message 0 shows bm and message 1 repaints the collect button.
	  */
	 private Handler ShowHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {				
				case 0:
				{
					imageView1.setImageBitmap( bm);
				}
					break;
				case 1:
				{
					changeScbtn();
				}
				default:
					break;
				}
				
			}
		};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_item_info);
		t = this;
		
		btn_fl = (Button)findViewById(R.id.btnfl);
		btn_sc = (Button)findViewById(R.id.btnsc);
		btn_close = (Button)findViewById(R.id.btn_close);
		tx_title=(TextView)findViewById(R.id.tx_title);
		tx_yj=(TextView)findViewById(R.id.tx_yj);
		tx_fl=(TextView)findViewById(R.id.tx_fl);
		
		tx_zjcj=(TextView)findViewById(R.id.tx_zjcj);
		// Alpha 155 of 255 gives a semi-transparent black strip behind the recent-sales text.
		tx_zjcj.setBackgroundColor(Color.argb(155, 0, 0, 0));
		tx_dp=(TextView)findViewById(R.id.tx_dp);
		imageView1 = (ImageView)findViewById(R.id.imageView1);
		btn_sbfl=(ImageView)findViewById(R.id.btn_sbfl);
		layl_dp=(LinearLayout)findViewById(R.id.layl_dp);
		btn_close.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		Bundle bundle = getIntent().getExtras();
		itemID = bundle.getString("itemID");	
	    
	    url = bundle.getString("url");
	    // The hasfl extra must be present, since equals is called on it; when it is "0" only the
	    // title is set, so no image is loaded and the collect, shop and rebate controls get no
	    // listeners.
	    if (bundle.getString("hasfl").equals("0")){
	    	tx_title.setText("无返利");
	    }
	    else
	    {
	    //返利信息!
	    	tx_title.setText(bundle.getString("title"));
		    tx_yj.setText(bundle.getString("price"));
		    String fanli=bundle.getString("fanli");		    
		    // A fanli of "0" shows a generic label; any other value, for example "12", becomes "
		    // 12M币".
		    if(fanli.equals("0")){
		    	fanli=" 有返利";
		    }
		    else
		    {
		    	fanli =" "+fanli+"M币";
		    }
		    tx_fl.setText(fanli);
		    tx_zjcj.setText("最近成交："+bundle.getString("volume")+"件");
	    	tx_dp.setText(bundle.getString("nick"));
	    	String seller_id=bundle.getString("seller_id");
	    	imgurl=bundle.getString("pic_url");
	    	// Declared final so the shop row's click listener can capture it.
	    	final String dpurl="http://store.taobao.com/shop/view_shop.htm?user_number_id="+seller_id;
	    	
	    	iscol=bundle.getString("is_col");
	    	// Only "1" changes the initial background; any other value keeps the layout's default
	    	// look.
	    	if(iscol.equals("1")){
	    		btn_sc.setBackgroundResource(R.drawable.ysc);				
			}
	    	if("1".equals(bundle.getString("isdouble"))){
	    		btn_sbfl.setVisibility(View.VISIBLE);
	    	}
	    	else{
	    		btn_sbfl.setVisibility(View.GONE);
	    	}
			btn_sc.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Thread th = new Thread(new Runnable() {
						
						@Override
						public void run() {
							// Locking on t makes rapid clicks run one after another, each reading
							// iscol and flipping it before the next starts; with iscol "0", the
							// first click sends act=add and sets "1", so the second sends act=del.
							synchronized (t) { //连续点击时依次执行
							String sckey="add";
							if(iscol.equals("1")){
								sckey="del";
							}
							String scurl = "http://m.rebate.example/getdata/?task=colGoods&num_iid="+itemID+"&act="+sckey+"&uid="+SampleApplication.userinfo.UserID  ;
							// Only the exact reply "1\n" counts as success; any other reply leaves
							// iscol and the button unchanged.
							if(HttpUtil.GetHTMLStrByurl(scurl).equals("1\n"))
							{
								if(iscol.equals("0")){
									iscol="1";
								}else{
									iscol="0";
								}
								// Button drawables must be changed on the UI thread, so the
								// repaint is posted as message 1.
								ShowHandler.sendEmptyMessage(1);								
							}
							}
						}
					});
					th.start();
				}
			});
	    	
	    	layl_dp.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					ShowSalerActivity(dpurl,"0");				
				}
			});
	    	
	    	
	    	Thread th = new Thread(new Runnable() {			
				@Override
				public void run() {
					// bm is null when the address is malformed or the download fails, and message
					// 0 is sent either way.
					bm = returnBitMap(imgurl);	
					ShowHandler.sendEmptyMessage(0);
				}
			});
			th.start();
			
			btn_fl.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {					
					getChangeUrl(itemID);
				}
			});	
	    }	
	}	
	/**
	 * Works asynchronously: the result arrives later through GetItemJumpHandle, not as a return
	 * value.
	 */
	public void getChangeUrl(String itemid) {
		TaobaoHelper tbh =new TaobaoHelper();	
		tbh.mHandler= new GetItemJumpHandle();
		tbh.getItemChangeurl(itemid);
	}
	/**
	 * Built inside getChangeUrl, which runs from a click on the main thread, so it handles
	 * messages there; an empty ChangeUrl falls back to the url extra from the launching Intent.
	 */
	public class GetItemJumpHandle extends Handler{	
		@Override
		public void handleMessage(Message msg) {
			String ChangeUrl=msg.getData().getString("ChangeUrl");
			if(ChangeUrl.equals(""))
			{
				ChangeUrl=url;
			}	
			ShowItemJumpActivity(ChangeUrl ,"1");
		}
	}
	/**
	 * Opens NewPopActivity on the given page with a fixed title and IsNeedLogin "0".
	 */
	void ShowSalerActivity(String url,String isneedClose){
		Intent intent = new Intent();
		Bundle bundle=new Bundle();
		intent.putExtra("url", url);
		intent.putExtra("title", "淘宝返利");
		intent.putExtra("IsNeedLogin", "0");
		intent.setClass(this, NewPopActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	/**
	 * Passes the url and isneedClose values to ItemJumpActivity as extras.
	 */
	void ShowItemJumpActivity(String url , String isneedClose){
		Intent intent = new Intent();		 
		intent.setClass(this, ItemJumpActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("isneedClose", isneedClose);
        intent.putExtras(bundle);
        startActivity(intent);
	}
	/**
	 * Returns true when the package manager knows the package name and false when it throws
	 * NameNotFoundException.
	 */
	boolean CheckTaobaoClient(String packageName){		
		PackageInfo packageInfo = null;
		try {
		    packageInfo = getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		    packageInfo = null;
		    e.printStackTrace();
		}
		if(packageInfo ==null){
		    return false;
		}else{
		    return true;
		}	
		    
	}
	/**
	 * Blocks on the network, so it is called from a background thread; returns null for a
	 * malformed address, an IO error or data BitmapFactory cannot decode.
	 */
	public Bitmap returnBitMap(String url) {
	

		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {
			myFileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// no usable address, no image
		if (myFileUrl == null) {
			return bitmap;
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
			Log.e("IOException", e.getMessage());
		}
		return bitmap;
	}
	/**
	 * Maps iscol to the button drawable: "1" shows the collected image and anything else the add
	 * image.
	 */
	void changeScbtn(){
		if(iscol.equals("1")){
			btn_sc.setBackgroundResource(R.drawable.ysc);			
		}
		else
		{
			btn_sc.setBackgroundResource(R.drawable.jrscj);
		}
	}
	 
	
}

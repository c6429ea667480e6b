/*
 * Shows a notice for an item passed in the url extra, with a close button and a buy button. Buying
 * extracts an item id with TaobaoHelper.RateUrl and asks TaobaoHelper for a jump link; the answer
 * reaches GetItemJumpHandle, which opens ItemJumpActivity on that link, or on the original url
 * when the link comes back empty.
 */
package com.valtatec.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.valtatec.main.R;
import com.valtatec.main.TaobaoHelper;

public class NosaleActivity extends Activity {
    /**
     * Set once from the url extra in onCreate; it is both the source of the item id and the
     * fallback jump address.
     */
    String url;
	Button btn_buy;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_nosale);	
		url = getIntent().getExtras().getString("url");
		
		Button btn_close =(Button)findViewById(R.id.btn_close);
		btn_close.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
			   finish();
				
			}
		});
		
		btn_buy = (Button)findViewById(R.id.btn_buy);
		btn_buy.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String Itemid = TaobaoHelper.RateUrl(url);
				getChangeUrl(Itemid);
			}
		});
	}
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
	 * Asynchronous: the handler built here receives the result later on the main thread, since it
	 * is created from a click.
	 */
	public void getChangeUrl(String itemid) {
		TaobaoHelper tbh =new TaobaoHelper();	
		tbh.mHandler= new GetItemJumpHandle();
		tbh.getItemChangeurl(itemid);
	}
	public class GetItemJumpHandle extends Handler{	
		@Override
		public void handleMessage(Message msg) {
			String ChangeUrl=msg.getData().getString("ChangeUrl");
			// An empty result falls back to the page this screen was opened with.
			if(ChangeUrl.equals(""))
			{
				ChangeUrl=url;
			}	
			ShowItemJumpActivity(ChangeUrl,"1");
		}
	}
}

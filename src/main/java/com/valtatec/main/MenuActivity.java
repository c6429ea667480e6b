/*
 * Shows a titleless menu of nine buttons and hands a chosen page address back to the activity that
 * started it. All the buttons share one click listener, which maps the clicked button's id to a
 * relative path and passes it to Gourl. Gourl prefixes the site root, stores the address as the
 * "result" extra with RESULT_OK and finishes. The caller must start this activity for a result to
 * receive that address.
 */
package com.valtatec.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class MenuActivity extends Activity {
	
	Button btn_wdzh,btn_wddd,btn_wytx,btn_jfdh,btn_wyqd,btn_wdsc,btn_xtsz,btn_yjfk,btn_lxwm;
	private ProgressDialog dialog = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.test);
		btn_wdzh = (Button) findViewById(R.id.btn_wdzh);
		btn_wddd = (Button) findViewById(R.id.btn_wddd);
		btn_wytx = (Button) findViewById(R.id.btn_wytx);
		btn_jfdh = (Button) findViewById(R.id.btn_jfdh);
		btn_wyqd = (Button) findViewById(R.id.btn_wyqd);
		btn_wdsc = (Button) findViewById(R.id.btn_wdsc);
		btn_xtsz = (Button) findViewById(R.id.btn_xtsz);
		btn_yjfk = (Button) findViewById(R.id.btn_yjfk);
		// This field is bound to the btn_gywm view, so its clicks reach the btn_gywm case in the
		// listener below.
		btn_lxwm = (Button) findViewById(R.id.btn_gywm);

		View.OnClickListener lis = new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	                // The cast holds because the listener is attached only to the nine Button
	                // fields.
	                Button btn = (Button) v;
	                int btnid = btn.getId();
	                switch (btnid) {
	                case R.id.btn_wdzh:
	                	Gourl("my/?a=1",0);
	                    break;
	                case R.id.btn_wddd:
	                	Gourl("my/?option=order",0);
	                    break;
	                case R.id.btn_wytx:
	                	Gourl("my/?option=draw",0);
	                    break;
	                case R.id.btn_jfdh:
	                	Gourl("my/?option=exchange",0);
	                    break;
	                case R.id.btn_wyqd:
	                	Gourl("my/?option=sign",0);
	                	break;
	                case R.id.btn_wdsc:
	                	Gourl("my/?option=collect",0);
	                    break;
	                case R.id.btn_xtsz:
	                	// Gourl does nothing for type 1, so this button leaves the menu open and
	                	// sets no result.
	                	Gourl("xtsz",1);
	                    break;
	                case R.id.btn_yjfk:
	                	Gourl("?option=info&task=submit",0);	
	                	break;
	                case R.id.btn_gywm:
	                	Gourl("?option=info",0);
	                default:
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
	}
	// Type 0 returns the full page URL to the caller and closes the menu; other types do nothing here.
	private void Gourl(String url,int type) {
        if(type==0){
       	String ym = "http://m.shop.example/";
        // The root already ends in a slash, so paths are given without a leading one. For example,
        // "my/?option=order" is appended directly after it.
        url=ym+url;
        Intent intent = new Intent();
        intent.putExtra("result",url);
        this.setResult(RESULT_OK, intent);
        this.finish();
        }        
	}
	 @Override
     protected Dialog onCreateDialog(int id) {
		 	// Any dialog id gets a new indeterminate, cancelable progress dialog with a loading
		 	// message. The field keeps only the most recent one.
		 	dialog = new ProgressDialog(this);
	        dialog.setIndeterminate(true);
	        dialog.setMessage("正在加载，请稍候！");
	        dialog.setCancelable(true);
	        return dialog;
	    }


}

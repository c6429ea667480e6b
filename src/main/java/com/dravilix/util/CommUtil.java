/*
 * Helpers that check whether one fixed app package is installed and fetch an item's details from a
 * remote endpoint into a Bundle. The item lookup reads the user's rate and ID from the shared
 * SampleApplication.userinfo object, so that must be set before it is called.
 */
package com.dravilix.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.valtatec.main.HttpUtil;
import com.valtatec.main.SampleApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CommUtil {
    public static Boolean CheckInstallTaobaoClient(Context context) {
        PackageInfo taobaoPackageInfo = null;
        String packagetaobao="com.taobao.taobao";
        try{
            // A missing package throws NameNotFoundException, which leaves the info null, so the
            // check below returns false.
            taobaoPackageInfo = context.getPackageManager().getPackageInfo(packagetaobao, 0);
        }catch(PackageManager.NameNotFoundException e){
        e.printStackTrace();
        }
        if(taobaoPackageInfo == null){
            return false;
            //	- Not Found TaoBao APP
        }else{
            return true;
            //	- TaoBao APP Found
        }
    }
    
    public static Bundle getItemInfoForServer(String ItemID){
    	HttpUtil http = new HttpUtil();
    	// The rate is cast to int, so it is truncated: a rate of 2.7 is sent as 2.
    	String checkurl="http://m.shop.example/getdata/?task=getGoodsInfo&num_iid="+encodeParam(ItemID)+"&rate="+(int) SampleApplication.userinfo.Userrate+"&uid="+SampleApplication.userinfo.UserID;
        Log.e("getItemInfoForServer","checkurl"+checkurl);
        String jsonSrc = http.GetHTMLStrByurl(checkurl);
        JSONObject json = null;
        // Each field defaults to "0", so callers always get a value for hasfl.
        String fanli = "0";
        String title = "0";
        String volume = "0";
        String nick = "0";
        String pic_url = "0";
        String price = "0";
        String seller_id = "0";
        String is_col="0";
        String hasfl = "0";
        String isdouble="0";
        Bundle itemInfo = new Bundle();
        try {
            json = new JSONObject(jsonSrc);
            fanli = json.getString("fanli");
            title = json.getString("title");
            volume = json.getString("volume");
            nick = json.getString("nick");
            pic_url = json.getString("pic_url");
            price = json.getString("price");
            seller_id = json.getString("seller_id");
            is_col = json.getString("is_col");
            // hasfl becomes "1" only after all eight required keys have been read, because
            // getString throws on the first missing key.
            hasfl = "1";
            // isdouble is optional and stays "0" when the key is absent.
            if(json.has("isdouble"))
            	isdouble=json.getString("isdouble");
            // The puts come after every read, so a parse failure leaves only hasfl ("0") in the
            // Bundle.
            itemInfo.putString("fanli", fanli);
            itemInfo.putString("title", title);
            itemInfo.putString("volume", volume);
            itemInfo.putString("pic_url", pic_url);
            itemInfo.putString("price", price);
            itemInfo.putString("seller_id", seller_id);
            itemInfo.putString("nick",nick);
            itemInfo.putString("is_col", is_col);
            itemInfo.putString("isdouble", isdouble);
        }catch(JSONException e){
            e.printStackTrace();
        }

        itemInfo.putString("hasfl", hasfl);
        return itemInfo;
    }

    private static String encodeParam(String value) {
        try {
            // A null value becomes the text "null" before encoding; UTF-8 is always supported, so
            // the fallback return is not expected to run.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }
}

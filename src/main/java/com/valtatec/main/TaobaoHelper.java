/*
 * Turns Taobao item links into affiliate results. RateUrl pulls an item id out of a page URL, and
 * GetItemPrice asks the TOP API to convert that id, then posts click link, commission and id as
 * one Message to mHandler. The answer arrives through the TopApiListener callbacks, so callers
 * read it in their handler rather than as a return value. mHandler must be set before any request,
 * because every outcome, success or failure, ends in SendResult.
 */
package com.valtatec.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class TaobaoHelper {
    //结果发给 mHandler，data 含 ChangeUrl、commission、Num_iids
    public Handler mHandler;
    private TopAndroidClient client1 = TopAndroidClient.getAndroidClientByAppKey("YOUR_APP_KEY");
    /**
     * Prefix of outer_code: user 1 gives 001, and a logged-out user 0 gives 000.
     */
    String AndroidFlag = "00";

    /*
     * 验证淘宝客户端的URL类型
     * 返回商品numiid，店铺页面或未匹配时返回""
     */
    public static String RateUrl(String _url){
        if(_url.contains("shop.m.taobao.com/shop/")){
            //店铺首页
            return "";
        }else{
            //item页面，返点率
            String patternCoder = ".*((\\.com/i|num_iid=)(\\d{5,12})).*";
            if (patternCoder == ""){
                return "";
            }
            // The greedy leading .* makes the last match in the URL win; ids need 5 to 12 digits,
            // so ".com/i" followed by only 4 digits yields "".
            Pattern p = Pattern.compile(patternCoder);
            Matcher m = p.matcher(_url);
            if( m.find()){
                String mitem = m.group(3);
                return mitem;
            }else{
               return "";
            }
        }
    }

    /**
     * 取得商品的淘宝客链接，没有时 ChangeUrl 为""
     */
    public void getItemChangeurl(String itemId){
        // Passing "" as the fallback url is what makes ChangeUrl "" when conversion fails.
        GetItemPrice(itemId, "");
    }

    /**
     * 取得淘宝客佣金和链接，失败时 ChangeUrl 为 url，commission 为"-1"
     */
    public void GetItemPrice(final String Num_iids, final String url){
        TopParameters params = new TopParameters();
        params.setMethod("taobao.taobaoke.widget.items.convert");
        params.addFields("num_iid,commission,click_url,promotion_price,price");
        params.addParam("num_iids", Num_iids);
        params.addParam("is_mobile", "true");
        params.addParam("outer_code", AndroidFlag + String.valueOf(SampleApplication.userinfo.UserID));
        client1.api(params, null, new TopApiListener() {

            @Override
            public void onComplete(JSONObject json) {
                try {
                    JSONObject item = json.getJSONObject("taobaoke_widget_items_convert_response")
                            .getJSONObject("taobaoke_items")
                            .getJSONArray("taobaoke_item")
                            .getJSONObject(0);
                    // Scales commission by the promotion-to-list price ratio: commission 12.80 at
                    // price 128 and promotion price 99 gives 9.9.
                    double c = (Double.parseDouble(item.getString("commission"))*Double.parseDouble(item.getString("promotion_price")))/Double.parseDouble(item.getString("price"));
                    SendResult(item.getString("click_url"), String.valueOf(c), Num_iids);
                } catch (JSONException e) {
                    // A missing key or an empty item array lands here and reports the caller's url
                    // with commission -1.
                    SendResult(url, "-1", Num_iids);
                }
            }

            @Override
            public void onError(ApiError error) {
                SendResult(url, "-1", Num_iids);
            }

            @Override
            public void onException(Exception e) {
                SendResult(url, "-1", Num_iids);
            }
        }, true);
    }

    private void SendResult(String ChangeUrl, String commission, String Num_iids){
        Bundle data = new Bundle();
        data.putString("ChangeUrl", ChangeUrl);
        data.putString("commission", commission);
        data.putString("Num_iids", Num_iids);
        Message msg = mHandler.obtainMessage();
        msg.setData(data);
        mHandler.sendMessage(msg);
    }
}

/*
 * Application object that on start rebuilds the shared static user from the Sessionfile
 * preferences and records the installed version name for AppVersionInfo.
 */
package com.valtatec.main;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.math.BigDecimal;

public class SampleApplication extends Application {
	public static UserInfo userinfo = new UserInfo();
	public static SysConfig sysconfig = new SysConfig();
	//网站根地址，登录页为 SiteUrl + "?option=passport"
	public static String SiteUrl = "http://m.shop.example/";
	public static int POPISSHOW = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		//恢复保存的登录信息
		SharedPreferences sp = getSharedPreferences("Sessionfile", MODE_PRIVATE);
		// Only id and code are saved, so the names start empty; with no saved file the id is 0,
		// which HasLogin reads as logged out.
		userinfo = new UserInfo(sp.getInt("Userid", 0), sp.getString("UserCode", ""), "", "");
		sysconfig = new SysConfig();
		try {
			AppVersionInfo.VersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 四舍五入保留 digits 位小数
	 */
	public static double round(double value, int digits) {
		// Going through Double.toString rounds the printed decimal: round(1.005, 2) gives 1.01,
		// where the raw double would round to 1.00.
		return new BigDecimal(Double.toString(value)).setScale(digits, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}

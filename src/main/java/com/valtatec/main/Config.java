/*
 * Holds app-wide constants, here only the name of the page bridge.
 */
package com.valtatec.main;

public class Config {
	//网页调用 android.callAndroid 的接口名
	public static final String Str_NativeProductPage = "android";
}

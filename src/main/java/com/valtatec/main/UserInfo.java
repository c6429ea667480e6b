/*
 * Holds the current user's session and profile; SampleApplication keeps one static instance,
 * rebuilt at start from saved preferences, and HasLogin treats any positive UserID as logged in.
 */
package com.valtatec.main;

import android.graphics.Bitmap;

public class UserInfo {
	public int UserID = 0;
	public String UserCode = "";
	public String UserName = "";
	public String NickName = "";
	public Bitmap UserImg = null;
	public double Userrate = 0;

	//未登录用户
	public UserInfo() {
	}

	public UserInfo(int UserID, String UserCode, String UserName, String NickName) {
		this.UserID = UserID;
		this.UserCode = UserCode;
		this.UserName = UserName;
		this.NickName = NickName;
	}

	public boolean HasLogin() {
		return UserID > 0;
	}
}

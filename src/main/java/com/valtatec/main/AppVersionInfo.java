/*
 * Holds the installed version name, set when the application starts.
 */
package com.valtatec.main;

public class AppVersionInfo {
	public static String VersionName = "";
}

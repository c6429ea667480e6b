/*
 * Fetches a URL with a plain GET and returns the body decoded as UTF-8, or "" after any
 * IOException.
 */
package com.valtatec.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
	/**
	 * GET 取得网页内容，每行以"\n"结尾，失败时返回""
	 */
	public static String GetHTMLStrByurl(String url) {
		StringBuilder sb = new StringBuilder();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line terminators, so each line gets "\n" back: CRLF becomes "\n"
				// and a last line without a terminator still gains one.
				sb.append(line).append("\n");
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		return sb.toString();
	}
}

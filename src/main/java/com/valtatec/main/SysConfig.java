/*
 * Mutable holder for the site rate, shared through SampleApplication.sysconfig.
 */
package com.valtatec.main;

public class SysConfig {
	//网站返利率，未下载时为0
	private double Sysrate = 0.0;

	public double getSysrate() {
		return Sysrate;
	}

	public void setSysrate(double Sysrate) {
		this.Sysrate = Sysrate;
	}
}

package com.valtatec.main;

public final class BuildConfig {
	/** 是否是Debug模式. */
	public static final boolean DEBUG = false;
}

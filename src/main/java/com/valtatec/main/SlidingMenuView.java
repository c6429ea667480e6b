/*
 * Two-child layout that reveals a right-hand menu by scrolling the whole group sideways; isshow
 * records which way it last moved.
 */
package com.valtatec.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 第一个子视图为主体，第二个为右边菜单；主体左移显示菜单
 */
public class SlidingMenuView extends ViewGroup {
	public boolean isshow = false;

	public SlidingMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View body = getChildAt(0);
		View menu = getChildAt(1);
		body.layout(0, 0, r - l, b - t);
		// The menu sits just past the right edge, off screen until scrolled: width 480 and menu
		// width 200 place it at 480 to 680.
		menu.layout(r - l, 0, r - l + menu.getMeasuredWidth(), b - t);
	}

	//显示菜单
	public void scrollLeft() {
		// Scrolling by exactly the menu's width brings its right edge flush with the view's right
		// edge.
		scrollTo(getChildAt(1).getMeasuredWidth(), 0);
		isshow = true;
	}

	//隐藏菜单
	public void scrollRight() {
		scrollTo(0, 0);
		isshow = false;
	}

	public void toggle() {
		if (isshow) {
			scrollRight();
		} else {
			scrollLeft();
		}
	}
}

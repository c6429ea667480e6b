/*
 * Dialog without a title bar whose whole content is one image; tapping that image dismisses the
 * dialog, so once shown it stays until the user taps it.
 */
package com.valtatec.main;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

/**
 * 引导遮罩，点击后关闭
 */
public class DialogView extends Dialog {
	public DialogView(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ImageView zz = new ImageView(context);
		zz.setImageResource(R.drawable.zz);
		zz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(zz);
	}
}

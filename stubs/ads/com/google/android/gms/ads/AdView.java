// Stand-in for the ads library's AdView, which no registry here serves: a plain grey
// placeholder with the word "Ad" that loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(0xFF000000);
		setBackgroundColor(0xFFBDBDBD);
	}

	public void loadAd(AdRequest adRequest) {
	}
}

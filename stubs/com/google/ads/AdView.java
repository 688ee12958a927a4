/*
 * Stand-in for the ad library's banner view, which can't be had here: a plain view that a layout
 * holds in the banner's place and that shows no ad.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

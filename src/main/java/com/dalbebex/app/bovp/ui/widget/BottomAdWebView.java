/*
 * Gives the AdWebView base class the size of a bottom banner ad and, when it initializes, a
 * transparent background drawn in software.
 */
package com.dalbebex.app.bovp.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.dalbebex.core.ui.widget.AdWebView;

public class BottomAdWebView extends AdWebView {
	
	private static final int AD_HEIGHT = 50;
	private static final int AD_WIDTH = 320;
	
	/**
	 * Height and width go through fixAdDimension in the getters below, but this maximum width, 320
	 * + 220 = 540, is returned as it stands.
	 */
	private static final int MAX_AD_WIDTH = AD_WIDTH + 220;
	
	private static final int BACKGROUND_COLOR = Color.TRANSPARENT;
    
	public BottomAdWebView(Context context) {
		super(context);
	}
	
	public BottomAdWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BottomAdWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected int getAdHeight() {
		return super.fixAdDimension(AD_HEIGHT);
	}
	
	@Override
	protected int getAdWidth() {
		return super.fixAdDimension(AD_WIDTH);
	}
	
	@Override
	protected int getMaxAdWidth() {
		return MAX_AD_WIDTH;
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void init() {
		// The base initialization runs first, so the background colour and layer type set below
		// are the last settings this method applies.
		super.init();
		
		// Transparent background, rendered in software
		super.setBackgroundColor(BACKGROUND_COLOR);
		// setLayerType exists only from API 11 (HONEYCOMB). This check keeps older releases from
		// calling it; @TargetApi only tells lint the call is guarded.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
}

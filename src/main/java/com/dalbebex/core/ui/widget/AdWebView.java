/*
 * Web view for an ad whose subclasses supply its native size and a maximum width. Each constructor
 * installs a client that hides the view while a page loads and shows it when loading ends. Once a
 * page has finished, tapped links go to another app instead of loading here. size() must run once
 * the view sits in a LinearLayout: it fits the ad to the smaller of screen width and maximum
 * width, resizes that parent and zooms the page to match.
 */
package com.dalbebex.core.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.log.VvmLogger.VvmLogType;

public abstract class AdWebView extends WebView {
	
	private static final String LOGTAG = "AdWebView";
	
	private final int WEBKIT_PADDING = 8;
	
	private DisplayMetrics mDisplayMetrics;
	private int mCalculatedWidth;
	private int mCalculatedHeight;
	private int mCalculatedInitialScale;
	
	private WebViewClient mWebViewClient;
	/**
	 * Shared with the client. It is false from page start until page finish, and it decides
	 * whether a link loads here or leaves the app.
	 */
	private boolean mIsLoaded = false;
	
	public AdWebView(Context context) {
		super(context);
		// constructor
		mWebViewClient = new WebViewClient() {
			// Before a page finishes, navigations such as redirects load in this view; afterward a
			// link becomes an ACTION_VIEW intent. Returning true means the WebView never follows
			// the URL on its own.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(!mIsLoaded) {
					view.loadUrl(url);
				} else {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					getContext().startActivity(i);
				}
				 return true;
			}

			@Override 
			public void onPageFinished(WebView view, String url){
				mIsLoaded = true;
				view.setVisibility(View.VISIBLE);
			}
			
			@Override  
			public void onPageStarted(WebView view, String url, Bitmap favicon) { 
				mIsLoaded = false;
				view.setVisibility(View.GONE);
			} 
		};
		init();
	}
	
	public AdWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// constructor
		mWebViewClient = new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(!mIsLoaded) {
					view.loadUrl(url);
				} else {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					getContext().startActivity(i);
				}
				 return true;
			}

			@Override 
			public void onPageFinished(WebView view, String url){
				mIsLoaded = true;
				view.setVisibility(View.VISIBLE);
			}
			
			@Override  
			public void onPageStarted(WebView view, String url, Bitmap favicon) { 
				mIsLoaded = false;
				view.setVisibility(View.GONE);
			} 
		};
		init();
	}
	
	public AdWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// constructor
		mWebViewClient = new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(!mIsLoaded) {
					view.loadUrl(url);
				} else {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					getContext().startActivity(i);
				}
				 return true;
			}

			@Override 
			public void onPageFinished(WebView view, String url){
				mIsLoaded = true;
				view.setVisibility(View.VISIBLE);
			}
			
			@Override  
			public void onPageStarted(WebView view, String url, Bitmap favicon) { 
				mIsLoaded = false;
				view.setVisibility(View.GONE);
			} 
		};
		init();
	}
	
	public void size() {
		// Needs CoreApplication.onCreate to have run, because getVvmLogger() returns null before
		// that.
		CoreApplication.getVvmLogger().v(VvmLogType.APPLICATION, LOGTAG, "ad height: " + getAdHeight());
		CoreApplication.getVvmLogger().v(VvmLogType.APPLICATION, LOGTAG, "ad width: " + getAdWidth());

		// Width is the smaller of the screen width and getMaxAdWidth(), and scale maps the ad's
		// native width onto it. For example, a 720 px screen, a max of 480 and a 320x50 ad give
		// width 480, scale 1.5, height 75 and initial scale 150 percent, with fractions truncated.
		mDisplayMetrics = getResources().getDisplayMetrics();
		int adWidth = getMaxAdWidth();
		if(mDisplayMetrics.widthPixels > adWidth) {
			mCalculatedWidth =adWidth;
		} else {
			mCalculatedWidth = mDisplayMetrics.widthPixels;
		}
		CoreApplication.getVvmLogger().v(VvmLogType.APPLICATION, LOGTAG, "calculated width: " + mCalculatedWidth);
		Double scale = (double) mCalculatedWidth / this.getAdWidth();
		Double height =  scale * this.getAdHeight(); 
		mCalculatedHeight = height.intValue();
		CoreApplication.getVvmLogger().v(VvmLogType.APPLICATION, LOGTAG, "calculated height: " + mCalculatedHeight);
		mCalculatedInitialScale = Double.valueOf(scale * 100).intValue();
		CoreApplication.getVvmLogger().v(VvmLogType.APPLICATION, LOGTAG, "calculated initial scale: " + mCalculatedInitialScale);
		// The parent, not this view, is resized. The cast fails unless the direct parent is a
		// LinearLayout, and its layout params must already exist.
		LinearLayout adParent = (LinearLayout) this.getParent();
		adParent.getLayoutParams().height = mCalculatedHeight;
		adParent.getLayoutParams().width = mCalculatedWidth;
		this.setInitialScale(mCalculatedInitialScale);
	}
	
	protected abstract int getAdHeight();
	protected abstract int getAdWidth();
	protected abstract int getMaxAdWidth();
	// padding is applied on both sides
	protected int fixAdDimension(int d) {
		return d + 2 * WEBKIT_PADDING;
	}
	
	/**
	 * Runs from every constructor after mWebViewClient is built, so an override executes before
	 * any subclass field initializers.
	 */
	protected void init() {
		this.setWebViewClient(mWebViewClient);
		this.getSettings().setJavaScriptEnabled(true);
	}
	
}

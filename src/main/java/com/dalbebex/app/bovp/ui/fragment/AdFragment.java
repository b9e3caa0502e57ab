/*
 * Hosts one ad web view; showAd loads a URL into it through OASHelper. The web view's current URL
 * is saved with the instance state and loaded again when the fragment is recreated.
 */
package com.dalbebex.app.bovp.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrario.bestof.R;
import com.dalbebex.app.bovp.ui.widget.BottomAdWebView;
import com.dalbebex.app.bovp.util.OASHelper;

public class AdFragment extends BaseFragment {

	public static final String TAG = AdFragment.class.getSimpleName();
	
	private BottomAdWebView mAdWebView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Not retained, so the saved bundle is the only way the ad URL survives a recreation.
		setRetainInstance(false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_ad, null);
		
		mAdWebView = (BottomAdWebView)v.findViewById(R.id.webview_ad);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mAdWebView.size();
		
		// A first creation has no bundle, so the view stays empty until showAd is called.
		if (savedInstanceState != null) {
			String oasUrl = savedInstanceState.getString("oasUrl");
			mAdWebView.loadUrl(oasUrl);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("oasUrl", mAdWebView.getUrl());
	}

	public void showAd(String url) {
		OASHelper.loadAd(mAdWebView, url);
	}
	
}

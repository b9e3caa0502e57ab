/*
 * Takes the selected market's readers' poll URL from BovpApplication. If the URL is usable it
 * loads it into a JavaScript-enabled WebView; otherwise it hides the WebView and shows the no-poll
 * view.
 */
package com.dalbebex.app.bovp.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenrario.bestof.R;
import com.dalbebex.app.bovp.BovpApplication;

/**
 * The selected market's readers' poll, where the reader votes. A market without a poll shows a
 * note instead.
 */
public class VotingFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_voting, container, false);
		String pollUrl = ((BovpApplication) getActivity().getApplication()).getReadersPoll();
		WebView web = (WebView) v.findViewById(R.id.voting_web);
		// A null URL, a blank URL or the literal text "null" all count as no poll; for example, "
		// null " trims to "null". The URL is trimmed only for these checks, and loadUrl receives
		// it untrimmed.
		if (pollUrl != null && pollUrl.trim().length() > 0 && !pollUrl.trim().equals("null")) {
			// A plain WebViewClient keeps link navigation inside this WebView instead of handing
			// it to a browser.
			web.setWebViewClient(new WebViewClient());
			web.getSettings().setJavaScriptEnabled(true);
			web.loadUrl(pollUrl);
		} else {
			web.setVisibility(View.GONE);
			v.findViewById(R.id.voting_no_poll).setVisibility(View.VISIBLE);
		}
		return v;
	}
}

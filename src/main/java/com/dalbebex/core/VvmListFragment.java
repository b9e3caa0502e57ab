/*
 * Abstract list fragment base that prepares shared state once its activity exists and leaves the
 * list behaviour to subclasses through four hooks.
 */
package com.dalbebex.core;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.app.SherlockListFragment;

/**
 * Base list fragment. Once its activity exists it keeps an inflater for the rows and lets the
 * subclass set up its API client and handler.
 */
public abstract class VvmListFragment extends SherlockListFragment {

	protected LayoutInflater mInflater;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflater is stored first, then initApiClient runs, then createHandler. A subclass
		// can therefore use mInflater and its client when it builds the handler.
		initApiClient();
		createHandler();
	}

	protected abstract void initApiClient();

	protected abstract void createHandler();

	protected abstract void listFooterClickAction(View v);

	protected abstract void addToList();
}

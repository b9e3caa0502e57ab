package com.dalbebex.app.bovp.ui.fragment;

/**
 * Map of the search results.
 */
public class SearchMapFragment extends BaseMapFragment {
}

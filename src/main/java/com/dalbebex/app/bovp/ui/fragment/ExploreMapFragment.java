package com.dalbebex.app.bovp.ui.fragment;

/**
 * Map of the Explore list.
 */
public class ExploreMapFragment extends BaseMapFragment {
}

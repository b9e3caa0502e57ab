package com.dalbebex.app.bovp.ui.fragment;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map of one place, filled by DetailsMapActivity.
 */
public class DetailsMapFragment extends SupportMapFragment {
}

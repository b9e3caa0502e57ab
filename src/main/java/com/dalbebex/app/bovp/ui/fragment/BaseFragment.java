/*
 * Common superclass for app fragments; adds nothing to SherlockFragment.
 */
package com.dalbebex.app.bovp.ui.fragment;

import com.actionbarsherlock.app.SherlockFragment;

public class BaseFragment extends SherlockFragment {

}

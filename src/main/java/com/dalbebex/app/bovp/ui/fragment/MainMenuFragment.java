/*
 * Builds the sliding menu from a fixed list of title resources and passes clicks on to registered
 * listeners. onCreateView inflates the layout and adds one CheckedTextView per title, using the
 * localized title as both the row's text and its tag. It also hooks up the choose-city view.
 * showMenuItem, hideMenuItem and checkMenuItem find rows by that tag, so they need onCreateView to
 * have run first. Listeners are kept in two lists that ignore duplicates, and each list is copied
 * before it is dispatched.
 */
package com.dalbebex.app.bovp.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.fenrario.bestof.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The sliding menu: one row per screen, tagged with the screen's title, and a choose-city row.
 * Rows are found, shown, hidden and checked by that tag.
 */
public class MainMenuFragment extends BaseFragment {

	public interface OnMenuItemSelectedListener {
		void onMenuItemSelected(String tag);
	}

	public interface OnChooseCityListener {
		void onChooseCity();
	}

	/**
	 * The order here is the order of the rows. Because each title string also becomes the row's
	 * tag, callers must pass the same localized text that getString returns for the resource.
	 */
	private static final int[] MENU_TITLES = { R.string.title_activity_explore,
			R.string.title_activity_search, R.string.title_activity_activity,
			R.string.title_activity_bookmarks, R.string.title_activity_settings,
			R.string.title_activity_readers_poll };

	private final List<OnMenuItemSelectedListener> mMenuItemSelectedListeners = new ArrayList<OnMenuItemSelectedListener>();
	private final List<OnChooseCityListener> mChooseCityListeners = new ArrayList<OnChooseCityListener>();
	private LinearLayout mItems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_main_menu, container, false);
		mItems = (LinearLayout) v.findViewById(R.id.menu_items);
		for (int title : MENU_TITLES) {
			final String tag = getString(title);
			CheckedTextView item = new CheckedTextView(inflater.getContext());
			item.setText(tag);
			// The tag is the displayed text. If two titles had the same text they would share a
			// tag, and findViewWithTag would reach only the first of them.
			item.setTag(tag);
			// setPadding takes raw pixels, so the padding does not scale with screen density.
			item.setPadding(24, 24, 24, 24);
			item.setTextColor(getResources().getColor(R.color.menu_text));
			item.setCheckMarkDrawable(android.R.drawable.checkbox_on_background);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Iterating over a copy lets a listener add or remove listeners inside the
					// callback without a ConcurrentModificationException.
					for (OnMenuItemSelectedListener listener : new ArrayList<OnMenuItemSelectedListener>(mMenuItemSelectedListeners)) {
						listener.onMenuItemSelected(tag);
					}
				}
			});
			mItems.addView(item);
		}
		v.findViewById(R.id.menu_choose_city).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (OnChooseCityListener listener : new ArrayList<OnChooseCityListener>(mChooseCityListeners)) {
					listener.onChooseCity();
				}
			}
		});
		return v;
	}

	public void addMenuItemSelectedListener(OnMenuItemSelectedListener listener) {
		// contains compares with equals, so adding the same listener twice registers it once and
		// it is called once per click.
		if (!mMenuItemSelectedListeners.contains(listener)) {
			mMenuItemSelectedListeners.add(listener);
		}
	}

	public void removeMenuItemSelectedListener(OnMenuItemSelectedListener listener) {
		mMenuItemSelectedListeners.remove(listener);
	}

	public void addChooseCityListener(OnChooseCityListener listener) {
		if (!mChooseCityListeners.contains(listener)) {
			mChooseCityListeners.add(listener);
		}
	}

	public void removeChooseCityListener(OnChooseCityListener listener) {
		mChooseCityListeners.remove(listener);
	}

	public void showMenuItem(String tag) {
		// Throws NullPointerException if no row carries this tag, or if called before onCreateView
		// has set mItems.
		mItems.findViewWithTag(tag).setVisibility(View.VISIBLE);
	}

	public void hideMenuItem(String tag) {
		mItems.findViewWithTag(tag).setVisibility(View.GONE);
	}

	/** Checks the row with this tag and unchecks the others. */
	public void checkMenuItem(String tag) {
		for (int i = 0; i < mItems.getChildCount(); i++) {
			// The cast assumes every child of the menu_items container is a CheckedTextView, as
			// the rows added in onCreateView are.
			CheckedTextView item = (CheckedTextView) mItems.getChildAt(i);
			// Calling tag.equals makes a null tag throw, and an unknown tag unchecks every row.
			// For example, passing the search title checks the second row and unchecks the other
			// five.
			item.setChecked(tag.equals(item.getTag()));
		}
	}
}

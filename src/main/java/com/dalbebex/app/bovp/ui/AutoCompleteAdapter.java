/*
 * Serves dropdown suggestions straight from the list its owner passes in and refills. Filtering
 * ignores what was typed and always reports the whole list, then asks the adapter to redraw.
 */
package com.dalbebex.app.bovp.ui;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.List;

/**
 * Suggestion adapter over a list that its owner fills from the server. Its filter keeps the list
 * as the server sent it, so every suggestion shows.
 */
public class AutoCompleteAdapter extends ArrayAdapter<String> {

	/**
	 * This is the same list given to super, so entries the owner adds appear once
	 * notifyDataSetChanged runs.
	 */
	private final List<String> mSuggestions;

	public AutoCompleteAdapter(Context context, int resource, List<String> suggestions) {
		super(context, resource, suggestions);
		mSuggestions = suggestions;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// The constraint is ignored, so for any text the count is the full list size,
				// which keeps the dropdown open whenever the list has entries.
				results.values = mSuggestions;
				results.count = mSuggestions.size();
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Nothing is replaced here; the adapter only redraws from the shared list.
				notifyDataSetChanged();
			}
		};
	}
}

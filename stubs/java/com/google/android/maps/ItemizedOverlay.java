// Stand-in for Google Maps v1's ItemizedOverlay (not served): the items a subclass serves through
// size() and createItem(), read again by populate().
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> {
    private final Drawable mDefaultMarker;
    private final List<Item> mItems = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    protected static Drawable boundCenter(Drawable marker) {
        marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight() / 2,
                marker.getIntrinsicWidth() / 2, marker.getIntrinsicHeight() / 2);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        mItems.clear();
        for (int i = 0; i < size(); i++) {
            mItems.add(createItem(i));
        }
    }

    public Item getItem(int position) {
        return mItems.get(position);
    }

    public Drawable getDefaultMarker() {
        return mDefaultMarker;
    }

    /** A tap on the item at this index. */
    public boolean onTap(int index) {
        // Nothing here turns touches on the map into calls of this method, as Maps v1 does, so it
        // runs only when code calls it directly.
        return false;
    }
}

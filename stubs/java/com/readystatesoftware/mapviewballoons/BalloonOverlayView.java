// Stand-in for the map-view balloons library's BalloonOverlayView (not served): a frame whose
// subclass fills it in setupView and binds an item in setBalloonData.
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.maps.OverlayItem;

public abstract class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {
    private final LinearLayout mLayout;

    public BalloonOverlayView(Context context, int balloonBottomOffset) {
        super(context);
        setPadding(0, 0, 0, balloonBottomOffset);
        mLayout = new LinearLayout(context);
        addView(mLayout);
        setupView(context, mLayout);
    }

    protected abstract void setupView(Context context, android.view.ViewGroup parent);

    protected abstract void setBalloonData(Item item, android.view.ViewGroup parent);

    public void setData(Item item) {
        setBalloonData(item, mLayout);
    }
}

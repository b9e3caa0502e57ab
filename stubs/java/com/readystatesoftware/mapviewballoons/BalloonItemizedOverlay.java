// Stand-in for the map-view balloons library's BalloonItemizedOverlay (not served): tapping an
// item shows its balloon in the MapView; tapping the balloon calls onBalloonTap.
package com.readystatesoftware.mapviewballoons;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
    private final MapView mMapView;
    private BalloonOverlayView<Item> mBalloonView;

    public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
        mMapView = mapView;
    }

    public MapView getMapView() {
        return mMapView;
    }

    public int getBalloonBottomOffset() {
        return getDefaultMarker().getIntrinsicHeight();
    }

    protected abstract BalloonOverlayView<Item> createBalloonOverlayView();

    protected abstract boolean onBalloonTap(int index, Item item);

    @Override
    public boolean onTap(final int index) {
        final Item item = getItem(index);
        if (mBalloonView == null) {
            mBalloonView = createBalloonOverlayView();
            // The balloon is added to the frame with no placement, whereas the library lays it out
            // at the tapped item's point on the map.
            mMapView.addView(mBalloonView);
        }
        mBalloonView.setData(item);
        mBalloonView.setVisibility(View.VISIBLE);
        mBalloonView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBalloonTap(index, item);
            }
        });
        return true;
    }

    public BalloonOverlayView<Item> getBalloonView() {
        return mBalloonView;
    }
}

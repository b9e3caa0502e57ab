// Stand-in for Google Maps v2's GoogleMap (not served). No map is drawn: it keeps the markers,
// the camera and the listeners, and lists the markers as rows in its view. Tapping a row is a
// marker tap; an open info window shows under its row and can be tapped too.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final LinearLayout mView;
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private OnMarkerClickListener mMarkerClickListener;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private OnCameraChangeListener mCameraChangeListener;
    private InfoWindowAdapter mInfoWindowAdapter;

    GoogleMap(LinearLayout view) {
        mView = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, new Runnable() {
            public void run() {
                render();
            }
        });
        mMarkers.add(marker);
        render();
        return marker;
    }

    public void clear() {
        mMarkers.clear();
        render();
    }

    /**
     * Maps v2's GoogleMap has no such method; this returns the live list the stub draws its rows
     * from.
     */
    public List<Marker> getMarkers() {
        return mMarkers;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /** The camera moves at once; as on a device, the change listener hears of it later. */
    public void moveCamera(CameraUpdate update) {
        mCamera = update.apply(mCamera);
        final CameraPosition position = mCamera;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (mCameraChangeListener != null) {
                    mCameraChangeListener.onCameraChange(position);
                }
            }
        });
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
        render();
    }

    /**
     * When there is no listener or it returns false, the stub only opens the info window, while
     * Maps v2 also moves the camera to centre the marker.
     */
    private void tapMarker(Marker marker) {
        if (mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        for (Marker other : mMarkers) {
            if (other != marker && other.isInfoWindowShown()) {
                other.hideInfoWindow();
            }
        }
        marker.showInfoWindow();
    }

    private void render() {
        mView.removeAllViews();
        for (int i = 0; i < mMarkers.size(); i++) {
            final Marker marker = mMarkers.get(i);
            TextView row = new TextView(mView.getContext());
            LatLng p = marker.getPosition();
            row.setText(marker.getTitle() != null ? marker.getTitle() : "Marker " + (i + 1) + " (" + p.latitude + ", " + p.longitude + ")");
            row.setPadding(8, 8, 8, 8);
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tapMarker(marker);
                }
            });
            mView.addView(row);
            if (marker.isInfoWindowShown()) {
                View window = mInfoWindowAdapter == null ? null : mInfoWindowAdapter.getInfoWindow(marker);
                if (window == null && mInfoWindowAdapter != null) {
                    window = mInfoWindowAdapter.getInfoContents(marker);
                }
                if (window == null) {
                    TextView title = new TextView(mView.getContext());
                    title.setText(marker.getTitle());
                    window = title;
                }
                if (window.getParent() != null) {
                    ((ViewGroup) window.getParent()).removeView(window);
                }
                window.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mInfoWindowClickListener != null) {
                            mInfoWindowClickListener.onInfoWindowClick(marker);
                        }
                    }
                });
                // The window is added here as a live view, so its own buttons and fields respond,
                // whereas Maps v2 draws an info window as a still image that only takes a tap as a
                // whole.
                mView.addView(window);
            }
        }
    }
}

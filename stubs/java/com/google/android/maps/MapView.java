// Stand-in for Google Maps v1's MapView (not served). No map is drawn: it is a plain frame that
// the balloon overlays put their balloons in.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    /**
     * The key is ignored; a Maps v1 MapView needs a valid key to load its tiles.
     */
    public MapView(Context context, String apiKey) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

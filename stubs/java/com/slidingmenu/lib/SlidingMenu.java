// Stand-in for the SlidingMenu library's SlidingMenu (not served): a frame holding the content
// and, over it when shown, the menu behind it. toggle() shows and hides the menu.
package com.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    private final FrameLayout mContent;
    private final FrameLayout mBehind;

    public SlidingMenu(Context context) {
        super(context);
        mContent = new FrameLayout(context);
        mBehind = new FrameLayout(context);
        mBehind.setVisibility(GONE);
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The menu frame is added after the content, so it draws over it, whereas the library
        // keeps the menu underneath and slides the content aside to show it.
        addView(mBehind, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    private static void put(FrameLayout frame, View view) {
        frame.removeAllViews();
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        frame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setContent(View view) {
        put(mContent, view);
    }

    public void setMenu(View view) {
        put(mBehind, view);
    }

    public void setBehindWidth(int width) {
        mBehind.getLayoutParams().width = width;
    }

    public void setShadowDrawable(int resId) {
        mBehind.setForeground(getResources().getDrawable(resId));
    }

    public void setShadowWidth(int width) {
        mBehind.setPadding(0, 0, width, 0);
    }

    public boolean isMenuShowing() {
        return mBehind.getVisibility() == VISIBLE;
    }

    /**
     * Showing and hiding happen at once here, while the library's toggle slides the menu in and
     * out with an animation.
     */
    public void toggle() {
        mBehind.setVisibility(isMenuShowing() ? GONE : VISIBLE);
    }
}

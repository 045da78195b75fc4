/*
 * Keeps one inflated native ad layout that createView reuses, and a list of click views that
 * getClickView returns; the constructor and renderAdView do nothing, so the list stays empty
 * unless a caller adds to the public field.
 */
package com.milefen.adsdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class NativeDemoRender {


    public View adView;

    public List<View> clickViews=new ArrayList<>();


    public NativeDemoRender(Context context) {
    }


    /**
     * Create related ad View, reusing it and detaching it from any previous parent
     */
    public View createView(Context context, int type) {

        if (adView == null) {
            adView = LayoutInflater.from(context).inflate(R.layout.native_ad_item, null);
        }
        // A View can have only one parent, so detaching it here lets the caller add the reused
        // view to a new container without an IllegalStateException.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }

        return adView;
    }

    public void renderAdView(View view) {
    }

    public List<View> getClickView() {
        return clickViews;
    }
}

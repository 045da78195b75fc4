/*
 * Banner view wrapper whose constructors and methods all have empty bodies, so setting a unit id
 * or extras, loading or destroying has no effect.
 */
package com.milefen.adsdk;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Map;

public class GalnovioBannerView {
    public GalnovioBannerView(Context context) {
    }

    public GalnovioBannerView(Context context, AttributeSet attrs) {
    }

    public void setUnitId(String unitId) {
    }

    public void setLocalExtra(Map<String, Object> localExtra) {
    }

    public void setBannerAdListener() {
    }

    public void loadAd() {
    }

    public void destroy() {
    }
}

// Stand-in for the AnyThink/TopOn mediation SDK: how a custom network adapter tells the mediation about a load.
package com.anythink.core.api;

public interface ATCustomLoadListener {

    void onAdCacheLoaded();

    void onAdLoadError(String code, String message);
}

// Stand-in for the AnyThink/TopOn mediation SDK: the description of the ad a show callback is about.
package com.anythink.core.api;

public class ATAdInfo {

    private final String placementId;

    public ATAdInfo(String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String toString() {
        return "ATAdInfo{placementId=" + placementId + "}";
    }
}

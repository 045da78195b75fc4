/*
 * Marker interface that declares no methods, so implementing it requires nothing.
 */
package com.milefen.adsdk;

public interface GalnovioNativeAdViewListener {
}

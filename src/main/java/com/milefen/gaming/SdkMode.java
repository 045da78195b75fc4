package com.milefen.gaming;

/**
 * Only one mode exists, and GalnovioEvents.init only logs it.
 */
public enum SdkMode {
    Production
}

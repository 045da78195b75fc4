// Stand-in for the Oneway ad SDK: the kinds of ad a placement serves.
package mobi.oneway.export.enums;

public enum AdType {
    rewarded,
    interstitial,
    interstitialimage,
    feed
}

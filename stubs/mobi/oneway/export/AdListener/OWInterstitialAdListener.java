// Stand-in for the Oneway ad SDK: the listener of an interstitial ad.
package mobi.oneway.export.AdListener;

public interface OWInterstitialAdListener extends AdMonitor {
}

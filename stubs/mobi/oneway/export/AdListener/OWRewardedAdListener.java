// Stand-in for the Oneway ad SDK: the listener of a rewarded ad (onAdClose with COMPLETED earns the reward).
package mobi.oneway.export.AdListener;

public interface OWRewardedAdListener extends AdMonitor {
}

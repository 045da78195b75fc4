// Stand-in for the Oneway ad SDK: what an ad reports while it loads and shows (the listener an AdWrapper and its
// delegate report to).
package mobi.oneway.export.AdListener;

import mobi.oneway.export.enums.OnewayAdCloseType;
import mobi.oneway.export.enums.OnewaySdkError;

public interface AdMonitor {

    void onAdReady();

    void onAdShow(String tag);

    void onAdClick(String tag);

    void onAdClose(String tag, OnewayAdCloseType closeType);

    void onAdFinish(String tag, OnewayAdCloseType closeType, String message);

    void onSdkError(OnewaySdkError error, String message);
}

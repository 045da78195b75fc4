// Stand-in for the Oneway ad SDK: the primary load delegate (AdConfig delegate mode 1), which loads all of a
// placement's platforms at once.
package mobi.oneway.export.core.delegate.primary;

import java.util.List;

import mobi.oneway.export.core.delegate.AdDelegate;
import mobi.oneway.export.enums.AdType;
import mobi.oneway.export.platform.AdPlatform;

public class AdLoadDelegate extends AdDelegate {

    public AdLoadDelegate(AdType adType, List<AdPlatform> platforms) {
        super(adType, platforms, false);
    }
}

// Stand-in for the Oneway ad SDK: the secondary load delegate (any other AdConfig delegate mode), which loads a
// placement's platforms one after another until one has an ad.
package mobi.oneway.export.core.delegate.secondary;

import java.util.List;

import mobi.oneway.export.core.delegate.AdDelegate;
import mobi.oneway.export.enums.AdType;
import mobi.oneway.export.platform.AdPlatform;

public class AdLoadDelegate extends AdDelegate {

    public AdLoadDelegate(AdType adType, List<AdPlatform> platforms) {
        super(adType, platforms, true);
    }
}

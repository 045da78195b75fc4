// Stand-in for the Oneway ad SDK: makes the platforms that serve a placement: one for a placement id, none (null)
// for an empty one.
package mobi.oneway.export.platform;

import java.util.Collections;
import java.util.List;

import mobi.oneway.export.enums.AdType;

public class AdPlatformFactory {

    private AdPlatformFactory() {
    }

    public static List<AdPlatform> createPlatforms(String placementId, AdType adType) {
        if (placementId == null || placementId.isEmpty()) {
            return null;
        }
        return Collections.singletonList(new AdPlatform(placementId));
    }
}

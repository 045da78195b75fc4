/*
 * An immutable holder for one OAID read: the id, a nullable track-limited flag and whether HMS
 * produced it. The two-argument constructor sets useHms to false. Only the id has a getter; the
 * other two fields appear only in toString.
 */
package com.milefen.gaming.oaid;

public final class OaidInfo {

    private final String oaid;
    private final Boolean oaidTrackLimited;
    private final boolean useHms;

    public OaidInfo(String oaid, Boolean oaidTrackLimited) {
        this(oaid, oaidTrackLimited, false);
    }

    public OaidInfo(String oaid, Boolean oaidTrackLimited, boolean useHms) {
        this.oaid = oaid;
        this.oaidTrackLimited = oaidTrackLimited;
        this.useHms = useHms;
    }

    public String getOaid() {
        return oaid;
    }

    @Override
    public String toString() {
        return "Info{"
                + "oaid='" + oaid + '\''
                + ", isOaidTrackLimited=" + oaidTrackLimited
                + ", useHms=" + useHms
                + '}';
    }
}

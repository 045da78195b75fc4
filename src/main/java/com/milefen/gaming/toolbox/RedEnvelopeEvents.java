/*
 * Sends red-envelope analytics events through GalnovioEvents under fixed event names. The page and
 * bubble methods build a fresh parameter map on every call, holding the red-envelope user id and,
 * when it is known, the current game level. The report methods forward the caller's map unchanged.
 * The bonus methods pass the id straight to GalnovioEvents.
 */
package com.milefen.gaming.toolbox;

import com.milefen.gaming.GalnovioEvents;
import com.milefen.gaming.config.LocalConfigManager;

import java.util.HashMap;
import java.util.Map;

public class RedEnvelopeEvents {


    public static void onOpenPageShown() {
        GalnovioEvents.onEvent("yl_re_open_shown", buildParams());
    }

    public static void onOpenPageClicked() {
        GalnovioEvents.onEvent("yl_re_open_clicked", buildParams());
    }

    public static void onDoublePageShown() {
        GalnovioEvents.onEvent("yl_re_double_shown", buildParams());
    }

    public static void onDoublePageClicked() {
        GalnovioEvents.onEvent("yl_re_double_clicked", buildParams());
    }

    public static void onPassedPageShown() {
        GalnovioEvents.onEvent("yl_re_passed_shown", buildParams());
    }

    public static void onPassedPageClicked() {
        GalnovioEvents.onEvent("yl_re_passed_clicked", buildParams());
    }

    public static void onBubbleShown() {
        GalnovioEvents.onEvent("yl_re_bubble_shown", buildParams());
    }

    public static void onBubbleClicked() {
        GalnovioEvents.onEvent("yl_re_bubble_clicked", buildParams());
    }

    static void reportOpen(Map<String, Object> map) {
        GalnovioEvents.onEvent("yl_re_open", map);
    }

    static void reportClaim(Map<String, Object> map) {
        GalnovioEvents.onEvent("yl_re_claim", map);
    }

    static void reportMultiple(Map<String, Object> map) {
        GalnovioEvents.onEvent("yl_re_multiple", map);
    }

    public static void giveUpBonus(String bid){
        GalnovioEvents.giveUpBonus(bid);
    }
    public static void bonusShown(String bid){
        GalnovioEvents.bonusShown(bid);
    }

    private static Map<String, Object> buildParams() {
        Map<String, Object> params = new HashMap<>();
        // The id comes from LocalConfigManager, where Toolbox's login stores it after a successful
        // response.
        params.put("uid", LocalConfigManager.getInstance().getReUserId());
        int level = GalnovioEvents.getCurrentGameLevel();
        // A level of 0 counts as unknown and is left out; other levels are stored as strings, e.g.
        // 12 becomes "12".
        if (level != 0) {
            params.put("level", "" + level);
        }
        return params;
    }
}

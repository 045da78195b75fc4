/*
 * Decides on each call whether an interstitial may show, by looking up a rule string in the cloud
 * config and evaluating it through PlayStats.
 */
package com.milefen.gaming;

import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.utils.Logger;

import java.util.Map;

/**
 * 插屏广告频控：云控配置 interstitial 中按广告位（或 default）配置 QLExpress 表达式，
 * 表达式结果为 true 才可展示；没有配置表达式时不限制。
 */
public class InterstitialFrequencyController {
    private static final String CONFIG_KEY = "interstitial";
    private static final String DEFAULT_POSITION = "default";

    private Logger logger = new Logger(InterstitialFrequencyController.class.getSimpleName());

    /**
     * Uses the pos entry when pos is non-null and present, otherwise "default". A missing or
     * non-map config, or an empty rule, allows the ad. Only a result equal to Boolean.TRUE allows
     * it otherwise, so null or a non-boolean result blocks it. For example, {default: "x"} with
     * pos "p1" evaluates "x".
     */
    public boolean canShow(String pos) {
        String expression = null;
        Object config = LocalConfigManager.getConfigMap().get(CONFIG_KEY);
        if (config instanceof Map) {
            Map expressions = (Map) config;
            Object value = pos != null && expressions.containsKey(pos) ? expressions.get(pos) : expressions.get(DEFAULT_POSITION);
            expression = value != null ? value.toString() : null;
        }
        if (expression == null || expression.isEmpty()) {
            return true;
        }
        Object result = PlayStats.getInstance(GameSDK.getMainContext()).runExpression(pos, expression, false);
        logger.debugLog("interstitial %s: %s -> %s", pos, expression, result);
        return Boolean.TRUE.equals(result);
    }

    public boolean canShowGlobal() {
        return canShow(null);
    }
}

/*
 * Wraps a config map and replaces null with an empty one. getAll returns a new shallow copy on
 * each call, so callers can't change the held map, though the values inside are shared.
 */
package com.milefen.gaming.toolbox;

import java.util.HashMap;
import java.util.Map;

/**
 * 公共配置
 */
public class CommonConfig {
    private final Map<String, Object> values;

    CommonConfig(Map<String, Object> values) {
        this.values = values == null ? new HashMap<>() : values;
    }

    public Map<String, Object> getAll() {
        return new HashMap<>(values);
    }

    @Override
    public String toString() {
        return "CommonConfig{" + getAll() + '}';
    }
}

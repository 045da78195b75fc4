/*
 * Wraps a string-keyed map of loosely typed values and reads it through typed getters that return
 * the caller's default whenever a key is missing or holds a value of another type. Whole numbers
 * are read only from Double entries, so a value stored as an Integer yields the default. The buff
 * list is not kept in this map but read from the LocalConfigManager singleton.
 */
package com.milefen.gaming.toolbox;

import com.milefen.gaming.config.LocalConfigManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RedEnvelopeConfig {
    private final Map<String, Object> values;

    RedEnvelopeConfig(Map<String, Object> values) {
        // A null map becomes an empty one so no getter needs a null check; a non-null map is kept
        // by reference, so later changes to it show through here.
        this.values = values == null ? new HashMap<>() : values;
    }

    public Map<String, Object> getAll() {
        // The copy is shallow: callers can add or remove keys without touching this config, but
        // the value objects are shared.
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            copy.put(entry.getKey(), entry.getValue());
        }
        return copy;
    }

    public Boolean getBoolean(String key, boolean defVal) {
        if (values.containsKey(key)) {
            Object val = values.get(key);
            if (val instanceof Boolean) {
                return (Boolean) val;
            }
        }
        return defVal;
    }

    public int getInt(String key, int defVal) {
        if (values.containsKey(key)) {
            Object val = values.get(key);
            if (val instanceof Double) {
                // intValue truncates toward zero, e.g. 2.9 gives 2 and -2.9 gives -2.
                return ((Double) val).intValue();
            }
        }
        return defVal;
    }

    public double getDouble(String key, double defVal) {
        if (values.containsKey(key)) {
            Object val = values.get(key);
            if (val instanceof Double) {
                return (Double) val;
            }
        }
        return defVal;
    }

    public String getString(String key, String defVal) {
        if (values.containsKey(key)) {
            Object val = values.get(key);
            if (val instanceof String) {
                return (String) val;
            }
        }
        return defVal;
    }

    @Deprecated
    public int getP1() {
        return getInt("P1", 85);
    }

    @Deprecated
    public int getP2() {
        return getInt("P2", 15);
    }

    @Deprecated
    public int getP3() {
        return getInt("P3", 5);
    }

    public List<RedEnvelopeBuff> getBuffList() {
        return LocalConfigManager.getInstance().getRedEnvelopeBuffs();
    }

    public boolean isRe() {
        // True only when "switch" holds a Double whose truncated value is 1, so 1.0 and 1.7 count;
        // a missing or non-Double value falls back to 0 and gives false.
        return getInt("switch",0)==1;
    }

    @Override
    public String toString() {
        return "RedEnvelopeConfig{" + getAll() + '}';
    }
}

/*
 * Reads typed values out of the SDK's merged config map by dotted path. getAll builds the map from
 * LocalConfigManager's entries plus, when present, the red-envelope config. Each typed getter
 * checks that GameSDK has finished initializing, finds the parent map of the path through
 * getMapForKey and findMap, and cuts the path to its last segment with lastKeySegment. It returns
 * the value there when its type fits, and otherwise the caller's default.
 */
package com.milefen.gaming;

import android.util.Log;

import com.milefen.gaming.config.LocalConfigManager;

import java.util.HashMap;
import java.util.Map;

/**
 * GalnovioConfig is a map of arbitrary config data. <br />
 * You can retrieve the config values with xpath.
 * For example, getString("a.b.c", "default").<br />
 * Note that you can not change the config on client side.
 *
 */
public class GalnovioConfig {

    /**
     * name must be non-null, since length() is called on it. An empty name is logged as an error
     * and reported invalid.
     */
    private static boolean isKeyValid(String name) {
        if (name.length() == 0) {
            Log.e("GalnovioSDK", "GalnovioConfig name can not be empty string");
            return false;
        }
        return true;
    }

    /**
     * For "a.b.c" the split yields [a, b, c] and "c" is returned. Names without a dot, and empty
     * names, come back unchanged.
     */
    private static String lastKeySegment(String name) {
        final String separator = ".";
        if (isKeyValid(name)) {
            if (name.contains(separator)) {
                String[] parts = name.split("\\" + separator);
                if (parts.length > 1) {
                    name = parts[parts.length - 1];
                }
            }
        }
        return name;
    }


    /**
     * Returns the map that should hold the last segment. For "a.b.c" the loop rejoins every part
     * but the last into "a.b", and findMap resolves that from the root, giving an empty HashMap
     * when the path is missing. A name with no dot uses the whole root map.
     */
    private static Map getMapForKey(String name) {
        Map map;
        final String separator = ".";
        if (name.contains(separator)) {
            String[] pathSegs = name.split("\\" + separator);
            String path = pathSegs[0];
            for (int i = 1; i < pathSegs.length - 1; ++i) {
                path = path + separator + pathSegs[i];
            }
            map = findMap(null, path, new HashMap());
        } else {
            map = getAll();
        }
        return map;
    }

    /**
     * Walks the path one segment at a time. The limit-2 split turns "a.b.c" into "a" and "b.c";
     * the first segment is resolved in srcMap, and the rest is searched recursively in that
     * result.
     */
    private static Map findMap(Map srcMap, String xpathString, Map def) {

        // Only a null srcMap loads the root. A missing intermediate segment yields an empty,
        // non-null map, so the recursion continues inside it and ends at def rather than
        // restarting at the root.
        if (srcMap == null) {
            srcMap = getAll();
        }
        final String separator = ".";
        if (xpathString.contains(separator)) {
            String[] pathSegs = xpathString.split("\\" + separator, 2);
            if (pathSegs.length > 1) {
                return findMap(findMap(srcMap, pathSegs[0], new HashMap()), pathSegs[1], def);
            } else {
                return def;
            }
        } else {
            if (srcMap.containsKey(xpathString)) {
                Object val = srcMap.get(xpathString);
                if (val instanceof Map) {
                    return (Map) val;
                }
            }
        }
        return def;
    }


    private static void ensureInitialized() {
        if (!GameSDK.isInitializedFlag()) {
            throw new RuntimeException("Galnovio SDK is not initialized. Please init first.");
        }
    }

    /**
     * 获取所有YolooConfig参数
     *
     * @return map, never null.
     */
    public static Map<String, Object> getAll() {
        // A new outer map is built on each call. Red-envelope entries are put after the base
        // config, so on a duplicate key the red-envelope value wins.
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : LocalConfigManager.getConfigMap().entrySet()) {
            map.put(entry.getKey(), entry.getValue());
        }
        if (LocalConfigManager.getInstance().getRedEnvelopeConfig() != null) {
            // 红包配置
            for (Map.Entry<String, Object> entry : LocalConfigManager.getInstance().getRedEnvelopeConfig().getAll().entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        return map;
    }

    public static Boolean getBoolean(String name, boolean def) {
        ensureInitialized();
        Map m = getMapForKey(name);
        name = lastKeySegment(name);
        if (m.containsKey(name)) {
            Object val = m.get(name);
            if (val instanceof Boolean) {
                return (Boolean) val;
            }
        }
        return def;
    }

    /**
     * 获取yoloo config Double类型的值
     *
     * @param name         key
     * @param defaultValue 未找到时的默认值
     * @return 值, 如果找不到则返回默认值.
     */
    public static double getDouble(String name, double defaultValue) {
        ensureInitialized();
        Map m = getMapForKey(name);
        name = lastKeySegment(name);
        if (m.containsKey(name)) {
            Object val = m.get(name);
            if (val instanceof Double) {
                return (Double) val;
            }
        }
        return defaultValue;
    }

    /**
     * 获取Yoloo config Integer的config.
     *
     * @param name         key
     * @param defaultValue 未找到时的默认值
     * @return 值, 如果找不到则返回默认值.
     */
    public static int getInt(String name, int defaultValue) {
        ensureInitialized();
        Map m = getMapForKey(name);
        name = lastKeySegment(name);
        if (m.containsKey(name)) {
            Object val = m.get(name);
            // Only a Double is accepted, converted with intValue, which truncates toward zero: 3.9
            // gives 3 and -2.7 gives -2. Any other type, Integer included, returns defaultValue.
            if (val instanceof Double) {
                return ((Double) val).intValue();
            }
        }
        return defaultValue;
    }


    /**
     * 通过路径寻找子map
     *
     * @param name         key, 路径. 形式类似于 a.b.c.d.e
     * @param defaultValue 默认值，如果未找到则返回
     * @return 子map, 找不到时返回默认值.
     */
    public static Map getMap(String name, Map defaultValue) {
        ensureInitialized();
        return findMap(null, name, defaultValue);
    }


    /**
     * 获取String类型的config
     *
     * @param name         config name.
     * @param defaultValue 未找到时的默认值
     * @return 值, 如果找不到返回默认值.
     */
    public static String getString(String name, String defaultValue) {
        ensureInitialized();
        Map m = getMapForKey(name);
        name = lastKeySegment(name);
        if (m.containsKey(name)) {
            Object val = m.get(name);
            if (val instanceof String) {
                return (String) val;
            } else if (val != null) {
                return val.toString().toLowerCase();
            }
        }
        return defaultValue;
    }
}

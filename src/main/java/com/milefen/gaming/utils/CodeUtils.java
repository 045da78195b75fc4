/*
 * Small string checks: a null-or-empty test and a key format test built on it.
 */
package com.milefen.gaming.utils;

public class CodeUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * 是否是合法的 key：非空，只含字母、数字和下划线
     */
    public static boolean isValidKey(String key) {
        // The emptiness check runs first, so matches is never called on null; for example "task_1"
        // passes while "task-1" and "" fail.
        return isNotEmpty(key) && key.matches("[A-Za-z0-9_]+");
    }
}

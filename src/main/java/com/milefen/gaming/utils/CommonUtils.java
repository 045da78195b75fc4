package com.milefen.gaming.utils;

import android.content.Context;

import com.milefen.gaming.config.LocalConfigManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.IllegalFormatException;

/**
 * Static helpers for elapsed times, MD5 hex digests and null checks that either throw or log.
 */
public class CommonUtils {

    private static Logger logger = new Logger(CommonUtils.class.getSimpleName());

    /**
     * 安装以后的运行时长
     *
     * @return 时长，单位：毫秒
     */
    public static long getUptime() {
        long installed = LocalConfigManager.getInstance().getInstallTime();
        // Wall-clock difference, so the result can be negative if the system clock is set back
        // after the install time was stored.
        return System.currentTimeMillis() - installed;
    }

    /**
     * 安装以后的空闲时长
     *
     * @return 时长，单位：毫秒
     */
    public static long getIdleTime() {
        long firstOpened = LocalConfigManager.getInstance().getFirstOpenTime();
        return System.currentTimeMillis() - firstOpened;
    }

    /**
     * 本次会话的时长
     *
     * @return 时长，单位：毫秒
     */
    public static long getDuration() {
        long started = LocalConfigManager.getInstance().getSessionStartTime();
        return System.currentTimeMillis() - started;
    }

    /**
     * Returns "" for null or empty input even when a salt is given. A null salt means no salt,
     * otherwise the salt is appended after the input.
     */
    public static String md5(String s, String salt) {
        if (s == null || s.equals("")) {
            return "";
        }

        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            if (salt != null) {
                s += salt;
            }

            // getBytes() uses the platform default charset, so non-ASCII input hashes the same
            // only where that charset matches.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte message : messageDigest) {
                // Masking turns the signed byte into 0..255, e.g. byte -1 gives "ff" instead of
                // "ffffffff". A value below 16 gives one digit, padded below, so the result is
                // always 32 lowercase hex chars.
                String h = Integer.toHexString(0xFF & message);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when no MD5 provider exists.
        return "";
    }

    /**
     * On a bad pattern or mismatched arguments, the unformatted template is returned. A null
     * message becomes the text "null".
     */
    private static String format(String message, Object... args) {
        String template = String.valueOf(message);
        try {
            message = String.format(template, args);
        } catch (IllegalFormatException e) {
            logger.errorLog("format exception: " + e.getMessage());
            message = template;
        }
        return message;
    }

    /**
     * Ensures that an object reference passed as a parameter to the calling method is not null.
     */
    public static void checkNotNull(Object obj) {
        // Throws NullPointerException, not IllegalArgumentException. The empty-string argument is
        // ignored because the message has no placeholders.
        check(obj, true, false, "Object can not be null.", "");
    }

    public static void checkContext(Context context) {
        if (context == null) {
            // IllegalAccessError is an Error, so callers that catch only Exception do not catch
            // it.
            throw new IllegalAccessError("context is null");
        }
    }

    /**
     * Returns true if the object is not null; otherwise throws or logs the formatted message.
     *
     * @param throwOnNull true, throw when the object is null; false, only log the message
     * @param illegal     true, throw IllegalArgumentException; false, throw NullPointerException
     */
    private static boolean check(Object expression, boolean throwOnNull, boolean illegal, String message, Object... objects) {
        if (expression != null) {
            return true;
        }

        // The message is formatted only on the failure path.
        String msg = format(message, objects);

        if (throwOnNull) {
            if (illegal) {
                throw new IllegalArgumentException(msg);
            } else {
                throw new NullPointerException(msg);
            }
        }

        //log error
        logger.errorLog(msg);
        return false;
    }
}

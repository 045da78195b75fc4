/*
 * A singleton that supplies a stable user id for the device. The id comes from memory if cached,
 * else from a file in the app's files directory. Failing that, it is generated from the Android ID
 * or a random UUID and written back to that file. getUid is synchronized, so concurrent first
 * callers resolve and cache the id only once.
 */
package com.milefen.gaming.config;

import android.content.Context;
import android.text.TextUtils;

import com.milefen.gaming.utils.DeviceUtils;
import com.milefen.gaming.utils.FileUtils;
import com.milefen.gaming.utils.Logger;

import java.util.UUID;

public class UserIdProvider {
    private final Logger logger = new Logger(UserIdProvider.class.getSimpleName());
    private String uid = "";
    private static final UserIdProvider INSTANCE = new UserIdProvider();

    private UserIdProvider() {

    }

    public static UserIdProvider getInstance() {
        return INSTANCE;
    }

    private String readFile(Context context, String path) {
        // Joins the app files directory and the relative path with "/" before passing the full
        // path to FileUtils.
        String res = context.getFilesDir() + "/" + path;
        return FileUtils.readFile(context, res);
    }

    /**
     * When the Android ID is empty, a UUID with its dashes removed plus a trailing 'l' is used: 32
     * hex characters plus one, 33 in all. It is written to the same directory and name that getUid
     * reads.
     */
    private String generateUid(Context context) {
        String uid = DeviceUtils.getAndroidId(context);
        if (TextUtils.isEmpty(uid)) {
            uid = UUID.randomUUID().toString().replaceAll("-", "") + 'l';
        }
        FileUtils.writeFile(context, ".yl_tracker", "ylduid", uid);
        return uid;
    }

    public synchronized String getUid(Context context) {
        // The empty string marks "not yet loaded".
        if (!uid.isEmpty()) {
            return uid;
        }
        String uid = readFile(context, ".yl_tracker/ylduid");
        if (uid == null || uid.isEmpty()) {
            uid = generateUid(context);
        }
        this.uid = uid;
        return uid;
    }

}

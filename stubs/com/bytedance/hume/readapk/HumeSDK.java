// Stand-in for the Hume channel reader: the channel is the zip comment of the installed APK
// (ApplicationInfo.sourceDir); "" when there is none or the APK can't be read.
package com.bytedance.hume.readapk;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.IOException;
import java.util.zip.ZipFile;

public class HumeSDK {

    private HumeSDK() {
    }

    public static String getChannel(Context context) {
        ApplicationInfo info = context == null ? null : context.getApplicationInfo();
        if (info == null || info.sourceDir == null) {
            return "";
        }
        try (ZipFile apk = new ZipFile(info.sourceDir)) {
            String comment = apk.getComment();
            return comment == null ? "" : comment.trim();
        } catch (IOException | SecurityException e) {
            return "";
        }
    }
}

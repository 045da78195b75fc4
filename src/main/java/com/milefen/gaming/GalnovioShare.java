/*
 * Keeps the Application and a WeChat API handle. init creates the handle, registers the app id and
 * logs whether registration succeeded. getImgBitMap reads share/to_share.png through FileUtils and
 * decodes it.
 */
package com.milefen.gaming;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.milefen.gaming.utils.FileUtils;
import com.milefen.gaming.utils.Logger;

/**
 * 微信分享：初始化时向微信注册应用，分享图由 Toolbox.preLoadShareImg 下载到 share/to_share.png
 */
public class GalnovioShare {
    private static Logger logger = new Logger(GalnovioShare.class.getSimpleName());
    private static Application application;
    private static String wechatAppId;
    private static IWXAPI wxApi;

    public static void init(Application application, String wechatAppId) {
        GalnovioShare.application = application;
        GalnovioShare.wechatAppId = wechatAppId;
        wxApi = WXAPIFactory.createWXAPI(application, wechatAppId, true);
        boolean registered = wxApi.registerApp(wechatAppId);
        logger.debugLog("register wechat app %s: %s", wechatAppId, registered);
    }

    /**
     * Returns null when no bytes come back, and BitmapFactory also returns null for bytes it can't
     * decode; this relies on application having been set by init.
     */
    public static Bitmap getImgBitMap() {
        byte[] bytes = FileUtils.readBytes(application, "share", "to_share.png");
        if (bytes == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}

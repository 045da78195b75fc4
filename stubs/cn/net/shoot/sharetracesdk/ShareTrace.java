// Stand-in for the ShareTrace install attribution SDK: the install parameters travel on the clipboard as text like
// `userId=123` (key=value pairs joined by &). getInstallTrace answers onInstall with them, else onError.
package cn.net.shoot.sharetracesdk;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.regex.Pattern;

public class ShareTrace {

    public static final int ERROR_NOT_INITIALIZED = -1;
    public static final int ERROR_NO_PARAMS = -2;

    private static final Pattern INSTALL_PARAMS = Pattern.compile("\\w+=[^&=\\s]+(&\\w+=[^&=\\s]+)*");

    private static Application application;

    private ShareTrace() {
    }

    public static void init(Application application) {
        ShareTrace.application = application;
    }

    public static void getInstallTrace(ShareTraceInstallListener listener) {
        if (application == null) {
            listener.onError(ERROR_NOT_INITIALIZED, "ShareTrace.init has not been called");
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) application.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        CharSequence text = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).getText();
        String params = text == null ? "" : text.toString().trim();
        if (!INSTALL_PARAMS.matcher(params).matches()) {
            listener.onError(ERROR_NO_PARAMS, "no install parameters on the clipboard");
            return;
        }
        listener.onInstall(new AppData(params));
    }
}

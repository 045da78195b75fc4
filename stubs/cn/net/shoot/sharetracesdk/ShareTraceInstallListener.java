// Stand-in for the ShareTrace install attribution SDK: the answer of ShareTrace.getInstallTrace.
package cn.net.shoot.sharetracesdk;

public interface ShareTraceInstallListener {

    void onInstall(AppData appData);

    void onError(int code, String message);
}

// Stand-in for the ShareTrace install attribution SDK: the install parameters found for this install.
package cn.net.shoot.sharetracesdk;

public class AppData {

    private final String paramsData;

    public AppData(String paramsData) {
        this.paramsData = paramsData;
    }

    public String getParamsData() {
        return paramsData;
    }
}

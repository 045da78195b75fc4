// Stand-in for the ad channel's support library: its helper, of which there is one instance.
package ads.internal.channel.support;

public class ChannelHelper {

    private static final ChannelHelper INSTANCE = new ChannelHelper();

    private ChannelHelper() {
    }

    public static ChannelHelper getInstance() {
        return INSTANCE;
    }
}

// Stand-in for the channel platform SDK: its helper, of which there is one instance.
package channel.platform.sdk.helper;

public class ChannelHelper {

    private static final ChannelHelper INSTANCE = new ChannelHelper();

    private ChannelHelper() {
    }

    public static ChannelHelper getInstance() {
        return INSTANCE;
    }
}

// Stand-in for the Oneway ad SDK: its settings. The delegate mode picks how a placement's platforms load:
// 1 (the default) all at once through the primary delegates, anything else one after another through the secondary ones.
package mobi.oneway.export.core;

public class AdConfig {

    private static final AdConfig INSTANCE = new AdConfig();

    private volatile int delegateMode = 1;

    private AdConfig() {
    }

    public static AdConfig getInstance() {
        return INSTANCE;
    }

    public int getDelegateMode() {
        return delegateMode;
    }

    public void setDelegateMode(int delegateMode) {
        this.delegateMode = delegateMode;
    }
}

/*
 * Robolectric test of the bridge's payment calls as Unity receives them. It logs in through
 * `Toolbox` against the test game server. It then checks the result codes for `payNow` without
 * WeChat installed, for a cancelled WeChat response, and for `checkOrder` with no stored pay
 * message, with an unpaid order and with a paid one. Every callback is turned into a string and
 * put in a blocking queue, so each step waits for its own answer.
 */
package com.galvarel.common;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.google.gson.Gson;
import com.milefen.gaming.SdkTestSupport;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.toolbox.GalnovioException;
import com.milefen.gaming.toolbox.RedEnvelopeConfig;
import com.milefen.gaming.toolbox.Toolbox;
import com.milefen.gaming.toolbox.payment.PayTools;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import gameserver.GameServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class BridgePaymentTest {
    /**
     * Login and bridge callbacks arrive asynchronously and are taken from this queue one at a time
     * in arrival order.
     */
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

    /**
     * Waits until an entry exists, so `poll` never returns null here.
     */
    private String next() {
        SdkTestSupport.waitFor(() -> !calls.isEmpty());
        return calls.poll();
    }

    @Test
    public void payNowAndCheckOrderAnswerUnity() {
        GameServer server = SdkTestSupport.server();
        Application app = SdkTestSupport.startSdk();
        Toolbox.getInstance(app).login(new Toolbox.LoginListener() {
            @Override
            public void onSuccess(boolean isFirst, int sessionNum, RedEnvelopeConfig config) {
                calls.add("logged in");
            }

            @Override
            public void onFailure(GalnovioException e) {
                calls.add(e.toString());
            }
        });
        // Payment needs a logged-in session, so the test stops here if login fails.
        assertEquals("logged in", next());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GalnovioGamingSDKBridge bridge = GalnovioGamingSDKBridge.getInstance();
        // Each answer is "type result message"; an empty message still leaves the trailing space,
        // as in "2001 -1 ".
        bridge.setAndroidListener((type, result, message) -> calls.add(type + " " + result + " " + message));
        bridge.initSDK(activity, "topon_app", "topon_key");

        bridge.payNow(1, "extra");
        assertEquals("2001 -1 ", next()); // WeChat is not installed
        List<String> orders = server.orderNos();
        // The newest order number on the server is the one `payNow` just created.
        String recordId = orders.get(orders.size() - 1);
        PayResp cancelled = new PayResp(); // what the game's WXPayEntryActivity hands on
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // The cancel reaches the bridge through `PayTools` and is reported as result -2 for type
        // 2001.
        PayTools.getInstance(activity).onResp(cancelled);
        assertEquals("2001 -2 ", next());

        bridge.checkOrder();
        // With no stored pay message, `checkOrder` answers -1.
        assertEquals("2002 -1 ", next());
        // the pay message launchWeChatPay keeps once WeChat opens, left by a pay the game did not see end
        String message = new Gson().toJson(Map.of("goodsId", "1", "orderId", recordId, "payExtand", "extra"));
        // The stored message names the order created above, so `checkOrder` asks the server about
        // it; while unpaid the answer is 0.
        LocalConfigManager.getInstance().setPayMessage(message);
        bridge.checkOrder();
        assertEquals("2002 0 ", next());
        // The message is stored again before each check, so every check starts from the same
        // stored message.
        LocalConfigManager.getInstance().setPayMessage(message);
        server.markPaid(recordId);
        bridge.checkOrder();
        // Once the server marks the order paid, the answer is 1 and carries the pay message back
        // unchanged.
        assertEquals("2002 1 " + message, next());
    }
}

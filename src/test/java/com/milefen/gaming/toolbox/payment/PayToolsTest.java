/*
 * Drives PayTools through its payment flows against the local GameServer under Robolectric: page
 * payment with payNow and payComplete, product listing, WeChat native pay with its onResp
 * callback, and the checks for missed and native orders. Every listener pushes its one outcome
 * into the shared results queue: a formatted string, a list, a status or the exception. next()
 * waits for and takes the oldest outcome, so each test reads outcomes in the order the calls were
 * made. Order numbers are read back from the server's order list, and server.markPaid turns an
 * order paid so the success branches are reached. Login and the stored order state live in
 * SdkTestSupport and LocalConfigManager, and the tests rely on them carrying over.
 */
package com.milefen.gaming.toolbox.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.milefen.gaming.SdkTestSupport;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.toolbox.CommonResponseDataProduct;
import com.milefen.gaming.toolbox.ErrorMessages;
import com.milefen.gaming.toolbox.GalnovioException;
import com.milefen.gaming.toolbox.RedEnvelopeConfig;
import com.milefen.gaming.toolbox.Toolbox;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import gameserver.GameServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Name order runs a_ to d_. a_ must be the first to build PayTools, and b_ expects not to be
 * logged in when it starts, which holds because a_ never logs in; c_ and d_ log in through
 * loggedIn().
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PayToolsTest {
    /**
     * One queue serves every callback, so outcomes must be consumed in order: a test that ignores
     * an outcome still calls next() to take it, or the following assertion would read it.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private final GameServer server = SdkTestSupport.server();

    /**
     * Blocks through SdkTestSupport.waitFor until an outcome is queued, then poll takes the oldest
     * one.
     */
    private Object next() {
        SdkTestSupport.waitFor(() -> !results.isEmpty());
        return results.poll();
    }

    /**
     * Used for calls expected to fail: an outcome that is not an exception makes the cast throw
     * ClassCastException, failing the test.
     */
    private int nextError() {
        return ((GalnovioException) next()).getErrorCode();
    }

    /**
     * Gives the newest order on the server, which is the one the last pay call placed; at least
     * one order must exist, since on an empty list get(-1) throws.
     */
    private String lastOrder() {
        List<String> orders = server.orderNos();
        return orders.get(orders.size() - 1);
    }

    /**
     * Logs in only while LocalConfigManager holds user id 0, so later tests reuse the first login;
     * a login failure queues the exception, which then fails the assertEquals.
     */
    private PayTools loggedIn() {
        Application app = SdkTestSupport.startSdk();
        if (LocalConfigManager.getInstance().getReUserId() == 0) {
            Toolbox.getInstance(app).login(new Toolbox.LoginListener() {
                @Override
                public void onSuccess(boolean isFirst, int sessionNum, RedEnvelopeConfig config) {
                    results.add("logged in");
                }

                @Override
                public void onFailure(GalnovioException e) {
                    results.add(e);
                }
            });
            assertEquals("logged in", next());
        }
        return PayTools.getInstance(app);
    }

    /**
     * Queues a success as "status recordId", e.g. status 1 and record id R give "1 R"; a failure
     * queues the exception.
     */
    private final PayTools.NativePayListener nativeListener = new PayTools.NativePayListener() {
        @Override
        public void onPaySuccess(int status, String recordId) {
            results.add(status + " " + recordId);
        }

        @Override
        public void onPayFailure(GalnovioException e) {
            results.add(e);
        }
    };

    /**
     * Queues the status as a boxed Integer, which is why assertions compare it with the int
     * literals 0 and 1; a failure queues the exception.
     */
    private final PayTools.CheckNativeOrderListener checkListener = new PayTools.CheckNativeOrderListener() {
        @Override
        public void onSuccess(int status) {
            results.add(status);
        }

        @Override
        public void onFailure(GalnovioException e) {
            results.add(e);
        }
    };

    /**
     * Queues "opened" when the trade page was started; on failure the error text itself is queued,
     * so a_ compares the message directly.
     */
    private final PayTools.OrderListener orderListener = new PayTools.OrderListener() {
        @Override
        public void onOrderSuccess() {
            results.add("opened");
        }

        @Override
        public void onOrderFailure(String errorText) {
            results.add(errorText);
        }
    };

    /**
     * Formats a success as "STATUS orderNo productId", e.g. ORDER_STATUS_SUCCESS, order N and
     * product 2 give "ORDER_STATUS_SUCCESS N 2", and a failure as "STATUS message".
     */
    private final PayTools.OnPayListener payListener = new PayTools.OnPayListener() {
        @Override
        public void onPaySuccess(PayTools.OrderStatus status, String orderNo, Integer productId) {
            results.add(status + " " + orderNo + " " + productId);
        }

        @Override
        public void onPayFailure(PayTools.OrderStatus status, String message) {
            results.add(status + " " + message);
        }
    };

    /**
     * Queues either the product list or the exception; callers that only need the products loaded
     * still take the outcome with next().
     */
    private void loadProducts(PayTools pay) {
        pay.getProductList(new PayTools.ProductListListener() {
            @Override
            public void onSuccess(List<CommonResponseDataProduct> list) {
                results.add(list);
            }

            @Override
            public void onFailure(GalnovioException e) {
                results.add(e);
            }
        });
    }

    /**
     * With no app for the weixin scheme, payNow still places and stores the order but reports
     * WeChat missing. Once a handler is registered, payNow opens the page, and payComplete then
     * polls until the timeout fails the unpaid order or it finds a paid one.
     */
    @Test
    public void a_payNowOpensTheTradeUrlThenPayCompletePolls() {
        // first, so that PayTools keeps the game's activity, whose started activities shadowOf(game) lists
        Application app = SdkTestSupport.startSdk();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        PayTools pay = PayTools.getInstance(game);
        pay.payNow(1, PayTools.PaymentChannel.PAYMENT_CHANNEL_WECHAT, orderListener);
        // The failure arrives through onOrderFailure as this WeChat-missing text, yet the order
        // was already placed, as the next check shows.
        assertEquals("未检测到微信，请先安装微信", next()); // nothing here opens the trade URL
        assertEquals(lastOrder(), LocalConfigManager.getInstance().getMhtOrderNo());
        assertNull(shadowOf(game).getNextStartedActivity());

        // an activity for the trade URL's scheme (not the WeChat app: nativePay still finds none)
        ComponentName handler = new ComponentName("com.example.h5pay", "com.example.h5pay.TradeActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // CATEGORY_DEFAULT is needed because startActivity resolves implicit intents only to
        // activities whose filters include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("weixin");
        // addIntentFilterForActivity needs the activity to be known to the shadow package manager
        // already, hence addActivityIfNotPresent first.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
        pay.payNow(2, PayTools.PaymentChannel.PAYMENT_CHANNEL_WECHAT, orderListener);
        // Now the intent resolves, so payNow reports success.
        assertEquals("opened", next());
        String orderNo = lastOrder();
        assertEquals(orderNo, LocalConfigManager.getInstance().getMhtOrderNo());
        // The trade page is opened as an ACTION_VIEW intent started from the game activity, and it
        // carries the new order number as its "pr" query parameter.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(orderNo, started.getData().getQueryParameter("pr"));

        // The elapsed-time window checked below, 1000 to 5000 ms, shows that the timeout is taken
        // in seconds.
        pay.setOrderTimeOut(1);
        long start = System.currentTimeMillis();
        pay.payComplete(payListener);
        // Order 2 was never marked paid, so polling gives up after the timeout and reports failure
        // with the server's failure text.
        assertEquals("ORDER_STATUS_FAILURE 交易失败", next());
        long took = System.currentTimeMillis() - start;
        assertTrue("polled " + took + " ms", took >= 1000 && took < 5000);
        // A finished poll clears the stored order number, so the following payComplete has nothing
        // to poll and answers UNKNOWN with "no orderid".
        assertEquals("", LocalConfigManager.getInstance().getMhtOrderNo());
        pay.payComplete(payListener);
        assertEquals("ORDER_STATUS_UNKNOWN no orderid", next());

        pay.payNow(2, PayTools.PaymentChannel.PAYMENT_CHANNEL_WECHAT, orderListener);
        // Takes the "opened" outcome so that it is not read as the pay result.
        next();
        orderNo = lastOrder();
        // With the order marked paid before polling, payComplete reports success with the order
        // number and product id 2, and it clears the stored number again.
        server.markPaid(orderNo);
        pay.payComplete(payListener);
        assertEquals("ORDER_STATUS_SUCCESS " + orderNo + " 2", next());
        assertEquals("", LocalConfigManager.getInstance().getMhtOrderNo());
    }

    /**
     * Before login, nativePay and getProductList fail with NOT_LOGGED_IN. After login, the list
     * matches the server's configured products index by index, and nativePay places a WX order
     * before failing because WeChat is missing.
     */
    @Test
    public void b_productListAndNativePayNeedLoginThenFindNoWechat() {
        PayTools pay = PayTools.getInstance(SdkTestSupport.startSdk());
        pay.nativePay(1, nativeListener);
        assertEquals(ErrorMessages.NOT_LOGGED_IN.intValue(), nextError());
        loadProducts(pay);
        assertEquals(ErrorMessages.NOT_LOGGED_IN.intValue(), nextError());

        // The returned instance is ignored and pay, obtained before login, is used on, so the test
        // relies on it seeing the new login.
        loggedIn();
        loadProducts(pay);
        @SuppressWarnings("unchecked")
        List<CommonResponseDataProduct> list = (List<CommonResponseDataProduct>) next();
        JsonArray products = server.config().getAsJsonArray("products");
        assertEquals(products.size(), list.size());
        for (int i = 0; i < list.size(); i++) {
            // Product id and amount are compared at the same index, so the SDK must keep the
            // server's order of products.
            assertEquals(products.get(i).getAsJsonObject().get("product_id").getAsInt(), list.get(i).getProductId());
            assertEquals(products.get(i).getAsJsonObject().get("amount").getAsInt(), list.get(i).getAmount());
        }

        // Counting orders before the call shows that nativePay places exactly one order even
        // though it then fails.
        int placed = server.orderNos().size();
        pay.nativePay(2, "extra", nativeListener);
        assertEquals(ErrorMessages.WECHAT_NOT_INSTALLED.intValue(), nextError());
        assertEquals(placed + 1, server.orderNos().size());
        assertTrue(lastOrder().startsWith("WX"));
        // No pay message is kept, since WeChat never opened.
        assertNull(pay.getPayMessage());
    }

    /**
     * onResp with ERR_OK checks the kept record id and reports its status through nativeListener;
     * any other code reports an exception whose message comes from the response or from a default
     * text.
     */
    @Test
    public void c_onRespChecksTheOrderOrReportsTheError() {
        PayTools pay = loggedIn();
        loadProducts(pay);
        // Takes the product list so it is not mistaken for a pay outcome.
        next();
        pay.nativePay(1, nativeListener);
        // Takes the WECHAT_NOT_INSTALLED failure of nativePay.
        next();
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        pay.onResp(resp);
        // WeChat never opened here, so no record id was kept: the check finds no order
        assertTrue(next() instanceof GalnovioException);

        String recordId = lastOrder();
        ReflectionHelpers.setField(pay, "orderId", recordId); // what launchWeChatPay keeps once WeChat opens
        pay.onResp(resp);
        // The order is unpaid so far, so the status is 0 with the record id; after markPaid the
        // same check gives 1.
        assertEquals("0 " + recordId, next());
        server.markPaid(recordId);
        pay.onResp(resp);
        assertEquals("1 " + recordId, next());
        // The purchase events reach the server asynchronously, so the test waits until both are
        // there.
        SdkTestSupport.waitFor(() -> server.reportedEvents().containsAll(List.of("yl_user_pay_complete", "yl_user_buy")));

        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        pay.onResp(resp);
        // A cancel gives the fixed cancelled-payment text.
        assertEquals("已取消支付", ((Exception) next()).getMessage());
        resp.errCode = BaseResp.ErrCode.ERR_COMM;
        resp.errStr = "签名错误";
        pay.onResp(resp);
        // Other error codes pass errStr through as the message.
        assertEquals("签名错误", ((Exception) next()).getMessage());
        resp.errStr = null;
        pay.onResp(resp);
        // With errStr null, the message falls back to the generic payment-failed text.
        assertEquals("支付失败", ((Exception) next()).getMessage());
    }

    /**
     * checkMissOrder looks for a stored pay message: with none it fails with NO_MISSED_ORDER, and
     * with one it checks that order, reports 0 for unpaid or 1 for paid, and clears the message
     * either way. checkNativeOrder checks a given record id directly.
     */
    @Test
    public void d_checkMissOrderAndCheckNativeOrder() {
        PayTools pay = loggedIn();
        pay.checkMissOrder(checkListener);
        assertEquals(ErrorMessages.NO_MISSED_ORDER.intValue(), nextError());

        pay.nativePay(1, "extra", nativeListener);
        next();
        String recordId = lastOrder();
        // The order nativePay just placed is unpaid, so the status is 0; an id the server never
        // issued fails.
        pay.checkNativeOrder(recordId, checkListener);
        assertEquals(0, next());
        pay.checkNativeOrder("WX-none", checkListener);
        assertTrue(next() instanceof GalnovioException);

        // the message launchWeChatPay keeps once WeChat opens, left by a pay the app did not see end
        String message = new Gson().toJson(Map.of("goodsId", "1", "orderId", recordId, "payExtand", "extra"));
        // Stores by hand the JSON pay message that the SDK would have kept.
        LocalConfigManager.getInstance().setPayMessage(message);
        pay.checkMissOrder(checkListener);
        assertEquals(0, next());
        // The message is cleared even for an unpaid order, so it must be stored again before the
        // next check.
        SdkTestSupport.waitFor(() -> pay.getPayMessage() == null);

        LocalConfigManager.getInstance().setPayMessage(message);
        server.markPaid(recordId);
        pay.checkMissOrder(checkListener);
        assertEquals(1, next());
        SdkTestSupport.waitFor(() -> pay.getPayMessage() == null);
    }
}

/*
 * Drives in-app purchases along two paths that share this singleton's fields. In the WeChat SDK
 * path, nativePay queues a task on a one-thread executor that asks the server for a prepay order,
 * launchWeChatPay hands it to the WeChat app and saves a JSON pay message, and onResp (or
 * checkMissOrder after a restart) asks the server whether that record was paid. In the URL path,
 * payNow creates an order through PaymentExecutor, saves its merchant order number and opens the
 * returned URL, and payComplete then polls that order once a second until it settles or
 * orderTimeoutSeconds pass. orderId, productId, productList and the two listeners carry state
 * between these steps.
 */
package com.milefen.gaming.toolbox.payment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.milefen.gaming.GalnovioEvents;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.report.PlacementEventReport.PlacementEvent;
import com.milefen.gaming.toolbox.ApiResponse;
import com.milefen.gaming.toolbox.CommonResponseDataProduct;
import com.milefen.gaming.toolbox.ErrorMessages;
import com.milefen.gaming.toolbox.ResponseData;
import com.milefen.gaming.toolbox.GalnovioException;
import com.milefen.gaming.utils.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PayTools {

    private static PayTools instance;
    /**
     * Text given to OnPayListener when the server reports a failed order and when polling runs out
     * of time.
     */
    private static String failMessage = "交易失败";

    private IWXAPI wxApi;
    private Context context;

    /**
     * 失败返回时间（秒），默认为5秒
     */
    private Integer orderTimeoutSeconds = 5;
    /**
     * Set only by payComplete and used by queryPendingOrder and scheduleRetry without a null
     * check, so payComplete must run before any polling step.
     */
    private OnPayListener payListener;

    /**
     * 订单支付开始时间
     */
    private long payStartTime;

    /**
     * 挂起的订单ID
     */
    private String orderId;

    /**
     * 挂起的商品ID
     */
    private Integer productId;
    /**
     * 商品列表
     */
    private List<CommonResponseDataProduct> productList;

    /**
     * True while a polling chain is running, so a second payComplete call does not start a
     * parallel chain; reset when the chain ends in success, failure, timeout or no saved order.
     */
    private boolean payPending;

    private static Logger logger = new Logger("GalnovioSDK");

    // 消息处理队列
    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    /**
     * One core and one maximum thread over an unbounded queue, so prepay and check tasks run one
     * at a time in submission order, off the main thread, as the blocking calls in
     * PaymentApiClient need.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, taskQueue);
    /**
     * Replaced each time a NativePayTask is created, so the most recent nativePay caller receives
     * launch failures and the later onResp outcome.
     */
    private NativePayListener nativePayListener;

    private final PaymentApiClient apiClient;

    /**
     * The constructor does not store the context; getInstance assigns it right after construction,
     * and openUrl, getWxApi and the PaymentExecutor calls read that field.
     */
    private PayTools(Context context) {
        Handler mainHandler = new Handler(context.getMainLooper());
        this.apiClient = new PaymentApiClient(context);
    }

    /**
     * Resolves an ACTION_VIEW intent for the URL and returns false without starting anything when
     * no installed activity can handle it; payNow reports that case as WeChat not installed.
     */
    private Boolean openUrl(String a) {
        Intent intent = null;
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(a));

        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        } else {
            context.startActivity(intent);
        }
        return true;
    }

    /**
     * Sends an internal event tagged with the current orderId; when productList contains productId
     * it also adds the id and amount and, for CompletePay, records a purchase event. If
     * getProductList was never called, only recordId is sent. Every exception is logged and
     * swallowed so reporting cannot interrupt the payment flow.
     */
    private void reportPayEvent(PlacementEvent event) {
        try {
            Map<String, Object> eventProperty = new HashMap<String, Object>();
            eventProperty.put("recordId", orderId);
            if (productId != null && productList != null) {
                for (int i = 0; i < productList.size(); i++) {
                    if (productList.get(i).getProductId() == productId) {
                        eventProperty.put("product_id", productId);
                        eventProperty.put("amount", productList.get(i).getAmount());
                        if (event == PlacementEvent.CompletePay) {
                            try {
                                GalnovioEvents.userBuyEvent(productList.get(i));
                            } catch (Exception exception){exception.printStackTrace();}
                        }
                        // Stops at the first match, so if the list repeats an id the first entry's
                        // amount is used.
                        break;
                    }
                }
            }
            GalnovioEvents.sendInnerEvent(event, eventProperty);
        } catch (Exception e) {
            Logger.debugModeLog("event exception: " + e);
        }
    }

    private void launchWeChatPay(ApiResponse response, Integer productId, String payExtand) {
        // Registers the app id from the same server response that the request below is built from,
        // on every launch.
        getWxApi().registerApp(response.getData().getAppId());

        /* 判断是否安装微信 */
        if (getWxApi().isWXAppInstalled()) {

            final ResponseData data = response.getData();
            // Kept in the shared field because onResp, which arrives later, checks this record id
            // with the server, and reportPayEvent tags events with it.
            orderId = data.getRecordId();
            PayReq request = new PayReq();
            request.appId = data.getAppId();
            request.partnerId = data.getPartnerId();
            request.prepayId = data.getPrepayId();
            request.packageValue = data.getPackageName();
            request.nonceStr = data.getNonceStr();
            request.timeStamp = data.getTimestamp();
            request.sign = data.getSign();

            // True only means the request was handed to WeChat; the payment outcome arrives later
            // through onResp.
            boolean open = getWxApi().sendReq(request);
            logger.infoLog("open wechat: " + open);
            if (!open) {
                nativePayListener.onPayFailure(new GalnovioException(ErrorMessages.JUMP_WECHAT_FAILED));
            } else {
                Map<String, String> message = new HashMap<String, String>();
                message.put("goodsId", ""+productId);
                message.put("orderId", orderId);
                if (payExtand != null && payExtand.length() > 0) message.put("payExtand", payExtand);
                // For productId 7, record id "R1" and no payExtand this gives
                // {"goodsId":"7","orderId":"R1"}. It is saved so checkMissOrder can recover the
                // order if onResp never runs; each onResp and checkMissOrder outcome clears it.
                String messageStr = new Gson().toJson(message, Map.class);
                logger.infoLog(messageStr);
                LocalConfigManager.getInstance().setPayMessage(messageStr);
            }
            // StartPay is reported whether or not sendReq succeeded, but not when WeChat is
            // missing.
            reportPayEvent(PlacementEvent.StartPay);
            Logger.debugModeLog("open wechat: " + open);
        } else {
            nativePayListener.onPayFailure(new GalnovioException(ErrorMessages.WECHAT_NOT_INSTALLED));
        }
    }

    /**
     * One polling step for payNow orders: it reads the saved merchant order number and asks the
     * server for its status, with callbacks on the main thread. Status 1 is success, 0 is still
     * pending and retries, and any other value fails; success and failure both clear the saved
     * number and payPending. An empty saved number ends the chain at once with
     * ORDER_STATUS_UNKNOWN.
     */
    private void queryPendingOrder() {
        String mhtOrderNo = LocalConfigManager.getInstance().getMhtOrderNo();
        if (mhtOrderNo.length() > 0) {
            PaymentExecutor.getInstance(context).checkOrder(mhtOrderNo, new PaymentExecutor.OrderResultCallback() {

                @Override
                public void onFailure(Exception e) {
                    // 失败或超时
                    scheduleRetry();
                }

                @Override
                public void onSuccess(ResponseData responseData) {
                    if (responseData.getStatus() == 1) {
                        // 成功
                        payListener.onPaySuccess(OrderStatus.ORDER_STATUS_SUCCESS, responseData.getOrderNo(), responseData.getItemId());
                        LocalConfigManager.getInstance().setMhtOrderNo("");
                        payPending = false;
                    } else if (responseData.getStatus() != 0) {
                        // 失败
                        payListener.onPayFailure(OrderStatus.ORDER_STATUS_FAILURE, failMessage);
                        LocalConfigManager.getInstance().setMhtOrderNo("");
                        payPending = false;
                        logger.debugLog("PayTools: failure");
                    } else {
                        // 等待
                        scheduleRetry();
                        logger.debugLog("PayTools: unknown");
                    }
                }
            });
        } else {
            payListener.onPayFailure(OrderStatus.ORDER_STATUS_UNKNOWN, "no orderid");
            payPending = false;
        }
    }

    /**
     * Ends the chain with a failure once more than orderTimeoutSeconds whole seconds have passed
     * since payStartTime, otherwise runs queryPendingOrder again after one second on a new Timer
     * thread. With the default 5 and a start at second 100, retries decided up to second 105
     * continue and the first decided at 106 or later fails.
     */
    private void scheduleRetry() {
        long now = currentTimeSeconds();
        if ((now - payStartTime) > orderTimeoutSeconds) {
            //超时
            payListener.onPayFailure(OrderStatus.ORDER_STATUS_FAILURE, failMessage);
            LocalConfigManager.getInstance().setMhtOrderNo("");
            payPending = false;
        } else {
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    queryPendingOrder();
                }
            };
            Timer timer = new Timer();
            timer.schedule(timerTask, 1000);
        }
    }

    /**
     * Integer division truncates, so deadlines have one-second granularity.
     */
    private long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * 获取PayTools实例
     *
     * @param context android的Context对象
     */
    public static PayTools getInstance(Context context) {
        // Only the first call creates the instance; later calls ignore their context and keep the
        // first one.
        if (instance == null) {
            instance = new PayTools(context);
            instance.context = context;
        }
        return instance;
    }

    /**
     * Android 检查上次未完成订单
     *
     * @param listener 检查监听器
     */
    public void checkMissOrder(CheckNativeOrderListener listener) {
        // A saved message means a WeChat launch whose result never reached onResp; its orderId is
        // re-checked with the server and the message is cleared on either outcome. The listener is
        // called from the worker thread.
        String payMessage = LocalConfigManager.getInstance().getPayMessage();
        if (payMessage != null) {
            checkNativeOrder((String) new Gson().fromJson(payMessage, Map.class).get("orderId"), new CheckNativeOrderListener() {
                @Override
                public void onFailure(GalnovioException e) {
                    listener.onFailure(e);
                    LocalConfigManager.getInstance().setPayMessage(null);
                }

                @Override
                public void onSuccess(int status) {
                    reportPayEvent(PlacementEvent.CompletePay);
                    listener.onSuccess(status);
                    LocalConfigManager.getInstance().setPayMessage(null);
                }
            });
        } else {
            listener.onFailure(new GalnovioException(ErrorMessages.NO_MISSED_ORDER));
        }
    }

    /**
     * 向开发者服务器发起请求，检查微信支付订单是否成功
     *
     * @param invoiceNo the invoiceNo
     * @param listener  检查微信支付监听器
     */
    public void checkNativeOrder(String invoiceNo, CheckNativeOrderListener listener) {
        // Runs on the single worker thread, so the listener is called there and not on the main
        // thread.
        executor.execute(new CheckNativeOrderTask(invoiceNo, listener));
    }

    public String getPayMessage() {
        return LocalConfigManager.getInstance().getPayMessage();
    }

    /**
     * 获取商品列表
     *
     * @param listener 商品列表监听器
     */
    public void getProductList(ProductListListener listener) {
        // PaymentExecutor posts these callbacks to the main thread.
        PaymentExecutor.getInstance(context).fetchProductList(new PaymentExecutor.ProductListCallback() {
            @Override
            public void onFailure(Exception e) {
                listener.onFailure(new GalnovioException(e));
            }

            @Override
            public void onSuccess(List<CommonResponseDataProduct> list) {
                // Cached so reportPayEvent can attach the product id and amount to later events.
                productList = list;
                listener.onSuccess(list);
            }
        });
    }

    public IWXAPI getWxApi() {
        // Created on first use with the stored context and no app id; launchWeChatPay registers
        // the server's app id before each payment.
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(context, null);
        }
        return wxApi;
    }

    /**
     * 唤起微信支付控件
     *
     * @param productId    商品编号
     * @param nativeListener 微信支付监听器
     */
    public void nativePay(Integer productId, NativePayListener nativeListener) {
        // Passes no extra data, so the saved pay message gets no payExtand key.
        nativePay(productId, null, nativeListener);
    }

    /**
     * 唤起微信支付控件
     *
     * @param productId    商品编号
     * @param nativeListener 微信支付监听器
     */
    public void nativePay(Integer productId, String payExtand, NativePayListener nativeListener) {
        // The task's constructor records productId and the listener in shared fields at enqueue
        // time, before the request runs.
        executor.execute(new NativePayTask(productId, payExtand,nativeListener));

    }

    /**
     * 处理微信支付回调
     *
     * @param baseResp the baseResp
     */
    public void onResp(BaseResp baseResp) {
        String message;
        // On ERR_OK the shared orderId is confirmed with the server on the worker thread; success
        // reports CompletePay before notifying the listener, and both outcomes clear the saved pay
        // message.
        if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            checkNativeOrder(orderId, new CheckNativeOrderListener() {
                @Override
                public void onFailure(GalnovioException e) {
                    e.printStackTrace();
                    nativePayListener.onPayFailure(new GalnovioException(e));
                    LocalConfigManager.getInstance().setPayMessage(null);
                }

                @Override
                public void onSuccess(int status) {
                    Logger.debugModeLog("pay success");
                    reportPayEvent(PlacementEvent.CompletePay);
                    nativePayListener.onPaySuccess(status,orderId);
                    LocalConfigManager.getInstance().setPayMessage(null);
                }
            });
        } else {
            // -2 is WeChat's user-cancel code and gets a fixed cancel text; other codes use errStr
            // when present, else a generic failure text.
            switch (baseResp.errCode) {
                case -2:
                    message = "已取消支付";
                    break;
                default:
                    message = baseResp.errStr != null ? baseResp.errStr : "支付失败";
                    break;
            }
            nativePayListener.onPayFailure(new GalnovioException(message));
            LocalConfigManager.getInstance().setPayMessage(null);
        }
    }

    /**
     * 轮询订单支付结果
     *
     * @param listener 监听器
     */
    public void payComplete(OnPayListener listener) {
        // Each call replaces the listener and restarts the deadline, but a new polling chain
        // starts only when none is running; a running chain then reports to the new listener.
        payListener = listener;
        payStartTime = currentTimeSeconds();
        if (!payPending) {
            payPending = true;
            queryPendingOrder();
        }
    }

    /**
     * 支付
     *
     * @param goodsId 商品ID
     * @param channel 支付渠道
     * @param listener 订单监听
     */
    public void payNow(Integer goodsId, PaymentChannel channel, OrderListener listener) {
        // PAYMENT_CHANNEL_WECHAT is the only constant, so "13" is sent unless channel is null,
        // which gives "12".
        String payWay = channel == PaymentChannel.PAYMENT_CHANNEL_WECHAT ? "13" : "12";

        // The pay-way string becomes the task's payExtra, which createOrder sends through
        // setPercent; callbacks run on the main thread.
        PaymentExecutor.getInstance(context).createNativeOrder(goodsId, payWay, new PaymentExecutor.NativeOrderCallback() {
            @Override
            public void onFailure(Exception e) {
                listener.onOrderFailure("下单失败");
            }

            @Override
            public void onSuccess(ResponseData responseData) {
                logger.debugLog("sign url: %s", responseData.getTradeNo());
                if (listener != null) {
                    // The order counts as created only when the response code equals
                    // PaymentExecutor.channelCode and a non-empty merchant order number is
                    // present; that number is saved for payComplete's polling before the URL is
                    // opened.
                    if (responseData.getResponseCode().equals(PaymentExecutor.channelCode)
                            && responseData.getMerchantOrderNo() != null
                            && responseData.getMerchantOrderNo().length() > 0) {
                        LocalConfigManager.getInstance().setMhtOrderNo(responseData.getMerchantOrderNo());
                        // The trade number field is opened as a URL; false means no installed app
                        // can handle it.
                        if (openUrl(responseData.getTradeNo())) {
                            listener.onOrderSuccess();
                        } else {
                            listener.onOrderFailure("未检测到微信，请先安装微信");
                        }
                    } else {
                        listener.onOrderFailure("下单失败");
                    }
                }
            }
        });
    }

    /**
     * 设置订单超时时间
     *
     * @param seconds the seconds
     */
    public void setOrderTimeOut(Integer seconds) {
        // Read on each scheduleRetry, so a change applies to a running chain; it must not be null,
        // since the comparison unboxes it.
        this.orderTimeoutSeconds = seconds;
    }

    /**
     * Its single value selects the pay-way string in payNow.
     */
    public enum PaymentChannel {
        PAYMENT_CHANNEL_WECHAT
    }

    /**
     * UNKNOWN is used only when no merchant order number is saved.
     */
    public enum OrderStatus {
        ORDER_STATUS_UNKNOWN, ORDER_STATUS_SUCCESS, ORDER_STATUS_FAILURE
    }


    /**
     * Receives results of payComplete's polling, on the main thread or on a Timer thread.
     */
    public interface OnPayListener {
        /**
         * On pay success.
         *
         * @param status    the status
         * @param orderNo   the orderNo
         * @param productId the product id
         */
        void onPaySuccess(OrderStatus status, String orderNo, Integer productId);

        /**
         * On pay failure.
         *
         * @param status  the status
         * @param message the message
         */
        void onPayFailure(OrderStatus status, String message);
    }

    /**
     * Reports payNow's outcome; success means the order was created and its URL opened, not that
     * it was paid.
     */
    public interface OrderListener {

        /**
         * 下单成功
         */
        void onOrderSuccess();

        /**
         * 下单失败
         *
         * @param errorText the errorText
         */
        void onOrderFailure(String errorText);
    }


    /**
     * 商品列表监听器
     */
    public interface ProductListListener {

        /**
         * 成功后回调商品列表
         *
         * @param list 商品列表
         */
        void onSuccess(List<CommonResponseDataProduct> list);

        /**
         * 失败
         *
         * @param e the e
         */
        void onFailure(GalnovioException e);
    }

    /**
     * 微信支付监听器
     */
    public interface NativePayListener {

        /**
         * 支付成功
         *
         * @param status the status
         */
        void onPaySuccess(int status, String recordId);

        /**
         * 失败
         *
         * @param e the e
         */
        void onPayFailure(GalnovioException e);
    }

    public interface PaymentLoginListener{

        void loginSuccess();
        void loginFailure(GalnovioException error);
    }

    /**
     * 微信支付结果回调监听
     */
    public interface CheckNativeOrderListener {

        /**
         * 成功后会将微信支付结果回调
         *
         * @param status the status
         */
        void onSuccess(int status);

        /**
         * 失败
         *
         * @param e the e
         */
        void onFailure(GalnovioException e);
    }

    /**
     * Runs on the worker thread: it requests a prepay order, launches WeChat when the code is 0,
     * and otherwise, including when the user is not logged in or the network fails, sends a
     * failure to the listener from this thread.
     */
    private class NativePayTask implements Runnable {
        private final Integer productId;
        private final NativePayListener listener;
        private final String payExtand;

        NativePayTask(Integer productId, String payExtand, NativePayListener listener) {
            this.productId = productId;
            this.listener = listener;
            // These writes happen on the caller's thread at construction time, so reportPayEvent
            // and onResp see this request's values even before it runs.
            PayTools.this.productId = productId;
            this.payExtand = payExtand;
            PayTools.this.nativePayListener = listener;
        }

        @Override
        public void run() {
            try {
                ApiResponse response = apiClient.createWxPrepayOrder(productId);

                if (response.getCode() == 0) {
                    Log.i("GalnovioSDK", "run: "+response);
                    launchWeChatPay(response, productId,payExtand);
                } else {
                    logger.infoLog("pay error: " + response);
                    listener.onPayFailure(new GalnovioException(response));
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.infoLog("pay exception: " + e);
                listener.onPayFailure(new GalnovioException(e));
            }
        }
    }

    /**
     * Asks the server for a WeChat record's status; code 0 passes intData, the numeric data field
     * converted by PaymentApiClient, to onSuccess, and any other code or exception goes to
     * onFailure.
     */
    private class CheckNativeOrderTask implements Runnable {
        private final CheckNativeOrderListener listener;
        private final String orderNo;

        CheckNativeOrderTask(String orderNo, CheckNativeOrderListener listener) {
            this.listener = listener;
            this.orderNo = orderNo;
        }

        @Override
        public void run() {
            try {
                ApiResponse<Integer> response = apiClient.queryWxOrder(orderNo);

                if (response.getCode() == 0) {
                    listener.onSuccess(response.getIntData());
                } else {
                    listener.onFailure(new GalnovioException(response));
                }
            } catch (Exception e) {
                e.printStackTrace();
                listener.onFailure(new GalnovioException(e));
            }
        }
    }
}

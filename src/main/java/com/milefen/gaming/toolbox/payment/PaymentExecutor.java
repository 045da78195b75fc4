/*
 * Runs product-list, order-creation and order-check requests one at a time on a single background
 * thread and hands every result back on the main thread. Each public method wraps its callback in
 * a task; the task calls PaymentApiClient, treats code 0 as success and any other code or
 * exception as failure, and posts the matching callback through a Handler on the main looper. One
 * shared instance, created by getInstance, owns the queue.
 */
package com.milefen.gaming.toolbox.payment;

import android.content.Context;
import android.os.Handler;

import com.milefen.gaming.toolbox.ApiResponse;
import com.milefen.gaming.toolbox.CommonResponseDataProduct;
import com.milefen.gaming.toolbox.ResponseData;
import com.milefen.gaming.toolbox.GalnovioException;
import com.milefen.gaming.utils.Logger;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PaymentExecutor {

    private static PaymentExecutor instance;
    private final Handler mainHandler;
    private final PaymentApiClient apiClient;
    // 消息处理队列
    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    /**
     * A single worker over an unbounded queue keeps submission order; a slow request, up to the
     * client's timeouts, delays everything queued behind it.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, taskQueue);
    /**
     * PayTools.payNow compares the create-order response code with this value to decide whether an
     * order was created.
     */
    public static String channelCode = "A001";

    /**
     * Creates an order and delivers the response's data object.
     */
    public class NativeOrderTask implements Runnable {

        public NativeOrderCallback callback;
        private String payExtra;
        private Integer goodsId;

        public NativeOrderTask(Integer goodsId, String payExtra, NativeOrderCallback callback) {
            this.callback = callback;
            this.goodsId = goodsId;
            this.payExtra = payExtra;
        }

        private void deliverSuccess(ApiResponse response) {
            callback.onSuccess(response.getData());
        }

        private void deliverFailure(Exception e) {
            callback.onFailure(e);
        }

        private void deliverApiError(ApiResponse response) {
            callback.onFailure(new GalnovioException(response));
        }

        @Override
        public void run() {
            try {
                // payExtra holds the pay-way string passed to createNativeOrder.
                ApiResponse response = apiClient.createOrder(goodsId, payExtra);
                if (response.getCode() == 0) {
                    // Posting moves the callback to the main thread; the lambda captures the
                    // response from this worker.
                    mainHandler.post(() -> this.deliverSuccess(response));
                } else {
                    mainHandler.post(() -> this.deliverApiError(response));
                }
            } catch (Exception e) {
                mainHandler.post(() -> this.deliverFailure(e));
            }
        }
    }

    public class ProductListTask implements Runnable {

        public ProductListCallback callback;

        public ProductListTask(ProductListCallback callback) {
            this.callback = callback;
        }

        private void deliverSuccess(ApiResponse response) {
            // Delivers only the item list from the response's data.
            callback.onSuccess(response.getData().getItems());
        }

        private void deliverFailure(Exception e) {
            callback.onFailure(e);
        }

        private void deliverApiError(ApiResponse response) {
            callback.onFailure(new GalnovioException(response));
        }

        @Override
        public void run() {
            try {
                ApiResponse response = apiClient.fetchItemList();
                if (response.getCode() == 0) {
                    mainHandler.post(() -> this.deliverSuccess(response));
                } else {
                    mainHandler.post(() -> this.deliverApiError(response));
                }
            } catch (Exception e) {
                mainHandler.post(() -> this.deliverFailure(e));
            }
        }
    }

    /**
     * Checks one merchant order for PayTools' polling; the caller reads the status from the
     * delivered data.
     */
    public class CheckOrderTask implements Runnable {

        private OrderResultCallback callback;
        private String orderNo;

        public CheckOrderTask(String orderNo, OrderResultCallback callback) {
            this.callback = callback;
            this.orderNo = orderNo;
        }

        private void deliverSuccess(ApiResponse response) {
            callback.onSuccess(response.getData());
        }

        private void deliverFailure(Exception e) {
            callback.onFailure(e);
        }

        private void deliverApiError(ApiResponse response) {
            callback.onFailure(new GalnovioException(response));
        }

        @Override
        public void run() {
            try {
                ApiResponse response = apiClient.queryOrder(orderNo);
                if (response.getCode() == 0) {
                    mainHandler.post(() -> this.deliverSuccess(response));
                } else {
                    mainHandler.post(() -> this.deliverApiError(response));
                }
            } catch (Exception e) {
                // Exceptions, including timeouts, arrive as onFailure, which the polling caller
                // retries until its deadline.
                mainHandler.post(() -> this.deliverFailure(e));
            }
        }
    }

    public interface OrderResultCallback {
        void onSuccess(ResponseData responseData);

        void onFailure(Exception e);
    }

    public interface NativeOrderCallback {
        void onSuccess(ResponseData responseData);

        void onFailure(Exception e);
    }

    public interface ProductListCallback {
        void onSuccess(List<CommonResponseDataProduct> list);

        void onFailure(Exception e);
    }

    public PaymentExecutor(Context context) {
        // The Handler binds to the main looper, so every callback runs there whichever thread
        // submitted the task.
        this.mainHandler = new Handler(context.getMainLooper());
        this.apiClient = new PaymentApiClient(context);
    }

    private static Logger logger = new Logger(PaymentExecutor.class.getSimpleName());

    /**
     * Synchronized so concurrent first calls create a single instance; the first context is kept.
     */
    public static synchronized PaymentExecutor getInstance(Context context) {
        if (instance == null) {
            instance = new PaymentExecutor(context);
        }
        return instance;
    }

    public void fetchProductList(ProductListCallback callback) {
        executor.execute(new ProductListTask(callback));
    }

    public void createNativeOrder(Integer goodsId, String payWay, NativeOrderCallback callback) {
        // payWay is carried as the task's payExtra.
        executor.execute(new NativeOrderTask(goodsId, payWay, callback));
    }

    public void checkOrder(String orderNo, OrderResultCallback callback) {
        executor.execute(new CheckOrderTask(orderNo, callback));
    }
}

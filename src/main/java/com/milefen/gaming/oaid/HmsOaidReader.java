/*
 * Reads the OAID and its tracking-limit flag from the HMS OpenDeviceIdentifier service by binding
 * to it and waiting up to `timeoutMs` for the binder. The binder is handed over through a one-slot
 * queue. It is then wrapped with the AIDL stub and unbound in every case once the bind has
 * succeeded. Every failure, timeout or exception yields null rather than an error.
 */
package com.milefen.gaming.oaid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.milefen.gaming.utils.Logger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 通过 HMS 的 OpenDeviceIdentifier 服务读取 OAID
 */
class HmsOaidReader {
    private static final String ACTION = "com.uodis.opendevice.OPENIDS_SERVICE";
    private static final String PACKAGE = "com.huawei.hwid";
    private static Logger logger = new Logger(HmsOaidReader.class.getSimpleName());

    static OaidInfo readOaidInfo(Context context, long timeoutMs) {
        // Capacity one is enough because only the first connected binder is needed; a second
        // `offer` just returns false.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service != null) {
                    binders.offer(service);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Intent intent = new Intent(ACTION);
        intent.setPackage(PACKAGE);
        try {
            // The connection is unbound even when `bindService` returns false, since the system
            // may still hold it.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                context.unbindService(connection);
                return null;
            }
        } catch (Exception e) {
            logger.errorLog("Fail to bind HMS OAID service", e);
            return null;
        }

        try {
            // Waits at most `timeoutMs`; null here means the service never connected in time.
            IBinder binder = binders.poll(timeoutMs, TimeUnit.MILLISECONDS);
            if (binder == null) {
                return null;
            }
            OpenDeviceIdentifier identifier = OpenDeviceIdentifier.Stub.asInterface(binder);
            return new OaidInfo(identifier.getOaid(), identifier.isOaidTrackLimited(), true);
        } catch (Exception e) {
            logger.errorLog("Fail to read the OAID from HMS", e);
            return null;
        } finally {
            // Runs after both the successful read and the failures, so the service is never left
            // bound once the bind has succeeded.
            context.unbindService(connection);
        }
    }
}

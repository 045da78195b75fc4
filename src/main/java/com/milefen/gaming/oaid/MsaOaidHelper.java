/*
 * Asks MdidSdkHelper.InitSdk for the OAID and passes the result, or null, to the listener from the
 * library's support callback. Any exception while reading the supplier is logged and turns into a
 * null result instead of propagating.
 */
package com.milefen.gaming.oaid;

import android.content.Context;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;
import com.milefen.gaming.utils.Logger;

class MsaOaidHelper {
    private static Logger logger = new Logger(MsaOaidHelper.class.getSimpleName());

    public static void fetchOaid(final Context context, final OaidListener listener) {
        MdidSdkHelper.InitSdk(context, true, new IIdentifierListener() {
            @Override
            public void OnSupport(boolean isSupport, IdSupplier supplier) {
                // isSupport is not checked; a null supplier or a null OAID leaves the result null.
                String oaid = null;
                try {
                    if (supplier != null && supplier.getOAID() != null) {
                        oaid = supplier.getOAID();
                    }
                } catch (Exception e) {
                    logger.errorLog("Fail to add %s", e);
                }

                // A null listener is tolerated, and the result is then dropped.
                if (listener != null) {
                    listener.OnGetOaid(oaid);
                }
            }
        });
    }

    public interface OaidListener {
        void OnGetOaid(String oaid);
    }
}

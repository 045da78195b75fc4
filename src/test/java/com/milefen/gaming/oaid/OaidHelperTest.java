/*
 * Tests how OaidHelper gets an OAID through MSA and through the Huawei HMS service, and that a
 * requested OAID is stored and appears in event reports and request parameters. The expected MSA
 * value depends on the ANDROID_ID set in secure settings and is computed by
 * SdkTestSupport.msaOaid. HMS is provided by registering HmsService with Robolectric for the bind
 * intent. fetch runs OaidHelper.fetchOaid on its own thread while waitFor runs the main looper,
 * where the service connection is delivered.
 */
package com.milefen.gaming.oaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.milefen.gaming.SdkTestSupport;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.report.PlacementEventReport;
import com.milefen.gaming.toolbox.RequestParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class OaidHelperTest {

    /** The HMS OAID service as the Huawei device would bind it. */
    private static final class HmsService extends OpenDeviceIdentifier.Stub {
        HmsService() {
            // attachInterface ties this binder to the HMS descriptor, so a local
            // queryLocalInterface for that descriptor returns this object in-process.
            attachInterface(this, "com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
        }

        @Override
        public boolean isOaidTrackLimited() {
            return false;
        }

        @Override
        public String getOaid() {
            return "hms-oaid";
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** fetchOaid off the main thread: the HMS service connects through the main looper. */
    private static String fetch(Context context) throws Exception {
        CompletableFuture<String> oaid = new CompletableFuture<>();
        // oaid::complete is the result callback. The future lets the test thread wait while
        // waitFor keeps the looper running.
        new Thread(() -> OaidHelper.fetchOaid(context, oaid::complete)).start();
        SdkTestSupport.waitFor(oaid::isDone);
        // get does not block, because the future is already done.
        return oaid.get();
    }

    @Test
    public void sdkActivatesAfterTheOaidAndRequestOaidStoresTheOneReported() {
        Application app = SdkTestSupport.startSdk(); // no ANDROID_ID: MSA has no OAID at the start
        // The SDK counts as activated even though no OAID was available at start.
        assertTrue(LocalConfigManager.getInstance().isActivated());
        SdkTestSupport.waitFor(() -> SdkTestSupport.server().reportedEvents().contains("app_activation"));
        assertNull(OaidHelper.getStoredOaid(app));

        // From here on, MSA answers with the OAID derived from this id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0d2b7e4a61");

        AtomicReference<String> got = new AtomicReference<>();
        // got is read right after the call, so requestOaid is expected to call back before
        // returning.
        OaidHelper.requestOaid(app, got::set);
        String expected = SdkTestSupport.msaOaid("5f3a9c0d2b7e4a61");
        assertEquals(expected, got.get());
        assertEquals(expected, OaidHelper.getStoredOaid(app));
        // Both the placement report JSON and the Gson form of RequestParams must carry the stored
        // OAID in field "oaid".
        String report = new PlacementEventReport(app, PlacementEventReport.PlacementEvent.EnterGame).toJsonString();
        assertEquals(expected, JsonParser.parseString(report).getAsJsonObject().get("oaid").getAsString());
        String params = new Gson().toJson(new RequestParams(app));
        assertEquals(expected, JsonParser.parseString(params).getAsJsonObject().get("oaid").getAsString());
    }

    @Test
    public void fetchOaidReadsHmsOnHuaweiAndWhenMsaHasNone() throws Exception {
        Application app = SdkTestSupport.app();
        Intent hms = new Intent("com.uodis.opendevice.OPENIDS_SERVICE").setPackage("com.huawei.hwid");
        // Robolectric hands HmsService to any bindService for this intent, under this component
        // name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(hms,
                new ComponentName("com.huawei.hwid", "com.huawei.hwid.OpenIdsService"), new HmsService());
        assertEquals("hms-oaid", fetch(app)); // no ANDROID_ID: MSA has none

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0a1b2c3d4e5f6071");
        // MSA could now answer, but with the manufacturer set to HUAWEI the HMS value is still
        // expected.
        ShadowBuild.setManufacturer("HUAWEI");
        assertEquals("hms-oaid", fetch(app));
        // Making the action unbindable leaves only MSA, whose value is then expected.
        shadowOf(app).declareActionUnbindable(hms.getAction());
        assertEquals(SdkTestSupport.msaOaid("0a1b2c3d4e5f6071"), fetch(app));
    }
}

/*
 * Checks TurntableTools.login against the turntable section of the server configuration, which the
 * test edits and reloads between logins. The login helper turns the listener into a result list
 * and waits for it. isEnabled follows the answer of the most recent login.
 */
package com.milefen.gaming.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.milefen.gaming.GameSDK;
import com.milefen.gaming.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** TurntableTools.login against the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TurntableToolsTest {

    /**
     * Returns [enabled, startDate, endDate, config map] on success, or a one-element list holding
     * the exception, so a failure shows up as a mismatched assertEquals.
     */
    private static List<Object> login(TurntableTools tools) {
        AtomicReference<List<Object>> result = new AtomicReference<>();
        tools.login(new TurntableTools.LoginListener() {
            @Override
            public void onSuccess(boolean enabled, String startDate, String endDate, CommonConfig config) {
                result.set(Arrays.asList(enabled, startDate, endDate, config.getAll()));
            }

            @Override
            public void onFailure(Exception e) {
                result.set(List.of(e));
            }
        });
        SdkTestSupport.waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void loginGivesTheTurntableDatesAndConfigUntilItIsSwitchedOff() {
        SdkTestSupport.startSdk();
        TurntableTools tools = TurntableTools.getInstance(GameSDK.getMainContext());
        // The turntable is disabled until a login has succeeded.
        assertFalse(tools.isEnabled());

        // Edits the server's config object in place and reloads it. The same object is changed
        // again further down.
        JsonObject config = SdkTestSupport.server().config();
        JsonObject turntable = config.getAsJsonObject("turntable");
        turntable.addProperty("start_date", "2025-02-01");
        turntable.addProperty("end_date", "2025-02-28");
        JsonArray prizes = new JsonArray();
        prizes.add(5);
        prizes.add(500);
        turntable.getAsJsonObject("values").add("prizes", prizes);
        SdkTestSupport.server().loadConfig(config);

        List<Object> result = login(tools);
        assertEquals(true, result.get(0));
        assertEquals("2025-02-01", result.get(1));
        assertEquals("2025-02-28", result.get(2));
        // The values map now holds the added prizes next to spins_per_day, with every number as a
        // double.
        assertEquals(Map.of("spins_per_day", 5.0, "prizes", List.of(5.0, 500.0)), result.get(3));
        assertTrue(tools.isEnabled());

        // switched off on the server (-200): still answered, disabled, no dates, empty config
        turntable.addProperty("enabled", false);
        // The same config object is reloaded with only the enabled flag changed.
        SdkTestSupport.server().loadConfig(config);
        assertEquals(Arrays.asList(false, "", "", Map.of()), login(tools));
        assertFalse(tools.isEnabled());
    }
}

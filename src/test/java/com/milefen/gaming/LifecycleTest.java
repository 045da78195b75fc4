/*
 * Drives Activity lifecycles with Robolectric while setting the process importance that
 * ActivityManager reports. It checks that the SDK's app listener, session ids and reported app_*
 * events follow the move between foreground and background. Each importance change is made just
 * before the lifecycle step it should affect, because the expected transitions depend on which
 * importance is in place when an activity stops. Listener calls are collected in a list. At the
 * end, the app events the server received are compared in order with an expected sequence, and the
 * sid of app_background is matched against the app_foreground before it.
 */
package com.milefen.gaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import com.google.gson.JsonObject;
import com.milefen.gaming.config.SessionTracker;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    /** What Android tells about the app's process: in the foreground or not. */
    private static void processImportance(Context app, int importance) {
        // Replaces the whole process list with one entry for this package, so the importance set
        // here is the only one ActivityManager reports for the app.
        RunningAppProcessInfo info = new RunningAppProcessInfo(app.getPackageName(), 1, new String[0]);
        info.importance = importance;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(info));
    }

    @Test
    public void foregroundBackgroundLifecycleEventsSessionsAndActivation() {
        Context app = SdkTestSupport.startSdk();
        GameServer server = SdkTestSupport.server();
        List<String> states = new ArrayList<>();
        GameSDK.setAppListener(new GameSDK.GalnovioAppListener() {
            @Override
            public void inForeground() {
                states.add("foreground");
            }

            @Override
            public void inBackground() {
                states.add("background");
            }
        });
        SessionTracker sessions = SessionTracker.getInstance();
        // A second activate must not report another app_activation. The count check at the end
        // relies on exactly one.
        LifecycleTracker.activate();   // once only: the SDK activated at its start
        assertTrue(LifecycleTracker.isActivated());

        processImportance(app, RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // setup takes the activity through create, start and resume, giving the first foreground.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        String session = sessions.getSessionId(app);
        // the game opens a second screen: still in the foreground, same session
        first.pause();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.stop();
        assertEquals(session, sessions.getSessionId(app));
        assertEquals(List.of("foreground"), states);

        // home button: the process leaves the foreground
        processImportance(app, RunningAppProcessInfo.IMPORTANCE_CACHED);
        // Destroying this activity gives the one app_terminate in the expected list, after
        // app_background.
        second.pause().stop().destroy();
        assertEquals(List.of("foreground", "background"), states);

        processImportance(app, RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // Restarting and resuming the first activity brings the app back to the foreground, which
        // must open a new session id.
        first.restart().resume();
        assertEquals(List.of("foreground", "background", "foreground"), states);
        assertNotEquals(session, sessions.getSessionId(app));

        // the player goes back from a second screen: the app keeps running, no app_terminate
        first.pause();
        ActivityController<Activity> third = Robolectric.buildActivity(Activity.class).setup();
        third.pause();
        first.resume();
        // The filtered list must equal the expected one exactly, so an extra app_terminate from
        // this destroy would fail the test.
        third.stop().destroy();
        processImportance(app, RunningAppProcessInfo.IMPORTANCE_CACHED);
        // The final pause and stop, with cached importance, give the last app_resign_active and
        // app_background.
        first.pause().stop();

        List<String> expected = List.of("app_become_active", "app_foreground", "app_launch", "app_resign_active",
                "app_background", "app_terminate", "app_become_active", "app_foreground", "app_resign_active",
                "app_background");
        // Events reach the server asynchronously, so the test waits for ten matching ones before
        // comparing their order. Filtering on the expected names ignores other events, such as
        // app_activation, which is counted separately.
        SdkTestSupport.waitFor(() -> server.reportedEvents().stream().filter(expected::contains).count() >= 10);
        List<String> reported = server.reportedEvents();
        assertEquals(expected, reported.stream().filter(expected::contains).collect(Collectors.toList()));
        assertEquals(1, reported.stream().filter("app_activation"::equals).count());
        // app_background closes the session of the foreground before it; the next foreground starts a new one
        List<JsonObject> foregrounds = server.reports("app_foreground");
        // Index 0 is the first background, which follows the first foreground.
        String closed = server.reports("app_background").get(0).get("sid").getAsString();
        assertEquals(foregrounds.get(0).get("sid").getAsString(), closed);
        assertNotEquals(closed, foregrounds.get(1).get("sid").getAsString());
    }
}

/*
 * Checks each outcome of the request across the activity and service paths. With the permission
 * the handler becomes default home and the sample is started. Without it the old default stays and
 * the handler's main activity is started. With start off nothing starts, and with no handler
 * nothing changes. The activity path expects FLAG_ACTIVITY_BROUGHT_TO_FRONT, and the service path
 * expects FLAG_ACTIVITY_NEW_TASK.
 */
package com.evdaro.w.prefact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferredSetterTest {

    static final String OLD = "com.old/.Home";
    static final String NEW = "net.neu/.Launcher";

    final Application app = RuntimeEnvironment.getApplication();
    IntentFilter filter;

    @Before
    public void installHomeScreens() {
        // Both homes share one filter; asserting OLD first means a later NEW result shows a real
        // change.
        filter = Launch.installHomeScreens(app, OLD, NEW);
        assertEquals(OLD, currentDefault());
    }

    Intent request(String handler, boolean start, boolean granted) {
        // The grant applies to the whole app, so it covers both the activity and the service.
        if (granted) {
            shadowOf(app).grantPermissions("android.permission.SET_PREFERRED_APPLICATIONS");
        }
        return Launch.request(filter, handler, start);
    }

    String currentDefault() {
        return app.getPackageManager().resolveActivity(Launch.SAMPLE, PackageManager.MATCH_DEFAULT_ONLY)
                .activityInfo.getComponentName().flattenToShortString();
    }

    Activity runActivity(Intent request) {
        // Only onCreate runs, so isFinishing reflects what onCreate itself did.
        return Robolectric.buildActivity(PreferredSetter.class, request).create().get();
    }

    void runService(Intent request) {
        Robolectric.buildIntentService(PreferredSetterService.class, request).handleIntent();
    }

    void assertOutcome(String expectedDefault, Intent expectedStart) {
        assertEquals(expectedDefault, currentDefault());
        // Intent does not override equals, so the string forms are compared; a null expectation
        // becomes "null" and matches only when no start was recorded.
        assertEquals(String.valueOf(expectedStart), String.valueOf(shadowOf(app).getNextStartedActivity()));
    }

    Intent mainOfNew(int flags) {
        return new Intent(Intent.ACTION_MAIN).setComponent(ComponentName.unflattenFromString(NEW)).setFlags(flags);
    }

    @Test
    public void activityWithPermissionMakesHandlerDefaultAndStartsSample() {
        assertTrue(runActivity(request(NEW, true, true)).isFinishing());
        assertOutcome(NEW, new Intent(Launch.SAMPLE).setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
    }

    @Test
    public void activityWithoutPermissionKeepsDefaultAndStartsHandler() {
        runActivity(request(NEW, true, false));
        assertOutcome(OLD, mainOfNew(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
    }

    @Test
    public void serviceWithPermissionMakesHandlerDefaultAndStartsSampleInNewTask() {
        runService(request(NEW, true, true));
        assertOutcome(NEW, new Intent(Launch.SAMPLE).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Test
    public void serviceWithoutPermissionKeepsDefaultAndStartsHandlerInNewTask() {
        runService(request(NEW, true, false));
        assertOutcome(OLD, mainOfNew(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Test
    public void withoutStartNothingIsStarted() {
        runActivity(request(NEW, false, true));
        runService(request(NEW, false, true));
        // After both runs NEW is the default, yet neither run recorded a start.
        assertOutcome(NEW, null);
    }

    @Test
    public void missingHandlerIsCaughtKeepsDefaultAndStartsNothing() {
        assertTrue(runActivity(request(null, true, true)).isFinishing());
        runService(request(null, true, true));
        // Both paths leave OLD as the default and start nothing when newHandler is null.
        assertOutcome(OLD, null);
    }
}

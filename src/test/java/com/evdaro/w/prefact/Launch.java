/*
 * Sets up Robolectric state from system properties, runs PreferredSetter or PreferredSetterService
 * once with a single request intent, and prints the resulting default home and the first started
 * activity. PreferredSetterTest reuses installHomeScreens and request, so both follow the same
 * order: install the homes, grant the permission, build the request, then run.
 */
package com.evdaro.w.prefact;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// Plays the device and the calling app: installs home screens, sends the app its intent, prints the outcome.
// mvn -q test -Dtest=Launch -Dapps=com.old/.Home,net.neu/.Launcher -Dhandler=net.neu/.Launcher -Dstart=true
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * The home query; it is sent as the sample and also used to look up the default, and request
     * wraps a copy so the shared constant stays unchanged.
     */
    static final Intent SAMPLE = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

    // installs each component as a home screen; returns the filter they answer to
    static IntentFilter installHomeScreens(Application app, String... components) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        // Without DEFAULT the filters would never match resolveActivity with MATCH_DEFAULT_ONLY.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : components) {
            // Accepts the short form, so "com.old/.Home" gives package com.old and class
            // com.old.Home.
            ComponentName home = ComponentName.unflattenFromString(name);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
        }
        return filter;
    }

    static Intent request(IntentFilter filter, String handler, boolean start) {
        // A null handler is stored as a null newHandler extra rather than left out.
        return new Intent().putExtra("sampleIntent", new Intent(SAMPLE)).putExtra("filter", filter)
                .putExtra("newHandler", handler == null ? null : ComponentName.unflattenFromString(handler))
                .putExtra("start", start);
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        String apps = System.getProperty("apps", "");
        // An unset property yields no components, whereas "".split(",") would give one empty name.
        IntentFilter filter = installHomeScreens(app, apps.isEmpty() ? new String[0] : apps.split(","));
        if (!"false".equals(System.getProperty("platform"))) {
            shadowOf(app).grantPermissions("android.permission.SET_PREFERRED_APPLICATIONS");
        }
        // Boolean.getBoolean is true only when the property equals "true" in any letter case, so
        // an unset property means false.
        Intent request = request(filter, System.getProperty("handler"), Boolean.getBoolean("start"));
        if (Boolean.getBoolean("service")) {
            // handleIntent runs the service's work synchronously, so the printouts below see its
            // result.
            Robolectric.buildIntentService(PreferredSetterService.class, request).handleIntent();
        } else {
            Robolectric.buildActivity(PreferredSetter.class, request).create();
        }
        System.out.println("Default: " + app.getPackageManager().resolveActivity(SAMPLE, PackageManager.MATCH_DEFAULT_ONLY));
        // Pops the first recorded start, or null when nothing was started.
        System.out.println("Started: " + shadowOf(app).getNextStartedActivity());
    }
}

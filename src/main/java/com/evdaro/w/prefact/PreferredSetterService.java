/*
 * Performs the same preferred-handler switch as PreferredSetter, but on an IntentService worker
 * thread, for callers running in the background. onHandleIntent reads the same four extras. When
 * SET_PREFERRED_APPLICATIONS is granted, it calls its own private copy of setAsPreferred, and it
 * can then start the handler. Launches carry FLAG_ACTIVITY_NEW_TASK, which Android requires when
 * an activity is started from a non-activity context.
 */
package com.evdaro.w.prefact;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

// For use in Services
// Starts the activity in a new task - useful if it is being run from the background
public class PreferredSetterService extends IntentService {

    static final String TAG = "SprintID-Pref-Setter-Service";
    /**
     * The name passed to super labels the worker thread that runs onHandleIntent.
     */
    public PreferredSetterService() {
        super("PreferredSetterService");
    }

    /**
     * Queued intents are handled one at a time. No finish call is needed, since IntentService
     * stops itself once its queue is empty.
     */
    @Override
    protected void onHandleIntent(Intent inputIntent) {
        try {
            // tell us if you want it to start after it is set
            boolean start = inputIntent.getBooleanExtra("start", false);

            // what activity will shown to user
            Intent intent = inputIntent.getParcelableExtra("sampleIntent");
            IntentFilter filter = inputIntent.getParcelableExtra("filter");
            ComponentName newHandler = inputIntent.getParcelableExtra("newHandler");
            boolean switched = false;
            // must have some android app signed with 'platform' permission
            PackageManager pm = getPackageManager();

            // Without the permission the default stays as it was and switched remains false, so a
            // requested start opens newHandler directly instead.
            if (checkCallingOrSelfPermission("android.permission.SET_PREFERRED_APPLICATIONS") == PackageManager.PERMISSION_GRANTED) {
                setAsPreferred(pm, filter, intent, newHandler);
                switched = true;
            }
            if (start) {
                // start the new handler
                if (switched) {
                    Log.d(TAG, "starting new handler");
                    // NEW_TASK takes the place of the BROUGHT_TO_FRONT flag used by the activity
                    // version. Without it, startActivity from a service throws, and that exception
                    // would only be caught and logged below.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    Log.e(TAG, "Not able to change default launcher -- I need to be signed with 'platform' cert!");

                    Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                    // setFlags overwrites all flags, which on this freshly built intent has the
                    // same effect as adding NEW_TASK.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.setComponent(newHandler);
                    startActivity(launchIntent);
                }

            }
        } catch (RuntimeException e) {
            // Null or wrongly typed extras surface here as runtime exceptions; the service logs
            // them and moves on to the next queued intent.
            Log.e(TAG, "Error setting preferred app", e);
        }
    }

    /**
     * Uses the same steps as PreferredSetter.setAsPreferred: every default-category match joins
     * the candidate set, and their highest match score becomes the match level of the preference.
     */
    private void setAsPreferred(PackageManager pm, IntentFilter filter, Intent sampleIntent, ComponentName newHandler) {
        List<ResolveInfo> allHandlers = pm.queryIntentActivities(sampleIntent, PackageManager.GET_RESOLVED_FILTER | PackageManager.MATCH_DEFAULT_ONLY);

        ComponentName[] set = new ComponentName[allHandlers.size()];
        int defaultMatch = 0, j=0;
        for (ResolveInfo r : allHandlers) {
            ActivityInfo ai = r.activityInfo;
            ComponentName comp = new ComponentName(ai.packageName, ai.name);
            set[j++] = comp;
            Log.d(TAG, "Matching activity " + ai.toString());
            // For example, match values 3 and 7 leave 7. No matches leave 0 and an empty set.
            if (r.match > defaultMatch) {
                defaultMatch = r.match;
            }
        }
        ResolveInfo r = pm.resolveActivity(sampleIntent, PackageManager.MATCH_DEFAULT_ONLY);
        Log.d(TAG,"Before: " + r);
        // Clearing the preferred activities of the currently resolved package removes an existing
        // default first. When nothing resolves, nothing is cleared.
        if (r != null) {
            pm.clearPackagePreferredActivities(r.activityInfo.packageName);
        }
        pm.addPreferredActivity(filter,
                defaultMatch,
                set,
                newHandler);
        // The second resolve logs whether newHandler is now chosen.
        r = pm.resolveActivity(sampleIntent, PackageManager.MATCH_DEFAULT_ONLY);
        Log.d(TAG,"After: " + r);
    }
}

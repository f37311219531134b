/*
 * Registers an activity on Robolectric's package manager with a VIEW intent filter for the given
 * URI schemes, so implicit intents with those schemes resolve in tests.
 */
package com.norlenia;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;

/**
 * Installs stand-in apps on Robolectric's package manager, so the SDK's intents resolve.
 */
public final class Apps {

    private Apps() {
    }

    public static void install(String packageName, String className, String... schemes) throws Exception {
        ComponentName component = new ComponentName(packageName, className);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit intents passed to startActivity carry the default category, so without it the
        // filter would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }
}

/*
 * Stand-in for the uni-app runtime (not served by any registry): the page instance that the
 * runtime binds to a module, with the one member the plug-in calls.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    /** The Activity that shows the page. */
    public Context getContext() {
        return context;
    }
}

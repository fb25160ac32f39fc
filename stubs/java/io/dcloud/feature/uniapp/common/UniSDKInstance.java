// Stand-in for the uni-app runtime, which is served by no registry here.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

/** The page that loaded a module; its context is the app's Activity. */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}

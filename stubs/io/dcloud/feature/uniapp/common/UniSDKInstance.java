// Stand-in for the uni-app runtime (the host that loads this plug-in), which no registry serves:
// the host's page instance, holding the context the modules run in.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}

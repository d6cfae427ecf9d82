// Stand-in for the uni-app host's io.dcloud.weex.AppHookProxy, which no registry serves: only the
// member the plug-ins implement. The host calls onCreate once at app start.
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {
    void onCreate(Application application);
}

// Stand-in for the Weex host's com.taobao.weex.WXSDKEngine, which no registry serves: the module
// registry and DestroyableModule, only as far as the plug-ins and the host example use them.
package com.taobao.weex;

import com.taobao.weex.common.WXModule;

import java.util.LinkedHashMap;
import java.util.Map;

public class WXSDKEngine {

    /** The registered modules by name, in registration order, for the host to create per page. */
    public static final Map<String, Class<? extends WXModule>> MODULES = new LinkedHashMap<>();

    public static boolean registerModule(String moduleName, Class<? extends WXModule> moduleClass) {
        if (moduleName == null || moduleClass == null) {
            return false;
        }
        MODULES.put(moduleName, moduleClass);
        return true;
    }

    /** A module that the host destroys when its page closes. */
    public abstract static class DestroyableModule extends WXModule {
        public abstract void destroy();
    }
}

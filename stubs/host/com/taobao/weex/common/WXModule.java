// Stand-in for the Weex host's module base class, which no registry serves: the host sets
// mWXSDKInstance on each module it creates for a page.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    public WXSDKInstance mWXSDKInstance;
}

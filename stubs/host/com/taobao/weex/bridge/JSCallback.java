// Stand-in for the Weex host's JSCallback, which no registry serves: a script callback that the
// bridge hands to a module method.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Calls the script once; the host then releases the callback. */
    void invoke(Object data);

    /** Calls the script and keeps the callback for later calls. */
    void invokeAndKeepAlive(Object data);
}

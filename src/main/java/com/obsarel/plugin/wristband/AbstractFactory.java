/*
 * Abstract source of the BLEService implementation bound to a given Android context.
 */
package com.obsarel.plugin.wristband;

import android.content.Context;

public abstract class AbstractFactory {

    public abstract BLEService getBLEService(Context context);
}

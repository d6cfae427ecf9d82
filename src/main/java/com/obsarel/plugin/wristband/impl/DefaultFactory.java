/*
 * Returns the process-wide MCubeService singleton, which is the same object MCubeFactory returns.
 */
package com.obsarel.plugin.wristband.impl;

import android.content.Context;

import com.obsarel.plugin.wristband.AbstractFactory;
import com.obsarel.plugin.wristband.BLEService;

public class DefaultFactory extends AbstractFactory {

    @Override
    public BLEService getBLEService(Context context) {
        return MCubeService.getInstance(context);
    }
}

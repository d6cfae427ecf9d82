/*
 * Hands out the MCubeService singleton; the context is used only by the call that first creates
 * it.
 */
package com.obsarel.plugin.wristband.impl;

import android.content.Context;

import com.obsarel.plugin.wristband.AbstractFactory;
import com.obsarel.plugin.wristband.BLEService;

public class MCubeFactory extends AbstractFactory {

    @Override
    public BLEService getBLEService(Context context) {
        return MCubeService.getInstance(context);
    }
}

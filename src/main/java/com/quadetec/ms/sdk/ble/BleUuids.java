/*
 * Collects the GATT UUIDs the SDK uses to look up services, characteristics and the notification
 * descriptor on the device.
 */
package com.quadetec.ms.sdk.ble;

import java.util.UUID;

public final class BleUuids {
    // Placeholders, not the device's own UUIDs (those stay hidden): distinct values that the
    // stand-in wristband in stubs/ shares. clientConfigDescriptorUuid is the standard client
    // characteristic configuration descriptor, where notification enables are written.
    public static final UUID serviceUuid = UUID.fromString("0000fe01-0000-4000-8000-00000000a11e");
    public static final UUID vendorUuid2 = UUID.fromString("0000fe02-0000-4000-8000-00000000a11e");
    public static final UUID firmwareCharacteristicUuid = UUID.fromString("0000fe03-0000-4000-8000-00000000a11e");
    public static final UUID batteryCharacteristicUuid = UUID.fromString("0000fe04-0000-4000-8000-00000000a11e");
    public static final UUID realtimeCharacteristicUuid = UUID.fromString("0000fe05-0000-4000-8000-00000000a11e");
    public static final UUID syncCharacteristicUuid = UUID.fromString("0000fe06-0000-4000-8000-00000000a11e");
    public static final UUID writeCharacteristicUuid = UUID.fromString("0000fe07-0000-4000-8000-00000000a11e");
    public static final UUID clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * CrcOtaTransfer writes its end-of-upload command to otaCharacteristicUuid within this
     * service.
     */
    public static final UUID otaServiceUuid = UUID.fromString("0000fe08-0000-4000-8000-00000000a11e");
    public static final UUID otaCharacteristicUuid = UUID.fromString("0000fe09-0000-4000-8000-00000000a11e");
    public static final UUID customServiceUuid = UUID.fromString("0000fe10-0000-4000-8000-00000000a11e");
    /**
     * MSSDK takes this service's write characteristic as the MxdOtaTransfer data channel and its
     * notify characteristic as the command channel.
     */
    public static final UUID mxdServiceUuid = UUID.fromString("0000fe11-0000-4000-8000-00000000a11e");
    public static final UUID mxdWriteCharacteristicUuid = UUID.fromString("0000fe12-0000-4000-8000-00000000a11e");
    public static final UUID mxdNotifyCharacteristicUuid = UUID.fromString("0000fe13-0000-4000-8000-00000000a11e");
    public static final UUID vendorUuid10 = UUID.fromString("0000fe14-0000-4000-8000-00000000a11e");

}

package com.quadetec.ms.sdk.ble;

import java.util.UUID;

public final class BleUuids {
    public static final UUID vendorUuid1 = UUID.fromString("");
    public static final UUID vendorUuid2 = UUID.fromString("");
    public static final UUID vendorUuid3 = UUID.fromString("");
    public static final UUID vendorUuid4 = UUID.fromString("");
    public static final UUID vendorUuid5 = UUID.fromString("");
    public static final UUID vendorUuid6 = UUID.fromString("");
    public static final UUID vendorUuid7 = UUID.fromString("");
    public static final UUID vendorUuid8 = UUID.fromString("");

    public static final UUID otaServiceUuid = UUID.fromString("");
    public static final UUID otaCharacteristicUuid = UUID.fromString("");
    public static final UUID vendorUuid9 = UUID.fromString("");
    public static final UUID mxdServiceUuid = UUID.fromString("");
    public static final UUID mxdWriteCharacteristicUuid = UUID.fromString("");
    public static final UUID mxdNotifyCharacteristicUuid = UUID.fromString("");
    public static final UUID vendorUuid10 = UUID.fromString("");

}

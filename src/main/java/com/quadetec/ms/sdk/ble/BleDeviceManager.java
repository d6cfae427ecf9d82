/*
 * Drives a Bluetooth LE wearable from an Android phone. It scans for the device, connects to it,
 * handles the GATT callbacks and turns callers' requests into writes on one command
 * characteristic. BluetoothGatt runs one operation at a time, so each request stores its kind in
 * pendingOp, and the write, read and descriptor callbacks use that code to start the next step.
 * After connecting, the usual order is service discovery, then a firmware read. A battery read
 * then calls setVibrate, whose ack enables the battery, realtime and sync notifications in turn
 * and finally calls requestSync. Sync replies arrive as notifications, and each one posts a
 * Handler poller that rechecks a flag until the previous write's ack sets it, then writes the next
 * step. Long texts, alarm names and medicine data go out as chunks, one per ack, while otaState
 * and dataCallback route OTA and packet-channel traffic through the same callbacks.
 */
package com.quadetec.ms.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.util.Log;

import com.quadetec.ms.sdk.MSSDK;
import com.quadetec.ms.sdk.config.DebugLog;
import com.quadetec.ms.sdk.interfaces.MSActionCallbacks;
import com.quadetec.ms.sdk.interfaces.PacketChannel;
import com.quadetec.ms.sdk.util.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT16;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT32;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8;

public final class BleDeviceManager extends BluetoothGattCallback implements BluetoothAdapter.LeScanCallback {

    /**
     * Address of the device whose services were last discovered successfully. It is static, so all
     * instances share it, and every connection state change resets it before the new state is
     * handled.
     */
    public static String deviceAddress = "";
    /**
     * Parses the six date bytes the device sends, joined as year/month/day hour:minute:second, in
     * the phone's default time zone. A two-digit year such as 24 is placed in the century around
     * today, while a year byte below 10 gives a one-digit year, which SimpleDateFormat takes
     * literally.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
    /**
     * Code of the operation whose reply is awaited; the GATT callbacks switch on it to pick the
     * next step. Values: 1 firmware read, 2 battery read, 3 vibrate, 9, 10 and 11 the three
     * notification descriptors, 14 time, 41 chunked text, 51 and 52 alarm chunks, 53 medicine
     * packets, 121 and 122 sync start, 1221 to 1223 the step writes, 131 to 134 the writes after
     * 1223. Zero means idle, and several senders start only when it is zero.
     */
    public int pendingOp;

    /**
     * phase1Done and phase2Done are set by the acks of the 1221 and 1222 writes in
     * onCharacteristicWrite. The pollers waiting on them reset them to false, so each ack releases
     * exactly one waiting write.
     */
    private boolean phase1Done;
    private boolean phase2Done;
    private boolean phase3Done;
    /**
     * Become true once the descriptor write for the realtime and sync characteristics is
     * acknowledged. requestSync enables whichever is still off before it sends any command.
     */
    private boolean realtimeNotifyOn;
    private boolean syncNotifyOn;
    /**
     * Starts true and is recomputed on each firmware read. It decides which start command
     * requestSync writes: pendingOp 122 when true, 121 otherwise.
     */
    private boolean legacyFirmware;
    /**
     * Bits 0 to 3 of firmware byte 15 set these four flags in order. hrBpSupported decides whether
     * the 1223 ack continues with the 131 to 134 writes.
     */
    private boolean featureBit0;
    private boolean featureBit1;
    private boolean hrBpSupported;
    private boolean spo2Supported;
    private boolean bloodOxyFlag;
    /**
     * Set by requestSync when it writes the start command and cleared by connect. While it is
     * true, the sync-descriptor ack does not call requestSync, so that automatic call happens at
     * most once per connect call.
     */
    private boolean connectPending;
    /**
     * Set by a 241, 3, 28 or 241, 3, 29 notification on the realtime characteristic. alarmPoller
     * moves to the next alarm chunk only once it is true, then clears it.
     */
    private boolean alarmAckReceived;
    /**
     * Ack flags for the 131, 132 and 133 writes, polled by bloodPoller, hrPoller and bpPoller.
     * bloodOxyActive records that a syncStep 6 frame arrived, which selects the flag bpPoller
     * waits on.
     */
    private boolean hrSyncDone;
    private boolean bpSyncDone;
    private boolean bloodOxyDone;
    private boolean bloodOxyActive;
    /**
     * Current connection, or null when disconnected. connect replaces it, and any state change
     * other than a successful connect closes and clears it.
     */
    public BluetoothGatt gatt;
    private BluetoothManager manager;
    private Context mContext;
    /**
     * Base time in milliseconds for step history, to which record minutes are added. Zero means
     * there is no start time, and history records from the sync characteristic are then dropped.
     */
    private long syncStartMillis;
    /**
     * Base time for syncStep 6 records, which add their seconds to it. Zero suppresses those
     * records, and syncStep 7 resets it to zero.
     */
    private long bloodStartTime;
    /**
     * historyCount is the record count from the last syncStep 2 frame, and bloodOxyCount the one
     * from syncStep 6. Their poller uses zero versus nonzero to choose which ack to wait for.
     */
    private int historyCount;
    private int bloodOxyCount;
    public BluetoothAdapter bluetoothAdapter;
    public MSActionCallbacks callback;
    public PacketChannel dataCallback;
    /**
     * Last state passed to doConnectionStateChanged, as a BluetoothProfile constant.
     */
    public int connectionState;
    /**
     * Zero when no OTA transfer runs; processOta sets 2. While it is nonzero, requestSync,
     * writeOrQueue and the sync pollers write nothing. On the OTA characteristic, write acks map
     * 1, 2 and 3 to the start, progress and end callbacks.
     */
    public int otaState;
    /**
     * Dotted four-part version from the last firmware read, shared by all instances.
     * isVersionSupported on it picks the caller-notice sender, and every connection change resets
     * it.
     */
    public static String firmwareVersion = "";
    /**
     * Set during service discovery: 1 when the OTA service comes first in the list, 2 when the
     * mxdServiceUuid service does, 0 otherwise.
     */
    public int serviceMode;


    /**
     * Every Handler is created with the no-argument constructor, which binds it to the calling
     * thread's Looper. So the object must be built on a Looper thread, and all pollers run there.
     * Pollers wait by reposting themselves, every 100 ms for sync steps and every 10 ms for alarms
     * and medicine. initBluetooth runs last.
     */
    public BleDeviceManager(Context context) {
        this.connectionState = 0;
        this.pendingOp = 0;
        this.syncFinished = false;
        this.legacyFirmware = true;
        this.featureBit0 = false;
        this.featureBit1 = false;
        this.hrBpSupported = false;
        this.spo2Supported = false;
        this.realtimeNotifyOn = false;
        this.syncNotifyOn = false;
        this.batteryNotifyOn = false;
        this.scanning = false;
        this.scanTarget = "";
        this.syncStartMillis = 0L;
        this.realtimeDone = false;
        this.phase1Done = false;
        this.phase2Done = false;
        this.phase3Done = false;
        this.historyActive = false;
        this.historyCount = 0;
        this.bloodStartTime = 0L;
        this.hrSyncDone = false;
        this.bpSyncDone = false;
        this.bloodOxyDone = false;
        this.bloodOxyFlag = false;
        this.bloodOxyActive = false;
        this.bloodOxyCount = 0;
        this.outgoingChunks = new ArrayList();
        this.outgoingChunkCount = 0;
        this.outgoingChunkIndex = 0;
        this.pendingTextOp = -1;
        this.pendingText = null;
        this.alarmNameChunks = new ArrayList();
        this.alarmNameCount = 0;
        this.alarmNameIndex = 0;
        this.alarmAckReceived = false;
        this.alarmNameRetries = 0;
        this.medicineChunks = new ArrayList();
        this.medicineChunkCount = 0;
        this.medicineChunkIndex = 0;
        this.medicineSending = false;
        this.medicineAckCount = 0;
        this.otaState = 0;
        this.connectPending = false;
        this.serviceMode = 0;
        this.pendingWrites = new ArrayList();
        this.realtimeHandler = new Handler();
        // Posted by the syncStep 1 frame. Rechecks every 100 ms until realtimeDone is true, which
        // only the ack of the pendingOp 122 write sets. It then clears phase1Done so the coming
        // ack can set it again, and writes the next command with pendingOp 1221.
        this.realtimePoller = new Runnable() {
            @Override
            public final void run() {
                if (realtimeDone) {
                    realtimeHandler.removeCallbacks(realtimePoller);
                    realtimeDone = false;
                    // With no connection or during OTA, the flag is already consumed and nothing
                    // is reposted, so the sequence stops here. The same holds in each sync poller
                    // below.
                    if (gatt != null && otaState == 0) {
                        BluetoothGattService sv = gatt.getService(BleUuids.serviceUuid);
                        if (sv != null) {
                            BluetoothGattCharacteristic sender = sv.getCharacteristic(BleUuids.writeCharacteristicUuid);
                            if (sender != null) {
                                byte[] b = {-12, 1};
                                phase1Done = false;
                                pendingOp = 1221;
                                sender.setValue(b);
                                gatt.writeCharacteristic(sender);
                            }
                        }
                    }
                } else {
                    // Calling removeCallbacks before postDelayed keeps at most one pending copy of
                    // this poller, even if a frame posted it again meanwhile.
                    realtimeHandler.removeCallbacks(realtimePoller);
                    realtimeHandler.postDelayed(realtimePoller, 100);
                }
            }
        };
        this.syncHandler = new Handler();
        // Posted by the syncStep 2 frame. The flag it waits for depends on historyCount: a count
        // of zero waits for phase1Done, the 1221 ack, and any other count waits for phase2Done,
        // the ack of the previous 1222 write. Once the flag is set, it writes a command with
        // pendingOp 1222.
        this.syncPoller = new Runnable() {
            public final void run() {
                if (historyCount == 0) {
                    if (phase1Done) {
                        syncHandler.removeCallbacks(syncPoller);
                        phase1Done = false;

                        if (gatt != null && otaState == 0) {
                            BluetoothGattService sv = gatt.getService(BleUuids.serviceUuid);
                            if (sv != null) {
                                BluetoothGattCharacteristic sender = sv.getCharacteristic(BleUuids.writeCharacteristicUuid);
                                if (sender != null) {
                                    byte[] b = new byte[]{};
                                    phase2Done = false;
                                    pendingOp = 1222;
                                    sender.setValue(new byte[]{
                                            -12, 2, b[0], b[1]
                                    });
                                    gatt.writeCharacteristic(sender);
                                }
                            }
                        }
                    } else {
                        syncHandler.removeCallbacks(syncPoller);
                        syncHandler.postDelayed(syncPoller, 100);
                    }
                    return;
                }
                if (phase2Done) {
                    realtimeHandler.removeCallbacks(realtimePoller);
                    phase2Done = false;

                    if (gatt != null && otaState == 0) {
                        BluetoothGattService sv = gatt.getService(BleUuids.serviceUuid);
                        if (sv != null) {
                            BluetoothGattCharacteristic sender = sv.getCharacteristic(BleUuids.writeCharacteristicUuid);
                            if (sender != null) {
                                byte[] b = new byte[]{};
                                phase2Done = false;
                                pendingOp = 1222;
                                sender.setValue(new byte[]{
                                        -12, 2, b[0], b[1]
                                });
                                gatt.writeCharacteristic(sender);
                            }
                        }
                    }
                } else {
                    // this is called when phase2Done is false
                    syncHandler.removeCallbacks(syncPoller);
                    syncHandler.postDelayed(syncPoller, 100);
                }
            }
        };
        this.batteryHandler = new Handler();
        // Posted by the syncStep 3 frame. If a syncStep 2 frame arrived (historyActive), it waits
        // for phase2Done, otherwise for phase1Done. It then writes with pendingOp 1223, whose ack
        // ends the step sync in onCharacteristicWrite.
        this.batteryPoller = new Runnable() {
            public final void run() {
                if (historyActive) {
                    if (!phase2Done) {
                        batteryHandler.removeCallbacks(batteryPoller);
                        batteryHandler.postDelayed(batteryPoller, 100);
                        return;
                    }
                    batteryHandler.removeCallbacks(batteryPoller);
                    phase2Done = false;

                    if (gatt != null && otaState == 0) {
                        BluetoothGattService sv = gatt.getService(BleUuids.serviceUuid);
                        if (sv != null) {
                            BluetoothGattCharacteristic sender = sv.getCharacteristic(BleUuids.writeCharacteristicUuid);
                            if (sender != null) {
                                phase3Done = false;
                                pendingOp = 1223;
                                sender.setValue(new byte[]{-12, 3});
                                gatt.writeCharacteristic(sender);
                            }
                        }
                    }
                } else {

                    if (phase1Done) {
                        realtimeHandler.removeCallbacks(realtimePoller);
                        phase1Done = false;

                        if (gatt != null && otaState == 0) {
                            BluetoothGattService sv = gatt.getService(BleUuids.serviceUuid);
                            if (sv != null) {
                                BluetoothGattCharacteristic sender = sv.getCharacteristic(BleUuids.writeCharacteristicUuid);
                                if (sender != null) {
                                    phase3Done = false;
                                    pendingOp = 1223;
                                    sender.setValue(new byte[]{-12, 3});
                                    gatt.writeCharacteristic(sender);
                                }
                            }
                        }
                    } else {
                        batteryHandler.removeCallbacks(batteryPoller);
                        batteryHandler.postDelayed(batteryPoller, 100);
                        return;
                    }
                }
            }
        };

        this.bloodHandler = new Handler();
        // Posted by the syncStep 5 frame. Waits for hrSyncDone, set by the ack of the 131 write
        // that the 1223 ack sends, then writes with pendingOp 132.
        this.bloodPoller = new Runnable() {
            public final void run() {
                if (hrSyncDone) {
                    bloodHandler.removeCallbacks(bloodPoller);
                    hrSyncDone = false;
                    if (gatt != null && otaState == 0) {
                        BluetoothGattService sv = gatt.getService(BleUuids.serviceUuid);
                        if (sv != null) {
                            BluetoothGattCharacteristic sender = sv.getCharacteristic(BleUuids.writeCharacteristicUuid);
                            if (sender != null) {
                                bpSyncDone = false;
                                pendingOp = 132;
                                sender.setValue(new byte[]{-12, 5});
                                gatt.writeCharacteristic(sender);
                            }
                        }
                    }
                    return;
                }
                bloodHandler.removeCallbacks(bloodPoller);
                bloodHandler.postDelayed(bloodPoller, 100);
                return;
            }
        };
        this.hrHandler = new Handler();
        // Posted by the syncStep 6 frame. With a zero bloodOxyCount it waits for bpSyncDone, the
        // 132 ack. With a nonzero count it waits for bloodOxyDone, the ack of the previous 133
        // write. Either way it then writes with pendingOp 133.
        this.hrPoller = new Runnable() {
            public final void run() {
                if (bloodOxyCount == 0) {

                    if (bpSyncDone) {
                        hrHandler.removeCallbacks(hrPoller);
                        bpSyncDone = false;

                        if (gatt != null && otaState == 0) {
                            BluetoothGattService sv = gatt.getService(BleUuids.serviceUuid);
                            if (sv != null) {
                                BluetoothGattCharacteristic sender = sv.getCharacteristic(BleUuids.writeCharacteristicUuid);
                                if (sender != null) {
                                    byte[] b = new byte[]{};
                                    bloodOxyDone = false;
                                    pendingOp = 133;
                                    sender.setValue(new byte[]{
                                            -12, 6, b[0], b[1]
                                    });
                                    gatt.writeCharacteristic(sender);
                                }
                            }
                        }
                        return;
                    }
                    hrHandler.removeCallbacks(hrPoller);
                    hrHandler.postDelayed(hrPoller, 100);
                    return;
                }
                // here happen only when bloodOxyCount > 0
                if (bloodOxyDone) {
                    bloodHandler.removeCallbacks(bloodPoller);
                    bloodOxyDone = false;

                    if (gatt != null && otaState == 0) {
                        BluetoothGattService sv = gatt.getService(BleUuids.serviceUuid);
                        if (sv != null) {
                            BluetoothGattCharacteristic sender = sv.getCharacteristic(BleUuids.writeCharacteristicUuid);
                            if (sender != null) {
                                byte[] b = new byte[]{};
                                bloodOxyDone = false;
                                pendingOp = 133;
                                sender.setValue(new byte[]{
                                        -12, 6, b[0], b[1]
                                });
                                gatt.writeCharacteristic(sender);
                            }
                        }
                    }
                    return;
                }
                hrHandler.removeCallbacks(hrPoller);
                hrHandler.postDelayed(hrPoller, 100);
            }
        };
        this.bpHandler = new Handler();
        // Posted by the syncStep 7 frame. Waits for bloodOxyDone when a syncStep 6 frame was seen,
        // and for bpSyncDone otherwise. It then writes with pendingOp 134, whose ack ends the
        // sequence and reports doHrBpSyncEnd.
        this.bpPoller = new Runnable() {
            public final void run() {
                if (bloodOxyActive) {
                    if (bloodOxyDone) {
                        bpHandler.removeCallbacks(bpPoller);
                        bloodOxyDone = false;

                        if (gatt != null && otaState == 0) {
                            BluetoothGattService sv = gatt.getService(BleUuids.serviceUuid);
                            if (sv != null) {
                                BluetoothGattCharacteristic sender = sv.getCharacteristic(BleUuids.writeCharacteristicUuid);
                                if (sender != null) {
                                    bloodOxyFlag = false;
                                    pendingOp = 134;
                                    sender.setValue(new byte[]{-12, 7});
                                    gatt.writeCharacteristic(sender);
                                }
                            }
                        }
                    } else {
                        bpHandler.removeCallbacks(bpPoller);
                        bpHandler.postDelayed(bpPoller, 100);
                        return;
                    }
                } else {
                    if (bpSyncDone) {
                        bloodHandler.removeCallbacks(bloodPoller);
                        bpSyncDone = false;

                        if (gatt != null && otaState == 0) {
                            BluetoothGattService sv = gatt.getService(BleUuids.serviceUuid);
                            if (sv != null) {
                                BluetoothGattCharacteristic sender = sv.getCharacteristic(BleUuids.writeCharacteristicUuid);
                                if (sender != null) {
                                    bloodOxyFlag = false;
                                    pendingOp = 134;
                                    sender.setValue(new byte[]{-12, 7});
                                    gatt.writeCharacteristic(sender);
                                }
                            }
                        }
                    } else {
                        bpHandler.removeCallbacks(bpPoller);
                        bpHandler.postDelayed(bpPoller, 100);
                        return;
                    }
                }
            }
        };
        this.alarmHandler = new Handler();
        // Sends alarm chunks one at a time; onCharacteristicWrite posts it after a chunk write for
        // pendingOp 51 or 52. It polls every 10 ms for the device's ack frame and advances one
        // chunk per ack. It reports the result through the callback that matches the operation.
        this.alarmPoller = new Runnable() {
            public final void run() {
                // Captured before pendingOp is reset to zero, so the callback for 51 or 52 can
                // still be chosen.
                int mPendingOp = pendingOp;
                if (alarmAckReceived) {
                    alarmHandler.removeCallbacks(alarmPoller);
                    ++alarmNameIndex;
                    alarmAckReceived = false;
                    // Example with three chunks: the first two acks raise alarmNameIndex to 1 and
                    // 2, each sending the next chunk, and the third makes it 3, equal to
                    // alarmNameCount, which reports success. After a successful chunk write
                    // nothing is posted here; the next write ack posts this poller again.
                    if (alarmNameIndex == alarmNameCount) {
                        clearAlarmQueue();
                        pendingOp = 0;
                        if (mPendingOp == 51) {
                            callback.doVastAlarmNameSet(true);
                        } else if (mPendingOp == 52) {
                            callback.doVastAlarmTimeSet(true);
                        }
                    } else if (alarmNameChunks.size() > alarmNameIndex
                            && !writeToCharacteristic(BleUuids.writeCharacteristicUuid, alarmNameChunks.get(alarmNameIndex))) {
                        // A refused chunk write ends the whole transfer with a false result.
                        clearAlarmQueue();
                        pendingOp = 0;
                        if (mPendingOp == 51) {
                            callback.doVastAlarmNameSet(false);
                        } else if (mPendingOp == 52) {
                            callback.doVastAlarmTimeSet(false);
                        }
                    }
                } else {
                    alarmHandler.removeCallbacks(alarmPoller);
                    ++alarmNameRetries;
                    // 500 polls spaced 10 ms apart give the device about five seconds. The counter
                    // is reset only by clearAlarmQueue, so this limit covers the whole transfer,
                    // not each chunk.
                    if (alarmNameRetries >= 500) {
                        clearAlarmQueue();
                        pendingOp = 0;
                        if (mPendingOp == 51) {
                            callback.doVastAlarmNameSet(false);
                        } else if (mPendingOp == 52) {
                            callback.doVastAlarmTimeSet(false);
                        }
                    } else {
                        alarmHandler.postDelayed(alarmPoller, 10);
                    }
                }
            }
        };
        this.scanHandler = new Handler();
        // Starts an LE scan window with this object as the scan callback and arms timeoutRunnable
        // for 20 seconds. If the adapter is missing or switched off, it instead clears the scan
        // state and cancels both runnables.
        this.scanRunnable = new Runnable() {
            public final void run() {
                if (bluetoothAdapter == null) {
                    scanning = false;
                    scanTarget = "";
                    scanHandler.removeCallbacks(scanRunnable);
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    stopScan();
                    return;
                }

                if (!bluetoothAdapter.isEnabled()) {
                    scanning = false;
                    scanTarget = "";
                    scanHandler.removeCallbacks(scanRunnable);
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    stopScan();
                    return;
                }

                scanning = true;
                bluetoothAdapter.startLeScan(BleDeviceManager.this);
                scanHandler.removeCallbacks(scanRunnable);
                timeoutHandler.removeCallbacks(timeoutRunnable);
                timeoutHandler.postDelayed(timeoutRunnable, 20000);
            }
        };
        this.timeoutHandler = new Handler();
        // Ends a 20-second window and posts scanRunnable again at once. Scanning therefore repeats
        // in windows until onLeScan finds scanTarget, a connection change stops it, or the adapter
        // is off.
        this.timeoutRunnable = new Runnable() {
            public final void run() {
                stopScan();
                scanning = false;
                scanHandler.removeCallbacks(scanRunnable);
                timeoutHandler.removeCallbacks(timeoutRunnable);
                scanHandler.post(scanRunnable);
            }
        };
        this.reconnectHandler = new Handler();
        // Starts scanning for reconnectAddress; onLeScan connects once that address is seen.
        // isReconnecting stays true until a successful connection clears it.
        this.reconnectRunnable = new Runnable() {
            public final void run() {
                isReconnecting = true;
                scanTarget = reconnectAddress;
                scanHandler.post(scanRunnable);
            }
        };
        this.medicineHandler = new Handler();
        // Medicine counterpart of alarmPoller. onCharacteristicWrite posts it after a medicine
        // packet write with pendingOp 53. setMedicineRemind sets medicineSending before the first
        // write, so normally the first branch runs and each post advances one packet.
        this.medicinePoller = new Runnable() {
            public final void run() {
                int mPendingOp = pendingOp;
                if (medicineSending) {
                    medicineHandler.removeCallbacks(medicinePoller);
                    ++medicineChunkIndex;
                    if (medicineChunkIndex == medicineChunkCount) {
                        clearMedicineQueue();
                        pendingOp = 0;
                        if (mPendingOp == 53) {
                            callback.doMedicineSet(true);
                        }
                    } else if (medicineChunks.size() > medicineChunkIndex
                            && !writeToCharacteristic(BleUuids.writeCharacteristicUuid, medicineChunks.get(medicineChunkIndex))) {
                        clearMedicineQueue();
                        pendingOp = 0;
                        callback.doMedicineSet(false);
                    }
                } else {
                    // In this branch medicineChunkIndex serves as the retry counter, up to 500
                    // polls 10 ms apart.
                    medicineHandler.removeCallbacks(medicinePoller);
                    ++medicineChunkIndex;
                    if (medicineChunkIndex >= 500) {
                        clearMedicineQueue();
                        pendingOp = 0;
                        callback.doMedicineSet(false);
                    } else {
                        medicineHandler.postDelayed(medicinePoller, 10);
                    }
                }
            }
        };
        this.mContext = context;
        initBluetooth();
    }

    /**
     * Gets the adapter from the system BluetoothManager. scanRunnable and stopScan check it for
     * null, while connect expects it to be present.
     */
    private void initBluetooth() {
        if (DebugLog.enabled) Log.i("", "initBluetooth()");
        manager = (BluetoothManager) this.mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = this.manager.getAdapter();
    }

    /**
     * Does nothing while the adapter is off. connectGatt runs on the main looper with autoConnect
     * false and this object as callback, so the outcome arrives later in onConnectionStateChange.
     * Clearing connectPending lets the next sync-descriptor ack call requestSync once.
     */
    public final void connect(final BluetoothDevice device) {
        if (bluetoothAdapter.isEnabled()) {
            if (DebugLog.enabled) Log.i("", "connect() - address = " + device.getAddress());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public final void run() {
                    connectPending = false;
                    gatt = device.connectGatt(mContext, false, BleDeviceManager.this);
                }
            });
        }
    }

    public final BluetoothDevice getConnectedDevice() {
        if (this.gatt == null) {
            return null;
        }
        if (DebugLog.enabled) Log.i("", "getConnectedDevice() - address : " + this.gatt.getDevice().getAddress());
        return this.gatt.getDevice();
    }

    /**
     * Stops the LE scan registered with this object as callback; without an adapter nothing
     * happens.
     */
    public final void stopScan() {
        if (DebugLog.enabled) Log.i("", "stopScan()");
        if (this.bluetoothAdapter != null) {
            this.bluetoothAdapter.stopLeScan(this);
        }

    }

    public final boolean hasValidDeviceName() {
        if (getConnectedDevice() != null)
            if (getConnectedDevice().getName() != null && getConnectedDevice().getName().equals("")) return false;
        return true;
    }

    public static boolean isVersionSupported(final String firmwareVersion) {
        if (firmwareVersion.equals("")) {
            return false;
        }
        final String[] split = firmwareVersion.split("\\.");
        if (split.length != 4) {
            return false;
        }
        return Integer.parseInt(split[1], 16) >= 80;
    }

    /**
     * First link of the notification chain: enables battery notifications and writes the battery
     * characteristic's descriptor with pendingOp 9, and onDescriptorWrite then moves on to
     * realtime and sync. The descriptor always receives ENABLE_NOTIFICATION_VALUE; only
     * setCharacteristicNotification follows the argument.
     */
    public final boolean setBatteryNotification(boolean enable) {
        if (this.gatt == null) {
            return false;
        }
        // When battery notifications are already on, the chain continues at its next link instead
        // of writing the same descriptor again.
        if (batteryNotifyOn && enable) {
            enableRealtimeNotification();
            return true;
        }

        BluetoothGattService sv = gatt.getService(BleUuids.serviceUuid);
        if (sv == null) {
            return false;
        }
        BluetoothGattCharacteristic sender = sv.getCharacteristic(BleUuids.batteryCharacteristicUuid);
        if (sender == null) {
            return false;
        }
        if (DebugLog.enabled) Log.i("", "setBatteryNotification() - " + enable);
        pendingOp = 9;
        gatt.setCharacteristicNotification(sender, enable);
        BluetoothGattDescriptor desc = sender.getDescriptor(BleUuids.clientConfigDescriptorUuid);
        if (desc == null) {
            return false;
        }

        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(desc);
    }

    /**
     * Second link: writes the realtime descriptor with pendingOp 10, whose ack enables sync
     * notifications. When realtime is already on, it moves straight to the sync link.
     */
    private boolean enableRealtimeNotification() {
        if (gatt == null) {
            return false;
        }
        if (realtimeNotifyOn) {
            enableSyncNotification();
            return true;
        }

        BluetoothGattService sv = this.gatt.getService(BleUuids.serviceUuid);

        if (sv == null)
            return false;

        BluetoothGattCharacteristic sender = sv.getCharacteristic(BleUuids.realtimeCharacteristicUuid);
        if (sender == null)
            return false;

        if (DebugLog.enabled) Log.i("", "setRealtimeNotification() - true");
        pendingOp = 10;
        gatt.setCharacteristicNotification(sender, true);

        BluetoothGattDescriptor desc = sender.getDescriptor(BleUuids.clientConfigDescriptorUuid);
        if (desc == null) {
            return false;
        }

        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(desc);
    }

    /**
     * Third link, with pendingOp 11; its ack sets syncFinished and syncNotifyOn and may call
     * requestSync. Returns true without writing when sync notifications are already on.
     */
    private boolean enableSyncNotification() {
        if (gatt == null) {
            return false;
        }
        if (syncNotifyOn) {
            return true;
        }

        BluetoothGattService sv = gatt.getService(BleUuids.serviceUuid);

        if (sv == null) {
            return false;
        }

        BluetoothGattCharacteristic sender = sv.getCharacteristic(BleUuids.syncCharacteristicUuid);
        if (sender == null) {
            return false;
        }

        if (DebugLog.enabled) Log.i("", "setSyncNotification() - true");
        pendingOp = 11;
        gatt.setCharacteristicNotification(sender, true);
        BluetoothGattDescriptor desc = sender.getDescriptor(BleUuids.clientConfigDescriptorUuid);
        if (desc == null) {
            return false;
        }
        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(desc);
    }

    /**
     * Refuses during OTA. Each call makes at most one GATT request. If a notification is still
     * off, it only enables it, and the descriptor chain later calls requestSync. Otherwise it
     * writes the start command. True means the request was queued, not that the device answered.
     */
    public final boolean requestSync() {
        if (gatt == null || otaState != 0) {
            return false;
        }

        if (!realtimeNotifyOn) {
            return enableRealtimeNotification();
        }

        if (!syncNotifyOn) {
            return enableSyncNotification();
        }

        BluetoothGattService sv = gatt.getService(BleUuids.serviceUuid);

        if (sv == null) {
            return false;
        }
        BluetoothGattCharacteristic sender = sv.getCharacteristic(BleUuids.writeCharacteristicUuid);
        if (sender == null) {
            return false;
        }
        if (DebugLog.enabled) Log.i("", "requestSync()");
        // pendingOp 122 lets the write ack set realtimeDone, which realtimePoller waits for.
        // pendingOp 121 has no case in onCharacteristicWrite.
        if (legacyFirmware) {
            sender.setValue(new byte[]{-12, 0});
            pendingOp = 122;
        } else {
            sender.setValue(new byte[]{});
            pendingOp = 121;
        }

        // Marks that a sync was requested, so the sync-descriptor ack does not start a second one.
        connectPending = true;

        return gatt.writeCharacteristic(sender);
    }

    /**
     * Stops the three step-sync pollers and clears their flags and counters. It runs on the 1223
     * ack and on every connection change.
     */
    private void resetRealtimeState() {
        realtimeHandler.removeCallbacks(realtimePoller);
        syncHandler.removeCallbacks(syncPoller);
        batteryHandler.removeCallbacks(batteryPoller);
        realtimeDone = false;
        phase1Done = false;
        phase2Done = false;
        phase3Done = false;
        historyActive = false;
        historyCount = 0;
    }

    /**
     * Stops the pollers of the 131 to 134 sequence and clears their flags. It runs on the 134 ack
     * and on every connection change.
     */
    private void resetBloodState() {
        bloodHandler.removeCallbacks(bloodPoller);
        hrHandler.removeCallbacks(hrPoller);
        bpHandler.removeCallbacks(bpPoller);
        hrSyncDone = false;
        bpSyncDone = false;
        bloodOxyDone = false;
        bloodOxyFlag = false;
        bloodOxyActive = false;
        bloodOxyCount = 0;
    }

    /**
     * Writes value to the given characteristic. When BluetoothGatt refuses the write, for example
     * while another operation is in flight, the request is stored in pendingWrites, and
     * onCharacteristicWrite retries it once pendingOp is zero. Returns true in both cases; false
     * only without a connection, during OTA, or when the service or characteristic is missing.
     */
    public final boolean writeOrQueue(BluetoothGatt gatt, UUID serviceUuid, UUID charUuid, byte[] value) {
        if (gatt == null || otaState != 0) {
            return false;
        }
        BluetoothGattService sv = gatt.getService(serviceUuid);
        if (sv == null) {
            return false;
        }
        BluetoothGattCharacteristic sender = sv.getCharacteristic(charUuid);
        if (sender == null) {
            return false;
        }
        sender.setValue(value);
        if (!gatt.writeCharacteristic(sender)) {
            HashMap<String, Object> dict = new HashMap();
            dict.put("service", serviceUuid);
            dict.put("characteristic", charUuid);
            dict.put("value", value);
            this.pendingWrites.add(dict);
        }
        return true;
    }

    /**
     * On success, pendingOp 3 makes the write ack call setBatteryNotification(true). This is how a
     * battery read leads into the notification chain.
     */
    public final boolean setVibrate(boolean enable) {
        if (DebugLog.enabled) Log.i("", "setVibrate() - " + enable);
        boolean res = writeOrQueue(this.gatt, BleUuids.serviceUuid, BleUuids.writeCharacteristicUuid, new byte[]{});
        if (res) {
            pendingOp = 3;
        }
        return res;
    }

    /**
     * Builds one chunk per list entry, each with the name in a 16-byte field, and sends the first
     * with pendingOp 51. onCharacteristicWrite and alarmPoller send the rest. It returns false at
     * once while another operation is pending. True only means the first write was queued; the
     * final outcome comes through doVastAlarmNameSet.
     */
    public final boolean setVastAlarmName(ArrayList<HashMap<String, Object>> dataList) {
        if (pendingOp != 0) {
            return false;
        }
        clearAlarmQueue();
        if (gatt == null) {
            return false;
        }
        BluetoothGattService sv = gatt.getService(BleUuids.serviceUuid);
        if (sv == null) {
            return false;
        }
        BluetoothGattCharacteristic sender = sv.getCharacteristic(BleUuids.writeCharacteristicUuid);
        if (sender == null) {
            return false;
        }

        // Each entry must hold an Integer under vast_alarm_number and a String under
        // vast_alarm_name.
        for (int i = 0; i < dataList.size(); ++i) {
            byte[] preByte = new byte[]{};
            byte[] postByte = new byte[]{};
            int number = (Integer) dataList.get(i).get("vast_alarm_number");
            String name = (String) dataList.get(i).get("vast_alarm_name");
            byte[] nameArray = new byte[16];
            // An empty name keeps 16 zero bytes. Otherwise the name is encoded with Java's Unicode
            // charset, which writes a two-byte byte-order mark and then 2 bytes per character.
            // After swapPairs the first two bytes are dropped and the rest is zero-padded to 16. A
            // name longer than the field is kept whole and makes the chunk longer.
            if (name.length() != 0) {
                try {
                    byte[] utf16StringBytes = name.getBytes("Unicode");
                    byte[] swapped = ByteUtils.swapPairs(utf16StringBytes);
                    byte[] nameData = Arrays.copyOfRange(swapped, 2, swapped.length);
                    if (nameData.length < 16) {
                        nameArray = ByteUtils.concat(nameData, new byte[16 - nameData.length]);
                    } else {
                        nameArray = nameData;
                    }
                } catch (UnsupportedEncodingException e) {
                    if (DebugLog.enabled)
                        Log.i("", "setSingleVastAlarmName() - cannot parsing String \"name\" to Unicode.");
                    return false;
                }
            }
            byte[] retByte = ByteUtils.concat(ByteUtils.concat(preByte, postByte), nameArray);
            sender.setValue(retByte);
            alarmNameChunks.add(retByte);
        }
        boolean nameResult = false;
        // pendingOp is checked again after the build; an empty list returns false without writing.
        if (pendingOp == 0) {
            if (alarmNameChunks.size() == 0) {
                clearAlarmQueue();
                return nameResult;
            } else {
                alarmNameCount = alarmNameChunks.size();
                pendingOp = 51;
                if (!writeToCharacteristic(BleUuids.writeCharacteristicUuid, alarmNameChunks.get(0))) {
                    pendingOp = 0;
                    clearAlarmQueue();
                    return false;
                }
                return true;
            }
        } else {
            clearAlarmQueue();
            return nameResult;
        }
    }

    /**
     * On success pendingOp is 14, and its ack resets it to zero. The sync end paths also call this
     * while syncFinished is still false.
     */
    public final boolean setTime() {
        if (DebugLog.enabled) Log.i("", "setTime() - " + System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        byte[] b = new byte[]{};
        byte[] data = b;
        boolean res = writeOrQueue(this.gatt, BleUuids.serviceUuid, BleUuids.writeCharacteristicUuid, data);
        if (res) {
            pendingOp = 14;
        }
        return res;
    }

    /**
     * Chooses how an incoming call is sent. An empty value goes out when hasValidDeviceName fails.
     * Chunked text via sendContactName is used when isVersionSupported accepts firmwareVersion,
     * and the single-write sendCallerName otherwise.
     */
    public final boolean setIncomingOn(String phoneNumber, int incoming) {
        if (this.gatt == null) {
            return false;
        }
        if (DebugLog.enabled) Log.i("", "setIncomingOn()");
        if (!hasValidDeviceName()) {
            return sendEmptyValue(this.gatt);
        }
        if (isVersionSupported(firmwareVersion)) {
            return sendContactName(phoneNumber, incoming);
        }
        return sendCallerName(this.gatt, phoneNumber, incoming);
    }

    /**
     * Splits data into 20-byte packets, each pre-filled with 0xFF. The first four bytes are -15
     * (241 unsigned), 5, the packet count and the packet index, followed by 16 payload bytes. The
     * first packet goes out with pendingOp 53; onCharacteristicWrite and medicinePoller send the
     * rest and report through doMedicineSet.
     */
    public final boolean setMedicineRemind(byte[] data) {
        if (this.gatt == null) {
            return false;
        }
        if (DebugLog.enabled) Log.i("", "setMedicineRemind");
        BluetoothGattService sv = this.gatt.getService(BleUuids.serviceUuid);
        if (sv == null) {
            return false;
        }
        BluetoothGattCharacteristic sender = sv.getCharacteristic(BleUuids.writeCharacteristicUuid);
        if (sender == null) {
            return false;
        }
        // Always one packet more than the whole 16-byte blocks: 20 bytes give 2 packets (16 and 4
        // payload bytes), and 32 bytes give 3, the last one all 0xFF. The count is cast to a byte,
        // so 2032 bytes give 128, which wraps to -128; then no packet is built and the call
        // returns false.
        byte totalPackage = (byte) ((data.length / 16) + 1);
        byte currentPackage = 0;
        int offset;
        for (int i = 0; i < totalPackage; ++i) {
            byte[] dataChunk = new byte[20];
            for (int j = 0; j < 20; ++j) {
                dataChunk[j] = (byte) -1;
            }
            offset = 0;
            dataChunk[offset + 0] = -15;
            dataChunk[offset + 1] = 5;
            dataChunk[offset + 2] = totalPackage;
            dataChunk[offset + 3] = currentPackage;

            // For the last packet, offset plus 16 passes the end, so only the remaining bytes are
            // copied. When data.length is a multiple of 16, that remainder is zero.
            if (((offset = i * 16) + 16) > data.length) {
                System.arraycopy(data, offset, dataChunk, 4, data.length - offset);
            } else {
                System.arraycopy(data, offset, dataChunk, 4, 16);
            }

            this.medicineChunks.add(dataChunk);
            ++currentPackage;
        }

        // medicineChunks is not emptied before packets are added, so it holds only the new packets
        // when the previous transfer ended through clearMedicineQueue.
        if (pendingOp == 0) {
            if (medicineChunks.size() == 0) {
                clearMedicineQueue();
                return false;
            } else {
                medicineChunkCount = medicineChunks.size();
                pendingOp = 53;
                // medicineSending must be true before the first ack arrives, or medicinePoller
                // would count each post as a retry.
                medicineSending = true;
                if (!writeToCharacteristic(BleUuids.writeCharacteristicUuid, medicineChunks.get(0))) {
                    pendingOp = 0;
                    clearMedicineQueue();
                    return false;
                }
                return true;
            }
        } else {
            clearMedicineQueue();
            return false;
        }
    }

    /**
     * Writes an empty value to the command characteristic without touching pendingOp. Both caller
     * senders use it as their fallback.
     */
    private static boolean sendEmptyValue(BluetoothGatt gatt) {
        if (gatt == null) {
            return false;
        }

        BluetoothGattService sv = gatt.getService(BleUuids.serviceUuid);
        if (sv == null) {
            return false;
        }
        BluetoothGattCharacteristic sender = sv.getCharacteristic(BleUuids.writeCharacteristicUuid);
        if (sender == null) {
            return false;
        }

        sender.setValue(new byte[]{});
        return gatt.writeCharacteristic(sender);
    }

    /**
     * Single-write caller notice for firmware that isVersionSupported rejects. Unless incoming is
     * 1, the phone number's bytes in the platform default charset are sent. With 1, the contacts
     * are searched, and a matching contact's name replaces those bytes if it passes the character
     * filter below. Lookup exceptions fall back to sendEmptyValue.
     */
    private boolean sendCallerName(BluetoothGatt gatt, String phoneNumber, int incoming) {
        if (phoneNumber == null) {
            return false;
        }
        byte[] packageType = new byte[]{};
        byte[] packageFlags = new byte[]{};
        byte[] nameType = new byte[]{};
        byte[] byteNameArray = phoneNumber.getBytes();
        if (incoming == 1) {
            try {
                final ContentResolver cr = this.mContext.getContentResolver();
                // Reads every phone entry and compares its number, with spaces removed, to
                // phoneNumber exactly; the first match ends the search. Without the contacts read
                // permission, SecurityException leads to the empty-value fallback.
                final Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        for (int i = 0; i < cursor.getCount(); ++i) {
                            final String contactName = cursor.getString(cursor.getColumnIndex("display_name"));
                            final String phoneNum = cursor.getString(cursor.getColumnIndex("data1")).replace(" ", "");
                            String cleanedName = contactName.trim();
                            if (phoneNumber.equals(phoneNum)) {
                                List byteArrayList = new ArrayList();
                                byte[] contactNameBytes;
                                try {
                                    contactNameBytes = cleanedName.getBytes("");
                                } catch (UnsupportedEncodingException e) {
                                    cursor.close();
                                    return sendEmptyValue(this.gatt);
                                }
                                boolean loop = true;
                                int byteIndex = 0;
                                // the name is used only if every two-byte character lies in 0xB0A1-0xF7FE
                                for (int k = 0; k < contactNameBytes.length; ++k) {
                                    byte highBit = (byte) (contactNameBytes[k] >> 7 & 1);
                                    if (highBit == 1) {
                                        if ((byte) (contactNameBytes[++k] >> 7 & 1) == 1) {
                                            byte[] byteCheckArray = Arrays.copyOfRange(contactNameBytes, k - 1, k + 1);
                                            int tempCheckInt = (byteCheckArray[1] & 0xff) + ((byteCheckArray[0] & 0xff) << 8);
                                            if (tempCheckInt >= 45217 && tempCheckInt <= 63486) {
                                                // An accepted two-byte character adds 2 while
                                                // byteIndex is at most 15, and a single byte adds 1
                                                // while it is at most 16, so the kept name is at
                                                // most 17 bytes. Later characters are still checked
                                                // but no longer kept.
                                                if (byteIndex <= 15) {
                                                    byteIndex += 2;
                                                    byteArrayList.add(contactNameBytes[k - 1]);
                                                    byteArrayList.add(contactNameBytes[k]);
                                                }
                                            } else {
                                                // One rejected character discards the collected
                                                // bytes, and the phone number stays the payload.
                                                byteArrayList.clear();
                                                byteIndex = 0;
                                                loop = false;
                                                break;
                                            }
                                        } else {
                                            byteArrayList.clear();
                                            byteIndex = 0;
                                            loop = false;
                                            break;
                                        }
                                    } else {
                                        if (byteIndex <= 16) {
                                            ++byteIndex;
                                            byteArrayList.add(contactNameBytes[k]);
                                        }
                                    }
                                }

                                if (loop) {
                                    byteNameArray = new byte[byteIndex];
                                    for (int k = 0; k < byteIndex; ++k) {
                                        byteNameArray[k] = (Byte) byteArrayList.get(k);
                                    }
                                    nameType = new byte[]{};
                                }
                                break;
                            } else {
                                cursor.moveToNext();
                            }
                        }
                    }
                    cursor.close();
                }
            } catch (NullPointerException e) {
                return sendEmptyValue(this.gatt);
            } catch (SecurityException e) {
                return sendEmptyValue(this.gatt);
            } catch (IllegalStateException e) {
                return sendEmptyValue(this.gatt);
            }

        }
        byte[] retByte = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(packageType, packageFlags), nameType), byteNameArray);

        if (gatt == null) {
            return false;
        }
        BluetoothGattService sv = gatt.getService(BleUuids.serviceUuid);
        if (sv == null) {
            return false;
        }
        BluetoothGattCharacteristic sender = sv.getCharacteristic(BleUuids.writeCharacteristicUuid);
        if (sender == null) {
            return false;
        }

        sender.setValue(retByte);
        return gatt.writeCharacteristic(sender);
    }

    /**
     * Chunked caller notice for firmware that isVersionSupported accepts. It uses the trimmed name
     * of the contact whose number matches exactly with spaces removed, unless that name is empty.
     * When incoming is 0 it uses the number itself. The text is cut into 8-character parts, each
     * sent as a chunk with a running sequence byte and a 16-byte UTF-16 field. The first chunk
     * goes out with pendingOp 41, and onCharacteristicWrite sends the rest.
     */
    private boolean sendContactName(String phoneNumber, int incoming) {
        // cut phoneNumber
        int phoneNumberLength = phoneNumber.length();
        int cutEncodeNum = 0;
        int encodeNum;

        // Only the number is cut to 48 characters. A contact name used instead keeps its full
        // length and can need more than six chunks.
        if (phoneNumberLength > 48) {
            phoneNumber = phoneNumber.substring(0, 48);
            phoneNumberLength = phoneNumber.length();
        }

        // Drops chunks of any earlier text before the new ones are built.
        clearChunkQueue();

        byte[] packageType = new byte[]{};
        byte[] packageWithNumberArray = new byte[]{};
        byte[] contactNumberArray = new byte[]{};
        byte[] sn = new byte[1];

        if (phoneNumber.equals(""))
            return false;
        try {
            final ContentResolver cr = this.mContext.getContentResolver();
            final Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            String name = phoneNumber;
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); ++i) {
                    final String contactName = cursor.getString(cursor.getColumnIndex("display_name"));
                    final String phoneNum = cursor.getString(cursor.getColumnIndex("data1")).replace(" ", "");
                    String cleanedName = contactName.trim();
                    if (phoneNumber.equals(phoneNum)) {
                        if (!cleanedName.equals("")) {
                            name = cleanedName;
                        }
                        break;
                    } else {
                        cursor.moveToNext();
                    }
                }

            }
            if (cursor != null) {
                cursor.close();
            }

            if (incoming == 0) {
                name = phoneNumber;
            }

            contactNumberArray[0] = (byte) name.length();
            encodeNum = name.length();

            // Parts of 8 characters: a 20-character text gives parts 0-8, 8-16 and 16-20 (20 % 8 =
            // 4 added to j), with sequence bytes 0, 1 and 2.
            for (int j = 0; j < encodeNum; j = cutEncodeNum) {
                String tempStr;
                cutEncodeNum = j + 8;
                if (cutEncodeNum > encodeNum) {
                    tempStr = name.substring(j, encodeNum % 8 + j);
                } else {
                    tempStr = name.substring(j, cutEncodeNum);
                }

                try {
                    byte[] utf16StringBytes = tempStr.getBytes("Unicode");
                    byte[] swapped = ByteUtils.swapPairs(utf16StringBytes);
                    byte[] nameData = Arrays.copyOfRange(swapped, 2, swapped.length);

                    byte[] nameArray = new byte[16];
                    if (nameData.length < 16) {
                        nameArray = ByteUtils.concat(nameData, new byte[16 - nameData.length]);
                    } else {
                        nameArray = nameData;
                    }

                    byte[] retByte = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(packageType, packageWithNumberArray), contactNumberArray), sn), nameArray);
                    outgoingChunks.add(retByte);
                    sn[0] += 1;


                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return false;
                }

            }

            // The transfer starts only when no other operation is pending; otherwise the built
            // chunks are discarded and false is returned.
            if (pendingOp == 0) {
                pendingOp = 41;
                outgoingChunkCount = outgoingChunks.size();
                outgoingChunkIndex = 0;
                if (!writeToCharacteristic(BleUuids.writeCharacteristicUuid, outgoingChunks.get(0))) {
                    pendingOp = 0;
                    clearChunkQueue();
                    return false;
                }
                return true;
            } else {
                clearChunkQueue();
                return false;
            }
        } catch (SecurityException e) {
            // Without contacts permission, the same chunks are built from the phone number alone.
            e.printStackTrace();

            contactNumberArray[0] = (byte) phoneNumber.length();
            encodeNum = phoneNumber.length();


            for (int j = 0; j < encodeNum; j = cutEncodeNum) {

                String tempStr;
                cutEncodeNum = j + 8;
                if (cutEncodeNum > encodeNum) {
                    tempStr = phoneNumber.substring(j, encodeNum % 8 + j);
                } else {
                    tempStr = phoneNumber.substring(j, cutEncodeNum);
                }
                try {
                    byte[] utf16StringBytes = tempStr.getBytes("Unicode");
                    byte[] swapped = ByteUtils.swapPairs(utf16StringBytes);
                    byte[] nameData = Arrays.copyOfRange(swapped, 2, swapped.length);

                    byte[] nameArray = new byte[16];
                    if (nameData.length < 16) {
                        nameArray = ByteUtils.concat(nameData, new byte[16 - nameData.length]);
                    } else {
                        nameArray = nameData;
                    }

                    byte[] retByte = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(packageType, packageWithNumberArray), contactNumberArray), sn), nameArray);
                    outgoingChunks.add(retByte);
                    sn[0] += 1;

                } catch (UnsupportedEncodingException e2) {
                    e2.printStackTrace();
                    return false;
                }

            }

            if (pendingOp == 0) {
                pendingOp = 41;
                outgoingChunkCount = outgoingChunks.size();
                outgoingChunkIndex = 0;
                if (!writeToCharacteristic(BleUuids.writeCharacteristicUuid, outgoingChunks.get(0))) {
                    pendingOp = 0;
                    clearChunkQueue();
                    return false;
                }
                return true;
            } else {
                clearChunkQueue();
                return false;
            }

        } catch (NullPointerException e) {
            // A NullPointerException during the lookup, for example from a row whose number is
            // null, leads to chunks built from the phone number, as in the permission case.
            e.printStackTrace();

            contactNumberArray[0] = (byte) phoneNumber.length();
            encodeNum = phoneNumber.length();

            for (int i = 0; i < encodeNum; i = cutEncodeNum) {

                String tempStr;
                cutEncodeNum = i + 8;
                if (cutEncodeNum > encodeNum) {
                    tempStr = phoneNumber.substring(i, encodeNum % 8 + i);
                } else {
                    tempStr = phoneNumber.substring(i, cutEncodeNum);
                }
                try {
                    byte[] utf16StringBytes = tempStr.getBytes("Unicode");
                    byte[] swapped = ByteUtils.swapPairs(utf16StringBytes);
                    byte[] nameData = Arrays.copyOfRange(swapped, 2, swapped.length);

                    byte[] nameArray = new byte[16];
                    if (nameData.length < 16) {
                        nameArray = ByteUtils.concat(nameData, new byte[16 - nameData.length]);
                    } else {
                        nameArray = nameData;
                    }

                    byte[] retByte = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(packageType, packageWithNumberArray), contactNumberArray), sn), nameArray);
                    outgoingChunks.add(retByte);
                    sn[0] += 1;
                } catch (UnsupportedEncodingException e2) {
                    e2.printStackTrace();
                    return false;
                }
            }
            if (pendingOp == 0) {
                pendingOp = 41;
                outgoingChunkCount = outgoingChunks.size();
                outgoingChunkIndex = 0;
                if (!writeToCharacteristic(BleUuids.writeCharacteristicUuid, outgoingChunks.get(0))) {
                    pendingOp = 0;
                    clearChunkQueue();
                    return false;
                }
                return true;
            } else {
                clearChunkQueue();
                return false;
            }
        }

    }

    /**
     * Sends a text of at most 48 characters as 8-character chunks: header arrays, a sequence byte
     * starting at 0, then a 16-byte field. The first chunk goes out with pendingOp 41, and each
     * write ack sends the next. The chunk queue is cleared before pendingOp is checked.
     */
    public final boolean sendNotifyPush(int type, String str) {
        int textLength = str.length();
        if (textLength > 48) {
            str = str.substring(0, 48);
            textLength = str.length();
        }
        clearChunkQueue();
        byte[] packageType = new byte[]{};
        byte[] packageFlags = new byte[]{};
        byte[] contentType = new byte[]{};
        byte[] singleByte = new byte[1];
        int i = 0;
        while (i < textLength) {
            int fromIndex = i;
            String part;
            // i is always a multiple of 8, so textLength % 8 is the length of the short last part:
            // 20 characters give parts of 8, 8 and 4.
            if ((i + 8) > textLength) {
                part = str.substring(fromIndex, (fromIndex + (textLength % 8)));
            } else {
                part = str.substring(fromIndex, (fromIndex + 8));
            }
            byte[] textBytes;
            try {
                byte[] swapped = ByteUtils.swapPairs(part.getBytes("Unicode"));
                byte[] textData = Arrays.copyOfRange(swapped, 2, swapped.length);
                // An 8-character part encodes to 18 bytes, the 2-byte mark plus 2 per character,
                // before the first two bytes are dropped. Shorter parts are zero-padded to 16.
                if (textData.length < 16) {
                    textBytes = ByteUtils.concat(textData, new byte[(16 - textData.length)]);
                } else {
                    textBytes = textData;
                }
                byte[] chunk = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(packageType, packageFlags), contentType), singleByte), textBytes);
                outgoingChunks.add(chunk);
                singleByte[0] = (byte) (singleByte[0] + 1);
                i += 8;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }
        }
        // An empty text builds no chunk and returns false, as does any pending operation.
        if (pendingOp != 0 || outgoingChunks.size() == 0) {
            clearChunkQueue();
            return false;
        }
        pendingOp = 41;
        outgoingChunkCount = outgoingChunks.size();
        outgoingChunkIndex = 0;

        Log.i("UUID", "notifyPush");

        if (!writeToCharacteristic(BleUuids.writeCharacteristicUuid, outgoingChunks.get(0))) {
            pendingOp = 0;
            clearChunkQueue();
            return false;
        }
        return true;
    }

    /**
     * Leaves pendingOp unchanged; callers reset it themselves.
     */
    public final void clearChunkQueue() {
        this.outgoingChunks.clear();
        this.outgoingChunkCount = 0;
        this.outgoingChunkIndex = 0;
    }

    /**
     * Also cancels a posted alarmPoller, so a cleared transfer reports nothing later. pendingOp is
     * left to the caller.
     */
    public final void clearAlarmQueue() {
        alarmHandler.removeCallbacks(alarmPoller);
        alarmNameChunks.clear();
        alarmNameCount = 0;
        alarmNameIndex = 0;
        alarmAckReceived = false;
        alarmNameRetries = 0;
    }

    /**
     * Also cancels a posted medicinePoller and ends the transfer flag; pendingOp is left to the
     * caller.
     */
    private void clearMedicineQueue() {
        medicineHandler.removeCallbacks(medicinePoller);
        medicineChunks.clear();
        medicineChunkIndex = 0;
        medicineChunkCount = 0;
        medicineAckCount = 0;
        medicineSending = false;
    }

    /**
     * Returns prefix[0] followed by all of bytes. prefix must hold at least one byte, and only the
     * first is used.
     */
    public static byte[] prependByte(byte[] prefix, byte[] bytes) {
        byte[] completeBytes = new byte[(bytes.length + 1)];
        System.arraycopy(prefix, 0, completeBytes, 0, 1);
        System.arraycopy(bytes, 0, completeBytes, 1, bytes.length);
        return completeBytes;
    }

    /**
     * Each poller is posted through its own Handler, and all of them use the Looper of the thread
     * that built this object.
     */
    private Handler medicineHandler;
    private Handler alarmHandler;
    private Handler bloodHandler;
    private Handler bpHandler;
    private Handler hrHandler;
    private Handler batteryHandler;
    private Handler syncHandler;
    private Handler realtimeHandler;
    public Handler scanHandler;
    public Handler timeoutHandler;

    private Runnable realtimePoller;
    private Runnable syncPoller;
    private Runnable batteryPoller;
    private Runnable bloodPoller;
    private Runnable hrPoller;
    private Runnable bpPoller;
    private Runnable alarmPoller;
    public Runnable scanRunnable;
    public Runnable timeoutRunnable;
    private Runnable medicinePoller;

    /**
     * Set by the sync-descriptor ack and cleared on every connection change. While it is true,
     * read and descriptor acks reset pendingOp to zero first, and write acks do the same except
     * for the multi-step codes. The sync end paths also skip setTime.
     */
    private boolean syncFinished;
    private boolean batteryNotifyOn;
    /**
     * True from the moment scanRunnable starts a scan until the scan stops. While true, onLeScan
     * looks for scanTarget; while false, it reports devices to the callback.
     */
    public boolean scanning;
    public String scanTarget;
    public boolean isReconnecting;
    public String reconnectAddress;
    public Handler reconnectHandler;
    public Runnable reconnectRunnable;

    private boolean realtimeDone;
    private boolean historyActive;
    /**
     * Chunks of the current text transfer, the index of the chunk last written, and the total.
     * Case 41 in onCharacteristicWrite advances the index once per ack.
     */
    private ArrayList<byte[]> outgoingChunks;
    private int outgoingChunkCount;
    private int outgoingChunkIndex;

    /**
     * If pendingText is non-null when a text transfer ends, onCharacteristicWrite sends it with
     * sendNotifyPush and then clears it.
     */
    private int pendingTextOp;
    private String pendingText;

    /**
     * Alarm chunks, their count and the index of the chunk last written. alarmNameRetries counts
     * unanswered 10 ms polls over the whole transfer.
     */
    public ArrayList<byte[]> alarmNameChunks;
    public int alarmNameCount;
    private int alarmNameIndex;
    private int alarmNameRetries;

    private ArrayList<byte[]> medicineChunks;
    private int medicineChunkCount;
    private int medicineChunkIndex;
    /**
     * medicineSending marks a running medicine transfer; clearMedicineQueue resets it and
     * medicineAckCount.
     */
    private boolean medicineSending;
    private int medicineAckCount;


    /**
     * Writes that BluetoothGatt refused in writeOrQueue, each a map with service, characteristic
     * and value keys. One is retried per write ack while pendingOp is zero.
     */
    private ArrayList<HashMap<String, Object>> pendingWrites;


    /**
     * Writes one OTA block and sets otaState to 2, which stops command writes and makes the write
     * ack report doOTAProcess. Returns false without a connection, the OTA service or its
     * characteristic.
     */
    public final boolean processOta(byte[] data) {
        BluetoothGattCharacteristic characteristic = null;
        try {
            if (this.gatt == null) {
                return false;
            }

            BluetoothGattService sv = this.gatt.getService(BleUuids.otaServiceUuid);
            if (sv == null) {
                return false;
            }
            characteristic = sv.getCharacteristic(BleUuids.otaCharacteristicUuid);

            if (characteristic == null) {
                return false;
            }
            if (DebugLog.enabled) Log.i("", "processOTA()");
            characteristic.setValue(data);
            this.otaState = 2;
            return this.gatt.writeCharacteristic(characteristic);
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Sets pendingOp 1 and issues the read 50 ms later on the main looper, so true only means the
     * read was scheduled. The result arrives in onCharacteristicRead, and the delayed runnable
     * uses the gatt field as it is at that moment.
     */
    public final boolean readFirmwareVersion() {
        if (this.gatt == null) {
            return false;
        }

        final BluetoothGattService sv = this.gatt.getService(BleUuids.serviceUuid);
        if (sv == null) {
            return false;
        }

        final BluetoothGattCharacteristic reader = sv.getCharacteristic(BleUuids.firmwareCharacteristicUuid);
        if (reader == null) {
            return false;
        }

        if (DebugLog.enabled) Log.i("", "readFirmwareVersion()");

        pendingOp = 1;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public final void run() {
                gatt.readCharacteristic(reader);
            }
        }, 50);
        return true;
    }

    /**
     * pendingOp 2 makes onCharacteristicRead follow the battery result with setVibrate, unless
     * syncFinished has already reset it to zero.
     */
    public final boolean readBatteryLevel() {
        if (this.gatt == null) {
            return false;
        }

        BluetoothGattService sv = this.gatt.getService(BleUuids.serviceUuid);
        if (sv == null) {
            return false;
        }
        BluetoothGattCharacteristic reader = sv.getCharacteristic(BleUuids.batteryCharacteristicUuid);
        if (reader == null) {
            return false;
        }
        if (DebugLog.enabled) Log.i("", "readBatteryLevel()");
        pendingOp = 2;
        return this.gatt.readCharacteristic(reader);
    }

    /**
     * Unlike writeOrQueue, it neither checks otaState nor stores a refused write. The chunk
     * senders use its false result to abort their transfer.
     */
    public final boolean writeToCharacteristic(UUID charUuid, byte[] data) {
        if (this.gatt == null) return false;
        BluetoothGattService sv = this.gatt.getService(BleUuids.serviceUuid);
        if (sv == null) return false;
        BluetoothGattCharacteristic sender = sv.getCharacteristic(charUuid);
        if (sender == null) return false;
        sender.setValue(data);
        return this.gatt.writeCharacteristic(sender);
    }

    /**
     * Runs for every state change. Scan, sync, text-chunk and alarm state and the notification
     * flags are reset first, so after a new connection the notifications must be enabled again.
     */
    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (DebugLog.enabled)
            Log.i("", "onConnectionStateChanged() - status = " + status + ", newState = " + newState);

        scanning = false;
        scanTarget = "";
        scanHandler.removeCallbacks(scanRunnable);
        timeoutHandler.removeCallbacks(timeoutRunnable);
        stopScan();
        syncFinished = false;
        pendingOp = 0;
        otaState = 0;
        deviceAddress = "";
        firmwareVersion = "";
        legacyFirmware = true;
        featureBit0 = false;
        featureBit1 = false;
        hrBpSupported = false;
        syncStartMillis = 0;
        bloodStartTime = 0;
        realtimeNotifyOn = false;
        syncNotifyOn = false;
        batteryNotifyOn = false;
        resetRealtimeState();
        resetBloodState();
        clearChunkQueue();
        clearAlarmQueue();

        // Only GATT_SUCCESS together with STATE_CONNECTED counts as connected; any other status or
        // state is handled as a disconnect.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            isReconnecting = false;
            connectionState = BluetoothProfile.STATE_CONNECTED;
            this.callback.doConnectionStateChanged(BluetoothProfile.STATE_CONNECTED);
            // Waits 1.5 seconds on the callback thread, then starts discovery on the gatt passed
            // to this callback.
            SystemClock.sleep(1500L);
            gatt.discoverServices();
        } else {
            connectionState = BluetoothProfile.STATE_DISCONNECTED;
            this.callback.doConnectionStateChanged(BluetoothProfile.STATE_DISCONNECTED);
            // Closes and drops the stored connection, so the next connect opens a new one.
            if (this.gatt != null) {
                this.gatt.close();
                this.gatt = null;
            }
        }
    }

    /**
     * On success, stores the device address, derives serviceMode, checks for the custom service
     * and reports both. It then waits 1.5 seconds and starts the firmware read that begins the
     * setup chain.
     */
    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (DebugLog.enabled) Log.i("", "onServicesDiscovered() - status = " + status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            deviceAddress = gatt.getDevice().getAddress();
            final List<BluetoothGattService> gattServices = gatt.getServices();
            if (DebugLog.enabled) {
                for (int i = 0; i < gattServices.size(); ++i) {
                    Log.i("", "Found service: " + gattServices.get(i).getUuid().toString());
                }
            }

            // The first service that matches the OTA or mxd UUID decides the mode, and each
            // non-matching service before it writes 0. For example, [custom, mxd, OTA] gives 2, a
            // list with neither gives 0, and an empty list keeps the previous serviceMode.
            for (int i = 0; i < gattServices.size(); ++i) {
                final UUID uuid = gattServices.get(i).getUuid();

                if (uuid.toString().equals(BleUuids.otaServiceUuid.toString())) {
                    serviceMode = 1;
                    break;
                }

                if (uuid.toString().equals(BleUuids.mxdServiceUuid.toString())) {
                    serviceMode = 2;
                    break;
                }
                serviceMode = 0;
            }

            boolean existCustom = false;
            for (int i = 0; i < gattServices.size(); ++i) {
                if (gattServices.get(i).getUuid().toString().equals(BleUuids.customServiceUuid.toString())) {
                    existCustom = true;
                    break;
                }
            }

            this.callback.doServicesDiscovered(status, existCustom, serviceMode);
            SystemClock.sleep(1500L);
            readFirmwareVersion();
        } else {
            this.callback.doServicesDiscovered(status, false, this.serviceMode);
        }
    }

    /**
     * Handles the firmware and battery reads. Firmware bytes 12, 13, 14 and 11 give the four
     * version parts in that order, joined by dots.
     */
    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (DebugLog.enabled)
            Log.i("", "onCharacteristicRead() - status = " + status + " UUID : " + characteristic.getUuid());

        // Once setup has finished, every read ack clears pendingOp, so a battery read no longer
        // leads on to setVibrate.
        if (syncFinished) {
            pendingOp = 0;
        }
        if (characteristic.getUuid().equals(BleUuids.firmwareCharacteristicUuid)) {
            try {
                final int lastPart = characteristic.getIntValue(FORMAT_UINT8, 11);
                final int firstPart = characteristic.getIntValue(FORMAT_UINT8, 12);
                final int secondPart = characteristic.getIntValue(FORMAT_UINT8, 13);
                final int thirdPart = characteristic.getIntValue(FORMAT_UINT8, 14);
                firmwareVersion = String.format("", firstPart) + "."
                        + String.format("", secondPart) + "."
                        + String.format("", thirdPart) + "."
                        + String.format("", lastPart);

                // Legacy when the version lacks four parts or its second part, read as hex,
                // exceeds 73: 0x4A = 74 is legacy, 0x49 = 73 is not. The boolean passed to
                // doFirmwareVersionRead is computed anew: true only for a four-part version whose
                // second part is at most 73.
                legacyFirmware = firmwareVersion.equals("")
                        || firmwareVersion.split("\\.").length != 4
                        || Integer.parseInt(firmwareVersion.split("\\.")[1], 16) > 73;
                featureBit0 = (byte) (characteristic.getIntValue(FORMAT_UINT8, 15) >> 0 & 1) != 0;
                featureBit1 = (byte) (characteristic.getIntValue(FORMAT_UINT8, 15) >> 1 & 1) != 0;
                hrBpSupported = (byte) (characteristic.getIntValue(FORMAT_UINT8, 15) >> 2 & 1) != 0;
                spo2Supported = (byte) (characteristic.getIntValue(FORMAT_UINT8, 15) >> 3 & 1) != 0;
            } catch (final NullPointerException e) {
                // A value too short for these offsets makes getIntValue return null. The unboxing
                // NullPointerException lands here and leaves the version empty.
                firmwareVersion = "";
            }
            if (DebugLog.enabled) Log.i("", "Firmware version - " + firmwareVersion);
            this.callback.doFirmwareVersionRead(firmwareVersion,
                    !firmwareVersion.equals("") && firmwareVersion.split("\\.").length == 4 && Integer.parseInt(firmwareVersion.split("\\.")[1], 16) <= 73,
                    hrBpSupported,
                    spo2Supported);
        }

        // Level is byte 0 and charge state byte 7; battery notifications are parsed the same way.
        if (characteristic.getUuid().equals(BleUuids.batteryCharacteristicUuid)) {
            int level = characteristic.getIntValue(FORMAT_UINT8, 0);
            int chargeState = characteristic.getIntValue(FORMAT_UINT8, 7);
            this.callback.doBatteryRead(level, chargeState);
            if (pendingOp == 2) {
                setVibrate(MSSDK.Device_Vibrate);
            }
        }
    }

    /**
     * Runs once per acknowledged write and advances the write-based sequences using the code
     * stored before each write. The switch acts only for the command characteristic, the
     * stored-write retry runs after any write, and the end reports OTA and packet-channel
     * progress.
     */
    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (DebugLog.enabled) {
            Log.i("", "onCharacteristicWrite() - status = " + status + " UUID : " + characteristic.getUuid());
        }

        // After setup, single-shot codes are cleared before the switch; for example, a vibrate ack
        // with code 3 no longer enables the notifications. The listed multi-step codes are kept so
        // their sequences continue.
        if (syncFinished) {
            if (pendingOp != 122 && pendingOp != 1221 && pendingOp != 1222 && pendingOp != 1223 && pendingOp != 131 && pendingOp != 132 && pendingOp != 133 && pendingOp != 134 && pendingOp != 41 && pendingOp != 51 && pendingOp != 52 && pendingOp != 53) {
                this.pendingOp = 0;
            }
        }
        if (characteristic.getUuid().equals(BleUuids.writeCharacteristicUuid)) {
            switch (pendingOp) {
                case 3:
                    this.setBatteryNotification(true);
                    break;
                case 14:
                    this.pendingOp = 0;
                    break;
                // The index is raised first. With 3 chunks, the acks raise it to 1 and 2, writing
                // those chunks, and the third makes it 3, equal to the count, which ends the
                // transfer.
                case 41:
                    if ((this.outgoingChunkIndex = this.outgoingChunkIndex + 1) != this.outgoingChunkCount) {
                        try {
                            if (!this.writeToCharacteristic(BleUuids.writeCharacteristicUuid, this.outgoingChunks.get(this.outgoingChunkIndex))) {
                                this.pendingOp = 0;
                                this.clearChunkQueue();
                            }
                        } catch (IndexOutOfBoundsException ex) {
                            this.pendingOp = 0;
                            this.clearChunkQueue();
                        }
                    } else {
                        this.pendingOp = 0;
                        this.clearChunkQueue();
                        // If a further text is stored, it starts at once, now that pendingOp is
                        // zero again.
                        final String pendingText = this.pendingText;
                        if (pendingText != null) {
                            this.sendNotifyPush(this.pendingTextOp, pendingText);
                            this.pendingText = null;
                        }
                    }
                    break;
                case 122:
                    this.realtimeDone = true;
                    break;
                // Posts alarmPoller only when the characteristic's value starts with 241, 3 and 28
                // (29 for case 52). alarmPoller then waits for the separate ack frame that sets
                // alarmAckReceived.
                case 51:
                    if (characteristic.getIntValue(FORMAT_UINT8, 0) == 241) {
                        final int ackType = characteristic.getIntValue(FORMAT_UINT8, 1);
                        final int ack = characteristic.getIntValue(FORMAT_UINT8, 2);
                        if (ackType == 3 && ack == 28) {
                            this.alarmHandler.postDelayed(this.alarmPoller, 10L);
                        }
                    }
                    break;
                case 52:
                    if (characteristic.getIntValue(FORMAT_UINT8, 0) == 241) {
                        final int ackType = characteristic.getIntValue(FORMAT_UINT8, 1);
                        final int ack = characteristic.getIntValue(FORMAT_UINT8, 2);
                        if (ackType == 3 && ack == 29) {
                            this.alarmHandler.postDelayed(this.alarmPoller, 10L);
                        }
                    }
                    break;
                // Medicine packets begin with -15 (241 unsigned) and 5, which is the pattern this
                // test checks before posting medicinePoller.
                case 53:
                    if (characteristic.getIntValue(FORMAT_UINT8, 0) == 241) {
                        final int ackType = characteristic.getIntValue(FORMAT_UINT8, 1);
                        final int ack = characteristic.getIntValue(FORMAT_UINT8, 2);
                        if (ackType == 5) {
                            this.medicineHandler.postDelayed(this.medicinePoller, 10L);
                        }
                        if (ack == 1) {
                            Log.i("Medicine Alarm", "success");
                        }
                    }
                    break;
                // Codes 131 to 133, 1221 and 1222 only raise the flag their poller waits for; the
                // poller then writes the next step.
                case 131:
                    this.hrSyncDone = true;
                    break;
                case 132:
                    this.bpSyncDone = true;
                    break;
                case 133:
                    this.bloodOxyDone = true;
                    break;
                // Ends the sequence started at the 1223 ack. The pollers stop, doHrBpSyncEnd
                // fires, and then either setTime runs (before setup has finished) or pendingOp
                // returns to zero.
                case 134:
                    resetBloodState();
                    this.callback.doHrBpSyncEnd();
                    if (!this.syncFinished) {
                        this.setTime();
                        break;
                    }
                    this.pendingOp = 0;
                    break;
                case 1221:
                    this.phase1Done = true;
                    break;
                case 1222:
                    this.phase2Done = true;
                    break;
                // Ends the step sync. With hrBpSupported it goes on with the 131 write, and
                // doHrBpSyncEnd waits for the 134 ack. Otherwise time is set or pendingOp cleared,
                // and doHrBpSyncEnd is reported at once.
                case 1223:
                    this.resetRealtimeState();
                    if (this.hrBpSupported) {
                        this.pendingOp = 131;
                        if (gatt != null && this.otaState == 0) {
                            final BluetoothGattService sv = gatt.getService(BleUuids.serviceUuid);
                            if (sv != null) {
                                final BluetoothGattCharacteristic sender = sv.getCharacteristic(BleUuids.writeCharacteristicUuid);
                                if (sender != null) {
                                    final byte[] value = {-12, 4};
                                    sender.setValue(value);
                                    gatt.writeCharacteristic(sender);
                                }
                            }
                        }
                        break;
                    }
                    if (!this.syncFinished) {
                        this.setTime();
                    } else {
                        this.pendingOp = 0;
                    }
                    this.callback.doHrBpSyncEnd();
                    break;
                default:
                    break;
            }
        }

        // Retries one stored write per ack, only while pendingOp is zero. If the retry is refused
        // again, writeOrQueue stores it at the end of the list.
        if (this.pendingOp == 0 && this.pendingWrites.size() != 0) {
            final HashMap<String, Object> dict = this.pendingWrites.get(0);
            this.writeOrQueue(this.gatt, (UUID) dict.get("service"), (UUID) dict.get("characteristic"), (byte[]) dict.get("value"));
            this.pendingWrites.remove(dict);
        }
        // On the OTA characteristic, otaState 1 reports start, 3 reports end, 2 falls through to
        // doOTAProcess, and any other state reports nothing.
        if (characteristic.getUuid().equals(BleUuids.otaCharacteristicUuid)) {
            if (this.otaState == 1) {
                this.callback.doOTAStart();
                return;
            }
            if (this.otaState != 2) {
                if (this.otaState == 3) {
                    this.callback.doOTAEnd();
                }
                return;
            }
        } else {
            // Writes on mxdNotifyCharacteristicUuid hand their value to the packet channel. Writes
            // on mxdWriteCharacteristicUuid are checked with verifyData: true reports the end,
            // false reports progress.
            if (characteristic.getUuid().equals(BleUuids.mxdNotifyCharacteristicUuid)) {
                final PacketChannel packetChannel = this.dataCallback;
                if (packetChannel != null) {
                    packetChannel.sendData(characteristic.getValue());
                }
                return;
            }
            if (!characteristic.getUuid().equals(BleUuids.mxdWriteCharacteristicUuid)) {
                return;
            }
            final PacketChannel packetChannel = this.dataCallback;
            if (packetChannel == null) {
                return;
            }
            if (packetChannel.verifyData(characteristic.getValue())) {
                this.callback.doOTAEnd();
                return;
            }
        }
        this.callback.doOTAProcess();
    }

    /**
     * Parses notifications from four characteristics. On the realtime one, byte 0 is the frame
     * type, and for frame 244 byte 1 is the sync step. Each step frame passes its data to the
     * callback and posts the poller that writes the next command once the previous write has been
     * acknowledged.
     */
    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (DebugLog.enabled)
            Log.i("", "onCharacteristicChanged() - UUID : " + characteristic.getUuid());
        if (characteristic.getUuid().equals(BleUuids.realtimeCharacteristicUuid)) {
            final int frameType = characteristic.getIntValue(FORMAT_UINT8, 0);
            if (frameType == 244) {
                final int syncStep = characteristic.getIntValue(FORMAT_UINT8, 1);
                // Step 1 carries the history start time. All six date bytes zero means there is
                // nothing to sync, so the sync ends at once. Either way realtimePoller is posted
                // to continue.
                if (syncStep == 1) {
                    final int year = characteristic.getIntValue(FORMAT_UINT8, 2);
                    final int month = characteristic.getIntValue(FORMAT_UINT8, 3);
                    final int day = characteristic.getIntValue(FORMAT_UINT8, 4);
                    final int hour = characteristic.getIntValue(FORMAT_UINT8, 5);
                    final int minute = characteristic.getIntValue(FORMAT_UINT8, 6);
                    final int second = characteristic.getIntValue(FORMAT_UINT8, 7);
                    if (year == 0 && month == 0 && day == 0 && hour == 0 && minute == 0 && second == 0) {
                        this.syncStartMillis = 0L;
                        this.callback.doSyncEnd();
                        if (!this.syncFinished) {
                            this.setTime();
                        }
                    } else {
                        Date parse = null;
                        try {
                            parse = this.dateFormat.parse(year + "/" + month + "/" + day + " " + hour + ":" + minute + ":" + second);
                        } catch (ParseException ex) {
                            ex.printStackTrace();
                        }
                        this.syncStartMillis = parse.getTime();
                        this.callback.onStartSync();
                    }
                    this.realtimeHandler.postDelayed(this.realtimePoller, 100L);
                    return;
                }
                // Step 2 holds up to records five-byte entries from byte 5: state, then uint16
                // minutes and uint16 steps, read little-endian by getIntValue. The loop stops at
                // the frame end, so a 20-byte frame holds 3 entries, because a fourth would need
                // 25 bytes.
                if (syncStep == 2) {
                    this.historyActive = true;
                    final int count = characteristic.getIntValue(FORMAT_UINT16, 2);
                    final int records = characteristic.getIntValue(FORMAT_UINT8, 4);
                    final int historyLength = characteristic.getValue().length;
                    for (int i = 0; i < records; ++i) {
                        final int offset = i * 5;
                        if (offset + 10 > historyLength) {
                            break;
                        }
                        final int state = characteristic.getIntValue(FORMAT_UINT8, offset + 5);
                        final int minutes = characteristic.getIntValue(FORMAT_UINT16, offset + 6);
                        final int steps = characteristic.getIntValue(FORMAT_UINT16, offset + 8);
                        // States 255 and 6 are skipped here and in every other state report in
                        // this method.
                        if (state != 255 && state != 6) {
                            // Example: a start of 10:00 plus 90 minutes adds 5,400,000 ms, giving
                            // 11:30.
                            this.callback.doSyncHistories(this.gatt.getDevice().getAddress(), state, steps, this.syncStartMillis + minutes * 60 * 1000L);
                        }
                    }
                    // The uint16 at byte 2 tells syncPoller whether to wait for the 1221 ack or a
                    // 1222 ack.
                    this.historyCount = count;
                    this.syncHandler.postDelayed(this.syncPoller, 100L);
                    return;
                }
                // Step 3 carries the current state and its date. The reported span is the whole
                // minutes from that date to now, and an unparsable date counts as time 0. This
                // frame also reports doSyncEnd and posts batteryPoller for the closing 1223 write.
                if (syncStep == 3) {
                    final int state = characteristic.getIntValue(FORMAT_UINT8, 2);
                    // The uint16 at byte 3 is read and discarded.
                    characteristic.getIntValue(FORMAT_UINT16, 3).intValue();
                    final int steps = characteristic.getIntValue(FORMAT_UINT16, 5);
                    final String date = characteristic.getIntValue(FORMAT_UINT8, 7)
                            + "/" + characteristic.getIntValue(FORMAT_UINT8, 8)
                            + "/" + characteristic.getIntValue(FORMAT_UINT8, 9)
                            + " " + characteristic.getIntValue(FORMAT_UINT8, 10)
                            + ":" + characteristic.getIntValue(FORMAT_UINT8, 11)
                            + ":" + characteristic.getIntValue(FORMAT_UINT8, 12);
                    Date parse = null;
                    try {
                        parse = this.dateFormat.parse(date);
                    } catch (ParseException ex) {
                        ex.printStackTrace();
                    }
                    final long time = (parse == null) ? 0 : parse.getTime();

                    if (state != 255 && state != 6) {
                        this.callback.doSyncCurrentState(this.gatt.getDevice().getAddress(), state, steps, time, (int) ((System.currentTimeMillis() - time) / 1000L / 60L));
                    }
                    this.batteryHandler.postDelayed(this.batteryPoller, 100L);
                    this.syncStartMillis = 0L;
                    this.callback.doSyncEnd();
                    return;
                }
                // Step 5 gives the start time for step 6 entries. All zero stores 0, which later
                // suppresses those entries. bloodPoller then waits for the 131 ack.
                if (syncStep == 5) {
                    final int year = characteristic.getIntValue(FORMAT_UINT8, 2);
                    final int month = characteristic.getIntValue(FORMAT_UINT8, 3);
                    final int day = characteristic.getIntValue(FORMAT_UINT8, 4);
                    final int hour = characteristic.getIntValue(FORMAT_UINT8, 5);
                    final int minute = characteristic.getIntValue(FORMAT_UINT8, 6);
                    final int second = characteristic.getIntValue(FORMAT_UINT8, 7);
                    if (year == 0 && month == 0 && day == 0 && hour == 0 && minute == 0 && second == 0) {
                        this.bloodStartTime = 0L;
                    } else {
                        Date parse = null;
                        try {
                            parse = this.dateFormat.parse(year + "/" + month + "/" + day + " " + hour + ":" + minute + ":" + second);
                        } catch (ParseException ex) {
                            ex.printStackTrace();
                        }
                        this.bloodStartTime = parse.getTime();
                    }
                    this.bloodHandler.postDelayed(this.bloodPoller, 100L);
                    return;
                }
                if (syncStep == 6) {
                    this.bloodOxyActive = true;
                    final int count = characteristic.getIntValue(FORMAT_UINT16, 2);
                    final int records = characteristic.getIntValue(FORMAT_UINT8, 4);
                    final int bloodLength = characteristic.getValue().length;

                    //sync history
                    for (int j = 0; j < records; ++j) {
                        // Six-byte entries from byte 5: uint32 seconds, a reading byte and a kind
                        // byte. A 20-byte frame holds 2 entries, because a third needs 23 bytes.
                        final int offset = j * 6;
                        if (offset + 11 > bloodLength) {
                            break;
                        }
                        final int seconds = characteristic.getIntValue(FORMAT_UINT32, offset + 5);
                        final int reading = characteristic.getIntValue(FORMAT_UINT8, offset + 9);
                        final int kind = characteristic.getIntValue(FORMAT_UINT8, offset + 10);
                        // kind 1 is an oxygen record and 0 a heart rate record; any other kind is
                        // the diastolic value of a blood pressure record
                        if (this.bloodStartTime > 0L) {
                            // Reached only with a nonzero bloodStartTime. Each time is that start
                            // plus seconds × 1000; for example, 3600 seconds adds one hour.
                            if (kind == 1) {
                                this.callback.doBloodOxygenHistories(this.gatt.getDevice().getAddress(), reading, this.bloodStartTime + seconds * 1000L);
                            } else if (kind == 0) {
                                this.callback.doHrSyncHistories(this.gatt.getDevice().getAddress(), reading, this.bloodStartTime + seconds * 1000L);
                            } else {
                                this.callback.doBpSyncHistories(this.gatt.getDevice().getAddress(), reading, kind, this.bloodStartTime + seconds * 1000L);
                            }
                        }
                    }
                    // The stored count steers hrPoller: zero waits for the 132 ack, any other
                    // count for the previous 133 ack.
                    this.bloodOxyCount = count;
                    this.hrHandler.postDelayed(this.hrPoller, 100L);
                    return;
                }
                // Step 7 closes the sequence: bpPoller writes the 134 command once its flag is
                // set. Clearing the start time makes any later step 6 entries unreported.
                if (syncStep == 7) {
                    this.bpHandler.postDelayed(this.bpPoller, 100L);
                    this.bloodStartTime = 0;
                }
                return;
            } else if (frameType == 243) {
                // Live readings: measurement 20 gives systolic and diastolic in bytes 2 and 3, and
                // 25 gives oxygen in byte 2. Other values are ignored.
                final int measurement = characteristic.getIntValue(FORMAT_UINT8, 1);
                if (measurement == 20) {
                    final int systolic = characteristic.getIntValue(FORMAT_UINT8, 2);
                    final int diastolic = characteristic.getIntValue(FORMAT_UINT8, 3);
                    this.callback.doBloodPressureChanged(systolic, diastolic);
                    return;
                }
                if (measurement == 25) {
                    final int oxygen = characteristic.getIntValue(FORMAT_UINT8, 2);
                    this.callback.doBloodOxygen(oxygen);
                }
                return;
            } else if (frameType == 241) {
                // Bytes 3 and then 28 or 29 form the alarm ack that alarmPoller polls, and byte 5
                // a medicine reply that is only logged. Any other 241 frame falls through to the
                // bit-field parse below.
                if (characteristic.getValue()[1] == 3) {
                    if (characteristic.getValue()[2] == 28 || characteristic.getValue()[2] == 29) {
                        final int ack = characteristic.getIntValue(FORMAT_UINT8, 2);
                        if (ack == 28) {
                            this.alarmAckReceived = true;
                        } else if (ack == 29) {
                            this.alarmAckReceived = true;
                        }
                        return;
                    }
                } else if (characteristic.getValue()[1] == 5) {
                    if (characteristic.getValue()[2] == 1) {
                        Log.i("", "medicine alarm true");
                    } else {
                        Log.i("", "medicine alarm false");
                    }
                    return;
                }
            }
            // Frames not handled above are read as a little-endian uint16 bit field, checked in
            // this order: bit 3 selfie, bit 2 sedentary, then heart rate only when the value is
            // exactly 32 (bit 5 alone), else state and steps. For example, 0x24 reports sedentary
            // even though bit 5 is set.
            final int value = characteristic.getIntValue(FORMAT_UINT16, 0);
            final byte sedentaryBit = (byte) (value >> 2 & 1);
            final byte heartRateBit = (byte) (value >> 5 & 1);
            if ((byte) (value >> 3 & 1) == 1) {
                this.callback.doSelfieChanged();
            } else if (sedentaryBit == 1) {
                this.callback.doSedentaryChanged();
            } else if (heartRateBit == 1 && value == 32) {
                final int heartRate = characteristic.getIntValue(FORMAT_UINT8, 10);
                this.callback.doHeartRateChanged(heartRate);
            } else {
                // State is byte 2 and steps a uint32 from byte 3.
                final int state = characteristic.getIntValue(FORMAT_UINT8, 2);
                final int steps = characteristic.getIntValue(FORMAT_UINT32, 3);
                if (state != 255 && state != 6) {
                    this.callback.doStateAndStepsChanged(state, steps);
                }
            }
        }
        // Sync frames: 1 sets the start time (0 when unparsable), 2 reports a record relative to
        // it, 3 reports the current state with its own time span, and 4 ends the sync.
        if (characteristic.getUuid().equals(BleUuids.syncCharacteristicUuid)) {
            final int frameType = characteristic.getIntValue(FORMAT_UINT8, 0);
            if (frameType == 1) {
                final String date = characteristic.getIntValue(FORMAT_UINT8, 2)
                        + "/" + characteristic.getIntValue(FORMAT_UINT8, 3)
                        + "/" + characteristic.getIntValue(FORMAT_UINT8, 4)
                        + " " + characteristic.getIntValue(FORMAT_UINT8, 5)
                        + ":" + characteristic.getIntValue(FORMAT_UINT8, 6)
                        + ":" + characteristic.getIntValue(FORMAT_UINT8, 7);
                Date parse = null;
                try {
                    parse = this.dateFormat.parse(date);
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
                this.syncStartMillis = (parse == null) ? 0L : parse.getTime();
            } else if (frameType == 2) {
                final int state = characteristic.getIntValue(FORMAT_UINT8, 2);
                final int steps = characteristic.getIntValue(FORMAT_UINT32, 3);
                final int minutes = characteristic.getIntValue(FORMAT_UINT16, 7);
                // Records that arrive before any start time, while syncStartMillis is 0, are
                // dropped.
                if (this.syncStartMillis > 0L && state != 255 && state != 6) {
                    this.callback.doSyncHistories(this.gatt.getDevice().getAddress(), state, steps, minutes * 60 * 1000L + this.syncStartMillis);
                }
            } else if (frameType == 3) {
                final int state = characteristic.getIntValue(FORMAT_UINT8, 2);
                final int steps = characteristic.getIntValue(FORMAT_UINT32, 3);
                final int year = characteristic.getIntValue(FORMAT_UINT8, 7);
                final int month = characteristic.getIntValue(FORMAT_UINT8, 8);
                final int day = characteristic.getIntValue(FORMAT_UINT8, 9);
                final int hour = characteristic.getIntValue(FORMAT_UINT8, 10);
                final int minute = characteristic.getIntValue(FORMAT_UINT8, 11);
                final int second = characteristic.getIntValue(FORMAT_UINT8, 12);
                final int timeSpan = characteristic.getIntValue(FORMAT_UINT16, 13);
                Date parse = null;
                try {
                    parse = this.dateFormat.parse(year + "/" + month + "/" + day + " " + hour + ":" + minute + ":" + second);
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
                final long time = (parse == null) ? 0 : parse.getTime();

                // A current state is reported only when its time is at or after the fixed cutoff
                // 1467302400000 ms, which also drops unparsable dates counted as 0.
                if (time >= 1467302400000L && state != 255 && state != 6) {
                    this.callback.doSyncCurrentState(this.gatt.getDevice().getAddress(), state, steps, time, timeSpan);
                }
            } else if (frameType == 4) {
                this.syncStartMillis = 0L;
                this.callback.doSyncEnd();
                if (!this.syncFinished) {
                    this.setTime();
                }
            }
        }
        // Same layout as the battery read: level in byte 0, charge state in byte 7.
        if (characteristic.getUuid().equals(BleUuids.batteryCharacteristicUuid)) {
            final int level = characteristic.getIntValue(FORMAT_UINT8, 0);
            final int chargeState = characteristic.getIntValue(FORMAT_UINT8, 7);
            this.callback.doBatteryRead(level, chargeState);
        }
        // mxd notifications go to dataCallback.receiveData when a channel is set.
        if (characteristic.getUuid().equals(BleUuids.mxdNotifyCharacteristicUuid)) {
            final PacketChannel packetChannel = this.dataCallback;
            if (packetChannel != null) {
                packetChannel.receiveData(characteristic.getValue());
            }
        }
    }

    /**
     * Advances the notification chain of battery, realtime and sync. Each ack counts only with its
     * matching pendingOp (9, 10, 11), marks that notification as on and enables the next. The sync
     * ack marks setup as finished and requests a sync, unless one was already requested since the
     * last connect call.
     */
    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (DebugLog.enabled) {
            Log.i("", "onDescriptorWrite() - status : " + status + " UUID : " + descriptor.getCharacteristic().getUuid());
        }
        // Once setup has finished, pendingOp is cleared first, so later descriptor acks no longer
        // match 9, 10 or 11 and the chain does not run again.
        if (syncFinished) {
            pendingOp = 0;
        }

        if (descriptor.getCharacteristic().getUuid().equals(BleUuids.batteryCharacteristicUuid) && pendingOp == 9) {
            this.batteryNotifyOn = true;
            this.enableRealtimeNotification();
        } else if (descriptor.getCharacteristic().getUuid().equals(BleUuids.realtimeCharacteristicUuid) && pendingOp == 10) {
            this.realtimeNotifyOn = true;
            this.enableSyncNotification();
        } else if (descriptor.getCharacteristic().getUuid().equals(BleUuids.syncCharacteristicUuid) && pendingOp == 11) {
            this.syncFinished = true;
            this.syncNotifyOn = true;
            if (!this.connectPending) {
                this.requestSync();
            }
        }

        // A descriptor ack on the mxd notification characteristic resets the packet channel and
        // reports doOTAStart.
        if (descriptor.getCharacteristic().getUuid().equals(BleUuids.mxdNotifyCharacteristicUuid)) {
            PacketChannel packetChannel = this.dataCallback;
            if (packetChannel != null) {
                descriptor.getValue();
                packetChannel.reset();
            }
            this.callback.doOTAStart();
            return;
        }
    }

    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    /**
     * Forwards the RSSI to the callback whatever the status.
     */
    @Override
    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (DebugLog.enabled) {
            Log.i("", "onReadRemoteRssi()" + " - status = " + status + " rssi : " + rssi);
        }
        this.callback.doRSSIRead(rssi);
    }

    /**
     * Considers only devices with a non-null name that pass the name check. While scanning is
     * true, it waits for the address equal to scanTarget, then stops the scan and both timers and
     * connects. While false, each such device goes to doDeviceScanned.
     */
    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] records) {
        if (DebugLog.enabled) {
            Log.i("", "onLeScan()" + " - address : " + device.getAddress() + " rssi : " + rssi);
        }
        if (device != null && device.getName() != null && device.getName().startsWith("")) {
            if (this.scanning) {
                if (device.getAddress().equals(this.scanTarget)) {
                    this.stopScan();
                    this.scanHandler.removeCallbacks(this.scanRunnable);
                    this.timeoutHandler.removeCallbacks(this.timeoutRunnable);
                    this.scanning = false;
                    this.connect(device);
                }
            } else {
                this.callback.doDeviceScanned(device);
            }
        }
    }
}

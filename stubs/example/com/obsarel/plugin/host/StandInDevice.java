// Stand-in Bluetooth LE peripheral on Robolectric's Bluetooth shadows: the base of the WARMAN heater
// and the wristband stand-ins (no such device is on this machine). It advertises to running scans,
// connects when the app calls connectGatt, and answers like a radio, later: every GATT callback is
// posted to the main looper instead of running inside the call that caused it, and none reaches a
// client that the app has closed by then.
package com.obsarel.plugin.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public abstract class StandInDevice {
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISING_INTERVAL = 1000;
    /**
     * Every advertisement and the connected client's RSSI use this one fixed value, whereas
     * readings from a real radio vary.
     */
    private static final int RSSI = -58;

    public final String name;
    public final String address;
    final BluetoothDevice device;
    final Handler main = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final byte[] advertisement;
    BluetoothGatt gatt;
    private BluetoothGattCallback app;

    StandInDevice(String name, String address) {
        this.name = name;
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        byte[] local = name.getBytes(StandardCharsets.US_ASCII);
        advertisement = new byte[local.length + 5];
        advertisement[0] = 2;
        advertisement[1] = 0x01; // flags
        advertisement[2] = 0x06;
        advertisement[3] = (byte) (local.length + 1);
        advertisement[4] = 0x09; // complete local name
        System.arraycopy(local, 0, advertisement, 5, local.length);
        main.post(advertiser);
    }

    /** Sends advertisements to each running scan, legacy LeScanCallbacks and LE scanners alike. */
    private final Runnable advertiser = new Runnable() {
        @Override
        public void run() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter.isEnabled()) {
                // Legacy callbacks get each advertisement with no check of any service UUIDs that
                // startLeScan was given. Android filters on those UUIDs.
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    callback.onLeScan(device, RSSI, advertisement);
                }
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                ShadowBluetoothLeScanner shadowScanner = scanner == null ? null : shadowOf(scanner);
                if (shadowScanner != null) {
                    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), RSSI,
                            SystemClock.elapsedRealtimeNanos());
                    for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowScanner.getActiveScans())) {
                        if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                            // Every matching scan gets CALLBACK_TYPE_ALL_MATCHES once per
                            // interval, whatever its ScanSettings ask for, and no report delay is
                            // applied. Android honours the callback type and batching that were
                            // set.
                            scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                        }
                    }
                }
            }
            main.postDelayed(this, ADVERTISING_INTERVAL);
        }
    };

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    void addService(BluetoothGattService service) {
        services.add(service);
    }

    static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties,
                                                      boolean notifies) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (notifies) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        gatt = newGatt;
        app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(radio);
        shadowGatt.setRssi(RSSI);
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadowGatt.allowCharacteristicNotification(characteristic);
            }
        }
        main.post(() -> shadowGatt.notifyConnection(address));
    }

    /** Sends a notification of the characteristic with this value, as the radio does, later. */
    void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGattCallback callback = app;
        BluetoothGatt target = gatt;
        deliver(target, () -> {
            characteristic.setValue(value);
            callback.onCharacteristicChanged(target, characteristic);
        });
    }

    /** Posts a callback for this client, dropped if the app has closed the client when it runs. */
    private void deliver(BluetoothGatt client, Runnable callback) {
        main.post(() -> {
            if (!shadowOf(client).isClosed()) {
                callback.run();
            }
        });
    }

    /** Writes the low two bytes of value at offset, low byte first. */
    static void putLe(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >> 8);
    }

    /** A command the app wrote to the characteristic. */
    protected abstract void received(UUID characteristic, byte[] value);

    /** What the radio hands to the app's callback, each posted to the main looper. */
    private final BluetoothGattCallback radio = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            BluetoothGattCallback callback = app;
            deliver(g, () -> callback.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattCallback callback = app;
            deliver(g, () -> callback.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            BluetoothGattCallback callback = app;
            deliver(g, () -> callback.onCharacteristicRead(g, characteristic, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            BluetoothGattCallback callback = app;
            byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            FutureTask<Void> delivered = new FutureTask<>(() -> {
                if (!shadowOf(g).isClosed()) {
                    callback.onCharacteristicWrite(g, characteristic, status);
                }
            }, null);
            main.post(delivered);
            main.post(() -> received(characteristic.getUuid(), value));
            // When this runs off the main thread, it blocks until the posted write callback has
            // run on the main looper, while a write made on the main thread does not wait. On
            // Android, a write call returns without waiting for its callback.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // a writer thread's next write waits for this one's answer, as the radio takes one at a time
                try {
                    delivered.get();
                } catch (InterruptedException | ExecutionException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            BluetoothGattCallback callback = app;
            deliver(g, () -> callback.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            BluetoothGattCallback callback = app;
            deliver(g, () -> callback.onReadRemoteRssi(g, rssi, status));
        }
    };
}

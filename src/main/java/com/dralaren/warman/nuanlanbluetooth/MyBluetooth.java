/*
 * Keeps one BLE link to a device that advertises the name "WARMAN" and reports every event to
 * Observers. A connect request either uses a device already found by the scanner or scans for it
 * under a 30 s timeout. When the device turns up in a scan batch, it is connected. After the
 * connection, services are discovered, three characteristics are picked out by UUID and
 * notifications are enabled, first on the read characteristic and then on the sync characteristic.
 * Only then is status 200 posted and the time-setting command sent. Observers receive Integer
 * status codes (200, 404, 20001), each newly found BluetoothDevice, and OriginalBlue objects that
 * wrap incoming bytes; blueStatus and isRequest tie the send path to the GATT callbacks.
 */
package com.dralaren.warman.nuanlanbluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.dralaren.warman.nuanlanbluetooth.blueResponse.OriginalBlue;
import com.dralaren.warman.nuanlanbluetooth.command.CommandFactory;
import com.dralaren.warman.nuanlanbluetooth.command.SettingsCmd;
import com.obsarel.plugin.warman.util.LogImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class MyBluetooth extends Observable {
    private static final String TAG = "MyBluetooth";
    /**
     * Singleton holder; it keeps the Context from the first getInstance call for the life of the
     * process.
     */
    private static MyBluetooth instance;
    private static final String
            UUID_READ_DATA = "00000af7-0000-1000-8000-00805f9b34fb",
            UUID_KEY_DATA = "00000af6-0000-1000-8000-00805f9b34fb";
    private static final String UUID_KEY_SYNCHRONIZATION = "00000af1-0000-1000-8000-00805f9b34fb";
    /**
     * Static guard so that startScan is not called again while a scan is running; the scan paths
     * and the GATT callbacks all reset it.
     */
    private static boolean mIsScanning = false;
    /**
     * Milliseconds to wait for a pending address to appear in scan results before giving up and
     * posting 404.
     */
    private static final int CONNECT_TIMEOUT = 30000;
    private final Context context;

    private final ScanSettings settings;

    private Handler mHandler;
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic characteristicWrite;
    private BluetoothGattCharacteristic characteristicRead;
    private BluetoothGattCharacteristic characteristicSynchronizationWrite;

    /**
     * 404 until notifications are set up, 200 once the link is ready; sendCommand drops every
     * command unless this is 200.
     */
    int blueStatus = 404;
    /**
     * 设备信息列表
     */
    private Map<String, BluetoothDevice> mDeviceList;
    /**
     * 设备是否已响应的标志位，收到数据时置为true，发送指令时置为false
     */
    private boolean isRequest = false;

    private MyBluetooth(Context context) {
        this.context = context;
        // Timeouts and command retries run on the main thread through this handler.
        mHandler = new Handler(context.getMainLooper());
        mDeviceList = new HashMap<>(5);
        // Scan settings: build BLE scanner with settings
        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(3000)
                .setUseHardwareBatchingIfSupported(false)
                .setUseHardwareFilteringIfSupported(false)
                .build();
    }

    /**
     * Not synchronized; the first caller's Context is kept and later arguments are ignored.
     */
    public static MyBluetooth getInstance(Context context) {
        if (instance == null)
            instance = new MyBluetooth(context);
        return instance;
    }

    /**
     * 连接指定设备，如果指定设备未被扫描到则会去扫描设备
     *
     * @param address 设备地址
     */
    public void connectDevice(String address) {
        if (TextUtils.isEmpty(address)) {
            LogImpl.logw(TAG, "connectDevice address=" + address);
            return;
        }

        final BluetoothDevice device = mDeviceList.get(address);
        LogImpl.logi(TAG, "connectDevice device=" + device);
        // Unknown address: it is remembered as pending and a scan starts; onBatchScanResults calls
        // this method again once the device is cached, and the timeout is then cancelled.
        if (device == null) {
            mPendingDevice = address; // 扫描指定设备
            scanNewDevice();
            // 超时后停止扫描并放弃连接
            mHandler.postDelayed(mConnectTimeout, CONNECT_TIMEOUT);
        } else {
            // An existing connection, pending or with discovered services, is disconnected and
            // closed before the new connection replaces it.
            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
                // autoConnect is false, so this is a direct connection attempt; the result arrives
                // in onConnectionStateChange.
                bluetoothGatt = device.connectGatt(context, false, bluetoothGattCallback);
            } else {
                bluetoothGatt = device.connectGatt(context, false, bluetoothGattCallback);
            }
        }
    }

    private String mPendingDevice; // 扫描到的时候需要连接的设备

    public void scanNewDevice() {
        LogImpl.logi(TAG, "scanNewDevice");
        final List<ScanFilter> filters = new ArrayList<>();
        // Only advertisements whose device name is exactly "WARMAN" pass this filter.
        filters.add(new ScanFilter.Builder().setDeviceName("WARMAN").build());
        scan(filters);
    }

    /**
     * 扫描设备
     *
     * @param filters 扫描过滤
     */
    private void scan(List<ScanFilter> filters) {
        LogImpl.logi(TAG, "scan filters=" + filters + " mIsScanning=" + mIsScanning);
        // Does nothing when a scan is already running or the adapter is absent or off; in that
        // case no status is posted.
        if (!mIsScanning && isBluetoothEnabled()) {
            BluetoothLeScannerCompat.getScanner()
                    .startScan(filters, settings, scanCallback);
            mIsScanning = true;
        }
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        LogImpl.logi(TAG, "stopScan mIsScanning=" + mIsScanning);
        if (mIsScanning) {
            BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
            mIsScanning = false;
        }
    }

    /**
     * 关闭连接并释放GATT资源
     */
    public void close() {
        LogImpl.logi(TAG, "close");
        stopScan();
        mIsScanning = false;
        // Observers get 404 even when there is no GATT to close.
        postStatus(404);
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.disconnect();
        bluetoothGatt.close();
        // The device cache is emptied, so the next connectDevice for any address goes through a
        // new scan.
        mDeviceList.clear();
        bluetoothGatt = null;
    }

    /**
     * 发送指令
     *
     * @param data 指令数据
     */
    void sendCommand(final byte[] data) {
        // Commands sent before status 200 are dropped without notice; data must hold at least two
        // bytes.
        if (blueStatus == 200) {
            // When the second byte is -18, isRequest keeps its old value, so a reply that arrived
            // earlier can suppress the retry below.
            if (data[1] != -18) {
                isRequest = false;
            }
            BluetoothGattCharacteristic btData ;
            //健康数据指令使用同步特征，其余指令使用写特征
            if(CommandFactory.isHealthCmd(data)){
                btData = characteristicSynchronizationWrite;
            } else {
                btData = characteristicWrite;
            }
            if (btData != null) {
                btData.setValue(data);
                bluetoothGatt.writeCharacteristic(btData);
            }

            final BluetoothGattCharacteristic gattCharacteristic = btData;

            // 1秒内未收到响应则重发一次
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isRequest && null != bluetoothGatt) {
                        gattCharacteristic.setValue(data);
                        bluetoothGatt.writeCharacteristic(gattCharacteristic);
                    }
                }
            }, 1000);
        }
    }

    /**
     * bluetoothGatt is set as soon as connectGatt is called, so this can return a device whose
     * connection is still pending; it returns null after close.
     */
    public BluetoothDevice getConnectedDevice() {
        if (bluetoothGatt == null) {
            return null;
        }
        return bluetoothGatt.getDevice();
    }

    /**
     * Posted by connectDevice for an unknown address; removeCallbacks in the scan callback cancels
     * every pending copy once the device is found.
     */
    private Runnable mConnectTimeout = new Runnable() {
        @Override
        public void run() {
            // 取消扫描设备
            stopScan();
            mIsScanning = false;
            mPendingDevice = null;
            postStatus(404);
        }
    };

    /**
     * 通知观察者状态
     *
     * @param status 状态码
     */
    private void postStatus(int status) {
        LogImpl.logi(TAG, "postStatus status=" + status);
        blueStatus = status;
        // Observable only notifies when the changed flag is set, and notifyObservers clears it
        // again, so each notification needs its own setChanged.
        setChanged();
        notifyObservers(status);
    }

    // Device scan callback.
    private ScanCallback scanCallback = new ScanCallback() {

        public void onScanResult(int callbackType, ScanResult result) {
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            LogImpl.logi(TAG, "onBatchScanResults results=" + results + " size=" + results.size());
            if (results == null || results.size() == 0) {
                return;
            }
            for (ScanResult result : results) {
                final BluetoothDevice device = result.getDevice();
                LogImpl.logi(TAG, "onScanResult device=" + device);
                // Each address is cached and announced once; repeats in later batches are ignored
                // until close clears the map.
                if (device != null && !TextUtils.isEmpty(device.getAddress()) &&
                        !mDeviceList.containsKey(device.getAddress())) {
                    mDeviceList.put(device.getAddress(), device);
                    LogImpl.logi(TAG, "onScanResult device=" + device + " mDeviceList=" + mDeviceList.keySet());
                    setChanged();
                    notifyObservers(device);

                    // The address is now in mDeviceList, so connectDevice goes straight to
                    // connectGatt.
                    if (device.getAddress().equals(mPendingDevice)) {
                        connectDevice(mPendingDevice);
                        mHandler.removeCallbacks(mConnectTimeout);
                        mPendingDevice = null;
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            LogImpl.logi(TAG, "onScanFailed errorCode=" + errorCode);
            stopScan();
            setChanged();
            notifyObservers(20001);
        }
    };

    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt,
                                            int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            LogImpl.logi(TAG, "onConnectionStateChange status=" + status + " newState=" + newState);
            // Any non-success status, on connect or disconnect, tears down the link through close,
            // which posts 404.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        // Starts the setup chain that continues in onServicesDiscovered.
                        gatt.discoverServices();
                        stopScan(); // 连接了就不必再扫描了
                        mIsScanning = false;
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        mIsScanning = false;
                        MyBluetooth.this.close();
                        break;

                    default:
                        break;
                }
            } else {
                MyBluetooth.this.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            LogImpl.logi(TAG, "onServicesDiscovered gatt=" + gatt + " status=" + status);
            // A failed discovery returns without closing, so the link stays open with blueStatus
            // still not 200.
            if (gatt == null || status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            displayGattServices(gatt.getServices(), gatt);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            LogImpl.logi(TAG, "onCharacteristicChanged characteristic=" + characteristic);
            // Any notification counts as a response and cancels the pending retry in sendCommand.
            isRequest = true;
            setChanged();
            notifyObservers(new OriginalBlue(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            LogImpl.logi(TAG, "onCharacteristicRead characteristic=" + characteristic + " status=" + status);
            // Read results reach observers the same way as notifications, but they do not set
            // isRequest.
            setChanged();
            notifyObservers(new OriginalBlue(characteristic.getValue()));
        }

        //读特征的通知开启后，开启同步特征通知并发送时间设置指令
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            final BluetoothGattCharacteristic bluetoothGattCharacteristic = descriptor.getCharacteristic();
            final String uuid = bluetoothGattCharacteristic.getUuid().toString();
            LogImpl.logi(TAG, "onDescriptorWrite uuid=" + uuid + " characteristicRead=" + characteristicRead);
            if (characteristicRead == null) {
                return;
            }
            switch (uuid) {
                // Only the descriptor write for the read characteristic moves setup forward; the
                // sync characteristic's descriptor write reaches the default case, which ends the
                // chain.
                case UUID_READ_DATA:
                    setCharacteristicNotification(characteristicSynchronizationWrite, gatt);
                    mIsScanning = false;
                    // Must come before sendCommand, which only writes when blueStatus is 200.
                    postStatus(200);
                    sendCommand(SettingsCmd.getInstance().getTimeSettingsCmd());
                    break;
                default:
                    break;
            }
        }

        // Goes through every characteristic of every service and matches the lowercase UUID
        // strings; if a UUID appears more than once, the last match is kept. It then enables
        // notifications on the read characteristic, which leads to onDescriptorWrite.
        private void displayGattServices(List<BluetoothGattService> gattServices, BluetoothGatt bluetoothGatt) {
            if (gattServices == null) {
                // A null service list is treated as a failed device and closes the link.
                MyBluetooth.this.close();
                return;
            }
            for (BluetoothGattService gattService : gattServices) {
                final List<BluetoothGattCharacteristic> characteristicList = gattService.getCharacteristics();

                for (BluetoothGattCharacteristic bluetoothGattCharacteristic : characteristicList) {
                    final String uuid = bluetoothGattCharacteristic.getUuid().toString();
                    switch (uuid) {
                        case UUID_READ_DATA:
                            characteristicRead = bluetoothGattCharacteristic;
                            break;
                        case UUID_KEY_DATA:
                            characteristicWrite = bluetoothGattCharacteristic;
                            break;
                        case UUID_KEY_SYNCHRONIZATION:
                            characteristicSynchronizationWrite = bluetoothGattCharacteristic;
                            break;
                    }
                }
            }
            LogImpl.logi(TAG, "displayGattServices characteristicWrite=" + characteristicWrite +
                    " characteristicRead=" + characteristicRead);
            setCharacteristicNotification(characteristicRead, bluetoothGatt);
        }

        // Turns on local notification delivery, then writes ENABLE_NOTIFICATION_VALUE to every
        // descriptor of the characteristic; each write comes back through onDescriptorWrite.
        private void setCharacteristicNotification(BluetoothGattCharacteristic bluetoothGattCharacteristic, BluetoothGatt gatt) {

            gatt.setCharacteristicNotification(bluetoothGattCharacteristic, true);
            final List<BluetoothGattDescriptor> descriptors = bluetoothGattCharacteristic.getDescriptors();
            for (BluetoothGattDescriptor descriptor : descriptors) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }

    };

    /**
     * False when the device has no Bluetooth adapter or the adapter is switched off.
     */
    boolean isBluetoothEnabled() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }
}

/*
 * Uploads a firmware image over two GATT characteristics. The command characteristic carries size,
 * version and checksum messages, and the data characteristic carries the image in chunks of at
 * most 20 bytes. The connection drives it through PacketChannel: reset marks the transfer started,
 * receiveData parses the device version and end requests, sendData acts on command codes 1 to 3,
 * and verifyData counts each reported write and sends the next chunk. The image's first 16 bytes
 * are a header whose parsing sets totalBytes. The checksum goes out once every byte is sent and
 * the device has asked to end.
 */
package com.quadetec.ms.sdk.ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.quadetec.ms.sdk.ble.BleDeviceManager;
import com.quadetec.ms.sdk.interfaces.PacketChannel;

import java.util.Arrays;

public final class MxdOtaTransfer extends OtaTransfer implements PacketChannel {
	
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic dataCharacteristic;
	private BluetoothGattCharacteristic commandCharacteristic;

	/**
	 * Holds the full image, header included, until command 2 strips the first 16 bytes; sentBytes
	 * then indexes into the stripped array.
	 */
	public byte[] data;
	public int totalBytes;
	public int sentBytes;

	/**
	 * Set by a device response with code 2 and 0x55. The checksum is sent by whichever of
	 * receiveData or verifyData sees the second of the two conditions: end requested, and every
	 * byte sent.
	 */
	public boolean endRequested;

	public boolean started;

	private VersionInfo deviceVersion;
	private MxdHeader header;

	public MxdOtaTransfer(BluetoothGatt gatt,
						  BluetoothGattCharacteristic data, BluetoothGattCharacteristic command) {
		this.gatt = gatt;
		this.dataCharacteristic = data;
		this.commandCharacteristic = command;
	}

	/***
	 * PacketChannel implementation
	 */

	@Override
	public final void setData(byte[] data) {
		this.data = data;
	}

	@Override
	public final void sendData(byte[] command) {
        // Sends the header's four size bytes, which reads header, so isUpdateNeeded must have run
        // first.
        if (command[0] == 0x01) {
            if ((this.gatt != null) && (this.commandCharacteristic != null)) {
                byte[] message = {};
                message = BleDeviceManager.prependByte(message, header.sizeBytes);
                Log.i("AAAAA", "sendMxdCodeSize()");
                commandCharacteristic.setValue(message);
                gatt.writeCharacteristic(commandCharacteristic);
            }
        } else if (command[0] == 0x02) {
            // skip the 16-byte header and start sending the image
            this.data = Arrays.copyOfRange(this.data, 16, this.data.length);
            // The count restarts at 0 for the stripped image. Only the first chunk is written
            // here; verifyData writes each later chunk.
            this.sentBytes = 0;
            byte[] subByteArray = Arrays.copyOfRange(this.data, 0, 20);
            writeData(subByteArray);
        } else if (command[0] == 0x03) {
            // Command 3 clears every piece of transfer state; the GATT handle and both
            // characteristics are kept, so the object can be reused.
            this.sentBytes = 0;
            this.totalBytes = 0;
            this.data = null;
            this.endRequested = false;
            this.started = false;
            this.deviceVersion = null;
            this.header = null;
        }
	}
	
	@Override
	public final boolean verifyData(byte[] message) {
		// Example with totalBytes 45: after 20, 25 bytes remain, so 20 more are sent; after 40, 5
		// remain, so the last 5 are sent; at 45 the count matches and true is returned. Each
		// unfinished step returns false.
		sentBytes += message.length;

		if (sentBytes != totalBytes) {			
			if ( totalBytes-sentBytes < 20) {
				byte[] subByteArray = Arrays.copyOfRange(this.data, this.sentBytes, totalBytes);
				writeData(subByteArray);
			} else {
				byte[] subByteArray = Arrays.copyOfRange(this.data, this.sentBytes, this.sentBytes+20);
				writeData(subByteArray);
			}

			return false;
		}

        // If the end request has not arrived yet, receiveData sends the checksum when it does.
        if (this.endRequested) {
            sendChecksum();
		}
		return true;
	}

    @Override
    public final void receiveData(byte[] response) {
        // Response code 1 carries an 8-byte version at offsets 2 to 9. The try also covers
        // isUpdateNeeded and sendVersionInfo, so failures there are dropped as well.
        if (response[1] == 0x01) {
            try {
                this.deviceVersion = new VersionInfo(Arrays.copyOfRange(response, 2, 10));
                if (this.started)
                    if (this.isUpdateNeeded()) {
                        sendVersionInfo();
                    }
            } catch (Exception e) {
                // a malformed version response is ignored
            }
        } else if (response[1] == 0x02 && response[2] == 0x55) {
            // While bytes are still outstanding, nothing more happens here; verifyData sends the
            // checksum once the count reaches totalBytes.
            this.endRequested = true;
            if (sentBytes == totalBytes) {
                sendChecksum();
            } else {
                return;
            }
        }
    }

    @Override
    public final void reset() {
        // Reset and the version response may arrive in either order. Version info is sent only by
        // whichever comes second, since both need started and deviceVersion.
        this.started = true;
        if (this.deviceVersion != null)
            if (this.isUpdateNeeded()) {
                sendVersionInfo();
            }
    }




	/**
	 * A header build of 0 never matches. Equal builds always match. Otherwise both revision and
	 * patch must equal the device's.
	 */
	private boolean isVersionMatched() {
		if (header.build == 0) {
			return false;
		}

		if (header.build == deviceVersion.build) {
			return true;
		}
		
		return header.revision == deviceVersion.revision && header.patch == deviceVersion.patch;
	}

	/**
	 * A header minor of 0 counts as changed; any other value must differ from the device's.
	 */
	private boolean isMinorChanged() {
		if (header.minor == 0) {
			return true;
		}
		
		return header.minor != deviceVersion.minor;
	}

	/**
	 * A header major of 0 counts as changed; any other value must differ from the device's.
	 */
	private boolean isMajorChanged() {
		if (header.major == 0) {
			return true;
		}
		
		return header.major != deviceVersion.major;
	}

	/**
	 * Re-parses the header on each call, which also sets totalBytes, so it must run while data
	 * still starts with the header, before command 2. Example: header major 2, minor 1, build 300
	 * against device major 1, minor 0, build 300 returns true; equal majors return false.
	 */
	private boolean isUpdateNeeded() {
		byte[] headerData = Arrays.copyOfRange(this.data, 0, 16);
		header = new MxdHeader(headerData);
		
		if (!this.isMajorChanged()) {
			return false;
		}
		if (!this.isMinorChanged()) {
			return false;
		}
		if (!this.isVersionMatched()) {
			return false;
		}
		
		return true;
	}

    /**
     * Writes the header's four crcBytes to the command characteristic; header must already be
     * parsed.
     */
    private void sendChecksum() {
        BluetoothGattCharacteristic characteristic = null;
        if ((this.gatt != null) && (this.commandCharacteristic != null)) {

            Log.i("AAAAA", "");
            byte[] message = {};
            message = BleDeviceManager.prependByte(message, header.crcBytes);
            characteristic = this.commandCharacteristic;
            characteristic.setValue(message);
            this.gatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Does nothing when either the GATT handle or the data characteristic is null.
     */
    private void writeData(byte[] data) {
        BluetoothGattCharacteristic characteristic = null;
        if ((this.gatt != null)) {
            characteristic = dataCharacteristic;
            if (characteristic != null) {
                characteristic.setValue(data);
                gatt.writeCharacteristic(characteristic);
            }
        }
    }

    /**
     * Builds a 9-byte message: code 1, the header type little-endian, device major and minor, the
     * header build little-endian, then device revision and patch.
     */
    private void sendVersionInfo() {
        BluetoothGattCharacteristic characteristic = null;
        if ((this.gatt != null) && (this.commandCharacteristic != null)) {
            byte[] data = new byte[] {
                    0x01,
                    (byte) header.type, (byte) (header.type >> 8),
                    (byte) deviceVersion.major, (byte) deviceVersion.minor,
                    (byte) header.build, (byte) (header.build >> 8),
                    (byte) deviceVersion.revision, (byte) deviceVersion.patch
            };

            characteristic = this.commandCharacteristic;
            Log.i("AAAAA", "sendMxdVersionInfo()");
            characteristic.setValue(data);
            this.gatt.writeCharacteristic(characteristic);
        }
    }

	/***
	 * OTA
	 */

	@Override
	public final float getProgress() {
		// Progress is measured in bytes. Before a header is parsed, totalBytes is 0, and 0/0 in
		// float gives NaN.
		return ((float) sentBytes) / ((float) totalBytes);
	}

	@Override
	public final int getSentBlocks() {
		// Despite the method name, this returns bytes sent, not blocks.
		return sentBytes;
	}

	@Override
	public final int getBlockCount() {
		// Returns the total byte count taken from the header size field.
		return totalBytes;
	}

	/**
	 * Parses 8 bytes. Type is little-endian at 0 to 1 and build at 4 to 5; major, minor, revision
	 * and patch are single signed bytes, so 0xFF reads as -1.
	 */
	public static class VersionInfo {
		int type;
		int major;
		int minor;
		int build;
		int revision;
		int patch;

		public VersionInfo(byte[] data) {
			this.type = (data[1] & 0xFF) << 8 | data[0] & 0xFF;
			this.major = data[2];
			this.minor = data[3];
			this.build = (data[5] & 0xFF) << 8 | data[4] & 0xFF;
			this.revision = data[6];
			this.patch = data[7];
		}
	}

	/**
	 * Being a non-static inner class is what lets it write the outer totalBytes. If data is
	 * shorter than 16 bytes, sizeBytes and crcBytes stay null and totalBytes is unchanged.
	 */
	public final class MxdHeader extends VersionInfo {
		byte[] sizeBytes;
		byte[] crcBytes;
		int size;

		public MxdHeader(byte[] data) {
			super(data);
			if (data.length < 16) {
				return;
			}
			
			this.sizeBytes = Arrays.copyOfRange(data, 8, 12);
			this.crcBytes = Arrays.copyOfRange(data, 12, 16);
			// little-endian image size
			this.size = (sizeBytes[3] & 0xFF) << 24 | (sizeBytes[2] & 0xFF) << 16 | (sizeBytes[1] & 0xFF) << 8 | sizeBytes[0] & 0xFF;
			// Example: size bytes 00 10 00 00 give 0x1000, so totalBytes becomes 4096.
			MxdOtaTransfer.this.totalBytes = this.size;
		}
	}
	
}

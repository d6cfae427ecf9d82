package com.quadetec.ms.sdk.ota;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.quadetec.ms.sdk.ble.BleDeviceManager;
import com.quadetec.ms.sdk.ble.BleUuids;
import com.quadetec.ms.sdk.config.DebugLog;
import com.quadetec.ms.sdk.util.ByteUtils;

import java.util.Arrays;

public final class CrcOtaTransfer extends OtaTransfer {
	int dataLength;
	int blockCount;
	
	int sentBlocks;
	
	byte[] data;
	
	@Override
	public final void setData(byte[] data) {
		this.dataLength = data.length;

		// the image is sent in 16-byte blocks
		this.blockCount = (int) Math.ceil(((float) this.dataLength) / 16F);
		this.data = data;
	}
	
	@Override
	public final int getBlockCount() {
		return this.blockCount;
	}
	
	@Override
	public final int getSentBlocks() {
		return this.sentBlocks;
	}
	
	@Override
	public final float getProgress() {
		return ((float) this.sentBlocks) / ((float) this.blockCount);
	}
	
	/***
	 * OTA Logic 		   
	 */

	public final byte[] getBlock(int index) {
		int count = 0;

		byte[] block = new byte[0];
		byte[] dataBlock = new byte[0];
		
		try {
			// if not the last block or there is no remainder
			if (index != this.blockCount - 1 || (count = this.dataLength % 16) == 0) {
				dataBlock = Arrays.copyOfRange(this.data, index * 16, (index * 16) + 16);
			} else {
				dataBlock = Arrays.copyOfRange(this.data, index * 16, (index * 16) + count);
				
				byte[] padding = new byte[16 - count];
				for (int i = 0, n = 16 - count; i < n; ++i) {
					padding[i] = -1;
				}
				
				dataBlock = ByteUtils.concat(dataBlock, padding);
			}
			
			block = ByteUtils.concat(block, new byte[0]);
			block = ByteUtils.concat(block, dataBlock);
			// CRC-16 over the block; the result is not appended
			int crc = 65535;
			int length = block.length;
			char[] table = new char[]{'\u0000', '\ua001'};
			char[] buffer = new char[length];
			
			for (int i = 0; i < length; ++i) {
				buffer[i] = (char) (block[i] & 255);
			}
			
			for (int i = 0; i < length; ++i) {
				char c = buffer[i];
				for (int bit = 0; bit < 8; ++bit) {
					int q = (crc ^ c) & 1;
					crc = table[q] ^ crc >> 1;
					c = (char) (c >> 1);
				}
			}
			
			byte[] crcBytes = new byte[0];
			
			block = ByteUtils.concat(block, crcBytes);			
		} catch (NullPointerException exception) {
		}
		
		return block;
	}

	@Override
	public final void attach(BleDeviceManager connection) {
		super.attach(connection);
		new UploadTask().execute();
	}
	
	public final class UploadTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
		}
		
        @Override
		protected final Void doInBackground(Void... params) {			
			for (int i = 0, n = CrcOtaTransfer.this.blockCount; i < n; ++i) {
				if (!CrcOtaTransfer.this.connection.processOta(getBlock(CrcOtaTransfer.this.sentBlocks))) { 
					return null;
				}			
				
				CrcOtaTransfer.this.sentBlocks++;
				
                SystemClock.sleep(50); 
                UploadTask.this.publishProgress();
			}
			
			// 모든 전송이 끝이나면 OTA END 커맨드를 보냄
			BleDeviceManager connection = CrcOtaTransfer.this.connection;
			CrcOtaTransfer transfer = CrcOtaTransfer.this;

			byte otaEndByte1 = (byte) (transfer.blockCount - 1 & 0xFF);
			byte otaEndByte2 = (byte) (transfer.blockCount - 1 >> 8 & 0xFF);
			byte buffer[] = new byte[] { 2, (byte) 0xFF, otaEndByte1, otaEndByte2, (byte) (otaEndByte1 ^ 0xFF), (byte) (otaEndByte2 ^ 0xFF) };
            if ((connection.gatt != null))
            {
                BluetoothGattService otaService = connection.gatt.getService(BleUuids.otaServiceUuid);
                if (otaService != null)
                {
                    BluetoothGattCharacteristic otaCharacteristic = otaService.getCharacteristic(BleUuids.otaCharacteristicUuid);

                    if (otaCharacteristic != null)
                    {
						if (DebugLog.enabled) {
							Log.i("", "");
						}

                        otaCharacteristic.setValue(buffer);
                        connection.otaState = 3;
                        connection.gatt.writeCharacteristic(otaCharacteristic);
                    }
                }
            }
			transfer.dataLength = 0;
			transfer.blockCount = 0;
			transfer.sentBlocks = 0;
			transfer.data = null;
			
			return null;
		}
		
	}
	
}

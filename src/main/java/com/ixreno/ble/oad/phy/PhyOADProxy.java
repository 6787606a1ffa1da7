/*
 * Runs a PHY6202 over-the-air update for one connected device, driven by BleService callbacks and
 * device notifications. prepare parses the file and looks up the OTA characteristics; if the data
 * characteristic is absent, it tells the device to enter OTA mode, scans for the address one above
 * the current one, connects, and repeats the setup when that device's services are discovered.
 * Enabling notifications moves the state to prepared; startProgramming then sends the start
 * command, and each notification chooses between writing the next partition header and writing the
 * next packet from HexeFile. writeCommand and writeData keep at most one write outstanding through
 * waitingWriteCallback.
 */
package com.ixreno.ble.oad.phy;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.ixreno.api.DataUtil;
import com.ixreno.ble.BleCallBack;
import com.ixreno.ble.BleService;
import com.ixreno.ble.oad.OADListener;
import com.ixreno.ble.oad.OADProxy;
import com.ixreno.ble.oad.OADType;
import com.ixreno.ble.oad.State;
import com.ixreno.ble.scan.LeScanResult;
import com.ixreno.ble.scan.LeScanner;
import com.ixreno.ble.scan.OnLeScanListener;
import com.ixreno.gatt.GattAttributes;

import java.util.Arrays;

public class PhyOADProxy extends OADProxy
{
    /**
     * Sent on the command characteristic once the device reports 00 83.
     */
    private static final byte[] rebootCmd = {0x04};

    private HexeFile hexFile;
    private BluetoothGatt gatt;
    private String targetAddress;
    /**
     * Counts only data bytes written on the data characteristic, not headers or commands, which
     * matches HexeFile.getTotalSize.
     */
    private int bytesSent = 0;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic cmdCharacteristic;
    private BluetoothGattCharacteristic dataCharacteristic;
    /**
     * Set from the return value of writeCharacteristic and cleared in onCharacteristicWrite; while
     * it is true, writeCommand and writeData skip their write.
     */
    private boolean waitingWriteCallback = false;
    /**
     * Set when a 00 81 or 00 84 notification arrives while a write is outstanding; the
     * command-write callback then carries out the postponed step using lastResponse.
     */
    private boolean responsePending;
    private byte[] lastResponse;
    private long startTime;

    public PhyOADProxy(BleService service, OADListener listener)
    {
        super(service, listener);
        oadType = OADType.phy6202_oad;
        bleService.addBleCallBack(bleCallBack);
    }

    /**
     * Adds one to the last address byte only and wraps without carry: "00:11:22:33:44:10" becomes
     * "00:11:22:33:44:11", and "00:11:22:33:44:FF" becomes "00:11:22:33:44:00".
     */
    private String nextMacAddress(String addr)
    {
        byte[] b = DataUtil.hexToByteArray(addr.replaceAll(":", ""));
        int i = b[5] & 0xFF;
        b[5] = (byte) (i + 1);
        return String.format("%02X:%02X:%02X:%02X:%02X:%02X", b[0], b[1], b[2], b[3], b[4], b[5]);
    }

    private void writeCommand(byte[] data)
    {
        if(gatt != null && !waitingWriteCallback)
        {
            cmdCharacteristic.setValue(data);
            // A write that the stack refuses returns false, which leaves the flag clear and the
            // command unsent.
            waitingWriteCallback = gatt.writeCharacteristic(cmdCharacteristic);
            logMsg("writeCmd() -> " + DataUtil.byteArrayToHex(data) + ", ok=" + waitingWriteCallback);
        }
    }

    private void writeData(byte[] data)
    {
        // Packets go out only in programming state, so after stopProgramming, or once progress has
        // reached 100, further data writes are dropped and only logged.
        if(gatt != null && state == State.programming && !waitingWriteCallback)
        {
            dataCharacteristic.setValue(data);
            waitingWriteCallback = gatt.writeCharacteristic(dataCharacteristic);
        }
        else
        {
            logMsg("mState=" + state + ", mWaitingWriteCallback=" + waitingWriteCallback);
        }
    }

    @Override
    public void prepare(String address, String filePath, boolean fromAssets)
    {
        // If the file cannot be opened, nothing is set up and the listener is not called.
        hexFile = HexeFile.open(bleService, filePath, fromAssets);
        if(hexFile != null)
        {
            setupCharacteristics(address);
        }
    }

    private boolean setupCharacteristics(String address)
    {
        gatt = bleService.getBluetoothGatt(address);
        if(gatt != null)
        {
            BluetoothGattService service = gatt.getService(OadUuids.serviceUuid);
            if(service != null)
            {
                notifyCharacteristic = service.getCharacteristic(OadUuids.notifyUuid);
                cmdCharacteristic = service.getCharacteristic(OadUuids.cmdUuid);
                dataCharacteristic = service.getCharacteristic(OadUuids.dataUuid);
                // The data characteristic serves as the test for OTA mode; the command
                // characteristic is expected in both modes, because switchToOtaMode writes to it.
                if(dataCharacteristic != null)
                {
                    targetAddress = address;
                }
                else
                {
                    // 设备还未处于OTA模式，先切换
                    switchToOtaMode();
                    return false;
                }
                // Commands are written with response, so their onCharacteristicWrite arrives
                // before the next command; data packets are written without response.
                cmdCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                dataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                bleService.setCharacteristicNotification(gatt, notifyCharacteristic, true);
            }
            else
            {
                Log.e("PhyOADProxy", "OAD not supported: " + gatt.getDevice().getAddress());
                return false;
            }
        }
        else
        {
            Log.e("PhyOADProxy", "设备未连接，无法升级：" + address);
            return false;
        }
        return true;
    }

    @Override
    public void release()
    {
        bleService.removeBleCallBack(bleCallBack);
        LeScanner.stopScan();
    }

    @Override
    public void startProgramming(int offer)
    {
        // Throws unless notifications were enabled after prepare, so a call made before that
        // descriptor write, or a second call, fails.
        if(state != State.prepared)
        {
            throw new IllegalStateException("start programming in illegal state: " + state + ", "
                    + "you should start programming in prepared state by call prepare()");
        }
        state = State.programming;
        startTime = System.currentTimeMillis();
        bytesSent = 0;
        // Start command 01, partition count, 00; three partitions give 01 03 00. The count is cast
        // to a byte, so it must stay below 256.
        writeCommand(new byte[]{0x01, (byte) hexFile.getPartitionCount(), 0x00});
    }

    @Override
    public void stopProgramming()
    {
        // Changes only the state: writeData stops, but command writes and notification handling
        // carry on.
        state = State.idle;
    }

    private void switchToOtaMode()
    {
        if(gatt != null && cmdCharacteristic != null)
        {
            // Stored before the write, so onLeScan and onServicesDiscovered recognise the device
            // when it comes back in OTA mode.
            targetAddress = nextMacAddress(gatt.getDevice().getAddress());
            cmdCharacteristic.setValue(new byte[]{0x01, 0x02});
            boolean ret = gatt.writeCharacteristic(cmdCharacteristic);
            logMsg("切换至OTA模式 -> " + ret);
            if(ret)
            {
                // Scanning starts only if the stack accepted the mode-switch write.
                LeScanner.startScan(scanListener);
            }
        }
    }

    private final BleCallBack bleCallBack = new BleCallBack()
    {
        @Override
        public void onDescriptorWrite(String address, BluetoothGattDescriptor desc, int status)
        {
            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                String characteristicUuidString = desc.getCharacteristic().getUuid().toString();
                String descriptorUuidString = desc.getUuid().toString();
                // Only an enable value written to the client configuration descriptor of the
                // notify characteristic makes the proxy prepared; other successful descriptor
                // writes are ignored.
                if(characteristicUuidString.equals(OadUuids.notifyUuid.toString()))
                {
                    if(descriptorUuidString.equals(
                            GattAttributes.Client_Characteristic_Configuration.toString())
                            && Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                            desc.getValue()))
                    {
                        state = State.prepared;
                        if(oadListener != null)
                        {
                            oadListener.onPrepared(address);
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(String address,
                BluetoothGattCharacteristic characteristic, int status)
        {
            String characteristicUuidString = characteristic.getUuid().toString();
            if(OadUuids.dataUuid.toString().equals(characteristicUuidString))
            {
                // Cleared before the next packet is sent, otherwise writeData would refuse it.
                waitingWriteCallback = false;
                bytesSent += characteristic.getValue().length;
                // Progress counts data bytes only: 1000 of 4000 gives 25. Reaching the total marks
                // the state finished, which also stops writeData.
                int progress = (int) (bytesSent * 1.0 / hexFile.getTotalSize() * 100);
                if(oadListener != null)
                {
                    long currentSpend = System.currentTimeMillis() - startTime;
                    if(progress < 100)
                    {
                        oadListener.onProgressChanged(address, bytesSent, hexFile.getTotalSize(), currentSpend);
                    }
                    else
                    {
                        state = State.finished;
                        oadListener.onFinished(address, hexFile.getTotalSize(), currentSpend);
                    }
                }

                logMsg("Write OTA data(" + progress + "%): " +
                        DataUtil.byteArrayToHex(characteristic.getValue()));

                if(status == BluetoothGatt.GATT_SUCCESS)
                {
                    // Chains the packets of a block; the null at the end of a block breaks the
                    // chain until a 00 84 or 00 87 notification restarts it.
                    byte[] buffer = hexFile.nextBlock();
                    if(buffer != null)
                    {
                        writeData(buffer);
                    }
                }
                else
                {
                    Log.e("PhyOADProxy", "OTA data write error: " + status);
                    stopProgramming();
                }
            }
            else if(OadUuids.cmdUuid.toString().equals(characteristicUuidString))
            {
                logMsg("Write OTA cmd: " + DataUtil.byteArrayToHex(
                        characteristic.getValue()) + ", status=" + status
                        + ", mWaitingWriteCallback=" + waitingWriteCallback);
                waitingWriteCallback = false;

                // Carries out the step that a 00 81 or 00 84 notification postponed because this
                // command write was still outstanding.
                if(responsePending)
                {
                    if(Arrays.equals(HexeFile.respCmdAck, lastResponse))
                    {
                        writeCommand(hexFile.nextPartition().buildHeader());
                    }
                    else if(Arrays.equals(HexeFile.respBlockReady, lastResponse))
                    {
                        writeData(hexFile.nextBlock());
                    }

                    responsePending = false;
                }
            }
        }

        @Override
        public void onCharacteristicChanged(String address,
                BluetoothGattCharacteristic characteristic)
        {
            String characteristicUuidString = characteristic.getUuid().toString();
            if(OadUuids.notifyUuid.toString().equals(characteristicUuidString))
            {
                // Kept for the command-write callback, which decides between sending a header and
                // sending data from this value when it arrived before the write completed.
                lastResponse = characteristic.getValue();
                String str = DataUtil.byteArrayToHex(characteristic.getValue());
                // On 00 81 the next partition header goes out at once, or is postponed through
                // responsePending while a write is outstanding.
                if(Arrays.equals(HexeFile.respCmdAck, characteristic.getValue()))
                {
                    logMsg("OTA response: " + str);
                    responsePending = waitingWriteCallback;
                    if(!waitingWriteCallback)
                    {
                        writeCommand(hexFile.nextPartition().buildHeader());
                    }
                    return;
                }
                // On 00 84 the first packet of the current block is sent, and the data-write
                // callback then sends the rest.
                if(Arrays.equals(HexeFile.respBlockReady, characteristic.getValue()))
                {
                    logMsg("OTA response: " + str);
                    responsePending = waitingWriteCallback;
                    if(!waitingWriteCallback)
                    {
                        writeData(hexFile.nextBlock());
                    }
                    return;
                }
                if(Arrays.equals(HexeFile.respStartBlock, characteristic.getValue()))
                {
                    logMsg("OTA response: " + str);
                    writeData(hexFile.nextBlock());
                    return;
                }
                // On 00 85 the proxy moves to the next partition and sends its header.
                if(Arrays.equals(HexeFile.respPartitionReady, characteristic.getValue()))
                {
                    logMsg("OTA response: " + str);
                    writeCommand(hexFile.nextPartition().buildHeader());
                    return;
                }
                if(Arrays.equals(HexeFile.respFinished, characteristic.getValue()))
                {
                    logMsg("OTA response: " + str + " [PHY OTA finished] Reboot ->");
                    writeCommand(rebootCmd);
                    return;
                }
                // Any other notification value stops programming.
                Log.e("PhyOADProxy", "Response error: " + str);
                stopProgramming();
            }
        }

        @Override
        public void onServicesDiscovered(String address)
        {
            // Reacts only to the address set for OTA; after the mode switch, this second
            // setupCharacteristics finds the data characteristic and enables notifications.
            if(address.equals(targetAddress))
            {
                logMsg("成功切换至OTA");
                bleService.setAutoConnect(address, false);
                setupCharacteristics(address);
            }
        }
    };

    private OnLeScanListener scanListener = new OnLeScanListener()
    {

        @Override
        public void onScanStart()
        {

        }

        @Override
        public void onScanStop()
        {

        }

        @Override
        public void onLeScan(LeScanResult res)
        {
            // Connects as soon as the computed OTA-mode address is seen, and stops scanning first
            // so that the connect happens only once.
            String addr = res.getDevice().getAddress();
            if(addr.equals(targetAddress))
            {
                logMsg("发现OTA模式下的设备");
                LeScanner.stopScan();
                bleService.connect(targetAddress, true);
            }
        }

        @Override
        public void onScanFailed(int errorCode)
        {

        }
    };

    private void logMsg(String s)
    {
        Log.i("PhyOADProxy", s);
    }
}

/*
 * Declares the Bluetooth operations offered to callers: device list and per-device states,
 * connection state, disconnect, unbonding, and sending a command to the watch.
 */
package com.zendatro.trakdotwatch18.core;

import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.Map;

public interface IBluetoothService {
    /**
     * @brief 获取设备状态
     * @return Map<String,Integer>
     */
    Map<String,Integer> getDevStates();

    List<BluetoothDevice> getDeviceList();

    boolean getConnectionState();

    void populateDeviceList();

    void disconnect(BluetoothDevice device);

    boolean removeBond(BluetoothDevice device);

    boolean updateSmartWatch(int command);


}

/*
 * Stand-in for the EMDK payment API, which these machines lack: the paired payment devices are
 * the devices bonded in Android's BluetoothAdapter, the friendly name being the device's name.
 */
package com.symbol.emdk.payment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PaymentManager {
    /** One device per address for the life of the process, as hardware keeps its state. */
    private static final Map<String, PaymentDevice> DEVICES = new HashMap<>();
    /** Set when the EMDKManager that handed it out is released: it then reaches no device. */
    private boolean released = false;

    public ArrayList<DeviceInfo> getPairedDevicesInfo(DeviceInfo.DeviceType type) throws PaymentException {
        ArrayList<DeviceInfo> paired = new ArrayList<>();
        for (BluetoothDevice bonded : bondedDevices()) {
            paired.add(device(bonded).getDeviceInfo());
        }
        return paired;
    }

    /** The bonded device with this address (isAddress) or friendly name, else null. */
    public PaymentDevice getDevice(String key, boolean isAddress) {
        for (BluetoothDevice bonded : bondedDevices()) {
            if (key.equalsIgnoreCase(isAddress ? bonded.getAddress() : bonded.getName())) {
                return device(bonded);
            }
        }
        return null;
    }

    public void release() {
        released = true;
    }

    /** Android lists no bonded device while Bluetooth is off. */
    private Set<BluetoothDevice> bondedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = !released && adapter.isEnabled() ? adapter.getBondedDevices() : null;
        return bonded == null ? Collections.<BluetoothDevice>emptySet() : bonded;
    }

    private static synchronized PaymentDevice device(BluetoothDevice bonded) {
        return DEVICES.computeIfAbsent(bonded.getAddress(), address -> new PaymentDevice(bonded.getName()));
    }
}

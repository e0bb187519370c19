/*
 * Each request returns false unless the gatt is connected; otherwise it goes to the Watch found by
 * the device's address, which queues the callback.
 */
package watch;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * STAND-IN, part of the watch stand-in (see Watch): the phone's GATT client as Robolectric
 * shadows it, with the read, write and descriptor requests handed to the watch, which answers
 * them later on its own thread as a real device does. Register it with
 * {@code @Config(shadows = WatchGatt.class)}.
 */
@Implements(BluetoothGatt.class)
public class WatchGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt gatt;

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return isConnected() && Watch.of(gatt).read(gatt, characteristic);
    }

    @Override
    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return isConnected() && Watch.of(gatt).write(gatt, characteristic);
    }

    @Override
    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return isConnected() && Watch.of(gatt).writeDescriptor(gatt, descriptor);
    }
}

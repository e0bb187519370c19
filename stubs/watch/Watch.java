/*
 * Plays a Bluetooth LE peripheral on Robolectric's shadows. The constructor registers the watch by
 * address and hooks connectGatt. accept then publishes the service and reports the connection
 * after a short delay. WatchGatt routes the phone's read, write and descriptor requests back here
 * through of. Every reply runs on one daemon thread, so callbacks come in request order and never
 * on the caller's thread. Written packets are joined into frames whose length is the little-endian
 * 16-bit value in bytes 1 and 2, plus 4. Packets counted by reportLostPackets are skipped, and
 * nothing is delivered once the gatt is disconnected or closed.
 */
package watch;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zendatro.trakdotwatch18.core.Protocol;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the watch, a Bluetooth LE device that cannot be had here. It plays the peripheral
 * on Robolectric's Bluetooth shadows (with WatchGatt): it shows itself to the phone's scans,
 * accepts connectGatt, offers service 0000fff1 with characteristic 0000fff2 (read, write without
 * response, notify) and its 00002902 descriptor, and answers every request later on its own
 * thread. It keeps every packet the phone writes and every whole frame they make (framed by the
 * length in the frame's header), acknowledges each whole frame with a notification, and lets its
 * caller send the phone frames built with core.Protocol. It decodes no screen and invents no
 * content.
 */
public class Watch {
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PROPERTIES = BluetoothGattCharacteristic.PROPERTY_READ
            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int PERMISSIONS = BluetoothGattCharacteristic.PERMISSION_READ
            | BluetoothGattCharacteristic.PERMISSION_WRITE;
    /** What a real watch takes to take in a frame before it answers, and to set up a link. */
    private static final long FRAME_MILLIS = 100;
    private static final long CONNECT_MILLIS = 100;

    private static final Map<String, Watch> watches = new ConcurrentHashMap<String, Watch>();

    private final BluetoothDevice device;
    private final ExecutorService radio = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "watch radio");
        thread.setDaemon(true);
        return thread;
    });
    private final List<byte[]> packets = Collections.synchronizedList(new ArrayList<byte[]>());
    private final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private volatile BluetoothGatt gatt;
    private volatile int resendsExpected;

    public Watch(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        watches.put(address, this);
    }

    static Watch of(BluetoothGatt gatt) {
        return watches.get(gatt.getDevice().getAddress());
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isConnected() {
        return connected(gatt);
    }

    private static boolean connected(BluetoothGatt gatt) {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** Shows the watch, at this signal strength, to every scan the phone has running. */
    public void advertise(int rssi) {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<BluetoothAdapter.LeScanCallback>(
                shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, rssi, new byte[0]);
        }
    }

    /** Every packet the phone wrote, in order. */
    public List<byte[]> packets() {
        synchronized (packets) {
            return new ArrayList<byte[]>(packets);
        }
    }

    /** Every whole frame the phone wrote, in order, as written (sequence bytes included). */
    public List<byte[]> frames() {
        synchronized (frames) {
            return new ArrayList<byte[]>(frames);
        }
    }

    /** Sends the phone a frame (built with core.Protocol) as one notification. */
    public void send(final byte[] frame) {
        radio.execute(() -> notifyPhone(frame));
    }

    /**
     * Tells the phone these packets of its last frame went missing (a type 7 frame: 0, then the
     * packet numbers); the packets it sends again are kept with the others, not taken as frames.
     */
    public void reportLostPackets(byte... ids) {
        byte[] data = new byte[ids.length + 1];
        System.arraycopy(ids, 0, data, 1, ids.length);
        resendsExpected += ids.length;
        send(Protocol.generateProtocolStream(data, Protocol.MSG_ACK));
    }

    /** Loses the link without being asked, as when the watch goes out of range. */
    public void drop() {
        radio.execute(() -> {
            if (isConnected()) {
                ShadowBluetoothManager.reset();
                shadowOf(gatt).notifyDisconnection(device.getAddress());
            }
        });
    }

    private void accept(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHAR_UUID, PROPERTIES, PERMISSIONS);
        characteristic.addDescriptor(new BluetoothGattDescriptor(DESCRIPTOR_UUID, PERMISSIONS));
        service.addCharacteristic(characteristic);
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        gatt = newGatt;
        radio.execute(() -> {
            pause(CONNECT_MILLIS);
            BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            shadow.notifyConnection(device.getAddress());
        });
    }

    boolean read(final BluetoothGatt from, final BluetoothGattCharacteristic characteristic) {
        radio.execute(() -> {
            if (connected(from)) {
                shadowOf(from).getGattCallback().onCharacteristicRead(from, characteristic, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    boolean writeDescriptor(final BluetoothGatt from, final BluetoothGattDescriptor descriptor) {
        radio.execute(() -> {
            if (connected(from)) {
                shadowOf(from).getGattCallback().onDescriptorWrite(from, descriptor, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    boolean write(final BluetoothGatt from, final BluetoothGattCharacteristic characteristic) {
        final byte[] packet = characteristic.getValue().clone();
        packets.add(packet);
        radio.execute(() -> {
            if (!connected(from)) {
                return;
            }
            shadowOf(from).getGattCallback().onCharacteristicWrite(from, characteristic, BluetoothGatt.GATT_SUCCESS);
            take(packet);
        });
        return true;
    }

    /** Adds a packet to the frame being received; a whole frame is kept and acknowledged. */
    private void take(byte[] packet) {
        if (resendsExpected > 0) {
            resendsExpected--;
            return;
        }
        pending.write(packet, 0, packet.length);
        byte[] received = pending.toByteArray();
        int frameLength = ((received[2] & 0xff) << 8 | (received[1] & 0xff)) + 4;
        if (received.length >= frameLength) {
            pending.reset();
            frames.add(Arrays.copyOf(received, frameLength));
            pause(FRAME_MILLIS);
            notifyPhone(Protocol.generateProtocolStream(new byte[] { 1 }, Protocol.MSG_ACK));
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void notifyPhone(byte[] value) {
        if (isConnected()) {
            BluetoothGattCharacteristic notification = new BluetoothGattCharacteristic(CHAR_UUID, PROPERTIES, PERMISSIONS);
            notification.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notification);
        }
    }
}

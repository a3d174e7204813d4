package com.calretec.action;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

/**
 * Stands in for a Bluetooth LE bread machine near the phone (through Robolectric's Bluetooth shadows):
 * it advertises its model name to every LE scan, serves service 0xFFFA with a write characteristic
 * (0xFFF1) and a notify characteristic, and answers the frames the app writes (0xAA header, length,
 * command, check word, payload, checksum): 0x67 (Wi-Fi SSID and password) is acknowledged with 0 only
 * when the frame is valid, 0x42 (status) is answered with 17 bytes carrying its MAC once it has Wi-Fi.
 */
public final class BleDevice {
    public static final String NAME = "MB-01";
    public static final String MAC = "AC:CF:23:00:30:05";
    static final UUID SERVICE = UUID.fromString("0000fffa-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    /** The device near the phone of the running app. */
    public static BleDevice nearby;

    final BluetoothDevice device;
    /** In reach and powered; out of reach it drops its link and takes no new one. */
    public boolean on = true;
    /** The Wi-Fi it was given (null before a valid 0x67 frame). */
    public String ssid, password;
    /** Frames it refused (bad checksum, check word or payload). */
    public int refused;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private final Set<BluetoothAdapter.LeScanCallback> scansSeen = new HashSet<>();
    private BluetoothGatt link;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    private BleDevice() {
        device = adapter().getRemoteDevice(MAC);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    /** Puts a new device (not yet given Wi-Fi) near the phone. */
    static void setUp() {
        nearby = new BleDevice();
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Each LE scan that started since the last look hears the device's advertisement. */
    static void advertise() {
        if (nearby == null) return;
        Set<BluetoothAdapter.LeScanCallback> scans = new HashSet<>(shadowOf(adapter()).getLeScanCallbacks());
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            if (nearby.on && !nearby.scansSeen.contains(scan)) scan.onLeScan(nearby.device, -50, new byte[0]);
        }
        nearby.scansSeen.retainAll(scans);
        if (nearby.on) nearby.scansSeen.addAll(scans);
    }

    /** Switches the device off (its link drops) or on. */
    public void power(boolean on) {
        this.on = on;
        if (!on && link != null) {
            final BluetoothGatt gatt = link;
            new Handler(Looper.getMainLooper()).post(() -> gatt.disconnect());
        }
    }

    /** The app opened a GATT client to this device: it serves its service and connects when powered. */
    private void attach(final BluetoothGatt gatt) {
        link = gatt;
        app = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED && !on) return; // out of reach: no link
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                app.onCharacteristicWrite(g, ch, status);
                if (on) received(ch.getValue());
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> gatt.connect());
    }

    /** A chunk of at most 20 bytes: frames are put together from their length field. */
    private void received(byte[] chunk) {
        if (frame.size() == 0 && (chunk.length == 0 || (chunk[0] & 0xFF) != 0xAA)) return;
        frame.write(chunk, 0, chunk.length);
        byte[] f = frame.toByteArray();
        if (f.length < 5) return;
        int length = ((f[3] & 0xFF) | (f[4] & 0xFF) << 8) + 1;
        if (f.length < length) return;
        frame.reset();
        answer(Arrays.copyOf(f, length));
    }

    private void answer(byte[] f) {
        int cmd = f.length >= 10 ? f[5] & 0xFF : -1;
        int sum = 0;
        for (int i = 1; i < f.length; i++) sum += f[i];
        int check = (f.length - 1) ^ (cmd * 256 + cmd);
        boolean valid = (sum & 0xFF) == 0 && (f[6] & 0xFF) == (check & 0xFF) && (f[7] & 0xFF) == (check >> 8 & 0xFF);
        if (cmd == 0x67) {
            int n = f.length > 12 ? f[11] & 0xFF : -1, m = f.length > 12 ? f[12] & 0xFF : -1;
            valid &= f.length == 10 + 4 + n + m && f[9] == 1 && f[10] == 0;
            if (valid) {
                ssid = new String(f, 13, n, StandardCharsets.UTF_8);
                password = new String(f, 13 + n, m, StandardCharsets.UTF_8);
            } else {
                refused++;
            }
            notifyApp(frame(0x67, new byte[]{(byte) (valid ? 0 : 1)}));
        } else if (cmd == 0x42 && valid) {
            byte[] status = new byte[7];
            if (ssid != null) {
                String[] hex = MAC.split(":");
                for (int i = 0; i < 6; i++) status[1 + i] = (byte) Integer.parseInt(hex[i], 16);
            }
            notifyApp(frame(0x42, status));
        } else {
            refused++;
        }
    }

    /** A frame as the app builds its own: the device answers in the same layout. */
    static byte[] frame(int cmd, byte[] payload) {
        byte[] f = new byte[payload.length + 10];
        System.arraycopy(payload, 0, f, 9, payload.length);
        f[0] = (byte) 0xAA;
        f[1] = 2;
        f[3] = (byte) (f.length - 1);
        f[4] = (byte) ((f.length - 1) >> 8);
        f[5] = (byte) cmd;
        int check = (f.length - 1) ^ (cmd * 256 + cmd);
        f[6] = (byte) check;
        f[7] = (byte) (check >> 8);
        int sum = 0;
        for (int i = 1; i < f.length - 1; i++) sum += f[i];
        f[f.length - 1] = (byte) -sum;
        return f;
    }

    private void notifyApp(final byte[] value) {
        final BluetoothGatt gatt = link;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (on && gatt == link) {
                notify.setValue(value);
                app.onCharacteristicChanged(gatt, notify, value);
            }
        });
    }
}

/*
 * Plays one diffuser on top of Robolectric's Bluetooth shadows. A repeating main-looper task hands
 * a scan result to every active scan. The connection interceptor builds the service, then puts a
 * relay in front of the app's callback. Each written frame is checked against its checksum,
 * applied to the public state fields and answered with notifications posted to the main looper.
 * Tests read and set those fields directly.
 */
package com.dalnofen.aroma.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dalnofen.aroma.ble.BleProtocol;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * STAND-IN for the BLE aroma diffuser, which can't be had here. Under Robolectric's Bluetooth
 * shadows it plays one machine: it advertises the standard service and its name while the app
 * scans, accepts the GATT connection with the standard service, decodes every command frame the
 * app writes (layout documented in BleProtocol), keeps its own state and answers from that state.
 * {@link #silent} suppresses all answers; {@link #dropLink()} drops the connection.
 */
public final class DiffuserStandIn {
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISING_INTERVAL_MS = 500L;

    public final String address;
    public String name;
    public boolean power;
    public boolean fan;
    public int workdayMask;
    /** Per stage 1..3: enabled, start hour, start minute, end hour, end minute. */
    public final int[][] schedules = new int[3][5];
    /** Per stage 1..3: spray seconds, pause seconds. */
    public final int[][] cycles = new int[3][2];
    /** Weekday (0 = Sunday), hour, minute, second. */
    public final int[] clock = new int[4];
    /** Every frame the app wrote, in order. */
    public final List<byte[]> received = new ArrayList<>();
    public boolean silent;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private boolean advertising;

    public DiffuserStandIn(Context context, String name, String address) {
        this.name = name;
        this.address = address;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::acceptConnection);
        factoryDefaults();
    }

    /** Starts advertising every 500 ms to every running scan. */
    public void startAdvertising() {
        advertising = true;
        main.post(advertiseTick);
    }

    public void stopAdvertising() {
        advertising = false;
        main.removeCallbacks(advertiseTick);
    }

    /** The link drops as if the machine went out of range. */
    public void dropLink() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    private void factoryDefaults() {
        power = false;
        fan = false;
        workdayMask = 0x7F;
        schedules[0] = new int[]{1, 8, 0, 12, 0};
        schedules[1] = new int[]{0, 0, 0, 0, 0};
        schedules[2] = new int[]{0, 0, 0, 0, 0};
        cycles[0] = new int[]{15, 300};
        cycles[1] = new int[]{0, 0};
        cycles[2] = new int[]{0, 0};
    }

    private final Runnable advertiseTick = new Runnable() {
        @Override
        public void run() {
            if (!advertising) {
                return;
            }
            ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
            // The signal strength is fixed at -48 for every result, whereas scans of a real device
            // report a measured value that varies from one advertisement to the next.
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -48,
                    SystemClock.elapsedRealtimeNanos());
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
                ScanCallback callback = scan.scanCallback();
                if (callback != null) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            main.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /** Flags, the complete 128-bit service list and the complete local name. */
    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(BleProtocol.SERVICE_UUID.getLeastSignificantBits());
        uuid.putLong(BleProtocol.SERVICE_UUID.getMostSignificantBits());
        out.write(17);
        out.write(0x07);
        out.write(uuid.array(), 0, 16);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    private void acceptConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(relay);
        BluetoothGattService service = new BluetoothGattService(BleProtocol.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BleProtocol.WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyCharacteristic = new BluetoothGattCharacteristic(BleProtocol.NOTIFY_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notifyCharacteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        main.post(() -> shadow.notifyConnection(address));
    }

    /**
     * Sits between the shadow and the app's callback: every callback reaches the app on the main
     * looper, as on a phone, and every write is decoded.
     */
    private final BluetoothGattCallback relay = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            BluetoothGattCallback target = app;
            main.post(() -> target.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattCallback target = app;
            main.post(() -> target.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            BluetoothGattCallback target = app;
            main.post(() -> target.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue().clone();
            BluetoothGattCallback target = app;
            main.post(() -> target.onCharacteristicWrite(g, characteristic, status));
            handleCommand(frame);
        }
    };

    private void handleCommand(byte[] frame) {
        received.add(frame);
        int[] v = new int[frame.length];
        int sum = 0;
        for (int i = 0; i < frame.length; i++) {
            v[i] = frame[i] & 0xFF;
            if (i < frame.length - 1) {
                sum += v[i];
            }
        }
        if (frame.length < 2 || (sum & 0xFF) != v[v.length - 1]) {
            return;
        }
        List<byte[]> answers = new ArrayList<>();
        switch (v[0]) {
            case 0x02:
                power = v[1] != 0;
                answers.add(frame(0x02, power ? 1 : 0));
                break;
            case 0x03:
                fan = v[1] != 0;
                answers.add(frame(0x03, fan ? 1 : 0));
                break;
            case 0x04:
                factoryDefaults();
                answers.add(frame(0x04));
                break;
            case 0x05:
                answers.add(clockFrame());
                answers.add(frame(0x02, power ? 1 : 0));
                answers.add(frame(0x03, fan ? 1 : 0));
                answers.add(frame(0x06, workdayMask));
                for (int stage = 1; stage <= 3; stage++) {
                    answers.add(scheduleFrame(stage));
                }
                for (int stage = 1; stage <= 3; stage++) {
                    answers.add(cycleFrame(stage));
                }
                break;
            case 0x06:
                workdayMask = v[1];
                answers.add(frame(0x06, workdayMask));
                break;
            case 0x08:
                System.arraycopy(v, 1, clock, 0, 4);
                answers.add(clockFrame());
                break;
            case 0x09:
                cycles[v[1] - 1] = new int[]{(v[2] << 8) | v[3], (v[4] << 8) | v[5]};
                answers.add(cycleFrame(v[1]));
                break;
            case 0x0A:
                schedules[v[1] - 1] = new int[]{v[2], v[3], v[4], v[5], v[6]};
                answers.add(scheduleFrame(v[1]));
                break;
            case 0x0B:
                name = new String(frame, 2, v[1], StandardCharsets.UTF_8);
                shadowOf(device).setName(name);
                answers.add(frame(0x0B));
                break;
            default:
                return;
        }
        if (silent) {
            return;
        }
        for (byte[] answer : answers) {
            main.post(() -> {
                if (gatt == null || app == null) {
                    return;
                }
                // Answers are handed straight to the app's callback whether or not the app has
                // enabled notifications through the descriptor added on the notify characteristic.
                // Under the Bluetooth standard, a real peripheral sends notifications only after
                // the client has enabled them there.
                notifyCharacteristic.setValue(answer);
                app.onCharacteristicChanged(gatt, notifyCharacteristic, answer);
            });
        }
    }

    private byte[] clockFrame() {
        return frame(0x08, clock[0], clock[1], clock[2], clock[3]);
    }

    private byte[] scheduleFrame(int stage) {
        int[] s = schedules[stage - 1];
        return frame(0x0A, stage, s[0], s[1], s[2], s[3], s[4]);
    }

    private byte[] cycleFrame(int stage) {
        int[] c = cycles[stage - 1];
        return frame(0x09, stage, c[0] >> 8, c[0] & 0xFF, c[1] >> 8, c[1] & 0xFF);
    }

    private static byte[] frame(int head, int... data) {
        byte[] frame = new byte[data.length + 2];
        frame[0] = (byte) head;
        int sum = head;
        for (int i = 0; i < data.length; i++) {
            frame[i + 1] = (byte) data[i];
            sum += data[i];
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }
}

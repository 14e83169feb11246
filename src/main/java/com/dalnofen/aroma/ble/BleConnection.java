/*
 * Manages one Bluetooth LE GATT link to a chosen device address. connect records the target,
 * closes any existing session and, if one existed, opens the new one after a delay. The GATT
 * callback then discovers services, picks a write and a notify characteristic, and writes the
 * client configuration descriptor to switch notifications on. Only after that descriptor write
 * succeeds does isReady hold, onReady fire and write go through. A main-looper timer closes the
 * session if readiness is not reached in time, and teardown of the current session goes through
 * closeCurrentGatt, which clears all shared session state.
 */
package com.dalnofen.aroma.ble;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dalnofen.aroma.BleCommandWritePolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Owns at most one GATT session at a time. Retry and timeout timers run on the main looper, and
 * callbacks from any session other than the current one are ignored or closed. GATT callbacks
 * arrive on a binder thread, so they, the timers and the public calls hold this object's lock.
 */
public class BleConnection {
    /**
     * Receives status text for each step, the session address once notifications are on, and each
     * notification payload with that address. Calls arrive while this object's lock is held, from
     * the binder thread, the main looper or the caller's thread.
     */
    public interface Listener {
        void onConnectionStatus(String status);

        void onReady(String address);

        void onNotify(String address, byte[] value);
    }

    /**
     * Wait between closing an old session and opening the next one, used when connect is called
     * while a session exists or an attempt is in flight.
     */
    private static final long CONNECT_RETRY_DELAY_MS = 1800L;
    /**
     * Budget from connectGatt to a successful descriptor write, covering connection, service
     * discovery and enabling notifications; when it runs out the timeout runnable closes the
     * session.
     */
    private static final long GATT_READY_TIMEOUT_MS = 6500L;
    /**
     * The standard Client Characteristic Configuration descriptor, written to turn notifications
     * or indications on.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper after the retry delay and rereads targetAddress, so the latest
     * connect call wins and a disconnect in between turns it into a no-op.
     */
    private final Runnable pendingConnectRunnable = new Runnable() {
        @Override
        public void run() {
            startConnectNow();
        }
    };
    private final Runnable gattReadyTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (BleConnection.this) {
                // Acts only while a session exists and notifications are not yet confirmed, so a
                // timer that fires after onDescriptorWrite has set notifyReady changes nothing.
                if (gatt != null && !notifyReady) {
                    connectInFlight = false;
                    listener.onConnectionStatus("连接超时，请重试。");
                    closeCurrentGatt(null);
                }
            }
        }
    };

    /**
     * The current session. Callbacks compare their gatt argument against it, and clearing it makes
     * every later callback from the old session count as stale.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattService connectedService;
    /**
     * Address from the last connect call. It survives failed attempts and is cleared only by
     * disconnect.
     */
    private String targetAddress;
    /**
     * Address of the session actually opened, passed to onReady and onNotify and cleared on every
     * teardown.
     */
    private String activeConnectionAddress;
    /**
     * True from connectGatt until the link reports connected or fails; it stops startConnectNow
     * from opening a second attempt.
     */
    private boolean connectInFlight;
    private boolean notifyReady;
    private int activeConnectionToken;

    public BleConnection(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Example: with a session open, connect closes it at once and posts the new attempt 1800 ms
     * later. A second connect inside that window removes the pending post, finds gatt null and
     * connectInFlight false, and connects immediately.
     */
    public synchronized void connect(String address) {
        // Recorded before the permission and adapter checks, so a failed call still changes the
        // target a later retry will use.
        targetAddress = address;
        if (!hasConnectPermission()) {
            listener.onConnectionStatus("缺少蓝牙连接权限，无法连接设备。");
            return;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            listener.onConnectionStatus("蓝牙不可用或未开启。");
            return;
        }
        // Drops any earlier scheduled attempt so at most one retry is pending.
        handler.removeCallbacks(pendingConnectRunnable);
        if (gatt != null || connectInFlight) {
            // Tear down the previous session and give the stack time before reconnecting.
            closeCurrentGatt("正在重置旧连接会话...");
            // Must come after closeCurrentGatt, which removes pendingConnectRunnable itself;
            // posting first would cancel this retry.
            handler.postDelayed(pendingConnectRunnable, CONNECT_RETRY_DELAY_MS);
            return;
        }
        startConnectNow();
    }

    /**
     * Clearing targetAddress also makes any retry that still runs return without connecting. No
     * status message is sent.
     */
    public synchronized void disconnect() {
        targetAddress = null;
        activeConnectionAddress = null;
        handler.removeCallbacks(pendingConnectRunnable);
        closeCurrentGatt(null);
    }

    /**
     * All three are needed: a session, a chosen write characteristic, and a confirmed descriptor
     * write.
     */
    public synchronized boolean isReady() {
        return gatt != null && writeCharacteristic != null && notifyReady;
    }

    /**
     * Returns true only when the platform accepted the write request, not when the device
     * acknowledged it. Each call reports the hex payload through the listener.
     */
    public synchronized boolean write(byte[] payload) {
        if (!isReady()) {
            listener.onConnectionStatus("设备尚未准备好，未写入：0x" + BleProtocol.toHex(payload));
            return false;
        }
        if (!hasConnectPermission()) {
            listener.onConnectionStatus("缺少蓝牙连接权限，无法写入。");
            return false;
        }
        int properties = writeCharacteristic.getProperties();
        int writeType;
        // Write-without-response is preferred: a characteristic with both WRITE and
        // WRITE_NO_RESPONSE properties gets WRITE_TYPE_NO_RESPONSE.
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        } else if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
            writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        } else {
            listener.onConnectionStatus("当前写入特征不支持写入。");
            return false;
        }
        boolean accepted;
        // The result of BleCommandWritePolicy.copyPayloadForWrite is what gets sent and what the
        // status message shows.
        byte[] writePayload = BleCommandWritePolicy.copyPayloadForWrite(payload);
        try {
            // API 33 and later take the value directly and return a status code; older versions
            // carry value and write type on the characteristic object and return a boolean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                int status = gatt.writeCharacteristic(writeCharacteristic, writePayload, writeType);
                accepted = status == BluetoothGatt.GATT_SUCCESS;
            } else {
                writeCharacteristic.setWriteType(writeType);
                writeCharacteristic.setValue(writePayload);
                accepted = gatt.writeCharacteristic(writeCharacteristic);
            }
        } catch (SecurityException e) {
            listener.onConnectionStatus("系统已撤销蓝牙连接权限，无法写入。");
            return false;
        }
        listener.onConnectionStatus((accepted ? "已下发：" : "写入请求被系统拒绝：") + "0x" + BleProtocol.toHex(writePayload));
        return accepted;
    }

    /**
     * Also runs later from the handler, so permission and adapter are checked again here.
     * autoConnect is false and the LE transport is forced.
     */
    private synchronized void startConnectNow() {
        if (targetAddress == null || connectInFlight) {
            return;
        }
        if (!hasConnectPermission()) {
            listener.onConnectionStatus("缺少蓝牙连接权限，无法连接设备。");
            return;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            listener.onConnectionStatus("蓝牙不可用或未开启。");
            return;
        }
        String address = targetAddress;
        BluetoothDevice device = adapter.getRemoteDevice(address);
        connectInFlight = true;
        activeConnectionAddress = address;
        activeConnectionToken++;
        listener.onConnectionStatus("正在连接 " + address + " ...");
        try {
            // gatt is assigned while the lock is held, so a callback that arrives early waits on
            // the lock and then sees this session as current.
            gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            connectInFlight = false;
            activeConnectionAddress = null;
            listener.onConnectionStatus("系统已撤销蓝牙连接权限，无法连接设备。");
            return;
        }
        // The readiness timer starts only after connectGatt returned without a SecurityException.
        scheduleGattReadyTimeout();
    }

    /**
     * One callback object serves every session, so each method first checks that its gatt argument
     * is still the current session.
     */
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt nextGatt, int status, int newState) {
            synchronized (BleConnection.this) {
                if (nextGatt != gatt) {
                    // A callback from an old session closes that object so its resources are
                    // released.
                    closeGattSafely(nextGatt);
                    return;
                }
                // Any failing status ends the session whatever newState says. Status 133 gets its
                // own message text, and both cases end in closeCurrentGatt.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    cancelGattReadyTimeout();
                    connectInFlight = false;
                    notifyReady = false;
                    writeCharacteristic = null;
                    notifyCharacteristic = null;
                    connectedService = null;
                    String message;
                    if (status == 133) {
                        message = "蓝牙连接失败，状态码：133。系统 BLE 会话异常，准备重试连接。";
                    } else {
                        message = "蓝牙连接失败，状态码：" + status;
                    }
                    listener.onConnectionStatus(message);
                    closeCurrentGatt(null);
                    return;
                }
                // The readiness timer keeps running here, so it also covers service discovery and
                // the descriptor write.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connectInFlight = false;
                    notifyReady = false;
                    listener.onConnectionStatus("已连接，正在发现服务...");
                    if (!hasConnectPermission()) {
                        listener.onConnectionStatus("系统已撤销蓝牙连接权限，无法发现设备服务。");
                        closeCurrentGatt(null);
                        return;
                    }
                    try {
                        nextGatt.discoverServices();
                    } catch (SecurityException e) {
                        listener.onConnectionStatus("系统已撤销蓝牙连接权限，无法发现设备服务。");
                        closeCurrentGatt(null);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A link loss, whether or not notifications were already on, clears the
                    // session before the listener is told.
                    cancelGattReadyTimeout();
                    connectInFlight = false;
                    notifyReady = false;
                    writeCharacteristic = null;
                    notifyCharacteristic = null;
                    connectedService = null;
                    closeCurrentGatt(null);
                    listener.onConnectionStatus("设备已断开。");
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt nextGatt, int status) {
            synchronized (BleConnection.this) {
                if (nextGatt != gatt) {
                    return;
                }
                // Only the timer is cancelled, so the session stays open but never becomes ready.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    cancelGattReadyTimeout();
                    listener.onConnectionStatus("服务发现失败，状态码：" + status);
                    return;
                }
                // Fast path: the standard service with both standard characteristics. Any miss
                // falls through to the wider search over all services.
                BluetoothGattService service = nextGatt.getService(BleProtocol.SERVICE_UUID);
                if (service != null) {
                    BluetoothGattCharacteristic write = service.getCharacteristic(BleProtocol.WRITE_CHARACTERISTIC_UUID);
                    BluetoothGattCharacteristic notify = service.getCharacteristic(BleProtocol.NOTIFY_CHARACTERISTIC_UUID);
                    if (write != null && notify != null) {
                        connectedService = service;
                        writeCharacteristic = write;
                        notifyCharacteristic = notify;
                        notifyReady = false;
                        enableNotify(nextGatt, notifyCharacteristic);
                        return;
                    }
                }
                listener.onConnectionStatus("标准 ae01 服务结构未完整命中，开始尝试兼容查找。");
                // Searches every discovered service in priority order and takes the first one that
                // yields both a write and a notify characteristic.
                ServiceResolution fallback = resolveCompatibleService(nextGatt.getServices());
                if (fallback == null) {
                    listener.onConnectionStatus("未找到可用的写入或通知特征。");
                    return;
                }
                connectedService = fallback.service;
                writeCharacteristic = fallback.writeCharacteristic;
                notifyCharacteristic = fallback.notifyCharacteristic;
                notifyReady = false;
                // The switch message is sent only when the service or either characteristic
                // differs from the standard UUIDs.
                if (fallback.usedFallback) {
                    listener.onConnectionStatus("已切换到兼容服务结构：" + connectedService.getUuid());
                }
                enableNotify(nextGatt, notifyCharacteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt nextGatt, BluetoothGattCharacteristic characteristic) {
            synchronized (BleConnection.this) {
                if (nextGatt != gatt) {
                    return;
                }
                // Payloads are forwarded with the session address, so listeners can tell which
                // device sent them.
                listener.onNotify(activeConnectionAddress, characteristic.getValue());
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt nextGatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (BleConnection.this) {
                if (nextGatt != gatt) {
                    return;
                }
                // Writes to other descriptors do not affect readiness.
                if (!CCCD_UUID.equals(descriptor.getUuid())) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    cancelGattReadyTimeout();
                    notifyReady = false;
                    listener.onConnectionStatus("Notify 开启失败，状态码：" + status);
                    return;
                }
                // From here isReady returns true, write is allowed, and the timer can no longer
                // close the session.
                cancelGattReadyTimeout();
                notifyReady = true;
                if (connectedService != null && writeCharacteristic != null && notifyCharacteristic != null) {
                    listener.onConnectionStatus("GATT 就绪："
                            + connectedService.getUuid() + " / "
                            + writeCharacteristic.getUuid() + " / "
                            + notifyCharacteristic.getUuid());
                } else {
                    listener.onConnectionStatus("Notify 已开启，连接就绪。");
                }
                listener.onReady(activeConnectionAddress);
            }
        }
    };

    /**
     * Enabling takes two steps: local registration, then the descriptor write whose callback sets
     * readiness. If registration is refused or the descriptor is missing, the timer is left
     * running and closes the session 6500 ms after the connect began; a rejected descriptor
     * submission or a SecurityException cancels it and leaves the session open but never ready.
     */
    private void enableNotify(BluetoothGatt nextGatt, BluetoothGattCharacteristic characteristic) {
        if (!hasConnectPermission()) {
            listener.onConnectionStatus("缺少蓝牙连接权限，无法开启 Notify。");
            return;
        }
        try {
            boolean notificationAccepted = nextGatt.setCharacteristicNotification(characteristic, true);
            if (!notificationAccepted) {
                listener.onConnectionStatus("系统拒绝开启 Notify 监听。");
                return;
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
            if (descriptor == null) {
                listener.onConnectionStatus("未找到 Notify 描述符 0x2902。");
                return;
            }
            int properties = characteristic.getProperties();
            byte[] value;
            // Use indications only when the characteristic cannot notify.
            if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                    && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
            } else {
                value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            }
            descriptor.setValue(value);
            boolean descriptorSubmitted = nextGatt.writeDescriptor(descriptor);
            if (!descriptorSubmitted) {
                cancelGattReadyTimeout();
                listener.onConnectionStatus("系统拒绝写入 Notify 描述符。");
            }
        } catch (SecurityException e) {
            cancelGattReadyTimeout();
            listener.onConnectionStatus("系统已撤销蓝牙连接权限，无法开启 Notify。");
        }
    }

    private void scheduleGattReadyTimeout() {
        // Cancelling first keeps only one pending timeout, whose delay restarts from now.
        cancelGattReadyTimeout();
        handler.postDelayed(gattReadyTimeoutRunnable, GATT_READY_TIMEOUT_MS);
    }

    private void cancelGattReadyTimeout() {
        handler.removeCallbacks(gattReadyTimeoutRunnable);
    }

    private boolean hasConnectPermission() {
        // Before Android 12 the runtime BLUETOOTH_CONNECT permission does not exist, so the check
        // passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Clears shared state even when no session exists, so it also resets a failed attempt. gatt is
     * nulled before disconnect and close, so callbacks from that object are then treated as stale.
     */
    private void closeCurrentGatt(String message) {
        handler.removeCallbacks(pendingConnectRunnable);
        cancelGattReadyTimeout();
        connectInFlight = false;
        notifyReady = false;
        writeCharacteristic = null;
        notifyCharacteristic = null;
        connectedService = null;
        activeConnectionAddress = null;
        if (message != null) {
            listener.onConnectionStatus(message);
        }
        if (gatt == null) {
            return;
        }
        BluetoothGatt currentGatt = gatt;
        gatt = null;
        // Without permission the disconnect call is skipped, but close is still attempted.
        if (hasConnectPermission()) {
            try {
                currentGatt.disconnect();
            } catch (SecurityException ignored) {
            }
        }
        closeGattSafely(currentGatt);
    }

    /**
     * A revoked permission during close is swallowed so teardown always finishes.
     */
    private void closeGattSafely(BluetoothGatt currentGatt) {
        try {
            currentGatt.close();
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Returns null when no service yields both roles, including for an empty list.
     */
    private ServiceResolution resolveCompatibleService(List<BluetoothGattService> services) {
        List<BluetoothGattService> orderedServices = prioritizeServices(services);
        for (BluetoothGattService service : orderedServices) {
            ServiceResolution resolution = resolveService(service);
            if (resolution != null) {
                return resolution;
            }
        }
        return null;
    }

    // Standard service first, then services matching the legacy short UUID, then everything else.
    private List<BluetoothGattService> prioritizeServices(List<BluetoothGattService> services) {
        List<BluetoothGattService> ordered = new ArrayList<BluetoothGattService>();
        for (BluetoothGattService service : services) {
            if (BleProtocol.SERVICE_UUID.equals(service.getUuid())) {
                ordered.add(service);
            }
        }
        for (BluetoothGattService service : services) {
            // The contains checks keep each service once. Example: services [legacy A, standard B,
            // other C] come out as [B, A, C].
            if (!ordered.contains(service)
                    && BleProtocol.shortUuid(BleProtocol.LEGACY_SERVICE_UUID).equals(BleProtocol.shortUuid(service.getUuid()))) {
                ordered.add(service);
            }
        }
        for (BluetoothGattService service : services) {
            if (!ordered.contains(service)) {
                ordered.add(service);
            }
        }
        return ordered;
    }

    /**
     * For each role it tries the exact standard UUID first, then the legacy UUID for notify only,
     * then the compatibility checks, taking the first match in list order. Services without
     * characteristics are skipped.
     */
    private ServiceResolution resolveService(BluetoothGattService service) {
        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        if (characteristics == null || characteristics.isEmpty()) {
            return null;
        }
        BluetoothGattCharacteristic write = null;
        BluetoothGattCharacteristic notify = null;
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if (BleProtocol.WRITE_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                write = characteristic;
                break;
            }
        }
        if (write == null) {
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                if (BleProtocol.isCompatibleWriteCharacteristic(characteristic)) {
                    write = characteristic;
                    break;
                }
            }
        }
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if (BleProtocol.NOTIFY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                notify = characteristic;
                break;
            }
        }
        if (notify == null) {
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                if (BleProtocol.LEGACY_NOTIFY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                    notify = characteristic;
                    break;
                }
            }
        }
        if (notify == null) {
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                if (BleProtocol.isCompatibleNotifyCharacteristic(characteristic)) {
                    notify = characteristic;
                    break;
                }
            }
        }
        if (write == null || notify == null) {
            return null;
        }
        // Any departure from the standard service or either standard characteristic marks the
        // result as a fallback, which onServicesDiscovered reports.
        boolean usedFallback = !BleProtocol.SERVICE_UUID.equals(service.getUuid())
                || !BleProtocol.WRITE_CHARACTERISTIC_UUID.equals(write.getUuid())
                || !BleProtocol.NOTIFY_CHARACTERISTIC_UUID.equals(notify.getUuid());
        return new ServiceResolution(service, write, notify, usedFallback);
    }

    /**
     * Immutable result of resolveService: the service, both chosen characteristics, and whether
     * any of them is non-standard.
     */
    private static final class ServiceResolution {
        final BluetoothGattService service;
        final BluetoothGattCharacteristic writeCharacteristic;
        final BluetoothGattCharacteristic notifyCharacteristic;
        final boolean usedFallback;

        ServiceResolution(
                BluetoothGattService service,
                BluetoothGattCharacteristic writeCharacteristic,
                BluetoothGattCharacteristic notifyCharacteristic,
                boolean usedFallback
        ) {
            this.service = service;
            this.writeCharacteristic = writeCharacteristic;
            this.notifyCharacteristic = notifyCharacteristic;
            this.usedFallback = usedFallback;
        }
    }
}

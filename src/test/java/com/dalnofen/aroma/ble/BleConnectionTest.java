/*
 * Drives BleConnection against Robolectric's Bluetooth shadows, with the test itself as the
 * listener that records status texts and ready addresses. setUp grants the connect permission and
 * turns the adapter on. Each test then either takes one of these away or scripts the remote GATT
 * device through a connection interceptor, and checks the recorded callbacks.
 */
package com.dalnofen.aroma.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleConnectionTest implements BleConnection.Listener {
    private static final String ADDRESS = "22:00:00:00:00:01";
    private final List<String> statuses = new ArrayList<>();
    private final List<String> ready = new ArrayList<>();
    private Application app;
    private BluetoothAdapter adapter;
    private BleConnection connection;

    @Override
    public void onConnectionStatus(String status) {
        statuses.add(status);
    }

    @Override
    public void onReady(String address) {
        ready.add(address);
    }

    @Override
    public void onNotify(String address, byte[] value) {
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        connection = new BleConnection(app, this);
    }

    @Test
    public void aLegacyModuleIsReachedThroughTheCompatibleService() {
        // Only the legacy service is offered, with one characteristic that is both writable and
        // notifying. The expected status and the later successful write show that the connection
        // uses that characteristic for both directions.
        BluetoothGattService legacy = new BluetoothGattService(BleProtocol.LEGACY_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic channel = new BluetoothGattCharacteristic(BleProtocol.LEGACY_NOTIFY_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, through which
        // notifications are switched on.
        channel.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        legacy.addCharacteristic(channel);
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(legacy);
            shadowOf(gatt).allowCharacteristicNotification(channel);
            // The connection event is posted to the main looper instead of being raised inside the
            // interceptor. It therefore fires only when the looper is idled after connect has
            // returned.
            new android.os.Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(ADDRESS));
        });
        // With no connection yet, a write must return false and report this through the first
        // status.
        assertFalse(connection.write(BleProtocol.fixedCommand("power_on")));
        assertTrue(statuses.get(0).contains("未写入"));

        connection.connect(ADDRESS);
        // Runs the posted connection event and any callbacks queued after it before the assertions
        // read the recorded lists.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ADDRESS, ready.get(0));
        assertTrue(statuses.contains("已切换到兼容服务结构：" + BleProtocol.LEGACY_SERVICE_UUID));
        assertTrue(connection.write(BleProtocol.fixedCommand("power_on")));
    }

    @Test
    public void connectWithoutPermissionOrBluetoothIsRefused() {
        // Each refusal is checked in turn: first the missing permission, then, with the permission
        // restored, a disabled adapter. Neither may leave the connection ready.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        connection.connect(ADDRESS);
        assertTrue(statuses.get(0).contains("缺少蓝牙连接权限"));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(false);
        connection.connect(ADDRESS);
        assertTrue(statuses.get(1).contains("蓝牙不可用或未开启"));
        assertFalse(connection.isReady());
    }
}

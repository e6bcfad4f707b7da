package com.drasavia.yunlehui.health;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

/** A BLE meter or wristband played through Robolectric's Bluetooth shadows: its advertisement, its GATT service, its notifications. */
final class SimulatedBleDevice {
    /**
     * The standard Client Characteristic Configuration descriptor, which the app writes to turn on
     * notifications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final BluetoothDevice device;
    private final String name;
    private final UUID service;

    /** Bluetooth on, BLE present, the permissions a scan needs granted. */
    static void bluetoothOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    SimulatedBleDevice(String address, String name, String service, String... characteristics) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.name = name;
        this.service = UUID.fromString(service);
        // Runs on each connection the app opens, building the service again for that GATT.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService s = new BluetoothGattService(this.service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (String uuid : characteristics) {
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_WRITE);
                c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
                s.addCharacteristic(c);
                // Without this, the shadow refuses the app's request to enable notifications on
                // the characteristic.
                shadowOf(gatt).allowCharacteristicNotification(c);
            }
            shadowOf(gatt).addDiscoverableService(s);
        });
    }

    /** The app is scanning: the device's advertisement (its name in the scan record) reaches the app's scan callback. */
    void advertise() {
        byte[] n = name.getBytes();
        // Worked for "Bioland-BPM": 11 name bytes plus 3 flag bytes plus 2 header bytes make a
        // 16-byte record. The name's length byte is 12, counting its type byte.
        byte[] record = new byte[n.length + 5];
        record[0] = 2; record[1] = 0x01; record[2] = 0x06;                 // flags
        record[3] = (byte) (n.length + 1); record[4] = 0x09;              // complete local name
        System.arraycopy(n, 0, record, 5, n.length);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, -60, record);
    }

    boolean connectRequested() {
        return !shadowOf(device).getBluetoothGatts().isEmpty();
    }

    int connections() {
        return shadowOf(device).getBluetoothGatts().size();
    }

    private BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest connection. Older ones stay in the list, which is what connections() counts.
        return gatts.get(gatts.size() - 1);
    }

    /** The device accepts the app's connection. */
    void acceptConnection() {
        shadowOf(gatt()).notifyConnection(device.getAddress());
    }

    /** The last frame the app wrote to the device. */
    byte[] lastWritten() {
        return shadowOf(gatt()).getLatestWrittenBytes();
    }

    /** The device sends a notification (bytes given as 0..255) on one of its characteristics. */
    void notify(String characteristic, int... bytes) {
        byte[] value = new byte[bytes.length];
        // The cast keeps the low 8 bits, so 150 becomes the byte 0x96.
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        BluetoothGatt gatt = gatt();
        BluetoothGattCharacteristic c = gatt.getService(service).getCharacteristic(UUID.fromString(characteristic));
        c.setValue(value);
        // Delivered directly on the test thread, as if the device had notified.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
    }

    /** The device switches itself off. */
    void switchOff() {
        shadowOf(gatt()).notifyDisconnection(device.getAddress());
    }
}

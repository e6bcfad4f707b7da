/*
 * Robolectric tests of the door key screens. ActivityKeys opens a door over Bluetooth LE, or over
 * classic Bluetooth with pairing when the LE feature is off. Each success is checked through the
 * on-screen text, a reward trigger request and the door log uploaded from the saved opens, and a
 * refused LE write must count as a failed open. The last test walks through key applying, lending
 * to a contact, copying by phone and the network door result screen. setUp grants the Bluetooth
 * and location permissions, turns the adapter on and answers the keychain, trigger and log
 * endpoints.
 */
package com.drasavia.yunlehui.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.BluetoothStatusCodes;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.Volley;
import com.briverix.library.connect.SppBluetoothDeviceController;
import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityContactChoose;
import com.drasavia.yunlehui.activity.ActivityKeys;
import com.drasavia.yunlehui.activity.ActivityKeysApply;
import com.drasavia.yunlehui.activity.ActivityKeysCopy;
import com.drasavia.yunlehui.activity.ActivityKeysDoorOpenResult;
import com.drasavia.yunlehui.activity.ActivityKeysLend;
import com.drasavia.yunlehui.db.tableutils.DBOpenDoorUtils;
import com.drasavia.yunlehui.entity.ItemListFavourable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

/** Jobs 1 to 3 of the community services: door keys over BLE and classic Bluetooth; applying, lending, copying keys. */
public class ActivityKeysTest extends AppTest {
    /**
     * The key's value; the LE write and the classic frame both carry its 17 characters.
     */
    private static final String SECRET = "K7O2C2W4V9A1F0M8K";
    /**
     * One keychain, id 7, with one key. key is the LE lock's address without colons, and key2 is
     * the classic lock's, 98:D3:31:F2:A0:B1.
     */
    private static final String KEYCHAIN = "{\"cn\":0,\"message\":\"ok\",\"data\":{\"list\":[{\"keyChainsId\":7,"
            + "\"name\":\"1号楼\",\"status\":3,\"keyArray\":[{\"name\":\"1号楼大门\",\"key\":\"D0A1B2C3FE00\","
            + "\"key2\":\"98D331F2A0B1\",\"value\":\"" + SECRET + "\"}]}]}}";
    private static final String OK = "{\"cn\":0,\"message\":\"ok\",\"data\":{}}";

    private Application app;
    private BluetoothAdapter adapter;
    private ActivityController<ActivityKeys> controller;

    /**
     * Runs before every test, so each starts with the permissions granted, the adapter enabled and
     * these three endpoints answered.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        server.answer("/app/users/get-my-keychain", KEYCHAIN);
        server.answer("/app/goldtrigger/trigger", OK);
        server.answer("/app/community/door/log", OK);
    }

    @After
    public void tearDown() {
        // controller is null when a test never calls open, as in appliesLendsAndCopiesKeys.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void opensDoorOverBle() throws Exception {
        ActivityKeys activity = open(true);
        BluetoothGatt gatt = tapOpenBesideBleLock(activity);
        // After the connection is reported, the last bytes written must be the value followed by
        // "111".
        shadowOf(gatt).notifyConnection("D0:A1:B2:C3:FE:01");

        assertArrayEquals((SECRET + "111").getBytes(), shadowOf(gatt).getLatestWrittenBytes());
        // The LE door code is the key's address joined to BLUETOOTH4.0.
        assertOpened(activity, "D0A1B2C3FE00BLUETOOTH4.0");
    }

    @Test
    public void aRefusedWriteToTheLockIsAFailedOpen() throws Exception {
        ActivityKeys activity = open(true);
        BluetoothGatt gatt = tapOpenBesideBleLock(activity);
        // Set before the connection, so the app's write to the lock is refused.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        shadowOf(gatt).notifyConnection("D0:A1:B2:C3:FE:01");
        idle();

        // A refused write ends in the timeout toast, and the success text never appears.
        assertEquals(activity.getString(R.string.toast_keys_open_fail_timeout), ShadowToast.getTextOfLatestToast());
        TextView tvSearch = activity.findViewById(R.id.tv_keys_search);
        assertNotEquals(activity.getString(R.string.toast_keys_open_success), tvSearch.getText().toString());
        // Uploads the saved opens at once; the logged open must have isOpen 0, and no reward
        // request may be made.
        DBOpenDoorUtils.getInstance().uploadOpenDoorData(Volley.newRequestQueue(app));
        String log = waitForRequest("/app/community/door/log").get("data");
        assertTrue(log, log.contains("\"isOpen\":0"));
        assertTrue(server.requests("/app/goldtrigger/trigger").isEmpty());
    }

    /** Finds the BLE lock, taps open, and gives back the connection the tap starts, with the door's service. */
    private BluetoothGatt tapOpenBesideBleLock(ActivityKeys activity) {
        // the lock advertises its name over and over; its address is the key's (FE:01 stands for FE:00)
        BluetoothDevice lock = adapter.getRemoteDevice("D0:A1:B2:C3:FE:01");
        // Advertisement bytes whose readable tail is the name DOOR1.
        byte[] advert = {2, 0x01, 0x06, 6, 0x09, 'D', 'O', 'O', 'R', '1'};
        View open = activity.findViewById(R.id.lay_keys_open);
        // The lock is reported in two scan callbacks, each only after a callback is registered.
        // The open button is checked enabled after the second.
        for (int i = 0; i < 2; i++) {
            waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(lock, -60, advert);
            idle();
        }
        assertTrue(open.isEnabled());

        open.performClick();
        idle();
        // The first GATT the tap opened; the door service added here is what its service discovery
        // will find.
        BluetoothGatt gatt = shadowOf(lock).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(doorService());
        return gatt;
    }

    @Test
    public void opensDoorOverClassicBluetooth() throws Exception {
        ActivityKeys activity = open(false);
        BluetoothDevice lock = adapter.getRemoteDevice("98:D3:31:F2:A0:B1");
        // The classic lock is named BT04-A and is found through ACTION_FOUND broadcasts.
        shadowOf(lock).setName("BT04-A");
        View open = activity.findViewById(R.id.lay_keys_open);
        for (int i = 0; i < 2; i++) {
            // Each broadcast waits until discovery is running.
            waitFor(() -> adapter.isDiscovering());
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, lock));
            idle();
        }
        assertTrue(open.isEnabled());

        open.performClick();
        idle();
        // A pairing request for the lock must be answered with PIN 1234.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, lock));
        idle();
        assertArrayEquals("1234".getBytes(), shadowOf(lock).getPin());
        // The bond completes here, and success is then awaited on screen.
        shadowOf(lock).setBondState(BluetoothDevice.BOND_BONDED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, lock));

        TextView tvSearch = activity.findViewById(R.id.tv_keys_search);
        waitFor(() -> activity.getString(R.string.toast_keys_open_success).equals(tvSearch.getText().toString()));
        // Reads the private btSocket of the controller that newInstance("door2") returns, to get
        // at the bytes the app wrote.
        Field f = SppBluetoothDeviceController.class.getDeclaredField("btSocket");
        f.setAccessible(true);
        BluetoothSocket socket = (BluetoothSocket) f.get(SppBluetoothDeviceController.newInstance("door2"));
        byte[] frame = new byte[25];
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // read may return fewer bytes than asked, so the loop runs until all 25 have arrived.
        for (int n = 0; n < 25; ) {
            n += sink.read(frame, n, 25 - n);
        }
        // Frame layout: [0] 127, [1] -9, [2..18] the 17-character value, [19..21] 49 (the
        // character '1'), [22] checksum, [23] 87, [24] 117.
        byte[] expected = new byte[25];
        expected[0] = 127;
        expected[1] = -9;
        System.arraycopy(SECRET.getBytes(), 0, expected, 2, 17);
        expected[19] = expected[20] = expected[21] = 49;
        int sum = 0;
        // The checksum sums bytes 2 to 21 and keeps the low 8 bits through the byte cast, so a sum
        // of 1300 is stored as 20.
        for (int i = 2; i < 22; i++) {
            sum += expected[i];
        }
        expected[22] = (byte) sum;
        expected[23] = 87;
        expected[24] = 117;
        assertArrayEquals(expected, frame);
        // The classic door code is key2 joined to BLUETOOTH2.0.
        assertOpened(activity, "98D331F2A0B1BLUETOOTH2.0");
    }

    @Test
    public void appliesLendsAndCopiesKeys() {
        // apply for a door's key
        server.answer("/app/community/door/get-keychains-list", "{\"cn\":0,\"message\":\"ok\",\"data\":{\"list\":["
                + "{\"id\":11,\"name\":\"2号楼大门\",\"status\":0},{\"id\":12,\"name\":\"北门\",\"status\":1}]}}");
        server.answer("/app/community/door/apply-key-package", OK);
        ActivityKeysApply apply = Robolectric.buildActivity(ActivityKeysApply.class).setup().get();
        waitForRequest("/app/community/door/get-keychains-list");
        // Two doors are offered; the first, id 11, is applied for, and its row then shows the
        // applying label.
        ListView applyList = apply.findViewById(R.id.lv_keys_apply);
        // populateItems lays out the adapter's rows so getChildAt can reach them.
        shadowOf(applyList).populateItems();
        applyList.getChildAt(0).findViewById(R.id.lay_item_keys_apply_apply).performClick();
        assertEquals("11", waitForRequest("/app/community/door/apply-key-package").get("id"));
        shadowOf(applyList).populateItems();
        assertEquals(View.VISIBLE, applyList.getChildAt(0).findViewById(R.id.tv_item_keys_apply_applying).getVisibility());

        // lend the keychain to a phone contact
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        // Contacts, just registered under the contacts authority, backs the contact chooser, which
        // reads it with READ_CONTACTS granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        server.answer("/app/community/door/interim-authority", "{\"cn\":0,\"message\":\"借出成功\",\"data\":{}}");
        ActivityKeysLend.redirectToActivity(app, 7);
        ActivityKeysLend lend = Robolectric.buildActivity(ActivityKeysLend.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        lend.findViewById(R.id.btn_keys_lend_contact).performClick();
        // The chooser is built from the intent that lend started for a result, and the chooser's
        // result is handed back to lend.
        ShadowActivity.IntentForResult pick = shadowOf(lend).getNextStartedActivityForResult();
        ActivityContactChoose choose = Robolectric.buildActivity(ActivityContactChoose.class, pick.intent).setup().get();
        ListView contacts = choose.findViewById(R.id.lv_contact);
        waitFor(() -> contacts.getAdapter().getCount() == 2);
        contacts.performItemClick(null, 1, 1); // 王五 sorts after 李四
        shadowOf(lend).receiveResult(pick.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        // The chosen number 139 1234 5678 fills the field with its spaces removed.
        assertEquals("13912345678", ((TextView) lend.findViewById(R.id.et_keys_lend)).getText().toString());
        lend.findViewById(R.id.btn_keys_lend_confirm).performClick();
        // The confirmation dialog must be accepted before the lend is posted with keychain id 7
        // and the phone.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        Map<String, String> lent = waitForRequest("/app/community/door/interim-authority");
        assertEquals("7", lent.get("id"));
        assertEquals("13912345678", lent.get("phone"));

        // copy the keychain of the phone a scanned code names
        server.answer("/app/community/door/delegation", "{\"cn\":0,\"message\":\"复制成功\",\"data\":{}}");
        ActivityKeysCopy.redirectToActivity(app, "13800001111");
        ActivityKeysCopy copy = Robolectric.buildActivity(ActivityKeysCopy.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The scanned phone is shown as the source and sent as phone on confirm; the reply's
        // message fills the dialog.
        assertEquals("来自13800001111的钥匙", ((TextView) copy.findViewById(R.id.tv_keys_copy_from)).getText().toString());
        copy.findViewById(R.id.btn_keys_copy_confirm).performClick();
        assertEquals("13800001111", waitForRequest("/app/community/door/delegation").get("phone"));
        assertEquals("复制成功", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_content)).getText().toString());

        // the network door's result, with the offer that came with it
        ItemListFavourable offer = new ItemListFavourable();
        offer.money = "10元";
        offer.place = "楼下超市";
        // A successful result with an offer attached shows the offer's detail block and its place.
        ActivityKeysDoorOpenResult.redirectToActivity(app, ActivityKeysDoorOpenResult.RESULT_SUCCESS, "", offer);
        ActivityKeysDoorOpenResult result = Robolectric.buildActivity(ActivityKeysDoorOpenResult.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, result.findViewById(R.id.lay_open_door_favourable_detail).getVisibility());
        assertEquals("楼下超市", ((TextView) result.findViewById(R.id.tv_item_favourable_place)).getText().toString());
    }

    /** The phone's contacts. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Returns the same two rows for any query, in the projection's columns. The projection
         * must name exactly three columns, or addRow throws.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"王五", "139 1234 5678", "wang"});
            cursor.addRow(new Object[]{"李四", "138 0000 2222", "li"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Sets the LE feature to ble before the screen opens, then returns once the keychain has been
     * requested.
     */
    private ActivityKeys open(boolean ble) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        controller = Robolectric.buildActivity(ActivityKeys.class).setup();
        waitForRequest("/app/users/get-my-keychain");
        return controller.get();
    }

    /** The open is shown, rewarded, and uploaded when home next sends the saved opens. */
    private void assertOpened(ActivityKeys activity, String doorCode) {
        TextView tvSearch = activity.findViewById(R.id.tv_keys_search);
        waitFor(() -> activity.getString(R.string.toast_keys_open_success).equals(tvSearch.getText().toString()));
        Map<String, String> trigger = waitForRequest("/app/goldtrigger/trigger");
        assertEquals("OpenDoorSuccess", trigger.get("triggerType"));
        // The reward trigger must be OpenDoorSuccess, with the door code in its data.
        assertTrue(trigger.get("data"), trigger.get("data").contains(doorCode));
        // Lets queued main-thread work finish before the saved opens are uploaded.
        idle();
        DBOpenDoorUtils.getInstance().uploadOpenDoorData(Volley.newRequestQueue(app));
        String log = waitForRequest("/app/community/door/log").get("data");
        // The upload must log this door code as opened, with isOpen 1.
        assertTrue(log, log.contains("\"doorCode\":\"" + doorCode + "\"") && log.contains("\"isOpen\":1"));
    }

    /**
     * A primary service with a write characteristic and a notify characteristic. 00002902 is the
     * standard client configuration descriptor, written to turn notifications on.
     */
    private static BluetoothGattService doorService() {
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0F0E0D0C-0B0A-0908-0706-050403020100"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("1F1E1D1C-1B1A-1918-1716-151413121110"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
                UUID.fromString("2F2E2D2C-2B2A-2928-2726-252423222120"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        return service;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

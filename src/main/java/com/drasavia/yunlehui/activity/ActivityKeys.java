/*
 * Drives a Bluetooth door-opening screen: it loads the user's key chains from a local cache and
 * then the server, scans for a nearby door, matches the scanned address to one stored key, and on
 * a tap writes that key's secret to the door. Phones with Bluetooth LE use the LE controller and
 * callbacks; others fall back to the classic SPP ones, and mIsSupportBle picks the path
 * everywhere. Device SDK callbacks hand work to mHandler, whose messages run the search, open,
 * stop and result steps on the main thread. The expected order is search, then match, then open;
 * mCurrentKey and mDevice carry state between those steps.
 */
package com.drasavia.yunlehui.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.briverix.library.HealthDeviceSDK;
import com.briverix.library.callback.LiteBluetoothGattCallback;
import com.briverix.library.callback.LiteBluetoothScanCallback;
import com.briverix.library.callback.SppBluetoothGattCallback;
import com.briverix.library.callback.SppBluetoothScanCallback;
import com.briverix.library.connect.LiteBluetoothDeviceController;
import com.briverix.library.connect.SppBluetoothDeviceController;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.db.tableutils.DBOpenDoorUtils;
import com.drasavia.yunlehui.entity.ItemKey;
import com.drasavia.yunlehui.entity.ItemKeyChain;
import com.drasavia.yunlehui.entity.ItemListFavourable;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.YLHZhugeStatisticalTools;
import com.drasavia.yunlehui.tools.parser.JsonParserFavourableList;
import com.drasavia.yunlehui.utils.L;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.google.zxing.WriterException;
import com.zbar.lib.encode.EncodingHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityKeys extends BaseActivity implements View.OnClickListener {

    /**
     * Prefix of the cache key; the current user id is appended so each user keeps a separate
     * cached key-chain response.
     */
    public static final String DB_CACHE_KEYCHAIN = "activity_keys_key_chain";
    private final String TAG = "BLE OPEN DOOR";
    private final int REQUEST_CODE_ENABLE_BLUE_TOOTH = 1001;
    private final int REQUEST_CODE_ENABLE_COARSE_LOCATION = 7;
    /**
     * Handler message codes run consecutively from 1001 to 1007; they share a value with the
     * Bluetooth request code but live in a different namespace, so they do not clash.
     */
    private final int MSG_START_SEARCHING = 1001;
    private final int MSG_START_OPENING = MSG_START_SEARCHING + 1;// 1002
    private final int MSG_STOP_SEARCHING = MSG_START_OPENING + 1;
    private final int MSG_CHECK_HAS_KEY = MSG_STOP_SEARCHING + 1;
    private final int MSG_NONE_CORRECT_KEY = MSG_CHECK_HAS_KEY + 1;
    private final int MSG_OPEN_DOOR_SUCCESS = MSG_NONE_CORRECT_KEY + 1;
    private final int MSG_OPEN_DOOR_FAIL = MSG_OPEN_DOOR_SUCCESS + 1;
    private ImageView ivOpen;
    private View layOpen;
    private View laySearch;
    private TextView tvSearch;
    private View layBack;
    private View layApply;
    private View layHasNoKey;
    private View layHasKeys;
    private View layCopyAndLend;
    private View layCopy;
    private View layLend;
    private TextView tvHasNoKey;
    private Dialog dialogCopy;
    private Activity mActivity;
    private ObjectAnimator mAnimator;
    /**
     * Key whose door address matched the last scan; null means no door is matched, and the open
     * step needs it to be non-null.
     */
    private ItemKey mCurrentKey;
    /**
     * Device found by the most recent scan, used later as the connect target.
     */
    private BluetoothDevice mDevice;
    /**
     * Stays false below API 18 or without the LE feature, which routes scanning, connecting and
     * writing through the classic SPP path.
     */
    private boolean mIsSupportBle = false;
    /**
     * Starts empty so hasKeys and handleDoorMac see zero keys until cache or server data has been
     * parsed.
     */
    private List<ItemKeyChain> mKeyChains;
    private RequestQueue mQueue;
    private ItemListFavourable mFavourable;
    private Dialog dialogOpenSuccess;
    private View viewOpenSuccess;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each case runs on the main thread, so SDK callbacks that post here can touch views
            // without extra thread handling.
            switch (msg.what) {
                case MSG_START_SEARCHING:
                    startSearchingAnimator();
                    // mIsScanning is set after the scan starts and is cleared only by the
                    // scan-stop callbacks; startSearch reads it to avoid starting a second scan.
                    bluetoothStartScan();
                    mIsScanning = true;
                    break;
                case MSG_START_OPENING:
                    startOpeningAnimator();
                    bluetoothStartConnect();
                    break;
                case MSG_STOP_SEARCHING:
                    stopAnimator();
                    break;
                case MSG_CHECK_HAS_KEY:
                    // Runs after each cache or server load; with at least one key the search
                    // starts at once, otherwise the no-key layout and its apply prompt are shown.
                    if (hasKeys()) {
                        tvHasNoKey.setVisibility(View.INVISIBLE);
                        layCopyAndLend.setVisibility(View.VISIBLE);
                        layHasKeys.setVisibility(View.VISIBLE);
                        layHasNoKey.setVisibility(View.INVISIBLE);
                        startSearch();
                    } else {
                        layCopyAndLend.setVisibility(View.INVISIBLE);
                        tvSearch.setText(R.string.txt_keys_none_key);
                        layHasKeys.setVisibility(View.INVISIBLE);
                        layHasNoKey.setVisibility(View.VISIBLE);
                        tvHasNoKey.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_NONE_CORRECT_KEY:
                    // Posted rather than called directly, so the animator stops in a later pass of
                    // the handler, after this case has updated the icon and buttons.
                    sendEmptyMessage(MSG_STOP_SEARCHING);
                    ivOpen.setImageResource(R.drawable.ic_keys_none_correct_key);
                    laySearch.setEnabled(true);
                    layOpen.setEnabled(false);
                    break;
                case MSG_OPEN_DOOR_SUCCESS:
                    openDoorSuccess();
                    break;
                case MSG_OPEN_DOOR_FAIL:
                    openDoorFail();
                    break;
            }
        }
    };
    /**
     * Set when a scan found a door; the scan-stop callback reads it to decide between restarting
     * the search and just resetting the flag.
     */
    private boolean mScanSuccess;
    private boolean mIsScanning;
    private SppBluetoothDeviceController mController2;
    private SppBluetoothScanCallback scanCallback2;
    private SppBluetoothGattCallback connectCallback2;
    private LiteBluetoothDeviceController mController4;
    LiteBluetoothScanCallback scanCallback4;
    LiteBluetoothGattCallback connectCallback4;

    public ActivityKeys() {
        // Classic SPP scan callback; the string array is the filter handed to the SDK scanner.
        scanCallback2 = new SppBluetoothScanCallback(new String[]{"BT04-A"}) {
            @Override
            public void onScan(BluetoothDevice device) {
                L.e(TAG, "扫描成功2 " + device.getAddress());
                mDevice = device;
                HealthDeviceSDK.getInstance().stopScan();
                // The address is normalised before matching: FE:01 becomes FE:00, DOOR is removed
                // and all colons are dropped, so six colon-separated pairs become twelve
                // characters that are compared with key.mac or key.mac2.
                handleDoorMac(device.getAddress().replace("FE:01", "FE:00").replace(
                        "DOOR", "").replace(":", ""));
                mScanSuccess = true;
            }

            @Override
            public void onScanError(String message) {
                L.e(TAG, "扫描错误2 " + message);
                super.onScanError(message);
            }

            @Override
            public void onSanStop() {
                L.e(TAG, "扫描停止2");
                mIsScanning = false;
                // A scan that stops without a hit starts another search, so searching repeats
                // until a door is found or the screen is paused.
                if (!mScanSuccess) {
                    startSearch();
                } else {
                    mScanSuccess = false;
                }
            }
        };
        // Classic SPP connection callback; a successful connect writes the open command at once,
        // and the write result decides success or failure.
        connectCallback2 = new SppBluetoothGattCallback() {
            @Override
            public void onConnectSuccess() {
                L.e(TAG, "连接成功2");
                bluetoothOpenDoor();
            }

            @Override
            public void onConnectError(String message) {
                L.e(TAG, "连接错误2");
                // Unlike the LE path, this records the failure and restarts the search directly
                // and leaves mCurrentKey set.
                ToastUtils.show(R.string.toast_keys_open_fail_timeout);
                YLHZhugeStatisticalTools.setUserOpenDoorWithKeyBags(mActivity, false);
                if (mCurrentKey != null) {
                    DBOpenDoorUtils.getInstance().saveOpenDoorData(false, mIsSupportBle ? mCurrentKey.mac + "BLUETOOTH4.0" : mCurrentKey.mac2 + "BLUETOOTH2.0");
                }
                startSearch();
            }

            @Override
            public void onWrite(byte[] data) {
                // Posts to the handler so the success UI and network call run on the main thread.
                mHandler.sendEmptyMessage(MSG_OPEN_DOOR_SUCCESS);
            }

            @Override
            public void onWriteError(String message, byte[] data) {
                super.onWriteError(message, data);
                L.e(TAG, "onWriteError2");
                mHandler.sendEmptyMessage(MSG_OPEN_DOOR_FAIL);
            }

            @Override
            public void onDisconnect() {
                // Disconnect may arrive off the main thread, so the next search is moved onto the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        L.e(TAG, "断开连接2");
                        startSearch();
                    }
                });
            }
        };

        // LE scan callback; it does the same address normalising and matching as the SPP one, with
        // its own filter string.
        scanCallback4 = new LiteBluetoothScanCallback("DOOR") {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                L.e(TAG, "扫描成功4 " + device.getAddress());
                mDevice = device;
                HealthDeviceSDK.getInstance().stopScan();
                handleDoorMac(device.getAddress().replace("FE:01", "FE:00").replace(
                        "DOOR", "").replace(":", ""));
                mScanSuccess = true;
            }

            @Override
            public void onSanStop() {
                L.e(TAG, "扫描停止4");
                mIsScanning = false;
                if (!mScanSuccess) {
                    startSearch();
                } else {
                    mScanSuccess = false;
                }
            }
        };

        // LE connection callback; connection writes the open command, and write or connect errors
        // all end in MSG_OPEN_DOOR_FAIL.
        connectCallback4 = new LiteBluetoothGattCallback() {
            @Override
            public void connection(BluetoothGatt gatt) {
                L.e(TAG, "连接成功4");
                bluetoothOpenDoor();
            }

            @Override
            public void onConnectError(String message) {
                L.e(TAG, "连接错误4");
                mHandler.sendEmptyMessage(MSG_OPEN_DOOR_FAIL);
            }

            @Override
            public void onCharacteristicWrite(byte[] data) {
                mHandler.sendEmptyMessage(MSG_OPEN_DOOR_SUCCESS);
            }

            @Override
            public void onCharacteristicWriteError(String message, byte[] data) {
                L.e(TAG, "onCharacteristicWriteError4");
                mHandler.sendEmptyMessage(MSG_OPEN_DOOR_FAIL);
            }

            // Service discovery errors and notifications are only logged; they do not change the
            // open flow.
            @Override
            public void onServicesDiscoveredError(String message) {
                L.e(TAG, "onServicesDiscoveredError4");
            }

            @Override
            public void onCharacteristicChanged(String address, byte[] data) {
                L.e(TAG, "onCharacteristicChanged4");
            }

            @Override
            public void onDisconnect() {
                L.e(TAG, "断开连接4");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startSearch();
                    }
                });
            }
        };
    }

    /**
     * NEW_TASK lets callers start this screen from a context that is not an Activity.
     */
    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityKeys.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_ENABLE_COARSE_LOCATION:
                // Granted location permission retries the search; an empty or denied result stops
                // the animation and offers a tutorial page in the in-app browser.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSearch();
                } else {
                    mHandler.sendEmptyMessage(MSG_STOP_SEARCHING);
                    DialogUtils.createConfirmDialog(this, getString(R.string.toast_keys_permission_location_error), new DialogUtils.OnDialogButtonClickListener() {
                        @Override
                        public void onConfirm() {
                            ActivityBrowser.redirectToActivityWithoutShare(mActivity,
                                    "http://www.door-app.example/m/kqxj", getString(R.string.txt_camera_see_tutorial));
                        }

                        @Override
                        public void onCancel() {

                        }
                    }).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ENABLE_BLUE_TOOTH) {
            // Declining the enable-Bluetooth prompt ends the search with a toast; any other result
            // retries startSearch, which checks the adapter again.
            if (resultCode == Activity.RESULT_CANCELED) {
                mHandler.sendEmptyMessage(MSG_STOP_SEARCHING);
                ToastUtils.show(R.string.toast_keys_permission_ble_error);
            } else {
                startSearch();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keys);
        // initVariable must run first: it sets mActivity, the request queue and the Bluetooth
        // controllers that the later steps and handlers use.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped while a door is matched so returning to the screen keeps the pending open;
        // otherwise keys are rechecked and refreshed from the server.
        if (mCurrentKey == null) {
            mHandler.sendEmptyMessage(MSG_CHECK_HAS_KEY);
            getDataFromService();
        }
    }

    @Override
    protected void onPause() {
        // Stops scanning while in the background; onResume restarts it through MSG_CHECK_HAS_KEY
        // when no key is matched.
        HealthDeviceSDK.getInstance().stopScan();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops a queued search start so it cannot scan after teardown, then releases both
        // controllers, the scan and pending network requests.
        mHandler.removeMessages(MSG_START_SEARCHING);
        if (mController2 != null) {
            mController2.unbind();
        }
        if (mController4 != null) {
            mController4.unbind();
        }
        HealthDeviceSDK.getInstance().stopScan();
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mKeyChains = new ArrayList<>();
        // The LE feature check needs API 18, so older devices keep mIsSupportBle false and use the
        // classic path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mIsSupportBle = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }
        // Comes after the BLE check because bluetoothInit only builds the LE controller when
        // mIsSupportBle is true.
        bluetoothInit();
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        layApply = findViewById(R.id.lay_title_apply);
        layHasNoKey = findViewById(R.id.lay_keys_has_no_key);
        layHasKeys = findViewById(R.id.lay_keys_supported);
        layOpen = findViewById(R.id.lay_keys_open);
        ivOpen = (ImageView) findViewById(R.id.iv_keys_open);
        laySearch = findViewById(R.id.lay_keys_search);
        tvSearch = (TextView) findViewById(R.id.tv_keys_search);
        layCopyAndLend = findViewById(R.id.lay_keys_bottom_copy_and_lend);
        layCopy = findViewById(R.id.lay_keys_copy);
        layLend = findViewById(R.id.lay_keys_lend);
        tvHasNoKey = (TextView) findViewById(R.id.tv_keys_bottom_has_no_key);

        // The open button stays disabled until handleDoorMac matches a key.
        layOpen.setEnabled(false);
        int screenWidth = ScreenUtils.getScreenWidth(mActivity);
        ViewGroup.LayoutParams lp = layOpen.getLayoutParams();
        // The open button is a square of 40 percent of the screen width; on a 1080 px screen that
        // is 432 by 432.
        lp.width = (int) (screenWidth * 0.4);
        lp.height = (int) (screenWidth * 0.4);

        ImageView ivHasNoKey = (ImageView) findViewById(R.id.iv_keys_has_no_key);
        lp = ivHasNoKey.getLayoutParams();
        // The no-key image is 50 percent of the width, 540 px square on a 1080 px screen, and its
        // text uses the same width.
        lp.width = (int) (screenWidth * 0.5);
        lp.height = (int) (screenWidth * 0.5);
        lp = tvHasNoKey.getLayoutParams();
        lp.width = (int) (screenWidth * 0.5);

        // Both key layouts start hidden until MSG_CHECK_HAS_KEY decides which one to show.
        layHasKeys.setVisibility(View.INVISIBLE);
        layHasNoKey.setVisibility(View.INVISIBLE);

        ImageView ivSearch = (ImageView) findViewById(R.id.iv_keys_search);
        if (mAnimator == null) {
            // Created once; one full turn every 500 ms, repeated until cancelled, serves as both
            // the searching and the opening indicator.
            mAnimator = ObjectAnimator.ofFloat(ivSearch, "rotation", 0, 360).setDuration(500);
            mAnimator.setInterpolator(new LinearInterpolator());
            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mAnimator.setRepeatMode(ValueAnimator.RESTART);
        }
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layApply.setOnClickListener(this);
        tvHasNoKey.setOnClickListener(this);
        layOpen.setOnClickListener(this);
        layCopy.setOnClickListener(this);
        layLend.setOnClickListener(this);
        laySearch.setOnClickListener(this);
    }

    private void bindData() {
        getDataFromCache();
    }

    /**
     * Checks in order: location permission on Android 6 and later, then an enabled adapter, then
     * starts the scan; the first two end in async prompts whose results call back here.
     */
    private void startSearch() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ActivityKeys.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_CODE_ENABLE_COARSE_LOCATION);
        } else if (!HealthDeviceSDK.getInstance().getBluetoothAdapter().isEnabled()) {
            enableBlueTooth();
        } else {
            // Skips the start when a start message is already queued or a scan is running, so
            // repeated calls from callbacks and clicks do not overlap scans.
            if (!mHandler.hasMessages(MSG_START_SEARCHING) && !mIsScanning) {
                mHandler.sendEmptyMessage(MSG_START_SEARCHING);
            }
        }
    }

    private void getDataFromCache() {
        // Reads the raw server response saved by getDataFromService and parses it the same way; an
        // empty or null value leaves the current data as is, and parse errors are only printed.
        DBCacheUtils.getInstance().getData(DB_CACHE_KEYCHAIN + SPUtils.getInstance().getCurrentUserId(), new DBHelper.GetDbData() {
            @Override
            public void getData(String data) {
                if (data != null && !data.isEmpty()) {
                    try {
                        ItemResponseBase base = ItemResponseBase.parserBaseResponse(data);
                        mKeyChains = ItemKeyChain.parserKeyChains(base.data);
                        mFavourable = JsonParserFavourableList.parserKeychainFavourable(base.data);
                        mHandler.sendEmptyMessage(MSG_CHECK_HAS_KEY);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Posts to the key-chain endpoint with the base parameters; any cn other than 0 is ignored.
     */
    private void getDataFromService() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/users/get-my-keychain", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    if (base.cn == 0) {
                        mKeyChains = ItemKeyChain.parserKeyChains(base.data);
                        mFavourable = JsonParserFavourableList.parserKeychainFavourable(base.data);
                        // The raw response is cached only after it has parsed, so the next launch
                        // can show keys before the network answers.
                        DBCacheUtils.getInstance().saveData(DB_CACHE_KEYCHAIN + SPUtils.getInstance().getCurrentUserId(), response);
                        mHandler.sendEmptyMessage(MSG_CHECK_HAS_KEY);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A network failure leaves the data loaded from the cache in use.
            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    private void startSearchingAnimator() {
        // Checked so a scan restart does not restart the rotation from zero; the open button and
        // its default icon are reset for the new search.
        if (!mAnimator.isRunning()) {
            mAnimator.start();
        }
        laySearch.setEnabled(false);
        tvSearch.setText(R.string.txt_keys_searching);
        layOpen.setEnabled(false);
        ivOpen.setImageResource(R.drawable.ic_keys_open);
    }

    private void startOpeningAnimator() {
        if (!mAnimator.isRunning()) {
            mAnimator.start();
        }
        laySearch.setEnabled(false);
        tvSearch.setText(R.string.txt_keys_opening);
        layOpen.setEnabled(false);
    }

    private void stopAnimator() {
        // UI is reset only when the animator was running, so a second stop message changes
        // nothing.
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
            laySearch.setEnabled(true);
            tvSearch.setText(R.string.txt_keys_researching);
        }
    }

    /**
     * True when at least one chain holds at least one key; an empty list or chains that are all
     * empty give false.
     */
    protected boolean hasKeys() {
        boolean hasKey = false;
        for (int i = 0; i < mKeyChains.size(); i++) {
            if (mKeyChains.get(i).keys.size() > 0) {
                hasKey = true;
                break;
            }
        }
        return hasKey;
    }

    /**
     * Scans every key of every chain and takes the first match on mac for LE or mac2 for SPP; the
     * count tells "no keys at all" apart from "no key fits this door".
     */
    private void handleDoorMac(String mac) {
        int keyCount = 0;
        for (int i = 0; i < mKeyChains.size(); i++) {
            for (int j = 0; j < mKeyChains.get(i).keys.size(); j++) {
                keyCount++;
                ItemKey key = mKeyChains.get(i).keys.get(j);
                // With chains of 2 and 3 keys and no match, keyCount ends at 5, so the
                // none-correct-key branch runs rather than the no-key one.
                if ((mIsSupportBle && mac.equals(key.mac)) || (!mIsSupportBle && mac.equals(key.mac2))) {
                    mCurrentKey = key;
                    mHandler.sendEmptyMessage(MSG_STOP_SEARCHING);
                    layOpen.setEnabled(true);
                    return;
                }
            }
        }
        // Clearing the key means a tap on open has no key to use until a later scan matches.
        mCurrentKey = null;
        if (keyCount == 0) {
            tvSearch.setText(R.string.txt_keys_none_key);
            layHasKeys.setVisibility(View.INVISIBLE);
            layHasNoKey.setVisibility(View.VISIBLE);
        } else {
            layHasKeys.setVisibility(View.VISIBLE);
            layHasNoKey.setVisibility(View.INVISIBLE);
            mHandler.sendEmptyMessage(MSG_NONE_CORRECT_KEY);
        }
    }

    /**
     * Needs mCurrentKey set, since the key address is read for the log, the analytics record and
     * the trigger request.
     */
    private void openDoorSuccess() {
        YLHZhugeStatisticalTools.setUserOpenDoorWithKeyBags(mActivity, true);
        tvSearch.setText(R.string.toast_keys_open_success);
        DBOpenDoorUtils.getInstance().saveOpenDoorData(true, mIsSupportBle ? mCurrentKey.mac + "BLUETOOTH4.0" : mCurrentKey.mac2 + "BLUETOOTH2.0");
        if (mFavourable != null) {
            // The reward dialog appears only when the key-chain data carried an offer; otherwise a
            // toast reports success.
            showOpenSuccessDialog();
        } else {
            ToastUtils.show(R.string.toast_keys_open_success);
        }
        try {
            HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
            params.put("triggerType", "OpenDoorSuccess");
            JSONObject object = new JSONObject();
            // The key address gets a BLUETOOTH4.0 or BLUETOOTH2.0 suffix by path, matching the
            // format saved in the local open-door log.
            object.put("keyMac", mIsSupportBle ? mCurrentKey.mac + "BLUETOOTH4.0" : mCurrentKey.mac2 + "BLUETOOTH2.0");
            params.put("data", object.toString());
            // A null listener means the result of the trigger request is ignored.
            VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/goldtrigger/trigger", params, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Cleared last so the next open needs a fresh scan match.
        mCurrentKey = null;
    }

    private void openDoorFail() {
        ToastUtils.show(R.string.toast_keys_open_fail_timeout);
        YLHZhugeStatisticalTools.setUserOpenDoorWithKeyBags(mActivity, false);
        if (mCurrentKey != null) {
            DBOpenDoorUtils.getInstance().saveOpenDoorData(false, mIsSupportBle ? mCurrentKey.mac + "BLUETOOTH4.0" : mCurrentKey.mac2 + "BLUETOOTH2.0");
        }
        // Search restarts before the key is cleared; the scan is asynchronous, so a match from it
        // sets mCurrentKey later.
        startSearch();
        mCurrentKey = null;
    }

    private void showOpenSuccessDialog() {
        // The dialog and its window setup are built once and reused; the content below is rebound
        // on every show.
        if (dialogOpenSuccess == null) {
            dialogOpenSuccess = new Dialog(this, R.style.CustomDialog);
            viewOpenSuccess = View.inflate(mActivity, R.layout.dialog_keys_open_success, null);
            dialogOpenSuccess.setContentView(viewOpenSuccess);
            Window dialogWindow = dialogOpenSuccess.getWindow();
            assert dialogWindow != null;
            WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
            dialogWindow.setGravity(Gravity.BOTTOM);
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialogWindow.setAttributes(layoutParams);
            dialogWindow.setWindowAnimations(R.style.CustomShareDialogAnimation);
            ViewGroup.LayoutParams lp = viewOpenSuccess.findViewById(R.id.lay_keys_favourable).getLayoutParams();
            // Height keeps a 431 to 1020 ratio against the width minus 20 dp; with a 1080 px
            // screen and 60 px for 20 dp, (1080 - 60) * 431 / 1020 = 431 px.
            lp.height = (ScreenUtils.getScreenWidth(mActivity) - ScreenUtils.dip2px(mActivity, 20)) * 431 / 1020;
        }
        TextView tvTopType = (TextView) viewOpenSuccess.findViewById(R.id.tv_keys_favourable_top_type);
        View layFavourable = viewOpenSuccess.findViewById(R.id.lay_keys_favourable);
        View layInfo = viewOpenSuccess.findViewById(R.id.lay_keys_favourable_info);
        TextView tvConfirm = (TextView) viewOpenSuccess.findViewById(R.id.tv_keys_favourable_take);
        tvConfirm.setOnClickListener(this);
        // keyType 0 shows the coupon layout with amount, type and place; any other value shows the
        // info layout with title and content.
        if (mFavourable.keyType == 0) {
            tvTopType.setText(R.string.txt_keys_success_ad);
            layFavourable.setVisibility(View.VISIBLE);
            layInfo.setVisibility(View.GONE);
            ImageView ivLogo = (ImageView) viewOpenSuccess.findViewById(R.id.iv_keys_favourable_logo);
            TextView tvMoney = (TextView) viewOpenSuccess.findViewById(R.id.tv_keys_favourable_money);
            TextView tvType = (TextView) viewOpenSuccess.findViewById(R.id.tv_keys_favourable_type);
            TextView tvPlace = (TextView) viewOpenSuccess.findViewById(R.id.tv_keys_favourable_place);
            ImageUtils.loadImage(mActivity, mFavourable.logo, ivLogo, R.drawable.default_img);
            tvMoney.setText(mFavourable.money);
            tvPlace.setText(mFavourable.place);
            tvType.setText(mFavourable.type);
            tvConfirm.setText(getString(R.string.txt_keys_success_take));
        } else {
            tvTopType.setText(R.string.txt_keys_success_info);
            layFavourable.setVisibility(View.GONE);
            layInfo.setVisibility(View.VISIBLE);
            ImageView ivLogo = (ImageView) viewOpenSuccess.findViewById(R.id.iv_keys_favourable_info);
            TextView tvTitle = (TextView) viewOpenSuccess.findViewById(R.id.tv_keys_favourable_info_title);
            TextView tvContent = (TextView) viewOpenSuccess.findViewById(R.id.tv_keys_favourable_info_content);
            ImageUtils.loadImage(mActivity, mFavourable.logo, ivLogo, R.drawable.default_img);
            tvTitle.setText(mFavourable.place);
            tvContent.setText(mFavourable.content);
            tvConfirm.setText(getString(R.string.txt_keys_success_enter));
        }
        dialogOpenSuccess.show();
    }

    private void showCopyDialog() {
        int pxWidth = ScreenUtils.dip2px(this, 200);
        // The QR code encodes a server link carrying the stored user phone, or an empty phone when
        // none is stored.
        String url = Constants.URL_ROOT + "/app/door/?phone=" + SPUtils.getInstance().getString("user_phone", "");
        try {
            // A WriterException from encoding is only printed, so no dialog appears.
            Bitmap bitmap = EncodingHandler.createQRCode(url, pxWidth);
            dialogCopy = new AlertDialog.Builder(this).create();
            dialogCopy.show();
            View v = View.inflate(this, R.layout.dialog_copy_keychain, null);
            ImageView ivQRCode = (ImageView) v.findViewById(R.id.iv_keys_copy_dialog_qr_code);
            ImageView ivClose = (ImageView) v.findViewById(R.id.iv_keys_copy_dialog_close);
            ivClose.setOnClickListener(this);
            ivQRCode.setImageBitmap(bitmap);
            dialogCopy.setContentView(v);
            dialogCopy.setCanceledOnTouchOutside(false);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_title_back:
                finish();
                break;
            case R.id.lay_title_apply:
            case R.id.tv_keys_bottom_has_no_key:
                ActivityKeysApply.redirectToActivity(mActivity);
                break;
            case R.id.lay_keys_open:
                L.e(TAG, "Open Button Clicked");
                // Only reachable while layOpen is enabled, which handleDoorMac does after a match,
                // so mDevice and mCurrentKey are set.
                mHandler.sendEmptyMessage(MSG_START_OPENING);
                break;
            case R.id.lay_keys_search:
                startSearch();
                break;
            case R.id.lay_keys_copy:
                // 展示二维码
                showCopyDialog();
                break;
            case R.id.lay_keys_lend:
                // Lending always uses the first key chain; with no chains a toast is shown.
                if (mKeyChains.size() > 0) {
                    ActivityKeysLend.redirectToActivity(mActivity, mKeyChains.get(0).chainId);
                } else {
                    ToastUtils.show(R.string.toast_keys_no_key_to_lend);
                }

                break;
            case R.id.iv_keys_copy_dialog_close:
                dialogCopy.dismiss();
                break;
            // The button either opens the coupon detail or the offer page in the browser,
            // depending on keyType, and logs the click.
            case R.id.tv_keys_favourable_take:
                dialogOpenSuccess.dismiss();
                if (mFavourable.keyType == 0) {
                    ActivityFavourableDetail.redirectFromMyFavourableToActivity(mActivity, mFavourable.id, mFavourable.merchantId, mFavourable.serviceId, mFavourable.detailedId);
                } else {
                    ActivityBrowser.redirectToActivityWithShareImage(mActivity, mFavourable.url, mFavourable.place, mFavourable.logo);
                }
                YLHZhugeStatisticalTools.setClickDiscountCouponsEvent(mActivity, mFavourable.logo, "是");
                break;
        }
    }

    private void bluetoothInit() {
        // Only the LE controller gets service, characteristic and notification UUIDs; the SPP
        // controller is always built since it is the fallback.
        if (mIsSupportBle) {
            mController4 = LiteBluetoothDeviceController.newInstance("door4");
            mController4.setUuid("0F0E0D0C-0B0A-0908-0706-050403020100", "1F1E1D1C-1B1A-1918-1716-151413121110");
            mController4.setNotificationUuid("2F2E2D2C-2B2A-2928-2726-252423222120");
        }
        mController2 = SppBluetoothDeviceController.newInstance("door2");
        mController2.setUuid("00001101-0000-1000-8000-00805F9B34FB");
        mController2.setPin("1234");
        // The SDK is initialised with the application context, not the activity.
        HealthDeviceSDK.getInstance().init(getApplication());
    }

    /**
     * 开启蓝牙
     */
    private void enableBlueTooth() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BLUE_TOOTH);
    }

    private void bluetoothStartScan() {
        L.e(TAG, "bluetoothStartScan");
        if (mIsSupportBle) {
            HealthDeviceSDK.getInstance().startLeScan(this, scanCallback4);
        } else {
            // The classic path drops any previous connection before scanning again.
            mController2.disconnect();
            HealthDeviceSDK.getInstance().startSppScan(scanCallback2);
        }
    }

    private void bluetoothStartConnect() {
        if (mIsSupportBle) {
            // Connects to the device from the last scan with the callback for the active path.
            mController4.connect(mDevice, connectCallback4);
        } else {
            mController2.connect(mDevice, connectCallback2);
        }
    }

    private void bluetoothOpenDoor() {
        if (mIsSupportBle) {
            // The LE packet is 20 bytes: 17 bytes of the key secret followed by three fixed bytes
            // of value 49.
            byte[] sendByte = new byte[20];
            // The secret must yield at least 17 bytes, or arraycopy throws
            // IndexOutOfBoundsException.
            byte[] tmpByte = mCurrentKey.secret.getBytes();
            System.arraycopy(tmpByte, 0, sendByte, 0, 17);// 密钥 0到16
            sendByte[17] = 49;
            sendByte[18] = 49;
            sendByte[19] = 49;
            mController4.writeCharacteristic(sendByte);
            L.e(TAG, "writeCharacteristic4 " + sendByte.length);
        } else {
            // Fixed frame of 25 bytes: the secret goes into indices 2 to 18, indices 19 to 21 get
            // value 49, and index 22 is replaced with a checksum.
            byte[] sendByte = new byte[]{127, -9, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 20, 87, 117};
            System.arraycopy(mCurrentKey.secret.getBytes(), 0, sendByte, 2, 17);// 密钥 0到16
            sendByte[19] = 49;
            sendByte[20] = 49;
            sendByte[21] = 49;
            int sum = 0;
            // Adds indices 2 to 21, twenty signed bytes, so the sum can be negative.
            for (int i = 2; i < 22; i++) {
                sum += (int) sendByte[i];// byte单个值加起来
            }
            // Only the low 8 bits are kept: a sum of 300 becomes 44, and a sum of -10 becomes 246,
            // stored as the byte -10.
            sendByte[22] = (byte) (sum & 0xff);
            mController2.writeCharacteristic(sendByte);
            L.e(TAG, "writeCharacteristic2 " + sendByte.length);
        }
    }
}

/*
 * Shows a camera QR scanner built on CaptureActivity and acts on each decoded string. In
 * for-result mode the text goes straight back to the caller together with the JavaScript method
 * name it was started with. Otherwise handleResult routes by URL prefix: coupon check, key copy,
 * door opening, or the in-app browser for anything else. The two network branches share a Volley
 * queue created in initVariable and stopped in onDestroy, and they show dialogWait while a request
 * runs. When a scan cannot be used, the code sends restart_preview to the inherited handler so the
 * camera keeps scanning instead of staying frozen on the last frame.
 */
package com.drasavia.yunlehui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemCoupon;
import com.drasavia.yunlehui.entity.ItemListFavourable;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.zbar.lib.CaptureActivity;

import java.net.URI;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描
 */
public class ActivityScanner extends CaptureActivity implements DialogInterface.OnDismissListener, View.OnClickListener {

  /**
   * Passed as the last argument to VolleyUtils.post for the door-opening request only.
   */
  public final static String VERIFY_OPEN_DOOR = "open_door";
  /**
   * Extra key under which the scanned text is returned to the caller in for-result mode.
   */
  public static String INTENT_QR_CODE_RESULT = "intent_result";

  private static String INTENT_IS_FOR_RESULT = "intent_is_for_result";
  private LinearLayout layBack;
  private ImageView imgLight;
  private RelativeLayout layLight, layHelp;
  private Activity mActivity;
  private RequestQueue mQueue;
  private Dialog dialogWait, dialogNoPermission;
  /**
   * Read once from the start intent; onScanSuccess uses it to choose between returning the text
   * and handling it here.
   */
  private boolean mIsForResult;

  public static void redirectToActivity(Activity activity) {
    Intent mIntent = new Intent(activity, ActivityScanner.class);
    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    activity.startActivity(mIntent);
    // Enters bottom-to-top, mirroring the top-to-bottom exit used in onFinish and onBackPressed.
    activity.overridePendingTransition(R.anim.activity_enter_bottom_to_top, 0);
  }

  public static void redirectToActivityForResult(Activity activity, int requestCode,
          String jsMethodName) {
    Intent mIntent = new Intent(activity, ActivityScanner.class);
    mIntent.putExtra(INTENT_IS_FOR_RESULT, true);
    // The name is not used here; onScanSuccess copies it into the result intent so the caller can
    // match the scan to the method that asked for it.
    mIntent.putExtra("intent_js_method_name", jsMethodName);
    activity.startActivityForResult(mIntent, requestCode);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState, R.layout.activity_scan);
    // Order matters: initView builds dialogs from mActivity, and initListener attaches to views
    // and dialogs that must already exist.
    initVariable();
    initView();
    initListener();
    bindData();
  }

  @Override
  protected void onDestroy() {
    // Stops the queue's dispatch threads so they do not outlive the activity; the null check
    // covers a destroy before initVariable ran.
    if (mQueue != null) {
      mQueue.stop();
    }
    super.onDestroy();
  }

  private void initVariable() {
    mActivity = this;
    mQueue = Volley.newRequestQueue(mActivity);
    mIsForResult = getIntent().getBooleanExtra(INTENT_IS_FOR_RESULT, false);
  }

  private void initView() {
    layBack = (LinearLayout) findViewById(R.id.lay_scan_close);
    layLight = (RelativeLayout) findViewById(R.id.lay_scan_light);
    imgLight = (ImageView) findViewById(R.id.img_scan_light_state);
    layHelp = (RelativeLayout) findViewById(R.id.lay_scan_help);
    // This activity is handed in, and its onDismiss restarts the camera preview.
    dialogWait = DialogUtils.createProgressDialog(mActivity, this);
    dialogNoPermission = DialogUtils
            .createConfirmDialog(mActivity, getString(R.string.txt_camera_dialog_content_no_permission),
                    new DialogUtils.OnDialogButtonClickListener() {
                      @Override
                      public void onConfirm() {
                        // Confirming opens a help page. Whether the user confirms or cancels, the
                        // dismiss listener set in initListener then finishes the scanner, since
                        // the camera cannot be used.
                        ActivityBrowser.redirectToActivityWithoutShare(mActivity,
                                "http://www.app-host.example/m/kqxj",
                                getString(R.string.txt_camera_see_tutorial));
                      }

                      @Override
                      public void onCancel() {
                      }
                    });
  }

  private void initListener() {
    layBack.setOnClickListener(this);
    layLight.setOnClickListener(this);
    layHelp.setOnClickListener(this);
    dialogNoPermission.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        finish();
      }
    });
  }

  private void bindData() {
  }

  private void clickLight() {
    // The boolean returned by the base light() selects the icon, so the icon follows whatever
    // state the base reports. Exceptions are caught in onClick.
    boolean isLightOn = light();
    if (isLightOn) {
      imgLight.setImageResource(R.drawable.ic_scan_flash_light_on);
    } else {
      imgLight.setImageResource(R.drawable.ic_scan_flash_light_off);
    }
  }

  @Override
  protected RelativeLayout getCaptureContainer() {
    return (RelativeLayout) findViewById(R.id.capture_containter);
  }

  @Override
  protected RelativeLayout getCropLayout() {
    return (RelativeLayout) findViewById(R.id.capture_crop_layout);
  }

  @Override
  protected ImageView getQRLineView() {
    return (ImageView) findViewById(R.id.capture_scan_line);
  }

  @Override
  public void onFinish() {
    finish();
    overridePendingTransition(0, R.anim.activity_exit_top_to_bottom);
  }

  @Override
  public void onScanSuccess(String result) {
    if (mIsForResult) {
      Intent intent = new Intent();
      intent.putExtra(INTENT_QR_CODE_RESULT, result);
      intent.putExtra("intent_js_method_name",
              getIntent().getStringExtra("intent_js_method_name"));
      setResult(Activity.RESULT_OK, intent);
      finish();
    } else {
      handleResult(result);
    }
  }

  private void handleResult(String result) {
    //判断扫的是否为优惠券
    if (result.startsWith(Constants.URL_ROOT + "/app/merchant/service/coupon/checkCoupon" + "?userCouponId=")) {
      try {
        handleCouponResult(result);
      } catch (Exception e) {
        // Any failure while starting the coupon check, such as a missing coupon id, simply resumes
        // scanning.
        handler.sendEmptyMessage(R.id.restart_preview);
      }
    }
    //判断扫的如果是开钥匙二维码
    else if (result.startsWith(Constants.URL_ROOT + "/app/door/")) {
      // Every query parameter becomes a map entry; a repeated name keeps its last value, and a
      // missing "phone" passes null.
      List<NameValuePair> paList = URLEncodedUtils.parse(URI.create(result), "utf-8");
      HashMap<String, String> map = new HashMap<String, String>();
      for (int i = 0; i < paList.size(); i++) {
        NameValuePair t = paList.get(i);
        map.put(t.getName(), t.getValue());
      }
      ActivityKeysCopy.redirectToActivity(mActivity, map.get("phone"));
    }
    //开门二维码
    else if (result.startsWith(Constants.URL_ROOT + "/dr/")) {
      handleOpenDoorResult(result);
    }
    //其他链接用浏览器打开
    else {
      // Any other text, including non-URL strings, is opened in the browser and the scanner
      // closes.
      ActivityBrowser.redirectToActivity(mActivity, result, null);
      finish();
    }
  }

  /**
   * 处理开门二维码结果
   */
  private void handleOpenDoorResult(String url) {
    dialogWait.show();
    // The scanned URL itself is the endpoint; only the base parameters are sent.
    HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
    VolleyUtils.post(mQueue, url, params, new VolleyUtils.OnResponseListener() {
      @Override
      public void onSuccess(String result) {
        dialogWait.dismiss();
        try {
          ItemResponseBase retParseJsonResult = ItemResponseBase.parserBaseResponse(result);
          // A cn of 0 means success. Any other code shows the failure screen with the server's
          // message. Both outcomes close the scanner, but an unparsable response keeps it open and
          // rescans.
          if (retParseJsonResult.cn == 0) {
            // 成功
            parserOpenDoorResult(retParseJsonResult.data);
          } else {
            // 失败
            ActivityKeysDoorOpenResult
                    .redirectToActivity(mActivity, ActivityKeysDoorOpenResult.RESULT_FAIL, retParseJsonResult.message,
                            null);
          }
          finish();
        } catch (JSONException e) {
          ToastUtils.show(R.string.toast_network_error);
          handler.sendEmptyMessage(R.id.restart_preview);
        }
      }

      @Override
      public void onError(VolleyError error) {
        dialogWait.dismiss();
        handler.sendEmptyMessage(R.id.restart_preview);
        ToastUtils.show(R.string.toast_network_error);
      }
    }, VERIFY_OPEN_DOOR);
  }

  /**
   * Copies the "coupons" object of a successful door response into an ItemListFavourable for the
   * result screen. A detailedStatus above 0 sets state 2 and count -1; 0 or below sets state 1.
   * Any missing field still opens the success screen, just with a null coupon, because the door
   * request already reported success.
   */
  protected void parserOpenDoorResult(JSONObject data) {
    try {
      JSONObject json = data.getJSONObject("coupons");
      ItemListFavourable coupon = new ItemListFavourable();
      coupon.logo = json.getString("cover");
      coupon.money = json.getString("discount");
      coupon.type = json.getString("couponType");
      coupon.place = json.getString("title");
      coupon.id = json.getInt("couponsId");
      coupon.count = json.getInt("count");
      coupon.content = json.getString("content");
      coupon.merchantId = json.getInt("merchantId");
      coupon.serviceId = json.getInt("merchantServiceId");
      //已经领取的优惠券
      coupon.detailedId = json.getInt("detailedId");
      int status = json.getInt("detailedStatus");
      if(status>0){
        coupon.state=2;
        coupon.count=-1;
      }else{
        coupon.state=1;
      }
      ActivityKeysDoorOpenResult
              .redirectToActivity(mActivity, ActivityKeysDoorOpenResult.RESULT_SUCCESS, "", coupon);
    } catch (JSONException e) {
      e.printStackTrace();
      ActivityKeysDoorOpenResult
              .redirectToActivity(mActivity, ActivityKeysDoorOpenResult.RESULT_SUCCESS, "", null);
    }
  }

  /**
   * 处理现金券结果
   */
  private void handleCouponResult(final String checkUrl) throws Exception {
    dialogWait.show();
    HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
    // The id is everything after the first "userCouponId=". When nothing follows it, split drops
    // the trailing empty string, index 1 throws, and the caller's catch resumes scanning.
    String couponuserId = checkUrl.split("userCouponId=")[1];
    params.put("id", couponuserId);
    //检查当前服务券是否可用
    VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/users/getOneCoupon", params,
            new VolleyUtils.OnResponseListener() {
              @Override
              public void onSuccess(String result) {
                dialogWait.dismiss();
                try {
                  ItemResponseBase retParseJsonResult = ItemResponseBase.parserBaseResponse(result);
                  // The server message is toasted whether or not the coupon is usable.
                  ToastUtils.show(retParseJsonResult.message);
                  if (retParseJsonResult.cn == 0) {
                    // 成功返回可用服务券
                    ItemCoupon item = ItemCoupon.parserDetail(retParseJsonResult.data);
                    // Only this path leaves the camera paused. Every non-zero code and every parse
                    // error falls through to the restart below.
                    ActivityCouponCheck.redirectToActivity(mActivity, item, checkUrl);
                    return;
                  }
                } catch (JSONException e) {
                  e.printStackTrace();
                  ToastUtils.show(R.string.toast_network_error);
                }
                handler.sendEmptyMessage(R.id.restart_preview);
              }

              @Override
              public void onError(VolleyError error) {
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_network_error);
                handler.sendEmptyMessage(R.id.restart_preview);
              }
            });
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // Dismissals of the wait dialog land here too, so each closed request dialog also restarts the
    // preview. The null check covers a handler the base has not set yet.
    if (handler != null) {
      handler.sendEmptyMessage(R.id.restart_preview);
    }
  }

  @Override
  public void openCameraFailed() {
    // Dismissing this dialog finishes the activity, as wired in initListener.
    dialogNoPermission.show();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(0, R.anim.activity_exit_top_to_bottom);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.lay_scan_light:
        // Torch failures are caught so a device without a controllable flash only shows a toast.
        try {
          clickLight();
        } catch (Exception e) {
          e.printStackTrace();
          ToastUtils.show(R.string.toast_camera_light_error);
        }
        break;
      case R.id.lay_scan_close:
        onFinish();
        break;
      case R.id.lay_scan_help:
        ActivityBrowser.redirectToActivity(mActivity, "http://www.club-host.example/m/scanhelp", null);
        break;
    }
  }
}

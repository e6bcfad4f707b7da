/*
 * Turns a raw push payload string into a system notification, and later routes the user to a
 * screen when that notification is tapped. notifyToActivity parses the payload and posts a
 * notification only when it has a type. The tap intent comes from getTransitionalPendingIntent and
 * carries the unparsed payload back into this activity. onCreate re-parses that string and hands
 * it to handlePushMessage, which picks the destination by type.
 */
package com.drasavia.yunlehui.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.ActivitiesContainer;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.YLHServeManager;
import com.drasavia.yunlehui.chat.ui.ActivityChatHistory;
import com.drasavia.yunlehui.entity.ItemPushMessageBase;
import com.drasavia.yunlehui.entity.ItemServe;
import com.drasavia.yunlehui.smarthome.activity.ActivitySmartHome;
import com.drasavia.yunlehui.smarthome.entity.ItemSmartHomeCenterControl;
import com.drasavia.yunlehui.tools.VolleyUtils;

import java.util.HashMap;

import org.json.JSONException;

public class ActivityPushMessageTransitional extends BaseActivity {

  private static final String INTENT_PUSH_MESSAGE = "intent_message_item";

  private Activity mActivity;
  private RequestQueue mQueue;

  public static void notifyToActivity(Context context, String pushMessage) throws JSONException {
    ItemPushMessageBase item = ItemPushMessageBase.parse(pushMessage);
    // A payload with a null type produces no notification at all, and the method returns silently.
    if (item.type != null) {
      //publish a notification
      NotificationManager mNotificationManager = (NotificationManager) context
              .getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
              .setSmallIcon(R.drawable.ic_notification)
              .setAutoCancel(true);
      mBuilder.setTicker(item.title).setContentTitle(item.title).setContentText(item.message);
      // The default id lies in 0..9999999 (Math.random() of 0.5 gives 5000000). It serves as both
      // the notification id and the PendingIntent request code, so separate pushes neither replace
      // each other's notification nor share one PendingIntent.
      int notifyId = (int) (Math.random() * 10000000);
      switch (item.type) {
        case "someUp":
          // A fixed id means each new "someUp" push replaces the previous like notification
          // instead of stacking another one.
          notifyId = ActivityLikedTopicList.NOTIFY_ID_PUSH_LIKED;
          // If the foreground screen is home or chat history, its like counts are refreshed now,
          // without waiting for a tap.
          Activity curActivity = ActivitiesContainer.getInstance().getCurrentActivity();
          if (curActivity instanceof ActivityHome) {
            ((ActivityHome) curActivity).getLikedAndNotifyCountFromService();
          } else if (curActivity instanceof ActivityChatHistory) {
            ((ActivityChatHistory) curActivity).getLikedDataFromService();
          }
          break;
        case "pushNotice":
          break;
        default:
          break;
      }
      PendingIntent intent = getTransitionalPendingIntent(context, pushMessage, notifyId);
      mBuilder.setContentIntent(intent);
      //显示通知
      mNotificationManager.notify(notifyId, mBuilder.build());
    }
  }

  public static PendingIntent getTransitionalPendingIntent(Context context, String pushMessage,
          int requestCode) {
    Intent intent = new Intent(context, ActivityPushMessageTransitional.class);
    intent.putExtra(INTENT_PUSH_MESSAGE, pushMessage);
    //PendingIntent的requestCode一定要保证每一个PendingIntent都不同
    return PendingIntent
            .getActivity(context, requestCode, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mActivity = this;
    mQueue = Volley.newRequestQueue(mActivity);
    try {
      // The extra holds the same string given to notifyToActivity, so both ends parse identical
      // data. A parse failure only logs, and the activity stays open.
      handlePushMessage(ItemPushMessageBase.parse(getIntent().getStringExtra(INTENT_PUSH_MESSAGE)));
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void handlePushMessage(ItemPushMessageBase pushItem) throws JSONException {
    switch (pushItem.type) {
      case "someUp":
        // The liked list is opened with the "upCount" integer from the payload's data object; a
        // missing key throws JSONException out of onCreate's try.
        ActivityLikedTopicList.redirectToActivity(mActivity, pushItem.data.getInt("upCount"));
        break;
      case "alertMessage":
        //开启报警
        ItemSmartHomeCenterControl currentCenterControlInfo = ItemSmartHomeCenterControl.getCurrentCenterControlInfo();
        // The alarm screen gets the password of the current center control. This branch finishes
        // and returns on its own, while the other handled branches reach the shared finish()
        // below.
        ActivitySmartHome.AlertToActivity(mActivity,currentCenterControlInfo.mqqttPassword);
        finish();
        return;
      case "pushNewWebview":
        ActivityBrowser.redirectToActivity(mActivity, pushItem.data.getString("url"), "");
        break;
      case "pushNotice":
        ItemServe serveItem = ItemServe.parserNotifyItem(pushItem.data);
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Marks the notice as read on the server before opening it. The null listener means the
        // response is ignored and the screen opens whether or not that call succeeds.
        params.put("noticeId", serveItem.noticeId + "");
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/users/read-notice", params, null);
        YLHServeManager.openActivity(mActivity, mQueue, serveItem);
        break;
      default:
        // An unrecognised type returns without reaching finish().
        return;
    }
    finish();
  }
}

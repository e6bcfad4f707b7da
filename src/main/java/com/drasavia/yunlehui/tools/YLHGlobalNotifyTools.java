/*
 * Dispatches a server notify message by its type string. A toast shows the message. An alert opens
 * a titled dialog on the current activity, or on the one beneath it if the current one is
 * finishing. obtainScore builds a full-screen coin dialog on both the current and the previous
 * activity. The coin dialog is laid out and animated at once, then three runnables posted on its
 * root view drive it by time: at 500 ms the starting total appears, at 900 ms the count switches
 * to the new total, and at 2300 ms the dialog is dismissed. Missing JSON keys raise JSONException
 * to the caller.
 */
package com.drasavia.yunlehui.tools;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavia.yunlehui.ActivitiesContainer;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.MirrorSwitcherTextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：消息通知实现类
 */
public class YLHGlobalNotifyTools {

    /**
     * 处理NOTIFY数据
     */
    public static void handleNotifyData(String type, JSONObject data)
            throws JSONException {

        //根据不同的类型处理不同的数据
        switch (type) {
            case "toast":
                // message must be present; org.json getString throws JSONException otherwise, and
                // it propagates out of this method.
                ToastUtils.show(data.getString("message"));
                break;
            case "alert":
                showAlertDialog(data);
                break;
            case "obtainScore":

                //分别在当前Activity和上一个Activity上显示
                Activity activity = ActivitiesContainer.getInstance().getCurrentActivity();
                // The same data drives two independent dialogs, each with its own timers; a null
                // activity is skipped inside showGetCoinDialog, so either lookup may return null
                // without error.
                showGetCoinDialog(data, activity);

                activity = ActivitiesContainer.getInstance().getLastActivity();
                showGetCoinDialog(data, activity);
                break;
            // Types other than toast, alert and obtainScore do nothing.
            default:
                break;
        }

    }

    /**
     * 显示警告DIALOG
     */
    private static void showAlertDialog(JSONObject data) throws JSONException {
        // 寻找当前的Activity
        Activity activity = ActivitiesContainer.getInstance().getCurrentActivity();
        List<Activity> stack = ActivitiesContainer.getInstance().getActivityStack();
        // Falls back to the second-from-top entry only when the current activity is finishing and
        // the stack holds at least two; a null current activity means no dialog is shown.
        if (activity != null && activity.isFinishing() && stack.size() >= 2) {
            // 如果当前Activity已经销毁，则找上一个Activity
            activity = stack.get(stack.size() - 2);
        }
        // 如果不为空，则显示DIALOG
        if (activity != null) {
            // title, message and confirmBtn are all required keys, and the last argument is passed
            // as null.
            DialogUtils.createAlertDialogWithTitle(activity, data.getString("title"),
                    data.getString("message"), data.getString("confirmBtn"), null).show();
        }
    }

    /**
     * 显示金币DIALOG
     */
    private static void showGetCoinDialog(JSONObject data, final Activity activity) throws JSONException {

        if (activity != null) {
            // score is the amount just gained and coinTotal the total after gaining it, so the
            // starting value shown later is coinTotal minus score.
            final int coinAmount = data.getInt("score");
            final int coinTotal = data.getInt("coinTotal");
            String message = data.getString("message");
            final Dialog dialogCoin = new Dialog(activity, R.style.CustomDialog);
            View dialogLayout = View.inflate(activity, R.layout.dialog_get_coin, null);
            dialogCoin.setContentView(dialogLayout);
            final ImageView ivCenter = (ImageView) dialogLayout.findViewById(R.id.iv_dialog_coin_center);
            final ImageView ivBg = (ImageView) dialogLayout.findViewById(R.id.iv_dialog_coin_bg);
            final TextView tvMessage = (TextView) dialogLayout.findViewById(R.id.tv_dialog_coin_message);
            final TextView tvAmount = (TextView) dialogLayout.findViewById(R.id.tv_dialog_coin_amount);
            tvMessage.setText(message);

            // 设置DIALOG的属性
            final Window dialogWindow = dialogCoin.getWindow();
            // The dialog window is stretched to fill the screen in both directions.
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialogWindow.setAttributes(lp);
            // 设置动画
            dialogWindow.setWindowAnimations(R.style.CoinDialogAnimation);
            dialogCoin.setCanceledOnTouchOutside(false);//拒绝点击外部取消窗口
            dialogCoin.show();

            // 计算数字部分框的高度
            final MirrorSwitcherTextView layNumber = (MirrorSwitcherTextView) dialogLayout.findViewById(R.id.lay_dialog_coin_number);
            final TextView tvNumberMeasure = (TextView) dialogLayout.findViewById(R.id.tv_dialog_coin_number_measure);
            // Line spacing is tightened to a 0.7 multiplier only when ScreenUtils reports a width
            // above 720 and the device model does not start with LG; elsewhere the measuring view
            // keeps its default spacing.
            if (ScreenUtils.getScreenWidth(activity) > 720 && !Build.MODEL.startsWith("LG")) {
                tvNumberMeasure.setLineSpacing(0, 0.7f); // 调整行间距,防止显示不全
            }
            // measure(0, 0) passes UNSPECIFIED specs, so the text view reports its natural height,
            // which then becomes the fixed height of the number switcher.
            tvNumberMeasure.measure(0, 0);
            layNumber.getLayoutParams().height = tvNumberMeasure.getMeasuredHeight();

            // 根据屏幕调整动画要放大的大小
            int screenWidth = ScreenUtils.getScreenWidth(activity);
            ViewGroup.LayoutParams layoutParams = ivBg.getLayoutParams();
            // Sizes scale with screen width: on a 1080-wide screen the background becomes 691
            // square and the centre image 432 (1080 × 0.64 and 1080 × 0.4, truncated by the int
            // cast).
            layoutParams.height = (int) (screenWidth * 0.64);
            layoutParams.width = (int) (screenWidth * 0.64);
            layoutParams = ivCenter.getLayoutParams();
            layoutParams.height = (int) (screenWidth * 0.4);
            layoutParams.width = (int) (screenWidth * 0.4);
            // 开始动画
            ObjectAnimator oaCenterx = ObjectAnimator.ofFloat(ivCenter, "scaleX", 0, 1);
            ObjectAnimator oaCentery = ObjectAnimator.ofFloat(ivCenter, "scaleY", 0, 1);
            oaCenterx.setDuration(800).setInterpolator(new OvershootInterpolator());
            oaCentery.setDuration(800).setInterpolator(new OvershootInterpolator());
            oaCenterx.start();
            oaCentery.start();

            // The background follows 200 ms later and finishes at 600 ms, with no interpolator set
            // here.
            ObjectAnimator oaBgx = ObjectAnimator.ofFloat(ivBg, "scaleX", 0, 1);
            ObjectAnimator oaBgy = ObjectAnimator.ofFloat(ivBg, "scaleY", 0, 1);
            oaBgx.setDuration(400).setStartDelay(200);
            oaBgy.setDuration(400).setStartDelay(200);
            oaBgx.start();
            oaBgy.start();

            // The message fades in from 400 ms to 700 ms while sliding up 100 pixels into place
            // between 500 ms and 700 ms.
            ObjectAnimator oaMessageAlpha = ObjectAnimator.ofFloat(tvMessage, "alpha", 0, 1);
            ObjectAnimator oaMessageScale = ObjectAnimator.ofFloat(tvMessage, "translationY", 100, 0);
            oaMessageAlpha.setDuration(300).setStartDelay(400);
            oaMessageAlpha.start();
            oaMessageScale.setStartDelay(500);
            oaMessageScale.setDuration(200).setInterpolator(new OvershootInterpolator());
            oaMessageScale.start();

            //2.3秒后关闭DIALOG
            dialogLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Dismisses only if the activity is still in the stack and the dialog is still
                    // showing, so the dialog of a screen that has already closed is left alone.
                    if (ActivitiesContainer.getInstance().getActivityStack().contains(activity) && dialogCoin.isShowing()) {
                        dialogCoin.dismiss();
                    }
                }
            }, 2300);

            //设置累加数字
            dialogLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ActivitiesContainer.getInstance().getActivityStack().contains(activity) && dialogCoin.isShowing()) {
                        // Shows the gained amount through a formatted string resource.
                        tvAmount.setText(activity.getString(R.string.txt_coin_dialog_amount, coinAmount));
                        String numberTxtStart = String.valueOf(coinTotal - coinAmount);
                        String numberTxtFinish = String.valueOf(coinTotal);
                        //如果累加前的数字比累加后的位数少,那么补零
                        if (numberTxtStart.length() < numberTxtFinish.length()) {
                            int lengthGap = numberTxtFinish.length() - numberTxtStart.length();
                            for (int i = 0; i < lengthGap; i++) {
                                numberTxtStart = "0" + numberTxtStart;
                            }
                        }
                        layNumber.setText(numberTxtStart);
                    }
                }
            }, 500);

            //累加数字的动画
            dialogLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ActivitiesContainer.getInstance().getActivityStack().contains(activity) && dialogCoin.isShowing()) {
                        // Start and finish are recomputed here rather than shared with the 500 ms
                        // runnable, so each runnable pads independently.
                        String numberTxtStart = String.valueOf(coinTotal - coinAmount);
                        String numberTxtFinish = String.valueOf(coinTotal);
                        //如果累加前的数字比累加后的位数多,那么累加后的数字要补齐到相同长度
                        if (numberTxtStart.length() > numberTxtFinish.length()) {
                            int lengthGap = numberTxtStart.length() - numberTxtFinish.length();
                            for (int i = 0; i < lengthGap; i++) {
                                numberTxtFinish = "0" + numberTxtFinish;
                            }
                        }
                        // Hands the equal-length target to the switcher, which already holds the
                        // start string from the 500 ms step.
                        layNumber.switchText(numberTxtFinish);
                    }
                }
            }, 900);
        }
    }
}

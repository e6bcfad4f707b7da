/*
 * Builds dialogs with the CustomDialog style from fixed layouts. The progress builders only set
 * the layout, block closing by an outside touch and attach the dismiss listener. The confirm and
 * alert builders share createDialog, which fills the title, message and confirm button and maps
 * confirm and cancel to the two listener methods; the confirm variant also wires its cancel
 * button. Overloads pass null for any title or button text not given, which keeps the layout's own
 * text.
 */
package com.drasavia.yunlehui.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.drasavia.yunlehui.R;

/**
 * 通用对话框：等待、确认、提示
 */
public class DialogUtils {

    /**
     * 等待对话框，关闭时回调 listener
     */
    public static Dialog createProgressDialog(Context context, DialogInterface.OnDismissListener listener) {
        return createProgress(context, R.layout.dialog_progress, listener);
    }

    /**
     * 商城的等待对话框
     */
    public static Dialog createMallWaitProgressDialog(Context context, DialogInterface.OnDismissListener listener) {
        return createProgress(context, R.layout.dialog_mall_wait_progress, listener);
    }

    public static Dialog createConfirmDialog(Context context, String message, OnDialogButtonClickListener listener) {
        return createConfirmDialogWithTitle(context, null, message, listener);
    }

    public static Dialog createConfirmDialogWithTitle(Context context, String title, String message, OnDialogButtonClickListener listener) {
        return createConfirmDialogWithTitle(context, title, message, null, null, listener);
    }

    /**
     * 确认对话框
     *
     * @param cancelText  取消按钮文字，为空时用默认文字
     * @param confirmText 确认按钮文字，为空时用默认文字
     */
    public static Dialog createConfirmDialogWithTitle(Context context, String title, String message, String cancelText,
                                                      String confirmText, final OnDialogButtonClickListener listener) {
        // createDialog already wires the confirm button and the cancel listener; only the cancel
        // button, which createDialog never looks up, is set up here.
        final Dialog dialog = createDialog(context, R.layout.dialog_confirm, title, message, confirmText, listener);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tv_dialog_cancel);
        if (!TextUtils.isEmpty(cancelText)) {
            tvCancel.setText(cancelText);
        }
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss() makes this button fire the OnCancelListener from
                // createDialog, so it reports onCancel just as the back key does.
                dialog.cancel();
            }
        });
        return dialog;
    }

    public static Dialog createAlertDialog(Context context, String message, OnDialogButtonClickListener listener) {
        return createAlertDialogWithTitle(context, null, message, null, listener);
    }

    public static Dialog createAlertDialogWithTitle(Context context, String title, String message, OnDialogButtonClickListener listener) {
        return createAlertDialogWithTitle(context, title, message, null, listener);
    }

    /**
     * 只有一个确认按钮的提示对话框
     */
    public static Dialog createAlertDialogWithTitle(Context context, String title, String message, String confirmText,
                                                    OnDialogButtonClickListener listener) {
        return createDialog(context, R.layout.dialog_alert, title, message, confirmText, listener);
    }

    private static Dialog createProgress(Context context, int layoutRes, DialogInterface.OnDismissListener listener) {
        Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.setContentView(layoutRes);
        // An outside touch does not close it, but the back key still cancels it, which dismisses
        // it and calls the listener.
        dialog.setCanceledOnTouchOutside(false);
        // The listener runs on every dismissal, whether from code or from the back key.
        dialog.setOnDismissListener(listener);
        return dialog;
    }

    /**
     * 确认按钮关闭对话框并回调 onConfirm，取消（返回键、取消按钮）回调 onCancel
     */
    private static Dialog createDialog(Context context, int layoutRes, String title, String message, String confirmText,
                                       final OnDialogButtonClickListener listener) {
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.setContentView(layoutRes);
        // Each layout passed here must contain tv_dialog_title, tv_dialog_content and
        // tv_dialog_confirm; otherwise findViewById returns null and the calls on it fail.
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_dialog_title);
        // A null or empty title hides the title view, so createConfirmDialog and createAlertDialog
        // show no title row.
        if (TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(title);
        }
        ((TextView) dialog.findViewById(R.id.tv_dialog_content)).setText(message);
        TextView tvConfirm = (TextView) dialog.findViewById(R.id.tv_dialog_confirm);
        if (!TextUtils.isEmpty(confirmText)) {
            tvConfirm.setText(confirmText);
        }
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() does not fire the cancel listener, so a confirm reports only
                // onConfirm; the listener is null-checked because callers may pass none.
                dialog.dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        // Covers every cancellation: the back key, an outside touch if the style allows it, and
        // the confirm dialog's cancel button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        return dialog;
    }

    public interface OnDialogButtonClickListener {
        void onConfirm();

        void onCancel();
    }
}

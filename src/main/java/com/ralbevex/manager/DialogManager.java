/*
 * Shows the app's modal dialogs from one singleton whose isShowing flag keeps a single dialog open
 * at a time. Each show method returns at once while the flag is set, sets it when it shows, and
 * clears it when its dialog closes. The tip dialog is a stock AlertDialog. The time picker and
 * printer rename dialogs inflate custom layouts into a title-less, transparent window sized from
 * the screen width, and report user choices through listener callbacks.
 */
package com.ralbevex.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.ralbevex.bean.Printer;
import com.ralbevex.hemaishop.R;
import com.ralbevex.utils.DimenUtils;
import com.ralbevex.utils.ScreenUtils;
import com.ralbevex.view.AppointmentDeliveryStartTimePicker;

import java.util.Date;

public class DialogManager {

    private static DialogManager sInstance;
    /**
     * All three show methods share this flag, so if it is ever left true, every later show call is
     * silently ignored.
     */
    private boolean isShowing;

    private DialogManager() {

    }

    public static synchronized DialogManager getInstance() {
        if (sInstance == null) {
            sInstance = new DialogManager();
        }
        return sInstance;
    }

    public void showTipDialog(@NonNull Activity activity, String title, String msg,
                              DialogInterface.OnClickListener
                                      positiveClickListener) {
        // A request made while any dialog is open is dropped, not queued.
        if (isShowing) { return; }

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("确定", positiveClickListener)
                .create();

        // Clears the flag however the dialog closes: the button, the back key or a touch outside,
        // since cancelling also dismisses.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isShowing = false;
            }
        });
        isShowing = true;
        dialog.show();
    }

    /**
     * 显示预约配送开始时间选择dialog
     */
    public void showAppointmentDeliveryStartDialog(Activity activity, Date startTime,
                                                   AppointmentDeliveryStartTimePicker.TimePickerListener
                                                           listener) {
        if (isShowing) { return; }

        final Dialog dialog = new Dialog(activity);
        // Not cancelable, so back cannot close it. The flag is cleared only in the two button
        // handlers, which is why no dismiss listener is set.
        dialog.setCancelable(false);

        Window window = dialog.getWindow();
        // Full screen width and a fixed 360dp height, applied when the picker becomes the window
        // content below.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ScreenUtils
                .getScreenWidth(), DimenUtils.dp2px(activity, 360));
        final AppointmentDeliveryStartTimePicker timePicker = (AppointmentDeliveryStartTimePicker)
                LayoutInflater.from(activity).inflate(R.layout.dialog_appointment_delivery_timepicker, null);
        // Seeds the picker with startTime. On confirm, the picker's current calendar is passed to
        // the listener.
        timePicker.init(startTime);

        TextView tvCancel = timePicker.findViewById(R.id.tv_cancel);
        TextView tvConfirm = timePicker.findViewById(R.id.tv_confirm);
        tvCancel.setOnClickListener(view -> {
            dialog.dismiss();
            isShowing = false;
            listener.onCancelSelectedTime();
        });
        tvConfirm.setOnClickListener(view -> {
            dialog.dismiss();
            isShowing = false;
            listener.onConfirmSelectedTime(timePicker.getCalendar());
        });

        if (window != null) {
            // Must come before setContentView, because Android rejects requestFeature once content
            // has been added.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            // A fully transparent window background, so only the inflated layout's own drawing
            // shows.
            window.setBackgroundDrawable(new ColorDrawable(0X00FFFFFF));
            window.setContentView(timePicker, layoutParams);
            window.setGravity(Gravity.BOTTOM);
        }

        dialog.show();
        isShowing = true;
    }

    public void showPrinterRenameDialog(Activity activity, Printer printer, OnDialogClickListener
            listener) {
        if (isShowing) { return; }

        Dialog dialog = new Dialog(activity);
        dialog.setCancelable(false);

        Window window = dialog.getWindow();
        // For example, on a 1080px-wide screen at density 3, the width is 1080 - 72 = 1008px. The
        // height wraps the layout.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ScreenUtils
                .getScreenWidth() - DimenUtils.dp2px(activity, 24), ViewGroup.LayoutParams.WRAP_CONTENT);
        View inflate = LayoutInflater.from(activity).inflate(R.layout.dialog_printer_rename, null);
        EditText editText = inflate.findViewById(R.id.et_alias_name);
        TextView tvCancel = inflate.findViewById(R.id.tv_cancel);
        TextView tvConfirm = inflate.findViewById(R.id.tv_confirm);
        // Cancel only dismisses. The dismiss listener below resets the flag, and the caller's
        // listener gets no callback.
        tvCancel.setOnClickListener(view -> dialog.dismiss());
        tvConfirm.setOnClickListener(view -> {
            // If the name is empty after trimming, the dialog stays open, a toast appears and
            // onNegativeClick fires. Otherwise the trimmed name is stored on the printer,
            // persisted through PrinterManager, and onPositiveClick fires after dismissal.
            if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                ToastManager.getInstance().showToast("名字不能为空");
                listener.onNegativeClick();
            } else {
                dialog.dismiss();
                printer.setAliasName(editText.getText().toString().trim());
                PrinterManager.getInstance().savePrinter(printer);
                listener.onPositiveClick();
            }
        });

        dialog.setOnDismissListener(dialogInterface -> isShowing = false);

        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(0X00FFFFFF));
            window.setContentView(inflate, layoutParams);
            window.setGravity(Gravity.CENTER);
        }

        dialog.show();
        isShowing = true;
    }

    /**
     * Rename dialog callbacks. Positive fires after a saved rename, negative when an empty name is
     * rejected.
     */
    public interface OnDialogClickListener {
        void onPositiveClick();

        void onNegativeClick();
    }

}

package com.ralbevex.hemaishop;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.ralbevex.manager.ToastManager;
import com.ralbevex.utils.ActivityCollector;
import com.ralbevex.view.CustomDialog;

/**
 * Base of every screen: keeps the screen in ActivityCollector (so finishAll closes it), styles the
 * status bar, and offers the dialogs, toast and start helpers the screens share. It sets no
 * content view; each screen does that itself.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);
        initBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
    }

    /**
     * Colours the status bar from Lollipop on. Screens that want another bar override this.
     */
    public void initBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
    }

    public CustomDialog showTwoDialog(Activity activity, String title, String message, String textNegative, String textPositive, View.OnClickListener negativeListener, View.OnClickListener positiveListener) {
        CustomDialog twoDialog = new CustomDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(textNegative, negativeListener)
                .setPositiveButton(textPositive, positiveListener)
                .createTwoButtonDialog();
        twoDialog.show();
        return twoDialog;
    }

    public static CustomDialog showSingleDialog(Activity activity, String title, String message, String positiveText, View.OnClickListener listener) {
        CustomDialog singleDialog = new CustomDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setSingleButton(positiveText, listener)
                .createSingleButtonDialog();
        singleDialog.show();
        return singleDialog;
    }

    /**
     * Safe from any thread: ToastManager shows it on the main thread.
     */
    public void showToast(String msg) {
        ToastManager.getInstance().showToast(msg);
    }

    public void startActivity(Class<?> cls) {
        startActivity(cls, null);
    }

    public void startActivity(Class<?> cls, Bundle bundle) {
        startActivity(newIntent(cls, bundle));
    }

    public void startActivityForResult(Class<?> cls, int requestCode) {
        startActivityForResult(cls, null, requestCode);
    }

    public void startActivityForResult(Class<?> cls, Bundle bundle, int requestCode) {
        startActivityForResult(newIntent(cls, bundle), requestCode);
    }

    private Intent newIntent(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        return intent;
    }
}

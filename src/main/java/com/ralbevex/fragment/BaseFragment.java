/*
 * Gives subclass fragments helpers to build dialogs through CustomDialog.Builder and to launch
 * activities with optional extras. Both dialog helpers call show before returning, so callers get
 * a dialog that is already visible and can keep the reference to dismiss it later.
 */
package com.ralbevex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.ralbevex.view.CustomDialog;

public abstract class BaseFragment extends Fragment {

    /**
     * The negative listener goes to the negative button and the positive listener to the positive
     * button; the builder's createTwoButtonDialog produces the layout.
     */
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

    /**
     * Static, unlike the two-button helper, so it can be called without a fragment instance; only
     * an Activity is needed.
     */
    public static CustomDialog showSingleDialog(Activity activity, String title, String message, String positiveText, View.OnClickListener listener) {
        CustomDialog singleDialog = new CustomDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setSingleButton(positiveText, listener)
                .createSingleButtonDialog();
        singleDialog.show();
        return singleDialog;
    }

    public void startActivity(Activity activity, Class<?> cls) {
        // Delegates with a null bundle, so the Intent gets no extras.
        startActivity(activity, cls, null);
    }

    public void startActivity(Activity activity, Class<?> cls, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(activity, cls);
        // A null bundle is skipped rather than passed to putExtras.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Goes through Fragment.startActivity(Intent), so the fragment must be attached to a host;
        // the activity argument only sets the Intent's source context.
        startActivity(intent);
    }
}

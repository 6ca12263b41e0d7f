/*
 * Builder collects texts and listeners, then create() makes the dialog and its whole view tree: a
 * white rounded vertical panel with an optional bold title, the message, a one-pixel rule and a
 * row of equal-width buttons, set as content 280 dp wide. The two create methods differ only in
 * whether a grey negative button and a one-pixel divider come before the positive one. The dialog
 * is made before its buttons so each click handler can hold it.
 */
package com.ralbevex.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbevex.hemaishop.R;

/**
 * Prompt dialog with a title, a message and one or two buttons, built in code. A button runs the
 * listener it was given; the listener dismisses the dialog itself. A button given no listener
 * just dismisses it.
 */
public class CustomDialog extends Dialog {

    private CustomDialog(Context context) {
        super(context, R.style.dialog);
        // Only outside touches are blocked; the back key can still cancel, as cancelable is left
        // at its default.
        setCanceledOnTouchOutside(false);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String negativeText;
        private String positiveText;
        private View.OnClickListener negativeListener;
        private View.OnClickListener positiveListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setNegativeButton(String text, View.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setPositiveButton(String text, View.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        /**
         * The single button is the positive one.
         */
        public Builder setSingleButton(String text, View.OnClickListener listener) {
            // createSingleButtonDialog lays out only the positive button, so the single button's
            // text and listener are stored there.
            return setPositiveButton(text, listener);
        }

        public CustomDialog createTwoButtonDialog() {
            return create(true);
        }

        public CustomDialog createSingleButtonDialog() {
            return create(false);
        }

        private CustomDialog create(boolean twoButtons) {
            CustomDialog dialog = new CustomDialog(context);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setCornerRadius(dp(8));
            root.setBackground(background);

            // The title is skipped when null or empty, leaving the message on top; the message
            // view is always added, even for a null message.
            if (!TextUtils.isEmpty(title)) {
                TextView tvTitle = text(title, 17, ContextCompat.getColor(context, R.color.textColor));
                tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
                // No bottom padding here; the message's 14 dp top padding spaces the two.
                tvTitle.setPadding(dp(16), dp(18), dp(16), 0);
                root.addView(tvTitle);
            }
            TextView tvMessage = text(message, 15, ContextCompat.getColor(context, R.color.textColor));
            tvMessage.setPadding(dp(16), dp(14), dp(16), dp(18));
            root.addView(tvMessage);

            View line = new View(context);
            line.setBackgroundColor(Color.LTGRAY);
            // Height 1 is in pixels, not dp, so the rule stays a hairline on any density.
            root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            if (twoButtons) {
                // Width 0 with weight 1 splits the row evenly: two buttons take half each, a lone
                // positive button the whole row.
                buttons.addView(button(dialog, negativeText, negativeListener, Color.GRAY),
                        new LinearLayout.LayoutParams(0, dp(46), 1));
                View divider = new View(context);
                divider.setBackgroundColor(Color.LTGRAY);
                buttons.addView(divider, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            buttons.addView(button(dialog, positiveText, positiveListener,
                    ContextCompat.getColor(context, R.color.colorPrimary)),
                    new LinearLayout.LayoutParams(0, dp(46), 1));
            root.addView(buttons);

            // Width is 280 dp turned into pixels; height follows the content.
            dialog.setContentView(root, new ViewGroup.LayoutParams(dp(280), ViewGroup.LayoutParams.WRAP_CONTENT));
            return dialog;
        }

        private TextView text(String text, int sp, int color) {
            TextView textView = new TextView(context);
            textView.setText(text);
            textView.setTextSize(sp);
            textView.setTextColor(color);
            textView.setGravity(Gravity.CENTER);
            return textView;
        }

        /**
         * dialog and listener are final so the anonymous click handler can capture them.
         */
        private TextView button(final CustomDialog dialog, String text, final View.OnClickListener listener, int color) {
            TextView button = text(text, 16, color);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(v);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            return button;
        }

        private int dp(int dp) {
            // Same rounding as DimenUtils.dp2px: at density 2.75, 8 dp is 22 + 0.5 → 22 px and 46
            // dp is 126.5 + 0.5 → 127 px.
            return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
        }
    }
}

/*
 * Runs a verification-code button countdown. onTick disables clicks and shows the remaining whole
 * seconds, and onFinish restores the label, clickability and background. The caller passes the
 * total length and the tick interval in milliseconds, then calls start().
 */
package com.ralbevex.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.dou361.dialogui.R;

/**
 * 验证码倒计时器
 */
public class CountDownTimerUtils extends CountDownTimer {

    private final TextView mTextView;
    private final Context context;

    /**
     * @param mTextView          倒计时展示UI
     * @param millisInFuture     总时长
     * @param countDownInterval  递减时长
     * @param context            为了获取颜色资源
     */
    public CountDownTimerUtils(TextView mTextView, long millisInFuture, long countDownInterval, Context context) {
        super(millisInFuture, countDownInterval);
        this.mTextView = mTextView;
        this.context = context;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        //设置不可点击
        mTextView.setClickable(false);
        // Integer division truncates; for example, 59600 ms remaining shows "计时59秒".
        mTextView.setText("计时" + millisUntilFinished / 1000 + "秒");
        mTextView.setTextColor(context.getResources().getColor(R.color.bg_white));
    }

    @Override
    public void onFinish() {
        mTextView.setText("重新获取");
        //设置可点击
        mTextView.setClickable(true);
        mTextView.setBackgroundResource(com.ralbevex.hemaishop.R.drawable.bg_identify_code_normal);
    }
}

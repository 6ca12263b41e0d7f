/*
 * Shows the logged-in merchant's account page: shop name, balance, amount in processing and a
 * circular avatar, with entries that open the deposit, order, account, settings and
 * delivering-order screens. On every resume it logs in again with the stored phone, password and
 * device number. It then saves the returned merchant and fills the views from it. initView must
 * run before that callback writes to the view fields, which onCreateView ensures.
 */
package com.ralbevex.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dou361.dialogui.DialogUIUtils;
import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.UserApi;
import com.ralbevex.bean.Merchant;
import com.ralbevex.hemaishop.AccountListActivity;
import com.ralbevex.hemaishop.DeliveringOrderActivity;
import com.ralbevex.hemaishop.DepositActivity;
import com.ralbevex.hemaishop.MineOrderActivity;
import com.ralbevex.hemaishop.R;
import com.ralbevex.hemaishop.SettingActivity;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.utils.AppExecutors;
import com.ralbevex.utils.DisplayUtils;
import com.ralbevex.utils.UrlUtils;

import java.io.IOException;

public class MineFragment extends BaseFragment implements View.OnClickListener {

    /**
     * These three views are bound in initView and written only from the login callback in
     * refreshMerchantInfo.
     */
    private TextView mTotalAmountTextView;
    private TextView mProcessingAmountTextView;
    private ImageView mMerchantAvatarImageView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflates with attachToRoot false so the view comes back unattached; the fragment manager
        // adds it to the container itself.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_mine, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mTotalAmountTextView = view.findViewById(R.id.tv_total_amount);
        mProcessingAmountTextView = view.findViewById(R.id.tv_processing_amount);
        mMerchantAvatarImageView = view.findViewById(R.id.iv_merchant_avatar);
        view.findViewById(R.id.tv_mine_deposit).setOnClickListener(this);
        view.findViewById(R.id.tv_mine_order).setOnClickListener(this);
        view.findViewById(R.id.tv_mine_account).setOnClickListener(this);
        view.findViewById(R.id.tv_mine_set).setOnClickListener(this);
        view.findViewById(R.id.rl_in_processing_amount).setOnClickListener(this);
        TextView shopNameTextView = view.findViewById(R.id.tv_mine_shop_name);
        // The shop name comes from the stored merchant when the view is built; the later refresh
        // does not update this text.
        shopNameTextView.setText(MerchantManager.getInstance().loadMerchant().getSname());
        DialogUIUtils.init(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the deposit or settings screens fetches fresh
        // amounts.
        refreshMerchantInfo();
    }

    private void refreshMerchantInfo() {
        Merchant merchant = MerchantManager.getInstance().loadMerchant();
        // Without a stored merchant there are no credentials to log in with, so the views keep
        // their current values.
        if (merchant == null) {
            return;
        }

        // A fresh login is how the current balance and profile are fetched; its info replaces the
        // stored merchant.
        UserApi.login(merchant.getPhone(), merchant.getPassword(), merchant.getDevice_number(), new ApiCallback<Merchant>() {
            @Override
            public void onResponse(ApiResponse<Merchant> response) {
                // ret must be 200, then data.code must be 0; each failure toasts the message from
                // its own level and returns before anything is saved.
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                    return;
                }
                if (response.getData().getCode() != 0) {
                    ToastManager.getInstance().showToast(response.getData().getMsg());
                    return;
                }
                Merchant info = response.getData().getInfo();
                // The login response carries no password, so keep the stored one
                info.setPassword(merchant.getPassword());
                // doneLogin runs before saving; the saved copy keeps the old password so the next
                // resume can log in again.
                MerchantManager.getInstance().doneLogin();
                MerchantManager.getInstance().saveMerchant(info);

                // A missing balance or shop name stops display after the merchant is already
                // saved, leaving the amount views unchanged.
                if (info.getBalance() == null || info.getSname() == null) {
                    ToastManager.getInstance().showToast("获取余额失败");
                    return;
                }
                // An empty balance or the literal text "null" shows 0.00 with no suffix; otherwise
                // "12.50" becomes "12.50元".
                if (TextUtils.isEmpty(info.getBalance()) || "null".equals(info.getBalance())) {
                    mTotalAmountTextView.setText("0.00");
                } else {
                    mTotalAmountTextView.setText(info.getBalance() + "元");
                }
                // un_getmoney is not null-checked above, but TextUtils.isEmpty treats null as
                // empty, so a null value also shows 0.00.
                if (TextUtils.isEmpty(info.getUn_getmoney()) || "null".equals(info.getUn_getmoney())) {
                    mProcessingAmountTextView.setText("0.00");
                } else {
                    mProcessingAmountTextView.setText(info.getUn_getmoney() + "元");
                }
                // With no picture path, the avatar keeps whatever image it already has.
                if (!TextUtils.isEmpty(info.getPic())) {
                    // getContext is null once the fragment is detached, for example when the
                    // response arrives after leaving the page, so the image load is skipped.
                    if (getContext() != null) {
                        // The same size goes to the Glide override and the SimpleTarget, so
                        // centerCrop yields a square bitmap of that many pixels per side.
                        int size = DisplayUtils.dp2px(getContext(), 100);
                        // Glide.with(this fragment) ties the request to the fragment's lifecycle;
                        // the URL is UrlUtils.HOST followed by pic.
                        Glide.with(MineFragment.this)
                                .asBitmap()
                                .load(UrlUtils.HOST + info.getPic())
                                .apply(new RequestOptions()
                                        .centerCrop()
                                        .override(size, size))
                                .into(new SimpleTarget<Bitmap>(size, size) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                        // setCircular(true) draws the bitmap as a circle, and the
                                        // square crop above lets that circle cover the whole
                                        // image.
                                        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                                        roundedBitmapDrawable.setCircular(true);
                                        // The ImageView change is handed to AppExecutors'
                                        // mainThread method rather than run directly in the
                                        // callback.
                                        AppExecutors.getInstance().mainThread(() -> {
                                            mMerchantAvatarImageView.setImageDrawable(roundedBitmapDrawable);
                                        });
                                    }
                                });
                    }
                }
            }

            @Override
            public void onFailure(IOException e) {
                // A network failure only shows a toast; the views keep what they already had.
                ToastManager.getInstance().showToast("网络不给力");
            }
        });
    }

    @Override
    public void onClick(View v) {
        // intent is assigned only in the account case; the other cases build their Intent inline.
        Intent intent;
        switch (v.getId()) {
            case R.id.tv_mine_deposit:
                startActivity(new Intent(getActivity(), DepositActivity.class));
                break;
            case R.id.tv_mine_account:
                intent = new Intent(getActivity(), AccountListActivity.class);
                Bundle bundle = new Bundle();
                // Only the account entry passes an extra: key "activity" with the value
                // "mainFragment".
                bundle.putString("activity", "mainFragment");
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.tv_mine_order:
                startActivity(new Intent(getActivity(), MineOrderActivity.class));
                break;
            case R.id.tv_mine_set:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
            // The processing-amount row opens the delivering-order screen; ids not listed here do
            // nothing, since there is no default case.
            case R.id.rl_in_processing_amount:
                startActivity(new Intent(getActivity(), DeliveringOrderActivity.class));
                break;
        }
    }
}

/*
 * Shows the about screen with the app's version and a new-version marker, lets the user check the
 * server for a newer build and download it, and runs a network diagnosis in a dialog. The version
 * check compares the server's Android version code with the installed one and offers an update
 * dialog; the download id it starts is handed to the app manager. Diagnosis is driven by the
 * shared net detect helper: the dialog registers an observer when shown, and the helper reports
 * its result back through that observer. The result is graded into four levels from packet loss,
 * average round trip time and deviation, and the observer is removed in onDestroy.
 */
package com.ralbevex.hemaishop;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbevex.MerchantApplication;
import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.IndexApi;
import com.ralbevex.bean.AppVersion;
import com.ralbevex.manager.AppManager;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.utils.AppUtils;
import com.ralbevex.utils.NetDetectHelper;
import com.ralbevex.view.MyDialog;

import java.io.IOException;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These views are filled by showNetDetectDialog from the most recently inflated dialog, so the
     * update methods draw into the latest one. They are null before the first dialog opens.
     */
    TextView netDetectStateContentTv;
    ImageView netDetectStateIv;
    ImageView netDetectDetailInfoIv;
    ImageView netDetectRefreshIv;
    ProgressBar netDetectLoadingPb;
    TextView netDetectTimeTipsTv;
    /**
     * Last grade and last result. The result must be set before updateNetDetectComplete runs,
     * because it is read there without a null check.
     */
    NetStateType netGrade;
    NetDetectHelper.NetDetectResult netDetectResult;

    /**
     * Ordered from best to worst; calculateGrade picks one by score threshold.
     */
    public enum NetStateType {
        SMOOTH, COMMON, POOR, BAD
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        initView();
        initListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 注销全局网络监听观察者
        registerObservers(false);
    }

    private void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText("关于");
        ((TextView) findViewById(R.id.tv_version_name)).setText("绿禾商户端 " + getVersionName());
        // The flag only toggles the marker's visibility, and INVISIBLE keeps the marker's layout
        // space when hidden.
        if (MerchantApplication.hasNewVersion) {
            findViewById(R.id.tv_new).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tv_new).setVisibility(View.INVISIBLE);
        }
    }

    private void initListener() {
        findViewById(R.id.rl_check_version).setOnClickListener(this);
        findViewById(R.id.tv_network_diagnosis).setOnClickListener(this);
        findViewById(R.id.iv_title_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The version check shows a toast before the network call so the user sees feedback while
        // waiting for the reply.
        switch (v.getId()) {
            case R.id.rl_check_version:
                ToastManager.getInstance().showToast("正在检测新版本，请稍候...");
                checkVersion();
                break;
            case R.id.tv_network_diagnosis:
                showNetDetectDialog();
                break;
            case R.id.iv_title_back:
                finish();
                break;
        }
    }

    // 设置全局网络监听观察者
    private void registerObservers(boolean register) {
        // Adds or removes the activity's single observer on the shared helper, depending on the
        // flag.
        NetDetectHelper.getInstance().observeNetDetectStatus(netDetectObserver, register);
    }

    /**
     * The helper calls this with a finished result; it stores the result and redraws the dialog.
     */
    NetDetectHelper.NetDetectObserver netDetectObserver = new NetDetectHelper.NetDetectObserver() {
        @Override
        public void onNetDetectResult(NetDetectHelper.NetDetectResult result) {
            netDetectResult = result;
            updateNetDetectComplete();
        }
    };

    private void showNetDetectDialog() {
        View detailView = getLayoutInflater().inflate(R.layout.dialog_net_detect, null);

        netDetectStateIv = detailView.findViewById(R.id.net_detect_state_iv);
        netDetectDetailInfoIv = detailView.findViewById(R.id.net_detect_state_content_iv);
        netDetectStateContentTv = detailView.findViewById(R.id.net_detect_state_content_tv);
        netDetectTimeTipsTv = detailView.findViewById(R.id.net_detect_time_tips_tv);
        netDetectRefreshIv = detailView.findViewById(R.id.net_detect_refresh_iv);
        netDetectLoadingPb = detailView.findViewById(R.id.net_detect_loading_pb);

        // Tapping the state icon runs detection again. updateNetDetectLoading disables the icon,
        // so taps during a run do nothing until the result re-enables it.
        netDetectStateIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateNetDetectLoading();
                NetDetectHelper.getInstance().startNetDetect();
            }
        });

        ImageView close = detailView.findViewById(R.id.close);

        final MyDialog netDetectDialog = new MyDialog(this, 0, 0, detailView, R.style.DialogTheme);
        close.setOnClickListener(new View.OnClickListener() {  //取消按钮action
            @Override
            public void onClick(View v) {
                netDetectDialog.cancel();
            }
        });

        // Not cancelable by the back key or by touching outside, so the close icon is the way to
        // dismiss it.
        netDetectDialog.setCancelable(false);
        netDetectDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // A run already in progress is left alone, so reopening the dialog shows its
                // progress instead of restarting it. Otherwise the helper is reset and the
                // observer attached before the state is read.
                if (NetDetectHelper.getInstance().getNetDetectStatus().intValue() != NetDetectHelper.STATUS_DETECTING) {
                    NetDetectHelper.getInstance().reset();
                    NetDetectHelper.getInstance().observeNetDetectStatus(netDetectObserver, true);
                }
                updateNetDetectData();
            }
        });
        netDetectDialog.show();

    }

    private void updateNetDetectData() {
        // Three cases: while detecting, the spinner shows; when complete, the stored result shows
        // at once; in any other state, a new run starts.
        if (NetDetectHelper.getInstance().getNetDetectStatus().intValue() == NetDetectHelper.STATUS_DETECTING) {
            updateNetDetectLoading();
        } else if (NetDetectHelper.getInstance().getNetDetectStatus().intValue() == NetDetectHelper.STATUS_COMPLETE) {
            netDetectResult = NetDetectHelper.getInstance().getNetDetectResult();
            updateNetDetectComplete();
        } else {
            updateNetDetectLoading();
            NetDetectHelper.getInstance().startNetDetect();
        }
    }

    /**
     * Loading look: spinner and time hint shown, refresh and detail icons hidden, and the state
     * icon disabled.
     */
    private void updateNetDetectLoading() {
        netDetectStateContentTv.setText("网络状况：检测中...");
        netDetectStateIv.setImageResource(R.drawable.icon_net_detect_wifi_enable_0);
        netDetectDetailInfoIv.setVisibility(View.GONE);
        netDetectRefreshIv.setVisibility(View.GONE);
        netDetectLoadingPb.setVisibility(View.VISIBLE);
        netDetectStateIv.setEnabled(false);
        netDetectTimeTipsTv.setVisibility(View.VISIBLE);
        netDetectTimeTipsTv.setText("预计耗时5s");
    }

    private void updateNetDetectComplete() {
        netDetectStateIv.setEnabled(true);
        netDetectRefreshIv.setVisibility(View.VISIBLE);
        netDetectLoadingPb.setVisibility(View.GONE);
        netDetectTimeTipsTv.setVisibility(View.INVISIBLE);
        // Only a successful result is graded. Any other code shows the failure text and the empty
        // signal icon.
        if (netDetectResult.getCode() == NetDetectHelper.CODE_OK) {
            netDetectDetailInfoIv.setVisibility(View.VISIBLE);

            netGrade = calculateGrade();
            switch (netGrade) {
                case SMOOTH:
                    netDetectStateContentTv.setText("网络状况：通畅");
                    netDetectStateIv.setImageResource(R.drawable.icon_net_detect_wifi_enable_4);
                    break;

                case COMMON:
                    netDetectStateContentTv.setText("网络状况：一般");
                    netDetectStateIv.setImageResource(R.drawable.icon_net_detect_wifi_enable_3);
                    break;

                case POOR:
                    netDetectStateContentTv.setText("网络状况：较差");
                    netDetectStateIv.setImageResource(R.drawable.icon_net_detect_wifi_enable_2);
                    break;

                case BAD:
                    netDetectStateContentTv.setText("网络状况：极差");
                    netDetectStateIv.setImageResource(R.drawable.icon_net_detect_wifi_enable_1);
                    break;
            }
        } else  {
            netDetectDetailInfoIv.setVisibility(View.GONE);
            netDetectStateContentTv.setText("网络状况：检测失败");
            netDetectStateIv.setImageResource(R.drawable.icon_net_detect_wifi_enable_0);
        }
    }

    /**
     * Each metric is divided by a cap, so reaching the cap gives it a full 1.0 before weighting:
     * loss 20, average round trip 1200, deviation 150, with weights 0.5, 0.25 and 0.25. For
     * example, 20, 1200 and 150 give 0.5 + 0.25 + 0.25 = 1.0, which is BAD, while all zeros give
     * 0.0, which is SMOOTH.
     */
    private NetStateType calculateGrade() {
        // 测网策略：丢包率50%, rtt均值25%, mdev 25%   总分还是1.0
        double score = netDetectResult.getLoss() / 20 * 0.5 + netDetectResult.getRttAvg() / 1200 * 0.25 + netDetectResult.getMdev() / 150 * 0.25;
        // Thresholds are checked in rising order, so the first bound the score falls under wins:
        // below 0.2625 is smooth, below 0.55 common, below 1.0 poor, and anything else bad.
        if (score < 0.2625) {
            return NetStateType.SMOOTH;
        }
        if (score < 0.55) {
            return NetStateType.COMMON;
        }
        if (score < 1.0) {
            return NetStateType.POOR;
        }
        return NetStateType.BAD;
    }


    /**
     * Falls back to an empty string if the package lookup fails, and the label then shows only the
     * fixed prefix.
     */
    private String getVersionName() {
        PackageManager pm = this.getPackageManager();
        String versionName = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Returns 0 if the lookup fails, and in that case any positive server version code counts as
     * newer.
     */
    private int getVersionCode() {
        PackageManager pm = this.getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private void checkVersion() {
        IndexApi.checkAppVersion(new ApiCallback<AppVersion>() {
            @Override
            public void onFailure(IOException e) {
                ToastManager.getInstance().showToast("网络不给力，版本号获取失败！");
            }

            @Override
            public void onResponse(ApiResponse<AppVersion> response) {
                // Three checks in order. A ret other than 200 shows the response message, a
                // nonzero inner code shows the inner message, and only then are version codes
                // compared. An equal or lower server code reports that the app is up to date.
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                    return;
                }
                if (response.getData().getCode() != 0) {
                    ToastManager.getInstance().showToast(response.getData().getMsg());
                    return;
                }
                if (response.getData().getInfo().getAndroid() > getVersionCode()) {
                    showUpdateDialog(response.getData().getInfo().getContent(), response.getData().getInfo().getUrl());
                } else {
                    ToastManager.getInstance().showToast("已经是最新版本");
                }
            }
        });
    }

    /**
     * Not cancelable, so this dialog closes only through the close icon or the update area.
     */
    private void showUpdateDialog(String content, final String url) {

        View detailView = getLayoutInflater().inflate(R.layout.update_diaolg, null);
        ImageView close = detailView.findViewById(R.id.close);
        TextView updateTv = detailView.findViewById(R.id.update_content);
        RelativeLayout updateLayout = detailView.findViewById(R.id.rl_update);

        final MyDialog updateDialog = new MyDialog(this, 0, 0, detailView, R.style.DialogTheme);
        updateTv.setText(content);
        updateDialog.setCancelable(false);
        updateDialog.show();

        close.setOnClickListener(new View.OnClickListener() {  //取消按钮action
            @Override
            public void onClick(View v) {
                updateDialog.cancel();

            }
        });

        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDialog.cancel();
                // The update area closes the dialog, starts the APK download from the server's URL
                // and stores the returned download id in the app manager.
                long downloadApkId = AppUtils.downloadApk(AboutActivity.this, url);
                AppManager.getInstance().setDownloadApkId(downloadApkId);
            }
        });
    }

}

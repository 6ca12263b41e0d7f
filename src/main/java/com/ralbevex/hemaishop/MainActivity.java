/*
 * Runs the merchant's main screen. Three bottom tabs swap an order fragment, a stall-manager
 * fragment and a mine fragment into one container. A floating live view is shown while the shop is
 * saved as open. On creation the activity wakes the screen over the lock screen, checks for an app
 * update and asks the server for the stall status. That status is saved in MerchantManager and
 * posted as a shop open or close event, which this activity receives to start or stop
 * ShopOpenService. IM observers force a logout on a kick or another online client, and a chat
 * observer keeps the customer count current while the activity is started.
 */
package com.ralbevex.hemaishop;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbevex.MerchantApplication;
import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.IndexApi;
import com.ralbevex.api.Null;
import com.ralbevex.api.UserApi;
import com.ralbevex.bean.AppVersion;
import com.ralbevex.bean.Merchant;
import com.ralbevex.bean.StallStatus;
import com.ralbevex.event.ShopCloseEvent;
import com.ralbevex.event.ShopOpenEvent;
import com.ralbevex.event.SwitchAppointmentOnEvent;
import com.ralbevex.fragment.BaseFragment;
import com.ralbevex.fragment.MineFragment;
import com.ralbevex.fragment.OrderFragment;
import com.ralbevex.fragment.StallManagerFragment;
import com.ralbevex.manager.AppManager;
import com.ralbevex.manager.HMAVChatManager;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.message.model.IMCustomer;
import com.ralbevex.service.ShopOpenService;
import com.ralbevex.utils.ActivityCollector;
import com.ralbevex.utils.AppExecutors;
import com.ralbevex.utils.AppUtils;
import com.ralbevex.utils.log.LogUtils;
import com.ralbevex.view.DraggableView;
import com.ralbevex.view.MyDialog;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.OnlineClient;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity implements View.OnClickListener, HMAVChatManager.HMAVChatObserver {
    private static final String TAG = MainActivity.class.getSimpleName();
    private static final String IM_TAG = "[IM]" + TAG;
    private static final String MERCHANT_TAG = "[MERCHANT]" + TAG;

    private TextView home;
    private TextView orderList;
    private TextView mine;

    private DraggableView dvShopLive;
    private TextView tvAVChatCustomers;

    private OrderFragment orderFragment;
    /**
     * Both fragments are created once and reused on every tab switch, so replace() puts the same
     * instance back into the container.
     */
    private StallManagerFragment stallManagerFragment = new StallManagerFragment();
    MineFragment mineFragment = new MineFragment();

    private PowerManager.WakeLock wakeLock;
    private KeyguardManager.KeyguardLock keyguardLock;

    public static void start(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, MainActivity.class);
            // CLEAR_TASK with NEW_TASK empties the existing task, so this activity becomes its
            // only entry.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 亮屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // The lock is only created here; onStart acquires it and onStop releases it. With
            // ON_AFTER_RELEASE, the screen stays on a little longer after release.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "My Lock");
        }
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard stays disabled for the activity's whole life and is re-enabled in
        // onDestroy.
        keyguardLock = km.newKeyguardLock("unLock");
        keyguardLock.disableKeyguard();

        setContentView(R.layout.activity_main);

        // Views must exist before the status check, because its events change the live view's
        // visibility.
        initView();
        // 检查版本更新
        checkVersion();
        // 检查档口状态
        checkStatus();

        // Passing true registers each observer; onDestroy passes false with the same instances to
        // unregister them.
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, true);
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(otherOnlineClientsObserver, true);
        EventBus.getDefault().register(this);
    }

    /**
     * 初始化UI
     */
    private void initView() {
        home = findViewById(R.id.tv_main_home);
        orderList = findViewById(R.id.tv_main_orderList);
        mine=findViewById(R.id.tv_main_mine);
        home.setOnClickListener(this);
        orderList.setOnClickListener(this);
        mine.setOnClickListener(this);
        dvShopLive = findViewById(R.id.dv_shop_live);
        dvShopLive.setOnClickListener(this);
        tvAVChatCustomers = findViewById(R.id.tv_avchat_customers);
        // Index 0 is the home tab, which shows orderFragment.
        initChoose(0);
        orderFragment = new OrderFragment();
        // The first fragment is added; later tab switches use replace in switchFragmentContent.
        getSupportFragmentManager().beginTransaction().add(R.id.fl_container,orderFragment).commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Re-syncs the live view with the saved shop-open flag when the running activity receives
        // a new intent.
        if (MerchantManager.getInstance().loadShopOpen()) {
            dvShopLive.setVisibility(View.VISIBLE);
        } else {
            dvShopLive.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (wakeLock != null) {
            // The one-day timeout releases the lock by itself if onStop never runs.
            wakeLock.acquire(DateUtils.DAY_IN_MILLIS);
        }

        // The chat observer is held only between onStart and onStop. Calling onCustomerChanged at
        // once shows any change missed while stopped.
        HMAVChatManager.getInstance().addHMAVChatObserver(this);
        onCustomerChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (MerchantManager.getInstance().loadShopOpen()) {
            dvShopLive.setVisibility(View.VISIBLE);
        } else {
            dvShopLive.setVisibility(View.GONE);
        }

        // Each resume brings ShopOpenService back in step with the saved flag, whatever happened
        // while paused.
        if (MerchantManager.getInstance().loadShopOpen()) {
            ShopOpenService.start(this);
        } else {
            ShopOpenService.stop(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (wakeLock != null) {
            wakeLock.release();
        }

        HMAVChatManager.getInstance().removeHMAVChatObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        keyguardLock.reenableKeyguard();

        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, false);
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(otherOnlineClientsObserver, false);
        EventBus.getDefault().unregister(this);
    }

    /**
     * ThreadMode.MAIN delivers the event on the UI thread, even when it is posted from a network
     * callback, so the view can be touched here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShopOpen(ShopOpenEvent event) {
        ShopOpenService.start(this);
        if (dvShopLive != null) {
            dvShopLive.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShopClose(ShopCloseEvent event) {
        ShopOpenService.stop(this);
        if (dvShopLive != null) {
            dvShopLive.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void switchAppointmentOn(SwitchAppointmentOnEvent event) {
        // Selects the stall tab (index 1) before showing its fragment.
        initChoose(1);
        switchFragmentContent(stallManagerFragment);
        // The 1000 ms delay gives the replaced fragment time to attach before it is told to switch
        // appointments on.
        AppExecutors.getInstance().mainThread(() -> stallManagerFragment.switchAppointmentOn(), 1000L);
    }

    protected void switchFragmentContent(BaseFragment targetFragment) {
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fl_container, targetFragment);

        try {
            // commitAllowingStateLoss lets a switch go through even after state was saved, for
            // example from an event delivered while in the background. The tab may then be missing
            // after a restore.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 选择第几个fragment
     * @param i
     */
    private void initChoose(int i){
        // All three icons are reset first, so at most one tab shows its pressed icon. Any index
        // other than 0 to 2 leaves every tab unselected.
        clearChoose();
        switch (i) {
            case 0:
                Drawable drawableHome = getResources().getDrawable(R.drawable.home_pre);
                // setCompoundDrawables uses the drawable's bounds as set, so the bounds must be
                // set first or the icon has no size.
                drawableHome.setBounds(0, 0, drawableHome.getMinimumWidth(), drawableHome.getMinimumHeight());
                home.setCompoundDrawables(null, drawableHome, null, null);
                break;
            case 1:
                Drawable drawableOrder = getResources().getDrawable(R.drawable.order_pre);
                drawableOrder.setBounds(0, 0, drawableOrder.getMinimumWidth(), drawableOrder.getMinimumHeight());
                orderList.setCompoundDrawables(null, drawableOrder, null, null);
                break;
            case 2:
                Drawable drawableMine = getResources().getDrawable(R.drawable.mine_pre);
                drawableMine.setBounds(0, 0, drawableMine.getMinimumWidth(), drawableMine.getMinimumHeight());
                mine.setCompoundDrawables(null, drawableMine, null, null);
                break;
        }
    }

    /**
     * 清除已选fragment
     */
    private void clearChoose() {
        Drawable drawableHome = getResources().getDrawable(R.drawable.home_icon);
        drawableHome.setBounds(0, 0, drawableHome.getMinimumWidth(), drawableHome.getMinimumHeight());
        home.setCompoundDrawables(null, drawableHome, null, null);
        Drawable drawableOrder = getResources().getDrawable(R.drawable.order_icon);
        drawableOrder.setBounds(0, 0, drawableOrder.getMinimumWidth(), drawableOrder.getMinimumHeight());
        orderList.setCompoundDrawables(null, drawableOrder, null, null);
        Drawable drawableMine = getResources().getDrawable(R.drawable.mine);
        drawableMine.setBounds(0, 0, drawableMine.getMinimumWidth(), drawableMine.getMinimumHeight());
        mine.setCompoundDrawables(null, drawableMine, null, null);
    }

    @Override
    public void onBackPressed() {
        // Back opens the home screen instead of finishing, so this activity, its wake lock and its
        // observers stay alive.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_main_home:
                initChoose(0);
                switchFragmentContent(orderFragment);
                break;
            case R.id.tv_main_orderList:
                initChoose(1);
                switchFragmentContent(stallManagerFragment);
                break;
            case R.id.tv_main_mine:
                initChoose(2);
                switchFragmentContent(mineFragment);
                break;
            case R.id.dv_shop_live:
                OnLiveActivity.start(this, dvShopLive);
                break;
        }
    }

    /**
     * Only the two kick codes force a logout; every other status is just logged.
     */
    private Observer<StatusCode> onlineStatusObserver = code -> {
        LogUtils.d(IM_TAG, "IM 账号用户状态变化, " + code);
        if (code == StatusCode.KICKOUT || code == StatusCode.KICK_BY_OTHER_CLIENT) {
            logout();
        }
    };

    private Observer<List<OnlineClient>> otherOnlineClientsObserver = list -> {
        // Any non-empty list of other clients forces a logout; only the first client is logged.
        if (list != null && list.size() != 0) {
            OnlineClient client = list.get(0);
            LogUtils.d(IM_TAG, "其他已登录的客户端, client: " + client.getOs() + ", " + client.getLoginTime() + ", " +
                    client.getClientIp() + ", " + client.getClientType());
            logout();
        }
    };

    private void logout() {
        // The merchant id is read here, before clear() below wipes the merchant. Both outcomes of
        // the server call reset the shop flag and stop the service.
        UserApi.logout(MerchantManager.getInstance().loadMerchant().getPid(), new ApiCallback<Null>() {
            @Override
            public void onResponse(ApiResponse<Null> response) {
                // 不管成不成功就做
                MerchantManager.getInstance().saveShopOpen(false);
                // The application context is used because this activity is finished by finishAll
                // before the response arrives.
                ShopOpenService.stop(MainActivity.this.getApplicationContext());
            }

            @Override
            public void onFailure(IOException e) {
                MerchantManager.getInstance().saveShopOpen(false);
                ShopOpenService.stop(MainActivity.this.getApplicationContext());
            }
        });

        // Local teardown runs at once and does not wait for the server logout to answer.
        ActivityCollector.finishAll();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        MerchantManager.getInstance().clear();
        Toast.makeText(this, "您的账号已在另一台设备登陆！", Toast.LENGTH_LONG).show();
        NIMClient.getService(AuthService.class).logout();
    }

    private void checkStatus() {
        Merchant merchant = MerchantManager.getInstance().loadMerchant();
        if (merchant == null) {
            return;
        }
        // Without a saved merchant there is no pid to query, so the check is skipped.
        IndexApi.checkStatus(Integer.valueOf(merchant.getPid()), new ApiCallback<StallStatus>() {
            @Override
            public void onResponse(ApiResponse<StallStatus> response) {
                // The saved flag and the events change only when the transport ret is 200 and the
                // body code is 0.
                if (response.getRet() != 200) {
                    return;
                }
                if (response.getData().getCode() != 0) {
                    return;
                }
                // Status 0 is treated as open; any other value is treated as closed.
                if (response.getData().getInfo().getStatus() == 0) {
                    MerchantManager.getInstance().saveShopOpen(true);
                    EventBus.getDefault().post(new ShopOpenEvent());
                } else {
                    MerchantManager.getInstance().saveShopOpen(false);
                    EventBus.getDefault().post(new ShopCloseEvent());
                }
            }

            // On a network failure the saved flag keeps its last value.
            @Override
            public void onFailure(IOException e) {

            }
        });
    }

    private void checkVersion() {
        IndexApi.checkAppVersion(new ApiCallback<AppVersion>() {
            @Override
            public void onResponse(ApiResponse<AppVersion> response) {
                if (response.getRet() != 200) {
                    return;
                }
                if (response.getData().getCode() != 0) {
                    return;
                }
                // The server's integer version is compared to the installed versionCode. For
                // example, a server value of 12 against an installed 11 sets the global flag and
                // shows the dialog; 11 against 11 does nothing.
                if (response.getData().getInfo().getAndroid() > getVersionCode()) {
                    MerchantApplication.hasNewVersion = true;
                    showUpdateDialog(response.getData().getInfo().getContent(), response.getData().getInfo().getUrl());
                }
            }

            @Override
            public void onFailure(IOException e) {

            }
        });
    }

    public int getVersionCode() {
        // Stays 0 if the package lookup fails, so then any positive server version counts as
        // newer.
        int versionCode = 0;
        try {
            // ---get the package info---
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    private void showUpdateDialog(String desc, String apkUrl) {
        View view = getLayoutInflater().inflate(R.layout.update_diaolg, null);
        ImageView ivClose = view.findViewById(R.id.close);
        TextView tvUpdateContent = view.findViewById(R.id.update_content);
        RelativeLayout rlUpdate = view.findViewById(R.id.rl_update);

        MyDialog myDialog = new MyDialog(this, 0, 0, view, R.style.DialogTheme);
        tvUpdateContent.setText(desc);
        // Because the dialog is not cancelable, back and outside taps are ignored; only the close
        // icon or the update button dismisses it.
        myDialog.setCancelable(false);
        myDialog.show();

        ivClose.setOnClickListener(closeView -> myDialog.cancel());

        rlUpdate.setOnClickListener(updateView -> {
            myDialog.cancel();
            // Closes the dialog, starts the download, and stores the returned download id in
            // AppManager.
            long downloadApkId = AppUtils.downloadApk(MainActivity.this, apkUrl);
            AppManager.getInstance().setDownloadApkId(downloadApkId);
        });
    }

    @Override
    public void requestLivePermission() {

    }

    @Override
    public void onDisconnectServer() {

    }

    @Override
    public void onCustomerChanged() {
        List<IMCustomer> customers = HMAVChatManager.getInstance().getAvChatCustomers();
        // A null customer list shows 0.
        tvAVChatCustomers.setText(String.valueOf(customers == null ? 0 : customers.size()));
    }

    @Override
    public void onReportSpeaker(Map<String, Integer> speakers, int mix) {

    }
}

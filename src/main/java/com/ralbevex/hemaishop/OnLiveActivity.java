/*
 * Full-screen live voice-chat screen for a merchant. It shows up to three voice-chat customers,
 * each with avatar, nickname and volume bar, plus a list of in-shop customers. All of them are
 * read from the HMAVChatManager singleton. The activity registers as a chat observer from onStart
 * to onStop and as a network listener from onCreate to onDestroy. It lights the screen and shows
 * over the lock screen, holding a wake lock while started. A "purpose" extra, on create or on a
 * new intent, can trigger the MPermission request. A granted request creates the chat if the
 * manager has pending trigger messages.
 */
package com.ralbevex.hemaishop;

import android.app.Activity;
import android.app.KeyguardManager;
import android.arch.lifecycle.LiveData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dou361.dialogui.DialogUIUtils;
import com.ralbevex.manager.HMAVChatManager;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.NetworkManager;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.message.model.IMCustomer;
import com.ralbevex.permission.MPermission;
import com.ralbevex.permission.annotation.OnMPermissionDenied;
import com.ralbevex.permission.annotation.OnMPermissionGranted;
import com.ralbevex.permission.annotation.OnMPermissionNeverAskAgain;
import com.ralbevex.permission.util.MPermissionUtil;
import com.ralbevex.service.ShopOpenService;
import com.ralbevex.utils.UrlUtils;
import com.ralbevex.utils.log.LogUtils;
import com.ralbevex.view.CustomDialog;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class OnLiveActivity extends BaseActivity implements View.OnClickListener,
        HMAVChatManager.HMAVChatObserver, NetworkManager.OnNetworkStatusChangeListener {
    /**
     * Extra key read in onCreate and onNewIntent; when it equals INTENT_REQUEST_LIVE_PERMISSION,
     * permissions are requested.
     */
    public static final String INTENT_EXTRA_PURPOSE = "purpose";
    public static final String INTENT_REQUEST_LIVE_PERMISSION = "request-live-permission";
    /**
     * Created in onCreate when PowerManager is available, acquired in onStart and released in
     * onStop; it stays null otherwise, which both callers check.
     */
    private PowerManager.WakeLock wakeLock;
    private KeyguardManager.KeyguardLock mKeyguardLock;
    private static final String TAG = OnLiveActivity.class.getSimpleName();
    private static final String AVCHAT_TAG = "[AVCHAT]" + TAG;
    private static final String IM_TAG = "[IM]" + TAG;
    private static final String MERCHANT_TAG = "[MERCHANT]" + TAG;
    /**
     * Ties request() to the methods annotated with the same code, which MPermission dispatches to.
     */
    private static final int LIVE_PERMISSION_REQUEST_CODE = 100;
    /**
     * All four are asked for together in one request.
     */
    protected static final String[] LIVE_PERMISSIONS = new String[]{
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.READ_PHONE_STATE
    };
    /**
     * Index i in these three lists is display slot i. initAVChatUI fills them in order 1 to 3, so
     * each holds exactly three entries before updateAVChatUI first indexes them.
     */
    private List<ImageView> ivAVChatCustomers = new ArrayList<>();
    private List<TextView> tvAVChatCustomers = new ArrayList<>();
    private List<ProgressBar> pbVolumes = new ArrayList<>();
    private LinearLayout llInShopCustomers;
    private CustomDialog disconnectedDialog;
    private TextView tvNetworkStatus;

    @Override
    public void onCustomerChanged() {
        updateAVChatUI();
    }

    @Override
    public void onDisconnectServer() {
        showAVChatDisconnectDialog();
    }

    /**
     * speakers maps account id to level. Slots follow the order of getAvChatCustomers, the same
     * order updateAVChatUI uses, so bar i belongs to the customer shown in slot i. A customer
     * absent from the map keeps its previous bar value. For example, with customers [a, b] and
     * speakers {b: 40}, bar 1 becomes 40 and bar 0 is left as it was.
     */
    @Override
    public void onReportSpeaker(Map<String, Integer> speakers, int mixedAudioLevel) {
        List<IMCustomer> customers = HMAVChatManager.getInstance().getAvChatCustomers();
        if (customers == null || speakers == null) {
            return;
        }
        for (int i = 0; i < customers.size() && i < 3; i++) {
            IMCustomer customer = customers.get(i);
            if (customer != null && speakers.containsKey(customer.getAccid())) {
                pbVolumes.get(i).setProgress(speakers.get(customer.getAccid()));
            }
        }
    }

    @Override
    public void requestLivePermission() {

        MPermission.with(OnLiveActivity.this)
                .addRequestCode(LIVE_PERMISSION_REQUEST_CODE)
                .permissions(LIVE_PERMISSIONS)
                .request();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // MPermission is given the result first so it can call the annotated method matching
        // requestCode.
        MPermission.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @OnMPermissionGranted(LIVE_PERMISSION_REQUEST_CODE)
    public void onLivePermissionGranted() {
        LogUtils.d(AVCHAT_TAG, "onLivePermissionGranted 授权成功");
        // Without pending trigger messages, a grant only logs and no chat is created.
        if (HMAVChatManager.getInstance().hasTriggerMessages()) {
            HMAVChatManager.getInstance().createAVChat();
        }

    }

    @OnMPermissionDenied(LIVE_PERMISSION_REQUEST_CODE)
    public void onLivePermissionDenied() {
        String text = "您拒绝了权限" + MPermissionUtil.toString(MPermission.getDeniedPermissions(this, LIVE_PERMISSIONS))
                + "，无法开启语音";
        ToastManager.getInstance().showToast(text);
    }

    @OnMPermissionNeverAskAgain(LIVE_PERMISSION_REQUEST_CODE)
    public void onLivePermissionDeniedAsNeverAskAgain() {
        // Splits the denials into permissions that must now be enabled in system settings and
        // those that can still be granted on the next prompt. The first list always goes into the
        // toast, and the second is added only when non-empty.
        List<String> deniedPermissions = MPermission.getDeniedPermissionsWithoutNeverAskAgain(this, LIVE_PERMISSIONS);
        List<String> neverAskPermissions = MPermission.getNeverAskAgainPermissions(this, LIVE_PERMISSIONS);
        StringBuilder text = new StringBuilder();
        text.append("无法开启语音，请到系统设置页面开启权限");
        text.append(MPermissionUtil.toString(neverAskPermissions));
        if (deniedPermissions != null && !deniedPermissions.isEmpty()) {
            text.append(",下次询问请授予权限");
            text.append(MPermissionUtil.toString(deniedPermissions));
        }
        ToastManager.getInstance().showToast(text.toString());
    }

    /**
     * Must run after setContentView. It collects the slot views in order 1 to 3 so list index
     * equals slot number, then draws the current state once.
     */
    private void initAVChatUI() {
        llInShopCustomers = findViewById(R.id.ll_in_shop_customers);

        ImageView ivAvatar1 = findViewById(R.id.iv_avatar1);
        ImageView ivAvatar2 = findViewById(R.id.iv_avatar2);
        ImageView ivAvatar3 = findViewById(R.id.iv_avatar3);

        TextView tvCustomer1 = findViewById(R.id.tv_customer1);
        TextView tvCustomer2 = findViewById(R.id.tv_customer2);
        TextView tvCustomer3 = findViewById(R.id.tv_customer3);

        ProgressBar pbVolume1 = findViewById(R.id.pb_volume1);
        ProgressBar pbVolume2 = findViewById(R.id.pb_volume2);
        ProgressBar pbVolume3 = findViewById(R.id.pb_volume3);
        ivAVChatCustomers.add(ivAvatar1);
        ivAVChatCustomers.add(ivAvatar2);
        ivAVChatCustomers.add(ivAvatar3);

        tvAVChatCustomers.add(tvCustomer1);
        tvAVChatCustomers.add(tvCustomer2);
        tvAVChatCustomers.add(tvCustomer3);

        pbVolumes.add(pbVolume1);
        pbVolumes.add(pbVolume2);
        pbVolumes.add(pbVolume3);
        updateAVChatUI();
    }

    /**
     * All three slots are cleared first so that slots beyond the current count show nothing. For
     * example, with two chat customers, slot 3 is left with no image, empty text and progress 0.
     * The in-shop list is then rebuilt from scratch.
     */
    private void updateAVChatUI() {
        List<IMCustomer> avChatCustomers = HMAVChatManager.getInstance().getAvChatCustomers();
        List<IMCustomer> inShopCustomer = HMAVChatManager.getInstance().getInShopCustomers();
        for (int i = 0; i < 3; i++) {
            ivAVChatCustomers.get(i).setImageDrawable(null);
            tvAVChatCustomers.get(i).setText("");
            pbVolumes.get(i).setProgress(0);
        }
        // There are only three slots, so at most the first three chat customers are shown.
        for (int i = 0; i < avChatCustomers.size() && i < 3; i++) {
            ivAVChatCustomers.get(i).setVisibility(View.VISIBLE);
            // Avatar URL is UrlUtils.HOST plus the customer's pic path; RGB_565 decodes at two
            // bytes per pixel.
            Picasso.with(this)
                    .load(UrlUtils.HOST + avChatCustomers.get(i).getPic())
                    .placeholder(R.drawable.t_avchat_avatar_default)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(ivAVChatCustomers.get(i));
            tvAVChatCustomers.get(i).setText(String.valueOf(avChatCustomers.get(i).getNick()));
        }
        // Cleared first so that repeated updates do not stack duplicate rows.
        llInShopCustomers.removeAllViews();
        for (int i = 0; i < inShopCustomer.size(); i++) {
            // Inflated with attachToRoot false so the parent's layout params apply, then added
            // explicitly below.
            View llCustomer = LayoutInflater.from(this).inflate(R.layout.item_customer, llInShopCustomers, false);
            ImageView ivCustomer = llCustomer.findViewById(R.id.iv_in_shop_customer);
            TextView tvCustomer = llCustomer.findViewById(R.id.tv_in_shop_customer);

            Picasso.with(this)
                    .load(UrlUtils.HOST + inShopCustomer.get(i).getPic())
                    .placeholder(R.drawable.bg_merchant_avatar_default_shape)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(ivCustomer);
            tvCustomer.setText(String.valueOf(inShopCustomer.get(i).getNick()));
            llInShopCustomers.addView(llCustomer);
        }

    }

    @Override
    public void onNetworkStatusChange() {
        // Nothing is done while tvNetworkStatus is still unset. INVISIBLE hides the banner but
        // keeps its layout space.
        if (tvNetworkStatus == null) {
            return;
        }
        if (NetworkManager.getInstance().isNetworkAvailable()) {
            tvNetworkStatus.setVisibility(View.INVISIBLE);
        } else {
            tvNetworkStatus.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {
        findViewById(R.id.btn_onlive).setOnClickListener(this);
        ImageView ivSpeaker = findViewById(R.id.iv_speaker);
        // Toggling works only while AVChatManager reports a chat id above 0. The new value is the
        // opposite of the icon's selected state, which is set only by the LiveData observer below,
        // so the icon follows the manager's state rather than the click itself.
        ivSpeaker.setOnClickListener(v -> {
            if ((AVChatManager.getInstance().getCurrentChatId() > 0)){
                if (ivSpeaker.isSelected()) {
                    HMAVChatManager.getInstance().setSpeaker(false);
                } else {
                    HMAVChatManager.getInstance().setSpeaker(true);
                }
            } else {
                ToastManager.getInstance().showToast("当前不在通话中");
            }
        });
        tvNetworkStatus = findViewById(R.id.tv_network_status);

        // Called once directly so the banner shows the state at creation rather than waiting for
        // the next change.
        onNetworkStatusChange();
        DialogUIUtils.init(this.getApplicationContext());

        LiveData<Boolean> speakerLiveData = HMAVChatManager.getInstance().getSpeakerLiveData();
        // Observed with this activity as lifecycle owner, so updates arrive only while it is at
        // least started and stop when it is destroyed.
        speakerLiveData.observe(this, value -> {
            ivSpeaker.setSelected(value);
        });

    }

    /**
     * Opens with a scale-up animation from the center of transitionView; a null context or view
     * does nothing. CLEAR_TOP with SINGLE_TOP reuses an existing instance via onNewIntent, and
     * NEW_TASK is added because a non-Activity context cannot start an activity without it.
     */
    public static void start(Context context, View transitionView) {
        if (context == null || transitionView == null) {
            return;
        }
        Intent intent = new Intent(context, OnLiveActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ActivityCompat.startActivity(context, intent, ActivityOptionsCompat.makeScaleUpAnimation(transitionView,
                transitionView.getWidth() / 2, transitionView.getHeight() / 2, 0, 0).toBundle());

    }

    /**
     * Same flags as the other start methods, plus the purpose extra that onCreate or onNewIntent
     * reads.
     */
    public static void start(Context context, String purpose) {
        Intent intent = new Intent(context, OnLiveActivity.class);
        intent.putExtra(INTENT_EXTRA_PURPOSE, purpose);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);

    }

    public static void start(Context context) {
        Intent intent = new Intent(context, OnLiveActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the window appear over the lock screen and switch the display on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_onlive);


        initView();
        initAVChatUI();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // Bright screen lock that keeps the screen lit briefly after release.
            wakeLock = powerManager.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Lock");
        }
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Disabled while this screen exists; re-enabled in onDestroy.
        mKeyguardLock = keyguardManager.newKeyguardLock("unLock");
        mKeyguardLock.disableKeyguard();

        // Removed again in onDestroy.
        NetworkManager.getInstance().addOnNetworkStatusChangedListener(this);
        String purpose = getIntent().getStringExtra(INTENT_EXTRA_PURPOSE);
        // equals is called on the constant, so a missing extra (null) simply skips the request.
        if (INTENT_REQUEST_LIVE_PERMISSION.equals(purpose)) {
            requestLivePermission();
        }
    }

    /**
     * With SINGLE_TOP, a repeated start lands here instead of onCreate. The purpose is read from
     * the new intent argument, because getIntent() still returns the first one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String purpose = intent.getStringExtra(INTENT_EXTRA_PURPOSE);
        if (INTENT_REQUEST_LIVE_PERMISSION.equals(purpose)) {
            requestLivePermission();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (wakeLock != null) {
            // The timeout bounds the hold to one day if onStop is never reached.
            wakeLock.acquire(DateUtils.DAY_IN_MILLIS);
        }
        // This activity receives chat callbacks only between onStart and onStop, so changes
        // made while it was stopped are shown here.
        HMAVChatManager.getInstance().addHMAVChatObserver(this);
        updateAVChatUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The shop-open flag is checked on every resume, so ShopOpenService is started or stopped
        // to match it.
        if (MerchantManager.getInstance().loadShopOpen()) {
            ShopOpenService.start(this);
        } else {
            ShopOpenService.stop(this);
        }
        HMAVChatManager.getInstance().clearNotifications();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the hold taken in onStart, so each start/stop pair acquires and releases once.
        if (wakeLock != null) {
            wakeLock.release();
        }
        HMAVChatManager.getInstance().removeHMAVChatObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with disableKeyguard in onCreate.
        mKeyguardLock.reenableKeyguard();
        EventBus.getDefault().unregister(this);
        NetworkManager.getInstance().removeOnNetworkStatusChangedListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initBar() {
        // On KitKat and later the status bar is made translucent so the layout can draw beneath
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    public CustomDialog showTwoDialog(Activity activity, String title, String message, String cancel, String confirm, View.OnClickListener cancelListener, View.OnClickListener confirmListener) {
        CustomDialog dialog = new CustomDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(cancel, cancelListener)
                .setPositiveButton(confirm, confirmListener)
                .createTwoButtonDialog();
        dialog.show();
        return dialog;


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_onlive:
                // When no other activity lies beneath in the task, MainActivity is opened so
                // finishing does not leave the app empty; either way the screen fades out.
                if (isTaskRoot()) {
                    finish();
                    MainActivity.start(this);
                    overridePendingTransition(0, R.anim.fade_out);
                } else {
                    finish();
                    overridePendingTransition(0, R.anim.fade_out);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Same exit rule as the close button.
        if (isTaskRoot()) {
            finish();
            MainActivity.start(this);
            overridePendingTransition(0, R.anim.fade_out);
        } else {
            finish();
            overridePendingTransition(0, R.anim.fade_out);
        }
    }

    /**
     * The dialog is built once and reused, so repeated disconnects show the same instance.
     */
    private void showAVChatDisconnectDialog() {
        if (disconnectedDialog == null) {
            disconnectedDialog = new CustomDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("语音连接中断，请检查！")
                    .setSingleButton("确定", view -> {
                        disconnectedDialog.dismiss();
                    })
                    .createSingleButtonDialog();
        }
        disconnectedDialog.show();
    }
}

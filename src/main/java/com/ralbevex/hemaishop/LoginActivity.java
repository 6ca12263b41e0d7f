/*
 * Runs the merchant login screen. It checks the phone and password locally and hands them to
 * LoginViewModel, then reacts to the login events that view model emits, choosing the next screen
 * from the merchant's examine state. It also asks for a set of runtime permissions through
 * HiPermission when the view is built. It holds a hidden server-host switcher that stores the
 * chosen host index and address in the "server-host" preferences and pushes the address into
 * UrlUtils. Pressing back sends the user to the home screen instead of closing the activity.
 */
package com.ralbevex.hemaishop;

import android.Manifest;
import android.app.AlertDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbevex.bean.Merchant;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.netease.AuthPreferences;
import com.ralbevex.repository.Resource;
import com.ralbevex.repository.Status;
import com.ralbevex.ui.EventObserver;
import com.ralbevex.ui.LoginViewModel;
import com.ralbevex.utils.PhoneUtils;
import com.ralbevex.utils.UrlUtils;

import java.util.ArrayList;
import java.util.List;

import me.weyye.hipermission.HiPermission;
import me.weyye.hipermission.PermissionCallback;
import me.weyye.hipermission.PermissonItem;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";

    private static final String AVCHAT_TAG = "[AVCHAT]" + TAG;

    private static final String MERCHANT_TAG = "[MERCHANT]" + TAG;

    /**
     * A null context is ignored. NEW_TASK allows the call from a non-activity context, and
     * CLEAR_TOP removes activities stacked above an existing LoginActivity in that task.
     */
    public static void start(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    private EditText phone, password;

    private LoginViewModel viewModel;

    private TextView changeServerHost;

    @Override
    protected void onCreate(@Nullable Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_login);
        // Clears the stored login flag each time this screen is created, before any login attempt.
        AuthPreferences.setLogin(false);
        // Marks the status bar translucent on API 19 and above by OR-ing the flag into the window
        // attributes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams winParams = getWindow().getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            winParams.flags |= bits;
        }
        initView();
        viewModel = ViewModelProviders.of(this).get(LoginViewModel.class);
        viewModel.getLoginEvent().observe(this, new EventObserver<Pair<Integer, Resource<Merchant>>>() {
            @Override
            public void onEvent(Pair<Integer, Resource<Merchant>> event) {
                if (event == null ||
                        event.first == null ||
                        event.second == null) {
                    return;
                }
                // Pairs whose first element is not 0 are ignored, and so are null events or null
                // members. Only tag 0 is treated as a login result.
                if (event.first == 0) {
                    handleLoginEvent(event.second);
                }
            }
        });
    }

    /**
     * Acts only on SUCCESS and ERROR; any other status is ignored.
     */
    private void handleLoginEvent(Resource<Merchant> resource) {
        if (resource.status == Status.SUCCESS) {
            Merchant merchant = resource.data;
            // A successful resource still needs a non-null merchant and MerchantManager reporting
            // a login before any navigation.
            if (merchant != null && MerchantManager.getInstance().hasLogin()) {
                // Examine "1" opens the main screen and finishes this one. Any other value opens
                // the credential-upload screen without finishing, so back returns here.
                if ("1".equals(merchant.getExamine())) {
                    MainActivity.start(LoginActivity.this);
                    finish();
                } else {
                    UploadCredentialPhotoActivity.start(LoginActivity.this);
                }
            }
        } else if (resource.status == Status.ERROR) {
            ToastManager.getInstance().showToast(resource.message);
        }
    }

    private void initView() {
        LinearLayout llLogin = findViewById(R.id.ll_login);
        Drawable drawable = llLogin.getBackground();
        // Drawable alpha runs from 0 to 255, so 90 makes the login panel background roughly a
        // third opaque.
        drawable.setAlpha(90);
        phone = findViewById(R.id.et_phone);
        password = findViewById(R.id.et_password);
        changeServerHost = findViewById(R.id.tv_server_host);
        changeServerHost.setOnClickListener(this);
        SharedPreferences currentSelectedSharedPreferences = getSharedPreferences("server-host", Context.MODE_PRIVATE);
        // The saved index, 0 when none is stored, must lie inside server_host_tip, or the array
        // lookup below throws.
        int currentSelected = currentSelectedSharedPreferences.getInt("current-selected", 0);
        String[] serverHostTips = getResources().getStringArray(R.array.server_host_tip);
        changeServerHost.setText("点我，点我！" + serverHostTips[currentSelected]);
        // The label gets its text but is then hidden, so the host dialog cannot be reached by
        // tapping it while it stays GONE.
        changeServerHost.setVisibility(View.GONE);
        findViewById(R.id.tv_forget).setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_register).setOnClickListener(this);
        setPermission();
    }

    private void setPermission() {
        // Seven permissions are requested together. The first four carry a label and icon for the
        // prompt, and the last three are built with the library defaults.
        List<PermissonItem> permissonItems = new ArrayList<>();
        permissonItems.add(new PermissonItem(Manifest.permission.CAMERA, "相机", R.drawable.permission_ic_camera));
        permissonItems.add(new PermissonItem(Manifest.permission.ACCESS_COARSE_LOCATION, "定位", R.drawable.permission_ic_location));
        permissonItems.add(new PermissonItem(Manifest.permission.READ_PHONE_STATE, "读写内存", R.drawable.permission_ic_memory));
        permissonItems.add(new PermissonItem(Manifest.permission.RECORD_AUDIO, "麦克风", R.drawable.permission_microphone));
        permissonItems.add(new PermissonItem(Manifest.permission.READ_EXTERNAL_STORAGE));
        permissonItems.add(new PermissonItem(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        permissonItems.add(new PermissonItem(Manifest.permission.MODIFY_AUDIO_SETTINGS));
        HiPermission.create(this)
                .permissions(permissonItems)
                .checkMutiPermission(new PermissionCallback() {
                    @Override
                    public void onClose() {
                        Log.i(TAG, "onClose");
                        ToastManager.getInstance().showToast("关闭相关权限之后将无法正常使用本软件");
                    }

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onDeny(String permission, int position) {
                        Log.i(TAG, "onDeny");
                    }

                    @Override
                    public void onGuarantee(String permission, int position) {
                        Log.i(TAG, "onGuarantee");
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Launches the home screen instead of calling super, so this activity stays alive in the
        // background rather than finishing.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_forget:
                startActivity(ForgetActivity.class);
                break;
            case R.id.btn_login:
                // Checks run in order (empty phone, then PhoneUtils.isMobile format, then empty
                // password), and only the first failure is shown.
                if (TextUtils.isEmpty(phone.getText().toString().trim())) {
                    ToastManager.getInstance().showToast("手机号不能为空！");
                } else if (!PhoneUtils.isMobile(phone.getText().toString().trim())) {
                    ToastManager.getInstance().showToast("手机号码不合法");
                } else if (TextUtils.isEmpty(password.getText().toString().trim())) {
                    ToastManager.getInstance().showToast("密码不能为空！");
                } else {
                    // The result comes back asynchronously through the login event observed in
                    // onCreate, not through a return value.
                    viewModel.login(phone.getText().toString().trim(), password.getText().toString().trim());
                }
                break;
            case R.id.btn_register:
                startActivity(RegisterActivity.class);
                break;
            case R.id.tv_server_host:
                showServerHostListDialog();
                break;
            default:
                break;
        }
    }

    private void showServerHostListDialog() {
        SharedPreferences currentSelectedSharedPreferences = getSharedPreferences("server-host", Context.MODE_PRIVATE);
        int currentSelected = currentSelectedSharedPreferences.getInt("current-selected", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The three resource arrays server_host_option, server_host and server_host_tip are read
        // by the same index. For example, picking item 1 stores index 1, sets the host to
        // server_host[1] and shows server_host_tip[1].
        builder.setTitle("切换服务器地址").setSingleChoiceItems(R.array.server_host_option, currentSelected, (dialog, which) -> {
            SharedPreferences.Editor editor = currentSelectedSharedPreferences.edit();
            editor.putInt("current-selected", which);
            // HOST is assigned before update runs, so update works from the newly chosen address.
            UrlUtils.HOST = getResources().getStringArray(R.array.server_host)[which];
            editor.putString("current-server-host", UrlUtils.HOST);
            // apply writes asynchronously, while the static host and the label change at once.
            editor.apply();
            UrlUtils.update();
            String[] serverHostTips = getResources().getStringArray(R.array.server_host_tip);
            changeServerHost.setText("点我，点我！" + serverHostTips[which]);
            dialog.dismiss();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}

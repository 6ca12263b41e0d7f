/*
 * A settings screen that opens account-related screens, places a support call, switches the
 * backend server host and logs the merchant out. onClick dispatches on the view id, and most rows
 * just start another activity. The logout button refuses when the stored merchant has
 * is_appointment equal to 1; otherwise it shows a yes/no dialog whose "yes" runs logout. The
 * "server-host" SharedPreferences file holds the selected index and host string: initView reads it
 * to label the current server, and the host picker writes it, updates UrlUtils and then logs out.
 * logout clears the IM session and local merchant data before its network call, so every outcome
 * ends on the login screen with ShopOpenService stopped.
 */
package com.ralbevex.hemaishop;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.Null;
import com.ralbevex.api.UserApi;
import com.ralbevex.bean.Merchant;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.service.ShopOpenService;
import com.ralbevex.utils.ActivityCollector;
import com.ralbevex.utils.UrlUtils;
import com.ralbevex.view.CustomDialog;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;

import java.io.IOException;

public class SettingActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Toggle state for the switch icon. It only swaps between the on and off drawables and is not
     * persisted.
     */
    private boolean select = false;
    /**
     * The merchant pid is captured in initView and sent with the logout request.
     */
    private String pid;
    /**
     * Holds the logout confirmation dialog so that cancelListener and a successful logout can
     * dismiss it.
     */
    private CustomDialog dialog;
    private ImageView ivswitch;
    private TextView serverHost;

    /**
     * Confirming goes straight to logout. The dialog is dismissed only in the successful-logout
     * branch, where the whole screen stack is finished anyway.
     */
    View.OnClickListener sureListener = v -> logout();

    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
    }


    private void initView() {
        findViewById(R.id.iv_title_back).setOnClickListener(this);
        TextView title = findViewById(R.id.tv_title);
        ivswitch = findViewById(R.id.iv_set_switch);
        ivswitch.setOnClickListener(this);
        serverHost = findViewById(R.id.tv_server_host);
        findViewById(R.id.ll_set_change_phone).setOnClickListener(this);
        findViewById(R.id.ll_set_change_password).setOnClickListener(this);
        findViewById(R.id.btn_set_back).setOnClickListener(this);
        findViewById(R.id.ll_set_change_message).setOnClickListener(this);
        findViewById(R.id.ll_about_app).setOnClickListener(this);
        findViewById(R.id.ll_change_server_host).setOnClickListener(this);
        findViewById(R.id.ll_call_custom_service).setOnClickListener(this);
        findViewById(R.id.ll_select_tip_sound).setOnClickListener(v -> {
            SelectTipSoundActivity.start(this);
        });
        findViewById(R.id.ll_change_server_host).setVisibility(View.GONE);
        pid = MerchantManager.getInstance().loadMerchant().getPid();
        SharedPreferences sp = getSharedPreferences("server-host", MODE_PRIVATE);
        // Index 0 is the default when nothing has been stored. The same index picks the label from
        // server_host_tip, so that array needs an entry for every index the picker can store.
        int current_selected = sp.getInt("current-selected", 0);
        String[] server_host_tip = getResources().getStringArray(R.array.server_host_tip);
        serverHost.setText(server_host_tip[current_selected]);
        title.setText("设置");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_title_back:
                // Back starts MainActivity instead of finishing this screen.
                startActivity(MainActivity.class);
                break;
            case R.id.iv_set_switch:
                if(!select){
                    select = true;
                    ivswitch.setImageResource(R.drawable.on);
                }else{
                    select = false;
                    ivswitch.setImageResource(R.drawable.off);
                }
                break;
            case R.id.ll_set_change_phone:
                startActivity(OldPhoneActivity.class);
                break;
            case R.id.ll_set_change_password:
                startActivity(ChangePasswordActivity.class);
                break;
            case R.id.ll_set_change_message:
                startActivity(ChangeMessageActivity.class);
                break;
            case R.id.ll_call_custom_service:
                // 联系客服
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    // 未授权，申请权限
                    ActivityCompat.requestPermissions(SettingActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                } else {
                    // ACTION_CALL places the call directly instead of opening the dialer, which is
                    // why the CALL_PHONE check above comes first.
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:400-555-0100"));
                    startActivity(intent);
                }
                break;
            case R.id.ll_about_app:
                startActivity(AboutActivity.class);
                break;
            case R.id.ll_change_server_host:
                showServerHostListDialog();
                break;
            case R.id.btn_set_back:
                Merchant merchant = MerchantManager.getInstance().loadMerchant();
                // A merchant with is_appointment equal to 1 cannot log out. A null merchant skips
                // this check and goes on to the confirmation dialog.
                if (merchant != null && merchant.getIs_appointment() == 1) {
                    ToastManager.getInstance().showToast("您已开启预约，当前不能退出登录！", Toast.LENGTH_LONG);
                    return;
                }
                dialog = showTwoDialog(SettingActivity.this, "退出", "是否退出当前账号", "是",
                        "否",sureListener, cancelListener);
                break;
            default:
                break;
        }
    }

    private void showServerHostListDialog() {
        final SharedPreferences sp = getSharedPreferences("server-host", MODE_PRIVATE);
        // The stored index preselects the matching option in the single-choice list.
        int current_selected = sp.getInt("current-selected", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity. this);
        builder.setTitle("切换服务器地址" )
                .setSingleChoiceItems(R.array.server_host_option, current_selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("current-selected", which);
                        // server_host_option, server_host and server_host_tip are all indexed by
                        // the same which, so their orders must match. For example, picking the
                        // second option stores 1, sets HOST to the second server_host entry and
                        // shows the second tip.
                        UrlUtils.HOST = getResources().getStringArray(R.array.server_host)[which];
                        editor.putString("current-server-host", UrlUtils. HOST);
                        editor.apply();
                        // UrlUtils.update runs only after HOST holds its new value and the
                        // preference has been written.
                        UrlUtils.update();
                        String[] server_host_tip = getResources().getStringArray(R.array.server_host_tip);
                        serverHost.setText(server_host_tip[which]);
                        // Every host change ends in logout, which clears the local session and
                        // returns to the login screen.
                        logout();
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void logout() {
        // The IM logout and the clearing of merchant data happen before the request, so the local
        // session is gone whatever the server answers.
        NIMClient.getService(AuthService.class).logout(); // 退出先清理缓存
        MerchantManager.getInstance().clear();
        // pid was read in initView, before clear(), so the request still carries it.
        UserApi.logout(pid, new ApiCallback<Null>() {
            @Override
            public void onFailure(IOException e) {
                // 本地缓存已清理，请求失败也回到登录页
                ToastManager.getInstance().showToast("网络不给力");
                ActivityCollector.finishAll();
                LoginActivity.start(SettingActivity.this);
                ShopOpenService.stop(getApplicationContext());
            }
            @Override
            public void onResponse(ApiResponse<Null> response) {
                if(200 == response.getRet()) {
                    if (response.getData().getCode() == 0) {
                        ToastManager.getInstance().showToast("退出成功");
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // finishAll closes the tracked activities. The login intent then uses
                        // NEW_TASK with CLEAR_TOP so login opens as a fresh top entry.
                        ActivityCollector.finishAll();
                        Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(intent);
                        // 退出成功清理缓存
                        MerchantManager.getInstance().saveShopOpen(false);
                        ShopOpenService.stop(getApplicationContext());
                        return;
                    } else {
                        ToastManager.getInstance().showToast(response.getData().getMsg());
                    }
                }else{
                    ToastManager.getInstance().showToast(response.getMsg());
                }
                // 服务器拒绝时本地缓存也已清理，同样回到登录页
                ActivityCollector.finishAll();
                LoginActivity.start(SettingActivity.this);
                ShopOpenService.stop(getApplicationContext());
            }
        });
    }
}

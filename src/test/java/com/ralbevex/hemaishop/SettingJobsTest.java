/*
 * Robolectric tests that drive the merchant app's settings, about, picture-viewer, push and log
 * features against the HTTP backend `server` held by ShopTestBase. They check views, toasts,
 * dialogs, started intents and shadowed system services, and they read backend fields through
 * reflection. Several tests shape the shadow package manager first. installedVersionCode(0) must
 * run before a version check so that the server's version counts as newer. archive() decides which
 * signature the downloaded file seems to carry. Work that runs off the main thread is awaited by
 * polling: waitFor for conditions, waitForIo for the app's disk and network executors. Static
 * state such as UrlUtils.HOST and the singletons is asserted directly.
 */
package com.ralbevex.hemaishop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import backend.ShopServer;
import com.ralbevex.MerchantApplication;
import com.ralbevex.ShopTestBase;
import com.ralbevex.manager.AppManager;
import com.ralbevex.manager.LogManager;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.utils.AppExecutors;
import com.ralbevex.utils.UrlUtils;
import com.ralbevex.utils.log.LogUtils;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.junit.Test;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.core.socket.ServerSocketFactory;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * J70 tip sound, J71 customer service call, J72 update check and download, J73 network diagnosis,
 * J74 server switch, J75 picture screen, J76 push token, J77 log upload, J78 install of the update.
 */
public class SettingJobsTest extends ShopTestBase {

    /**
     * Folder in the fake FTP file system, under the FTP user's home. It exists before the server
     * starts, and the uploaded zips are looked up by name under it.
     */
    private static final String FTP_DIR = "/home/ftpuser/log/merchant/android";

    // J70
    @Test
    public void choosesTipSound() {
        loginApproved();
        SettingActivity setting = open(SettingActivity.class);
        setting.findViewById(R.id.ll_select_tip_sound).performClick();
        SelectTipSoundActivity select = next(setting, SelectTipSoundActivity.class);
        RecyclerView rows = select.findViewById(R.id.rv_tip_sound);
        // Rows keep this order, and before any click row 1 carries no check mark.
        assertEquals("Family Mart", rowText(rows, 0));
        assertEquals("Ding Dong", rowText(rows, 1));
        assertEquals(View.INVISIBLE, checkMark(rows, 1));

        // Clicking row 1 moves the single check mark from row 0 to row 1 and stores the path of
        // the copied wav file.
        holder(rows, 1).itemView.performClick();
        assertEquals(View.VISIBLE, checkMark(rows, 1));
        assertEquals(View.INVISIBLE, checkMark(rows, 0));
        String path = MerchantManager.getInstance().loadTipSoundPath();
        assertTrue(path.endsWith("com.ralbevex.hemaishop/tipsound/dingdong.wav"));
        assertTrue(new File(path).isFile()); // copied from the assets at start

        // A fresh chooser still marks row 1, so the choice is read back from storage and not held
        // only by the first activity.
        RecyclerView again = open(SelectTipSoundActivity.class).findViewById(R.id.rv_tip_sound);
        assertEquals(View.VISIBLE, checkMark(again, 1));
    }

    // J71
    @Test
    public void callsCustomerService() {
        loginApproved();
        SettingActivity setting = open(SettingActivity.class);
        setting.findViewById(R.id.ll_call_custom_service).performClick();
        // Before the permission is granted, the click only asks for CALL_PHONE. The loop drains
        // every started intent and checks that none of them dials.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(setting).getLastRequestedPermission().requestedPermissions[0]);
        for (Intent started; (started = shadowOf(setting).getNextStartedActivity()) != null; ) {
            assertFalse(Intent.ACTION_CALL.equals(started.getAction()));
        }

        // Once CALL_PHONE is granted through the app's shadow, the same click starts ACTION_CALL
        // at once with the tel: URI.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        setting.findViewById(R.id.ll_call_custom_service).performClick();
        Intent call = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:400-555-0100", call.getDataString());
    }

    // J72
    @Test
    public void updateFoundAtStartIsDownloaded() {
        // Version code 0 makes the version the server answers newer than the installed one, so the
        // check run on MainActivity start finds an update.
        installedVersionCode(0);
        loginApproved();
        open(MainActivity.class);
        waitFor(() -> MerchantApplication.hasNewVersion);
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertEquals("当前已是最新版本", ((TextView) update.findViewById(R.id.update_content)).getText().toString());
        // Tapping rl_update closes the dialog and queues exactly one DownloadManager request.
        // AppManager keeps its id, and the next line looks the request up by that id.
        update.findViewById(R.id.rl_update).performClick();
        assertFalse(update.isShowing());

        DownloadManager.Request request = downloads().getRequest(AppManager.getInstance().getDownloadApkId());
        assertEquals(UrlUtils.HOST + "/download/merchant.apk", shadowOf(request).getUri().toString());
        assertEquals(1, downloads().getRequestCount());

        // An About screen opened after the flag was set shows the tv_new mark at once, without a
        // new check.
        AboutActivity about = open(AboutActivity.class);
        assertEquals(View.VISIBLE, about.findViewById(R.id.tv_new).getVisibility());
        assertEquals("绿禾商户端 1.0", ((TextView) about.findViewById(R.id.tv_version_name)).getText().toString());
    }

    // J72 checks by hand: no update, an update, no server
    @Test
    public void manualVersionCheck() {
        // No login is made here, so the manual check works without a stored merchant; with the
        // real version code the first click ends in the up-to-date toast.
        AboutActivity about = open(AboutActivity.class);
        assertEquals(View.INVISIBLE, about.findViewById(R.id.tv_new).getVisibility());
        about.findViewById(R.id.rl_check_version).performClick();
        assertEquals("正在检测新版本，请稍候...", latestToast());
        waitFor(() -> "已经是最新版本".equals(latestToast()));

        // Lowering the version code between clicks makes the second check show the update dialog;
        // closing it with close queues no download.
        installedVersionCode(0);
        about.findViewById(R.id.rl_check_version).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // With the server stopped, the third check ends in the network-failure toast, and no check
        // in this test has queued a download.
        server.stop();
        about.findViewById(R.id.rl_check_version).performClick();
        waitFor(() -> "网络不给力，版本号获取失败！".equals(latestToast()));
        assertEquals(0, downloads().getRequestCount());
    }

    // J73, and the failed test when the server can't be reached
    @Test
    public void networkDiagnosisGradesServerLink() {
        AboutActivity about = open(AboutActivity.class);
        about.findViewById(R.id.tv_network_diagnosis).performClick();
        // Idling the main looper lets the dialog the click posted appear before getLatestDialog
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView state = dialog.findViewById(R.id.net_detect_state_content_tv);
        assertEquals("网络状况：检测中...", state.getText().toString());
        waitFor(() -> "网络状况：通畅".equals(state.getText().toString()));
        // the dialog is as wide as its layout asks (280dp), not as wide as its short texts
        assertEquals(Math.round(280 * about.getResources().getDisplayMetrics().density),
                dialog.getWindow().getDecorView().getWidth());

        // Tapping the state icon restarts the diagnosis: the text goes back to the checking state
        // at once, then to failed because the server is down.
        server.stop();
        dialog.findViewById(R.id.net_detect_state_iv).performClick();
        assertEquals("网络状况：检测中...", state.getText().toString());
        waitFor(() -> "网络状况：检测失败".equals(state.getText().toString()));
        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
    }

    // J74
    @Test
    public void switchesServerAndLogsOut() {
        loginApproved();
        SettingActivity setting = open(SettingActivity.class);
        // Started before the switch so that the logout sent to the new host gets an answer.
        ShopServer local = ShopServer.start(18080); // the second entry of R.array.server_host
        try {
            setting.findViewById(R.id.ll_change_server_host).performClick();
            AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
            ListView options = choice.getListView();
            // Builds the second row's view from the adapter and clicks it with position 1 and id
            // 1, as a tap on that entry would.
            options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
            // The switch rewrites the static HOST and the login URL derived from it, and it saves
            // the host under server-host / current-server-host.
            assertEquals("http://127.0.0.1:18080", UrlUtils.HOST);
            assertEquals(UrlUtils.HOST + "/shopV2/?service=User.UserLogin", UrlUtils.login);
            assertEquals(UrlUtils.HOST, app.getSharedPreferences("server-host", Context.MODE_PRIVATE)
                    .getString("current-server-host", null));
            assertEquals("本机测试服务器", ((TextView) setting.findViewById(R.id.tv_server_host)).getText().toString());
            // Switching also logs out: a success toast, LoginActivity started and no stored
            // merchant.
            waitFor(() -> "退出成功".equals(latestToast()));
            Intent next = shadowOf(setting).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            assertNull(MerchantManager.getInstance().loadMerchant());

            LoginActivity login = open(LoginActivity.class, next).get();
            assertEquals("点我，点我！本机测试服务器", ((TextView) login.findViewById(R.id.tv_server_host)).getText().toString());
        } finally {
            // Stopped in finally so that port 18080 is released even when an assertion fails.
            local.stop();
        }
    }

    // J75
    @Test
    public void watchPictureShowsServerImage() throws IOException {
        // The photo is uploaded through the API first, so the viewer loads a path the server
        // really holds.
        String path = uploadShopPhoto();
        Intent intent = new Intent(app, WatchPictureActivity.class).putExtra("path", path);
        WatchPictureActivity watch = open(WatchPictureActivity.class, intent).get();
        ImageView image = watch.findViewById(R.id.watch_image_view);
        // Picasso hands its results to the main thread in batches, a little later
        waitFor(() -> {
            // Each poll advances the looper 200 ms so that Picasso's batched delivery can run. The
            // drawable is matched by simple class name, without referencing Picasso's class.
            idleFor(200);
            return "PicassoDrawable".equals(image.getDrawable().getClass().getSimpleName());
        });
    }

    // J76, and no report without a stored merchant
    @Test
    public void pushTokensAreReported() {
        // A device token sent before any login reaches no backend field even after 500 ms, because
        // no merchant is stored to report it for.
        app.sendBroadcast(new Intent("com.huawei.android.push.intent.REGISTRATION").putExtra("device_token", "hw-early"));
        idleFor(500);
        assertNull(pushToken());

        loginApproved();
        // A register command whose first argument is the registration id, sent as the push SDK's
        // receiver gets it.
        MiPushCommandMessage register = new MiPushCommandMessage();
        register.setCommand("register");
        register.setCommandArguments(List.of("mi-reg-id"));
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .putExtra(PushMessageReceiver.KEY_COMMAND, register));
        waitFor(() -> "mi-reg-id".equals(pushToken()));
        // This push route reports phoneType 1; the REGISTRATION broadcast below reports 2 and
        // replaces the stored token.
        assertEquals("1", backendMerchantField("phoneType"));

        app.sendBroadcast(new Intent("com.huawei.android.push.intent.REGISTRATION").putExtra("device_token", "hw-token"));
        waitFor(() -> "hw-token".equals(pushToken()));
        assertEquals("2", backendMerchantField("phoneType"));
    }

    // J77: the start's upload fails without a server and the zip waits; the next call uploads it;
    // a new day packs the logs and uploads them
    @Test
    public void logsArePackedAndUploadedOverFtp() throws Exception {
        // Log root: a folder named after the package on external storage. Zips waiting for upload
        // lie in its upload/ folder.
        File root = new File(Environment.getExternalStorageDirectory(), app.getPackageName());
        String day = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        String uuid = app.getSharedPreferences("log", Context.MODE_PRIVATE).getString("UUID", null);
        // Zip name = stored UUID, today's yyyyMMdd day and a fixed suffix, joined by dashes.
        String zipName = uuid + "-" + day + "-247bfc7-241.zip";
        File zip = new File(root, "upload/" + zipName);
        // The start-up pack has run by now; with no FTP server listening its upload failed, so the
        // zip must still wait locally.
        waitForIo();
        assertTrue(zip.isFile());

        UnixFakeFileSystem files = new UnixFakeFileSystem();
        files.add(new DirectoryEntry(FTP_DIR));
        FakeFtpServer ftp = loopbackFtpServer(files);
        ftp.start();
        try {
            // A second pack on the same day uploads the waiting zip and empties upload/. The
            // remote copy is then deleted so the next check sees a fresh upload.
            LogManager.getInstance().packLog();
            waitForIo();
            assertTrue(files.exists(FTP_DIR + "/" + zipName));
            assertEquals(0, new File(root, "upload").list().length);
            files.delete(FTP_DIR + "/" + zipName);

            LogUtils.d("J77", "今天的日志");
            // Moving last-pack-log-date back 86,400,000 ms (one day) makes the next packLog treat
            // the logs as a new day's and pack them again.
            app.getSharedPreferences("log", Context.MODE_PRIVATE).edit()
                    .putLong("last-pack-log-date", System.currentTimeMillis() - 86_400_000L).commit();
            LogManager.getInstance().packLog();
            waitForIo();
            assertFalse(zip.exists());
            // The new zip keeps the same name. Inside it, day/merchant/day.log holds the line
            // written above in "D/tag: message" form.
            String log = zipEntry((FileEntry) files.getEntry(FTP_DIR + "/" + zipName), day + "/merchant/" + day + ".log");
            assertTrue(log.contains("D/J77: 今天的日志"));
        } finally {
            // Stopped in finally so that port 2121 is freed for later tests.
            ftp.stop();
        }
    }

    // J78: only the recorded download is installed, and only an archive signed like this app
    @Test
    public void downloadedApkIsInstalled() throws IOException {
        // Points the public Downloads folder into the shadow external storage, so the file the
        // test creates is where the app looks.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        installedVersionCode(0);
        Signature own = new Signature("0a0b0c");
        // Gives the installed package signature `own`; archive() sets the downloaded file's
        // signature, and the two are compared.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{own};
        long id = downloadUpdateFromAbout();
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "倪的菜商户端.apk");
        assertTrue(apk.createNewFile()); // the download manager writes the file
        archive(apk, own);

        // A completion broadcast for another id (id + 1) starts nothing. Only the recorded id
        // starts the VIEW intent for the package archive, through the fileprovider authority.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.ralbevex.hemaishop.fileprovider", install.getData().getAuthority());

        // A second download gets a new recorded id. The same file, now carrying a different
        // signature, is not installed.
        long second = downloadUpdateFromAbout();
        archive(apk, new Signature("ffee"));
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, second));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Opens About and remembers the latest dialog so that the wait ends only on a newly shown one.
     * It then taps update and returns the id AppManager recorded.
     */
    private long downloadUpdateFromAbout() {
        AboutActivity about = open(AboutActivity.class);
        Dialog before = ShadowDialog.getLatestDialog();
        about.findViewById(R.id.rl_check_version).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_update).performClick();
        // Clears intents started so far, so that the later getNextStartedActivity calls see only
        // what the completion broadcast starts.
        shadowOf(app).clearNextStartedActivities();
        return AppManager.getInstance().getDownloadApkId();
    }

    /** What the package manager reads from the downloaded archive. */
    private void archive(File apk, Signature signature) {
        PackageInfo info = new PackageInfo();
        // Same package name as the app, so only the signature differs between the cases.
        info.packageName = app.getPackageName();
        info.signatures = new Signature[]{signature};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), info);
    }

    private void installedVersionCode(int versionCode) {
        // Changes the installed PackageInfo the shadow package manager hands out, so the app's
        // next read of its version sees this code.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = versionCode;
    }

    private org.robolectric.shadows.ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Waits until the disk tasks given so far have run and the network executor is idle. */
    private static void waitForIo() {
        // A marker task queued on diskIO. Once it has set the flag, the tasks queued before it are
        // taken to be done.
        AtomicBoolean disk = new AtomicBoolean();
        AppExecutors.getInstance().diskIO(() -> disk.set(true));
        waitFor(disk::get);
        // Reads the ThreadPoolExecutor inside AppExecutors' networkIO through its private fields,
        // then polls until no thread is active and the queue is empty.
        ThreadPoolExecutor network = ReflectionHelpers.getField(
                ReflectionHelpers.getField(AppExecutors.getInstance(), "networkIO"), "mNetworkIO");
        waitFor(() -> network.getActiveCount() == 0 && network.getQueue().isEmpty());
    }

    /** An FTP server on 127.0.0.1:2121 (the test app's log setting) with the account LogManager uses. */
    private static FakeFtpServer loopbackFtpServer(UnixFakeFileSystem files) {
        // Binds each server socket to the loopback address with a backlog of 50, so connections
        // come only from 127.0.0.1.
        ServerSocketFactory loopback = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        // The instance initializer sets the protected factory for the control port. createSession
        // gives each session the same factory, so its passive data sockets also bind to loopback.
        FakeFtpServer ftp = new FakeFtpServer() {
            {
                serverSocketFactory = loopback;
            }

            @Override
            protected Session createSession(Socket socket) {
                Session session = super.createSession(socket);
                ReflectionHelpers.setField(session, "serverSocketFactory", loopback);
                return session;
            }
        };
        ftp.setServerControlPort(2121);
        ftp.setFileSystem(files);
        // Home /home/ftpuser contains FTP_DIR, where the uploads land.
        ftp.addUserAccount(new UserAccount("ftpuser", "FTP_PASSWORD", "/home/ftpuser"));
        return ftp;
    }

    /**
     * Copies the fake file's bytes into memory, scans the zip entries and returns the first one
     * with this exact name as UTF-8 text. readAllBytes reads only the current entry. A missing
     * entry fails the test with an AssertionError.
     */
    private static String zipEntry(FileEntry file, String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        file.createInputStream().transferTo(bytes);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.getName().equals(name)) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        throw new AssertionError("no " + name + " in the uploaded zip");
    }

    /** Merchant 1's shop photo, uploaded as the credential screen does; returns its server path. */
    private String uploadShopPhoto() throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 40x30 bitmap compressed at quality 90 yields real JPEG bytes for the multipart "pic"
        // part.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("pid", "1")
                .addFormDataPart("pic", "shop.jpg", RequestBody.create(MediaType.parse("image/jpeg"), jpeg.toByteArray()))
                .build();
        // Posts straight to the User.AddReg3 service with a new OkHttpClient, outside the app, as
        // merchant pid 1.
        Request request = new Request.Builder().url(UrlUtils.API_PATH + "User.AddReg3").post(body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            String json = response.body().string();
            // The regex keeps only the "pic" value. If it matches nothing (no pic field, or a body
            // with line breaks, since . skips them), replaceAll returns the whole body unchanged.
            return json.replaceAll(".*\"pic\":\"([^\"]+)\".*", "$1");
        }
    }

    private String pushToken() {
        return backendMerchantField("pushToken");
    }

    /** A field the backend stand-in keeps for merchant 1 and answers in no service. */
    private String backendMerchantField(String name) {
        // Walks server → shop → merchants by reflection and reads the named field of the merchant
        // keyed "1". The field is null until a service sets it.
        Object shop = ReflectionHelpers.getField(server, "shop");
        Map<String, Object> merchants = ReflectionHelpers.getField(shop, "merchants");
        return ReflectionHelpers.getField(merchants.get("1"), name);
    }

    /**
     * Name text of the row at this adapter position.
     */
    private static String rowText(RecyclerView rv, int position) {
        return ((TextView) holder(rv, position).itemView.findViewById(R.id.tv_tip_sound_name)).getText().toString();
    }

    /**
     * Visibility of the row's check mark: VISIBLE or INVISIBLE.
     */
    private static int checkMark(RecyclerView rv, int position) {
        return holder(rv, position).itemView.findViewById(R.id.iv_selected).getVisibility();
    }
}

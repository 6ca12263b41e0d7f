/*
 * Robolectric tests for the merchant's photos and shop details: the newer upload-and-review
 * screen, the older two-step flow of AuthenticationActivity then CredentialsActivity, and the
 * shop-info editor reached from Settings. A test clicks a photo, picks camera or album in the
 * popup, and the helpers play the other app: they find the ACTION_IMAGE_CAPTURE or ACTION_PICK
 * request by action and request code, write a real JPEG where the app will read it, and return
 * RESULT_OK through receiveResult. A camera app exists only after installCamera registers one, and
 * album images come from rows inserted into Robolectric's media store, whose files the helpers
 * write themselves. Results then show in labels, toasts, dialogs, the next started intent and the
 * merchant stored by MerchantManager.
 */
package com.ralbevex.hemaishop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import com.ralbevex.ShopTestBase;
import com.ralbevex.bean.Merchant;
import com.ralbevex.bean.Snippet;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.ui.UploadCredentialPhotoViewModel;
import com.ralbevex.utils.UrlUtils;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J10–J11 the credential photos and their review, J12–J14 the older flow reached from Settings. */
public class CredentialJobsTest extends ShopTestBase {

    /** J10 a shop photo from the camera (FileProvider file) and an ID-card photo from the album. */
    @Test
    public void uploadCredentialPhotos() throws IOException {
        // 13800000002 is an account whose login leads to the upload screen instead of the main
        // screen.
        assertEquals(UploadCredentialPhotoActivity.class.getName(),
                login("13800000002", PASSWORD).getComponent().getClassName());
        // openUpload waits for the screen's merchant to load, so clicks act on a ready screen.
        UploadCredentialPhotoActivity upload = openUpload();
        // The camera must be registered before the tap, or the screen reports that no camera app
        // exists.
        installCamera();
        upload.findViewById(R.id.iv_shop_photo).performClick();
        popupClick(R.id.tv_pop_take_photo);
        Uri output = camera(upload, 300);
        // The camera output of this screen is a FileProvider content Uri.
        assertEquals("com.ralbevex.hemaishop.fileprovider", output.getAuthority());
        waitUploaded(upload, R.id.tv_shop_photo_upload);
        upload.findViewById(R.id.iv_id_card_photo).performClick();
        popupClick(R.id.tv_pop_album);
        album(upload, 401);
        waitUploaded(upload, R.id.tv_id_card_photo_upload);
        Merchant merchant = MerchantManager.getInstance().loadMerchant();
        // The server stores files under the merchant's id, 2 for this account, with a prefix per
        // kind of photo.
        assertTrue(merchant.getPic().startsWith("/uploads/2/pic_"));
        assertTrue(merchant.getCard_pic().startsWith("/uploads/2/card_pic_"));
        // Fetching the stored path from UrlUtils.HOST checks that the file really reached the
        // server, not only the merchant record.
        HttpURLConnection stored = (HttpURLConnection) new URL(UrlUtils.HOST + merchant.getCard_pic()).openConnection();
        assertEquals(200, stored.getResponseCode());
        stored.disconnect();
    }

    /** J10 no camera app, and album answers that give no file or a gone image: nothing is uploaded. */
    @Test
    public void uploadPhotoFailures() throws IOException {
        login("13800000002", PASSWORD);
        UploadCredentialPhotoActivity upload = openUpload();
        // No installCamera here, so the camera choice only shows the missing-camera toast.
        upload.findViewById(R.id.iv_shop_photo).performClick();
        popupClick(R.id.tv_pop_take_photo);
        assertEquals("未找到相机应用", latestToast());
        upload.findViewById(R.id.iv_food_license_photo).performClick();
        popupClick(R.id.tv_pop_album);
        // The food licence uses request code 403 on this screen.
        IntentForResult pick = nextForResult(upload, Intent.ACTION_PICK, 403);
        // An OK answer with no data Uri is one of the failures that uploads nothing.
        shadowOf(upload).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        // showedToast looks through every toast shown, so the wait does not depend on this one
        // being the latest.
        waitFor(() -> ShadowToast.showedToast("获取图片失败，请重新上传"));
        assertEquals(View.GONE, upload.findViewById(R.id.tv_food_license_photo_upload).getVisibility());
        upload.findViewById(R.id.iv_food_license_photo).performClick();
        popupClick(R.id.tv_pop_album);
        // GONE_IMAGE has no media store row, the second kind of failed pick.
        pick(upload, 403, GONE_IMAGE);
        assertEquals("获取图片失败，请重新上传", latestToast());
        upload.findViewById(R.id.iv_food_license_photo).performClick();
        popupClick(R.id.tv_pop_album);
        // A readable image after the failures still uploads.
        album(upload, 403);
        waitFor(() -> upload.findViewById(R.id.tv_food_license_photo_upload).getVisibility() == View.VISIBLE);
        // the camera toast, the two album failures and one "上传成功": the failed picks sent nothing
        assertEquals(4, ShadowToast.shownToastCount());
    }

    /** J11 submit for review: each missing photo is named first, then the review starts and uploads stop. */
    @Test
    public void submitCredentialsForReview() throws IOException {
        // 13800000003 is an account whose earlier review was refused, hence the resubmit text and
        // tip.
        login("13800000003", PASSWORD);
        UploadCredentialPhotoActivity upload = openUpload();
        assertEquals("重新提交审核", text(upload, R.id.tv_submit));
        assertEquals("照片不清晰，请重新上传", text(upload, R.id.tv_tip));
        // The three arrays below are parallel: index i holds one photo, its uploaded mark and the
        // message for it missing.
        int[] photos = {R.id.iv_shop_photo, R.id.iv_id_card_photo, R.id.iv_business_license_photo,
                R.id.iv_food_license_photo};
        int[] marks = {R.id.tv_shop_photo_upload, R.id.tv_id_card_photo_upload, R.id.tv_business_license_photo_upload,
                R.id.tv_food_license_photo_upload};
        String[] missing = {"请上传店铺照片", "请上传身份证正面照", "请上传营业执照照片", "请上传食品经营许可证"};
        // Request codes are 400 + i: shop 400, ID card 401, business licence 402, food licence
        // 403, matching 401 and 403 in the tests above.
        for (int i = 0; i < photos.length; i++) {
            upload.findViewById(R.id.tv_submit).performClick();
            // The failure dialog names the first photo still missing, so each pass names the next
            // one.
            assertTrue(dialogShows("提交失败") && dialogShows(missing[i]));
            clickDialog("知道了");
            upload.findViewById(photos[i]).performClick();
            popupClick(R.id.tv_pop_album);
            album(upload, 400 + i);
            waitUploaded(upload, marks[i]);
        }
        upload.findViewById(R.id.tv_submit).performClick();
        waitFor(() -> dialogShows("提交成功"));
        assertTrue(dialogShows("资料已提交，请等待审核"));
        clickDialog("知道了");
        // Once under review the submit button changes its text and is disabled.
        waitFor(() -> "审核中".equals(text(upload, R.id.tv_submit)));
        assertFalse(upload.findViewById(R.id.tv_submit).isEnabled());
        UploadCredentialPhotoViewModel model = ViewModelProviders.of(upload).get(UploadCredentialPhotoViewModel.class);
        // The view model's merchant now carries examine "0".
        assertEquals("0", model.getMerchant().getValue().getExamine());
        upload.findViewById(R.id.iv_shop_photo).performClick();
        // During review a photo tap is refused with a toast instead of opening the popup.
        assertEquals("店铺审核中，暂时不能上传", latestToast());
        upload.findViewById(R.id.iv_back).performClick();
        // Back from this screen goes to the login screen.
        assertEquals(LoginActivity.class.getName(), nextStarted(upload).getComponent().getClassName());
    }

    /** J12 edit the shop's basic info from Settings (category wheel, J23 market, J24 location). */
    @Test
    public void editShopInfo() {
        loginApproved();
        SettingActivity setting = open(SettingActivity.class);
        setting.findViewById(R.id.ll_set_change_message).performClick();
        ChangeMessageActivity edit = next(setting, ChangeMessageActivity.class);
        // The form is filled from the stored merchant.
        assertEquals("张三蔬菜摊", text(edit, R.id.et_change_message_shop_name));
        assertEquals("中心菜场", text(edit, R.id.et_change_message_market));
        assertEquals("蔬菜", text(edit, R.id.et_change_message_shop_class));
        assertEquals("解放路88号", text(edit, R.id.et_change_message_location));
        assertEquals("A区12号", text(edit, R.id.et_change_message_address));
        type(edit, R.id.et_change_message_shop_name, "张三果蔬");
        edit.findViewById(R.id.et_change_message_shop_class).performClick();
        waitFor(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
        View wheel = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.loopView);
        // Per the assertions, a drag of -60 pixels turns the wheel from the first category, scope
        // 1, to the second, scope 2.
        drag(wheel, -60);
        popupClick(R.id.tv_popwindow_sure);
        assertEquals("水果", text(edit, R.id.et_change_message_shop_class));
        edit.findViewById(R.id.et_change_message_market).performClick();
        // Row 2 of the market list, the third entry, is the market asserted after the new login.
        pickMarket(edit, 2);
        edit.findViewById(R.id.iv_change_message__location).performClick();
        IntentForResult location = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(ShopLocationActivity.class.getName(), location.intent.getComponent().getClassName());
        shadowOf(edit).receiveResult(location.intent, Activity.RESULT_OK,
                new Intent().putExtra("snippet", new Snippet("东门口", "人民路", "杭州市", "上城区")));
        edit.findViewById(R.id.btn_change_message_send).performClick();
        // Pickers started earlier are skipped; the save opens AuthenticationActivity for shop 1.
        Intent next = nextStarted(edit, AuthenticationActivity.class);
        assertEquals(1, next.getIntExtra("shopId", 0));
        // the server keeps the edit: a new login reads it back
        while (shadowOf(app).getNextStartedActivity() != null) {
            // passed over
        }
        // A fresh login reloads the merchant from the server, proving the edit was stored there.
        login(PHONE, PASSWORD);
        Merchant merchant = MerchantManager.getInstance().loadMerchant();
        assertEquals("张三果蔬", merchant.getSname());
        assertEquals("2", merchant.getScope_business());
        assertEquals("西湖农贸市场", merchant.getEname());
        // The stored address joins the picked location and the unchanged detail address with ";".
        assertEquals("杭州市上城区人民路东门口;A区12号", merchant.getAddress());
    }

    /** J12 the category wheel: confirm takes the category it shows, unscrolled too; cancel keeps the old one. */
    @Test
    public void editShopInfoCategoryWheelConfirmAndCancel() {
        loginApproved();
        ChangeMessageActivity edit = open(ChangeMessageActivity.class);
        edit.findViewById(R.id.et_change_message_shop_class).performClick();
        waitFor(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // Confirming the wheel unscrolled keeps the category it shows, here the same "蔬菜".
        popupClick(R.id.tv_popwindow_sure);
        assertEquals("蔬菜", text(edit, R.id.et_change_message_shop_class));
        edit.findViewById(R.id.et_change_message_shop_class).performClick();
        // Each click builds a new popup, so the wait compares against the first one to avoid
        // matching the window already dismissed.
        waitFor(() -> shadowOf(app).getLatestPopupWindow() != popup && shadowOf(app).getLatestPopupWindow().isShowing());
        drag(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.loopView), -60);
        // Cancel after a drag must drop the category the wheel moved to.
        popupClick(R.id.tv_popwindow_cancle);
        edit.findViewById(R.id.btn_change_message_send).performClick();
        nextStarted(edit, AuthenticationActivity.class);
        // Both the category id and its name stay as they were.
        assertEquals("1", MerchantManager.getInstance().loadMerchant().getScope_business());
        assertEquals("蔬菜", MerchantManager.getInstance().loadMerchant().getClassname());
    }

    /** J12 the form's checks. */
    @Test
    public void editShopInfoChecksInput() {
        loginApproved();
        ChangeMessageActivity edit = open(ChangeMessageActivity.class);
        // Each prefilled field is emptied alone and restored before the next, so each submit
        // reaches exactly one check.
        type(edit, R.id.et_change_message_shop_name, "");
        edit.findViewById(R.id.btn_change_message_send).performClick();
        assertEquals("店铺名称不能为空！", latestToast());
        type(edit, R.id.et_change_message_shop_name, "张三蔬菜摊");
        type(edit, R.id.et_change_message_location, "");
        edit.findViewById(R.id.btn_change_message_send).performClick();
        assertEquals("地址不能为空！", latestToast());
        type(edit, R.id.et_change_message_location, "解放路88号");
        type(edit, R.id.et_change_message_address, "");
        edit.findViewById(R.id.btn_change_message_send).performClick();
        assertEquals("详细地址不能为空！", latestToast());
        // No failed check starts a next screen.
        assertTrue(shadowOf(edit).getNextStartedActivity() == null);
    }

    /** J13 shop photo from the camera and ID card from the album, uploaded, then on to the licences. */
    @Test
    public void legacyShopAndIdCardPhotos() throws IOException {
        loginApproved();
        installCamera();
        // With a stored merchant the screen edits, as its title shows; without one it registers,
        // as in the last test.
        AuthenticationActivity auth = open(AuthenticationActivity.class,
                new Intent(app, AuthenticationActivity.class).putExtra("shopId", 1)).get();
        assertEquals("修改信息", text(auth, R.id.tv_title));
        auth.findViewById(R.id.rl_auth_card).performClick();
        popupClick(R.id.tv_pop_album);
        // The ID card uses request code 400 on this screen and the shop logo 200.
        album(auth, 400);
        // A chosen photo changes the label from an upload prompt to a change prompt.
        assertEquals("请修改身份证正面照", text(auth, R.id.tv_auth_shop_card));
        auth.findViewById(R.id.rl_auth_shop_logo).performClick();
        popupClick(R.id.tv_pop_take_photo);
        camera(auth, 200);
        assertEquals("请修改商铺图片", text(auth, R.id.tv_auth_shop_logo));
        // The title's right button uploads and moves on.
        auth.findViewById(R.id.tv_title_right).performClick();
        waitFor(() -> "上传成功".equals(latestToast()));
        Intent next = nextStarted(auth);
        assertEquals(CredentialsActivity.class.getName(), next.getComponent().getClassName());
        // The shop id passed in goes on as the "pid" extra.
        assertEquals(1, next.getIntExtra("pid", 0));
        Merchant merchant = MerchantManager.getInstance().loadMerchant();
        assertTrue(merchant.getPic().startsWith("/uploads/1/pic_"));
        assertTrue(merchant.getCard_pic().startsWith("/uploads/1/card_pic_"));
    }

    /** J14 business licence from the album and food licence from the camera, submitted; the agreement opens. */
    @Test
    public void legacyLicences() throws IOException {
        loginApproved();
        installCamera();
        CredentialsActivity credentials = open(CredentialsActivity.class,
                new Intent(app, CredentialsActivity.class).putExtra("pid", 1)).get();
        // The agreement link works before any photo is chosen.
        credentials.findViewById(R.id.ll_agreement).performClick();
        AgreementActivity agreement = next(credentials, AgreementActivity.class);
        assertTrue(text(agreement, R.id.tv_agreement).startsWith("商户入驻协议"));
        credentials.findViewById(R.id.rl_credent_permit).performClick();
        popupClick(R.id.tv_pop_album);
        // The business licence uses request code 301, the food licence 101.
        album(credentials, 301);
        assertEquals("请修改工商营业执照", text(credentials, R.id.tv_credent_permit));
        credentials.findViewById(R.id.rl_credent_food_permission).performClick();
        // Android turns a file:// camera output of an app that targets below 30 into a media store
        // item, which Robolectric's media store can't scan; from 30 on the file Uri goes as it is
        app.getApplicationInfo().targetSdkVersion = 30;
        popupClick(R.id.tv_pop_take_photo);
        // With targetSdkVersion 30 set above, the camera output stays a file Uri.
        assertEquals("file", camera(credentials, 101).getScheme());
        assertEquals("请修改食品经营许可证", text(credentials, R.id.tv_credent_food_permission));
        credentials.findViewById(R.id.btn_credent).performClick();
        // Submitting both licences uploads them and shows the review dialog.
        waitFor(() -> dialogShows("您的申请会有专员在24小时内处理"));
        assertEquals("上传成功", latestToast());
        Merchant merchant = MerchantManager.getInstance().loadMerchant();
        assertTrue(merchant.getBusiness_license().startsWith("/uploads/1/business_license_"));
        assertTrue(merchant.getFood_license().startsWith("/uploads/1/food_license_"));
        clickDialog("知道了");
        // Dismissing the dialog leads to Settings.
        assertEquals(SettingActivity.class.getName(), nextStarted(credentials).getComponent().getClassName());
    }

    /**
     * J13, J14: no camera app is told by a toast; album images that can't be read leave the photo as it
     * was, not the last camera shot.
     */
    @Test
    public void legacyPhotoFailures() throws IOException {
        // Both screens are opened with no login and no extras, as only their photo handling is
        // tested here.
        AuthenticationActivity auth = open(AuthenticationActivity.class);
        CredentialsActivity credentials = open(CredentialsActivity.class);
        cameraRefused(auth, R.id.rl_auth_shop_logo);
        cameraRefused(credentials, R.id.rl_credent_permit);
        installCamera();
        auth.findViewById(R.id.rl_auth_shop_logo).performClick();
        popupClick(R.id.tv_pop_take_photo);
        // A successful camera shot first, so the album failures can show the ID-card photo does
        // not take the last camera image.
        camera(auth, 200);
        albumFailures(auth, R.id.rl_auth_card, 400);
        albumFailures(credentials, R.id.rl_credent_food_permission, 401);
        // Both labels still show their first upload prompt: no failed pick counted as a photo.
        assertEquals("请上传身份证正面照", text(auth, R.id.tv_auth_shop_card));
        assertEquals("请上传食品经营许可证", text(credentials, R.id.tv_credent_food_permission));
    }

    /**
     * J13, J14: without a stored merchant each photo is required, and the upload goes on to the licences;
     * with one, nothing chosen skips the upload.
     */
    @Test
    public void legacyPhotosRequiredOnlyWhenRegistering() throws IOException {
        // No login here, so the screen registers, as its title shows.
        installCamera();
        AuthenticationActivity auth = open(AuthenticationActivity.class,
                new Intent(app, AuthenticationActivity.class).putExtra("shopId", 1)).get();
        assertEquals("注册", text(auth, R.id.tv_title));
        // With no photo chosen while registering, the shop photo is named first.
        auth.findViewById(R.id.tv_title_right).performClick();
        assertEquals("商铺照片不能为空！", latestToast());
        auth.findViewById(R.id.rl_auth_shop_logo).performClick();
        popupClick(R.id.tv_pop_take_photo);
        camera(auth, 200);
        auth.findViewById(R.id.tv_title_right).performClick();
        assertEquals("身份证照片不能为空！", latestToast());
        auth.findViewById(R.id.rl_auth_card).performClick();
        popupClick(R.id.tv_pop_album);
        album(auth, 400);
        auth.findViewById(R.id.tv_title_right).performClick();
        // Both photos uploaded, the flow continues to the licences.
        waitFor(() -> "上传成功".equals(latestToast()));
        assertEquals(CredentialsActivity.class.getName(), nextStarted(auth).getComponent().getClassName());
        CredentialsActivity credentials = open(CredentialsActivity.class);
        // Nothing chosen: the business licence is named first.
        credentials.findViewById(R.id.btn_credent).performClick();
        assertEquals("工商营业执照还未上传！", latestToast());
        credentials.findViewById(R.id.rl_credent_permit).performClick();
        popupClick(R.id.tv_pop_album);
        album(credentials, 301);
        credentials.findViewById(R.id.btn_credent).performClick();
        assertEquals("食品经营许可证还未上传！", latestToast());
        loginApproved();
        app.getSharedPreferences("shared_data", 0).edit().clear().commit();
        auth = open(AuthenticationActivity.class,
                new Intent(app, AuthenticationActivity.class).putExtra("shopId", 1)).get();
        // With the merchant stored and no photo chosen, the button goes straight to the licences.
        auth.findViewById(R.id.tv_title_right).performClick();
        assertEquals(CredentialsActivity.class.getName(), nextStarted(auth).getComponent().getClassName());
        credentials = open(CredentialsActivity.class,
                new Intent(app, CredentialsActivity.class).putExtra("pid", 1)).get();
        // Nothing chosen here either: the review dialog shows at once, without an upload, since no
        // wait is needed before the assertion.
        credentials.findViewById(R.id.btn_credent).performClick();
        assertTrue(dialogShows("您的申请会有专员在24小时内处理"));
    }

    /** The next screen of this class the activity starts; the pickers started before are passed over. */
    private static Intent nextStarted(Activity activity, Class<?> cls) {
        // Each round takes the next started intent and stops at the first of class cls.
        Intent next;
        do {
            next = nextStarted(activity);
        } while (!cls.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    /**
     * Opens the upload screen and waits until its view model holds a merchant, which the screen's
     * checks depend on.
     */
    private UploadCredentialPhotoActivity openUpload() {
        UploadCredentialPhotoActivity upload = open(UploadCredentialPhotoActivity.class);
        UploadCredentialPhotoViewModel model = ViewModelProviders.of(upload).get(UploadCredentialPhotoViewModel.class);
        waitFor(() -> model.getMerchant().getValue() != null);
        return upload;
    }

    /**
     * Waits for the photo's uploaded mark, checks the success toast, then resets the toasts so the
     * next upload's toast is seen fresh.
     */
    private void waitUploaded(Activity activity, int mark) {
        waitFor(() -> activity.findViewById(mark).getVisibility() == View.VISIBLE);
        assertEquals("上传成功", latestToast());
        ShadowToast.reset();
    }

    /** A camera app on the device (Robolectric answers for it) and the DCIM folder it saves into. */
    private void installCamera() {
        // A ResolveInfo registered for ACTION_IMAGE_CAPTURE lets the package manager find a camera
        // for the app's intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // as on a device, DCIM lies in the external storage that the FileProvider shares
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The camera writes into DCIM, so the folder must exist before a photo is saved there.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
    }

    /** Plays the camera: a photo is written where the app asked, and the camera answers OK. */
    private Uri camera(Activity activity, int requestCode) throws IOException {
        // The capture request is found by action and must carry this request code.
        IntentForResult shot = nextForResult(activity, MediaStore.ACTION_IMAGE_CAPTURE, requestCode);
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the FileProvider shares the external storage root under the name "external"
        File file = "file".equals(output.getScheme()) ? new File(output.getPath())
                : new File(Environment.getExternalStorageDirectory(),
                        output.getPath().substring("/external/".length()));
        // A real JPEG is written so that the app can decode and upload it.
        Files.write(file.toPath(), jpeg());
        // The camera returns no data Intent, because the photo is already at the output path.
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // Idling the main looper runs the app's result handling before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return output;
    }

    /** Plays the gallery: a photo stored in the media store is picked and its content Uri returned. */
    private void album(Activity activity, int requestCode) throws IOException {
        // The media store row gives the file path the app will read through the DATA column.
        Uri uri = mediaImage();
        String[] data = {MediaStore.Images.Media.DATA};
        try (Cursor row = app.getContentResolver().query(uri, data, null, null, null)) {
            row.moveToFirst();
            File file = new File(row.getString(0));
            // The parent folder may not exist yet, so it is made before writing.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), jpeg());
        }
        // The gallery answers with the content Uri of that row.
        pick(activity, requestCode, uri);
    }

    /** A media store image; its file is not written yet. */
    private Uri mediaImage() {
        // Only a display name and MIME type are set; the media store supplies the id and the file
        // path.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "album.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        return app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** An image the media store no longer holds (its query gives no row). */
    private static final Uri GONE_IMAGE = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 9999);

    /** Plays the gallery answering with this image. */
    private static void pick(Activity activity, int requestCode, Uri uri) {
        // The pick request is found by action and request code; the picked Uri goes back as the
        // result's data.
        IntentForResult pick = nextForResult(activity, Intent.ACTION_PICK, requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks for this photo, from the album, an image whose file is missing and one that is gone. */
    private void albumFailures(Activity activity, int photo, int requestCode) {
        // The first image has a row but no file; the second has no row at all.
        for (Uri uri : new Uri[] {mediaImage(), GONE_IMAGE}) {
            activity.findViewById(photo).performClick();
            popupClick(R.id.tv_pop_album);
            pick(activity, requestCode, uri);
        }
    }

    /** Taps this photo's camera choice with no camera app; starting the camera would throw, as on a device. */
    private void cameraRefused(Activity activity, int photo) {
        // With activity checking on, starting an intent that nothing resolves throws, which the
        // screen must catch and report as a toast.
        shadowOf(app).checkActivities(true);
        activity.findViewById(photo).performClick();
        popupClick(R.id.tv_pop_take_photo);
        assertEquals("未找到相机应用", latestToast());
        // Checking is turned off again so later starts of other screens are not refused.
        shadowOf(app).checkActivities(false);
    }

    /**
     * Skips requests started for a result until one has this action, failing with the action as
     * message if the queue runs out, then checks its request code.
     */
    private static IntentForResult nextForResult(Activity activity, String action, int requestCode) {
        IntentForResult next;
        do {
            next = shadowOf(activity).getNextStartedActivityForResult();
            assertNotNull(action, next);
        } while (!action.equals(next.intent.getAction()));
        assertEquals(requestCode, next.requestCode);
        return next;
    }

    /**
     * A 64 by 48 RGB image with one red pixel at (10, 10), encoded by ImageIO as JPEG bytes.
     */
    private static byte[] jpeg() throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 10, 0xff0000);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }

    /**
     * Like the market helper of the account tests, but it hands back whatever result code the
     * picker set instead of asserting RESULT_OK.
     */
    private void pickMarket(Activity from, int position) {
        IntentForResult pick = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(SelectMarketActivity.class.getName(), pick.intent.getComponent().getClassName());
        SelectMarketActivity market = open(SelectMarketActivity.class, pick.intent).get();
        RecyclerView list = market.findViewById(R.id.recycle_market);
        waitFor(() -> list.getChildCount() > position);
        list.getChildAt(position).performClick();
        shadowOf(from).receiveResult(pick.intent, shadowOf(market).getResultCode(), shadowOf(market).getResultIntent());
    }

    /** Turns the wheel with one drag of the finger, dy pixels. */
    private static void drag(View wheel, float dy) {
        // Down at y 200, a move to 200 + dy after 50 ms and up after 100 ms; with dy -60 the
        // finger ends at y 140.
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 200, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, 200 + dy, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 200 + dy, 0));
    }

    /**
     * Checks that the latest popup is still showing, then clicks the view with this id inside it.
     */
    private void popupClick(int id) {
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }
}

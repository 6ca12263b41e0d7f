package com.ralbevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import backend.ShopServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralbevex.bean.Merchant;
import com.ralbevex.hemaishop.SplashActivity;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.utils.UrlUtils;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared start for the job tests: the backend stand-in on a free port of 127.0.0.1, the app pointed
 * at it, and ways to wait for the app's background work and the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestBase {

    /** The seeded, approved merchant (stubs/backend/resources/backend/seed.json). */
    protected static final String PHONE = "13800000001";
    protected static final String PASSWORD = "123456";

    protected ShopServer server;
    protected Application app;

    @Before
    public void startBackend() {
        server = ShopServer.start(0);
        UrlUtils.HOST = "http://127.0.0.1:" + server.port();
        UrlUtils.update();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, while the network and disk threads work. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets delayed main-thread work (timers, splash delay) come due. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static String latestToast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Waits until the activity starts another screen of the app and returns that intent; system
     * screens on the way (the permission request) are passed over.
     */
    protected static Intent nextStarted(Activity activity) {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && next[0].getComponent() != null);
        return next[0];
    }

    protected static <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    protected static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Opens the screen with the backend down, so its first load fails, then brings the backend back. */
    protected <T extends Activity> T openOffline(Class<T> cls) {
        int port = server.port();
        server.stop();
        T activity = open(cls);
        waitFor(() -> "网络不给力".equals(latestToast()));
        server = ShopServer.start(port);
        return activity;
    }

    /** Opens the screen the activity started, checking it is the expected one. */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = nextStarted(from);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return open(cls, intent).get();
    }

    /** The holder of this row, after the main thread's work and a layout tall enough to hold it. */
    protected static RecyclerView.ViewHolder holder(RecyclerView rv, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        return rv.findViewHolderForAdapterPosition(position);
    }

    /**
     * Logs in as a stored account does at launch: the phone and password are stored, SplashActivity
     * logs in against the backend and opens the next screen, whose intent is returned.
     */
    protected Intent login(String phone, String password) {
        app.getSharedPreferences("merchant", Context.MODE_PRIVATE).edit()
                .putString("merchant-json", "{\"phone\":\"" + phone + "\",\"password\":\"" + password + "\"}")
                .commit();
        SplashActivity splash = open(SplashActivity.class);
        idleFor(2000);
        Intent next = nextStarted(splash);
        assertNotNull(MerchantManager.getInstance().loadMerchant().getPid());
        return next;
    }

    /** The approved seeded merchant, logged in (Room, preferences and IM as after a launch). */
    protected Merchant loginApproved() {
        login(PHONE, PASSWORD);
        return MerchantManager.getInstance().loadMerchant();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether the dialog shown last is showing and holds this text. */
    protected static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null;
    }

    /** Clicks the view with this text in the dialog shown last. */
    protected static void clickDialog(String button) {
        View view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button);
        assertNotNull(button, view);
        view.performClick();
    }

    /** The first text view under view (depth first) that shows this text, or null. */
    protected static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Calls a backend service directly (a form post of name, value pairs); returns the answer's data. */
    protected static JsonObject backend(String service, String... params) {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < params.length; i += 2) {
            form.add(params[i], params[i + 1]);
        }
        Request request = new Request.Builder().url(UrlUtils.API_PATH + service).post(form.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JsonParser().parse(response.body().string()).getAsJsonObject().getAsJsonObject("data");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}

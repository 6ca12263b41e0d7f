package com.ralbevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import backend.ShopServer;
import com.ralbevex.hemaishop.R;
import com.ralbevex.utils.UrlUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, with Robolectric as the host: the backend stand-in on
 * 127.0.0.1:18080, the app's own server-host setting pointed at it, MerchantApplication, then the
 * manifest's launcher activity. Prints the screen it lands on with its visible texts and writes
 * target/start.png. Run it with the README's start command; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShopServer server = ShopServer.start(Integer.getInteger("port", 18080));
        try {
            Context app = RuntimeEnvironment.getApplication();
            chooseServerHost(app, "http://127.0.0.1:" + server.port());
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            for (int hop = 0; hop < 5; hop++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                Thread.sleep(500);
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null || next.getComponent() == null) {
                    // nothing more, or a system screen such as the permission request
                    break;
                }
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            System.out.println("Landed on: " + activity.getClass().getName());
            printTexts(activity.getWindow().getDecorView());
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png.getPath());
        } finally {
            server.stop();
        }
    }

    /** What the server-host picker in LoginActivity and SettingActivity stores and applies. */
    private static void chooseServerHost(Context app, String host) {
        String[] hosts = app.getResources().getStringArray(R.array.server_host);
        app.getSharedPreferences("server-host", Context.MODE_PRIVATE).edit()
                .putInt("current-selected", Math.max(0, Arrays.asList(hosts).indexOf(host)))
                .putString("current-server-host", host).commit();
        UrlUtils.HOST = host;
        UrlUtils.update();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

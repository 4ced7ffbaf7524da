/*
 * Stand-in for the Android device (stubs/, not a real device): under Robolectric it does the
 * device's part. It points the app at the stub server as the app's server setting, creates the
 * manifest's content provider (Picasso's), starts the app from the manifest's launcher intent and
 * each activity that the app asks for, hands results back, runs the main looper while the app
 * waits for answers, and draws the screen into a PNG.
 */
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.sytaria.R;
import com.sytaria.STORAGE;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

public final class AppHost {
    private static StubServer server;

    private AppHost() {
    }

    /** The stub server of this JVM, started on a free port the first time. */
    public static StubServer server() throws IOException {
        if (server == null) {
            server = new StubServer(0);
        }
        return server;
    }

    /** The app's server setting: the real and the test server, the real one in use. */
    public static void pointAppAt(String real, String test) {
        STORAGE.url_server_real = real;
        STORAGE.url_server_test = test;
        STORAGE.setSite(real);
    }

    /** Starts the app as the launcher does. */
    public static Activity launch() {
        return launch(new Bundle());
    }

    /** Starts the app as a tap on a notification with these extras does. */
    public static Activity launch(Bundle extras) {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Context app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtras(extras));
    }

    /** Starts the activity that the app asked for first and that was not started yet; null if none. */
    public static Activity next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** Hands a finished activity's result to the activity that started it for a result. */
    public static void returnResult(Activity finished, Activity caller) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fills the login form as a user does and presses its button. */
    public static void submit(Activity login, boolean tick, String name, String password) {
        ((CheckBox) login.findViewById(R.id.checkBox)).setChecked(tick);
        ((EditText) login.findViewById(R.id.et_login)).setText(name);
        ((EditText) login.findViewById(R.id.et_pws)).setText(password);
        login.findViewById(R.id.btn_submit).performClick();
    }

    /** Runs the main looper until done holds, for at most 20 seconds; tells whether it holds. */
    public static boolean idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // the device's clock goes on too, so that delays and animations end
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Draws the activity's window into target/name.png. */
    public static File png(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The texts of the shown text views, hints of empty fields in brackets. */
    public static void texts(View view, List<String> into) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                into.add(text.getText().toString());
            } else if (text.getHint() != null) {
                into.add("[" + text.getHint() + "]");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }
}

/*
 * The app's start under Robolectric (stubs/, the device's part): starts the stub server, then the
 * app from its launcher intent, saves target/login.png and prints the texts shown. Given a login
 * and a password (-Dlogin=... -Dpassword=...), it types them into the app's login form, ticks its box, presses its button and
 * does the same for the screen that opens (target/home.png).
 *
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubhost.StartApp -Dlogin=alice -Dpassword=alice123
 */
package stubhost;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.sytaria.MainActivity;
import com.sytaria.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        StubServer stub = AppHost.server();
        System.out.println("stub server at " + stub.url());
        AppHost.pointAppAt(stub.url(), stub.url());
        Activity screen = AppHost.launch();
        Activity login = screen;
        AppHost.idleUntil(() -> login.findViewById(R.id.cardView).getVisibility() == View.VISIBLE);
        show(screen, "login");
        if (System.getProperty("login") != null) {
            AppHost.submit(screen, true, System.getProperty("login"), System.getProperty("password"));
            AppHost.idleUntil(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
            screen = AppHost.next();
            if (screen instanceof MainActivity) {
                ListView projects = screen.findViewById(R.id.container);
                AppHost.idleUntil(() -> projects.getChildCount() > 0);
            }
            show(screen != null ? screen : login, "home");
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        List<String> texts = new ArrayList<>();
        AppHost.texts(activity.getWindow().getDecorView(), texts);
        System.out.println(activity.getClass().getSimpleName() + " " + AppHost.png(activity, name) + "\n  " + String.join("\n  ", texts)
                + (ShadowToast.getLatestToast() != null ? "\ntoast: " + ShadowToast.getTextOfLatestToast() : ""));
    }
}

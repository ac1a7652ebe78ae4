package com.ixraria.brirelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brirelor.R;
import com.ixraria.brirelor.logic.service.BrireLorManager;
import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.logic.service.OfflineDataManager;
import com.ixraria.brirelor.ui.LoginActivity;
import com.ixraria.brirelor.ui.diary.edit.workout.BackgroundData;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.LocalServer;

/**
 * The host's part, which Android does for the app and Robolectric only partly: starts the local
 * server and points the app's api-url setting at it, gives every run a fresh process's statics,
 * launches activities and waits for replies posted to the paused main looper. Services are created
 * and bound by Robolectric itself (-Drobolectric.bindRealServices=true).
 */
public final class AppHost {

    public static final long TIMEOUT_MS = 15000;

    public final LocalServer server;

    private AppHost(LocalServer server) {
        this.server = server;
    }

    /** Starts a fresh local server on a free loopback port and points the app at it. */
    public static AppHost start() throws IOException {
        resetStatics();
        LocalServer server = LocalServer.start(0);
        context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("api-url", server.url()).commit();
        return new AppHost(server);
    }

    public void stop() {
        drain();
        server.stop();
        resetStatics();
    }

    /**
     * Lets replies still on their way land on this test's main looper (the sandbox, and the app's
     * request threads, live on into the next test): runs what is posted until nothing came for 300 ms.
     */
    private static void drain() {
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 5000;
        try {
            while (System.currentTimeMillis() - quietSince < 300 && System.currentTimeMillis() < deadline) {
                if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                    shadowOf(Looper.getMainLooper()).idle();
                    quietSince = System.currentTimeMillis();
                }
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Android starts each run in a new process; in one Robolectric sandbox statics live on. */
    static void resetStatics() {
        if (OfflineDataManager.instance != null) {
            OfflineDataManager.instance.onDestroy();
            OfflineDataManager.instance = null;
        }
        BrireLorService.instance = null;
        BrireLorService.preferences = null;
        BrireLorManager.latest = null;
        BackgroundData.data.clear();
        setStatic("com.ixraria.brirelor.ui.util.Utilities", "instance");
        setStatic("com.ixraria.brirelor.logic.service.MediaPlayerService", "instance");
    }

    private static void setStatic(String className, String field) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity the manifest names as MAIN/LAUNCHER, as a launcher would find it. */
    public static Class<? extends Activity> launcherActivity() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context().getPackageName());
        List<ResolveInfo> found = context().getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        return Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
    }

    public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controller.setup();
        return controller;
    }

    /**
     * Logs in through the launcher's login panel as a user would (the account must exist on the
     * server) and returns the intent the login screen started once the profile loaded.
     */
    public static Intent logIn(String username, String password) throws Exception {
        final LoginActivity login = launch(LoginActivity.class, new Intent()).get();
        login.findViewById(R.id.haveLoginText).performClick();
        ((EditText) login.findViewById(R.id.user_name)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.onLoginClicked(null);
        final Intent[] started = new Intent[1];
        waitUntil("the login to open the start page", () -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Runs what is due on the main looper and sleeps a little, until the condition holds. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Lets background replies arrive for a while, for a screen that has nothing to wait on. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The texts of the shown views, in layout order, one per line. */
    public static String visibleTexts(View view) {
        StringBuilder out = new StringBuilder();
        collectTexts(view, out);
        return out.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            } else if (hint != null && hint.length() > 0) {
                out.append('[').append(hint).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}

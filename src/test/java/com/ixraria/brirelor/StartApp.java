package com.ixraria.brirelor;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the local server, the api-url setting, then the manifest's launcher activity
 * as Android's launcher would start it; prints the visible screen's texts and saves a screenshot.
 * Left out of the default test run; run it with mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = AppHost.start();
        try {
            System.out.println("local server: " + host.server.url());
            Class<? extends Activity> launcher = AppHost.launcherActivity();
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(AppHost.context(), launcher);
            Activity activity = AppHost.launch(launcher, intent).get();
            AppHost.settle(2000);
            System.out.println("=== " + launcher.getName() + " ===");
            System.out.print(AppHost.visibleTexts(activity.getWindow().getDecorView()));
            File png = Screenshots.savePng(Screenshots.capture(activity, 480, 800), "start");
            System.out.println("screenshot: " + png);
        } finally {
            host.stop();
        }
    }
}

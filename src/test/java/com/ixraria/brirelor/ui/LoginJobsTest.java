package com.ixraria.brirelor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.brirelor.R;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.logic.service.BrireLorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.server.register("anna", "secret1", "anna@example.com");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** J1: log in with username and password; the start page opens after the profile loads. */
    @Test
    public void logInOpensStartPage() throws Exception {
        Intent next = AppHost.logIn("anna", "secret1");
        assertEquals(StartPageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("anna", BrireLorService.getPreferences(AppHost.context()).getString("username", null));
        StartPageActivity start = AppHost.launch(StartPageActivity.class, next).get();
        AppHost.settle(3000);
        System.out.print(AppHost.visibleTexts(start.getWindow().getDecorView()));
    }

    /** J1: a wrong password shows the server's error and stays on the login screen. */
    @Test
    public void wrongPasswordShowsServerError() throws Exception {
        final LoginActivity login = AppHost.launch(LoginActivity.class, new Intent()).get();
        login.findViewById(R.id.haveLoginText).performClick();
        ((EditText) login.findViewById(R.id.user_name)).setText("anna");
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        login.onLoginClicked(null);

        AppHost.waitUntil("an error toast", () -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("13:"));
        assertTrue(!login.isFinishing());
    }
}

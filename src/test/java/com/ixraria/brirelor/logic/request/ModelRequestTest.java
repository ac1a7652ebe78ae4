/*
 * Runs the app's request classes against the local server with a WireTap in between. setUp points
 * the "api-url" setting at the tap and opens the login screen so the request service binds. It
 * waits for BrireLorService.instance, then logs anna in so later requests carry a token. Each test
 * reads wire.last, the parameters of the latest request as sent. It sets wire.tamper to change
 * requests on their way to the server. The request's answer or its BrireLorException shows what
 * the server accepted.
 */
package com.ixraria.brirelor.logic.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.account.GetUserRequest;
import com.ixraria.brirelor.logic.request.account.LoginRequest;
import com.ixraria.brirelor.logic.request.account.UpdatePreferencesRequest;
import com.ixraria.brirelor.logic.request.diary.GetNotationRequest;
import com.ixraria.brirelor.logic.request.diary.GetWorkoutRequest;
import com.ixraria.brirelor.logic.request.diary.GetWorkoutRouteRequest;
import com.ixraria.brirelor.logic.request.diary.SaveNotationRequest;
import com.ixraria.brirelor.logic.request.diary.SaveWorkoutRequest;
import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.logic.service.OfflineDataManager;
import com.ixraria.brirelor.ui.LoginActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The wire rules every request rests on: parameters, signing, the ok/error
 * envelope, the route rewrite and cache keys, run through the app's request classes against the
 * local server, with a tap on the wire in between.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRequestTest {

    /**
     * Replaced in each setUp and stopped in tearDown, together with wire.
     */
    private AppHost host;
    /**
     * Forwards to the local server; stopped before host so no request is left going to a stopped
     * server.
     */
    private WireTap wire;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.server.register("anna", "Secret1", "anna@example.com");
        // The tap forwards to the real server's url.
        wire = new WireTap(host.server.url());
        // Written with commit, which stores synchronously, so the setting is in place before the
        // login screen opens.
        AppHost.context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("api-url", wire.url()).commit();
        // The login screen's manager binds the request service, as on a device.
        AppHost.launch(LoginActivity.class, new Intent());
        // Requests are only made once the service instance exists.
        AppHost.waitUntil("the request service", () -> BrireLorService.instance != null);
        // Stores the token that later requests send; it is also the request that wire.last still
        // holds when the first test starts.
        new LoginRequest(Model.of("username", "anna", "password", "Secret1")).loadDataFromNetwork();
    }

    @After
    public void tearDown() {
        wire.stop();
        host.stop();
    }

    @Test
    public void parametersAreSignedAndATamperedRequestIsRefused() throws Exception {
        // Logged out (login): its own parameters, apikey and the signature over the mixed-case
        // password; no token or culture.
        assertEquals(new HashSet<>(Arrays.asList("username", "password", "apikey", "sig")), wire.last.keySet());
        assertTrue(BrireLorService.getGlobal("token").length() > 0);

        new UpdatePreferencesRequest(Model.of("preferences", Arrays.asList(
                Model.of("key", "firstname", "value", "Anna"),
                Model.of("key", "newsletters", "value", false)))).loadDataFromNetwork();
        // Once logged in, the token travels as user_token and the culture as "en".
        assertEquals(BrireLorService.getGlobal("token"), wire.last.get("user_token"));
        assertEquals("en", wire.last.get("culture"));
        // The preferences list goes as JSON text, and the false value stays a JSON boolean rather
        // than a string.
        assertEquals(false, new JSONArray(wire.last.get("preferences")).getJSONObject(1).get("value"));
        Model user = new GetUserRequest(null, null).loadDataFromNetwork().getModel("user");
        assertEquals("Anna", user.getString("firstname"));
        // The default passed is true, so reading false shows the server stored the sent value.
        assertFalse(user.getModel("preferences").getBoolean("newsletters", true));

        // Image uploads go unsigned, and the switch itself is not sent.
        OfflineDataManager.getOrCreateInstance((Application) AppHost.context());
        new SaveNotationRequest(Model.of("notation_type", "image", "date", "2024-05-01", "description", "view",
                "add_images", Arrays.asList(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))).loadDataFromNetwork();
        // The image save carries no sig, and its "_unsigned_" switch never reaches the wire.
        assertFalse(wire.last.containsKey("sig"));
        assertFalse(wire.last.containsKey("_unsigned_"));
        // The 4 by 4 bitmap goes inside the "images" JSON array with image_type "jpg".
        assertEquals("jpg", new JSONArray(wire.last.get("images")).getJSONObject(0).getString("image_type"));

        // A value changed on the way no longer matches the signature: refused, nothing stored.
        wire.tamper = s -> s.replace("Bea", "Bee");
        try {
            new UpdatePreferencesRequest(Model.of("preferences",
                    Arrays.asList(Model.of("key", "firstname", "value", "Bea")))).loadDataFromNetwork();
            fail("tampered request accepted");
        } catch (BrireLorException e) {
            // Errors surface as BrireLorException with the message "code:text", here code 2.
            assertEquals("2:Invalid signature", e.getMessage());
        }
        // The identity operator is restored so the check below reaches the server unchanged.
        wire.tamper = s -> s;
        // firstname is still "Anna", so the refused update stored nothing.
        assertEquals("Anna", new GetUserRequest(null, null).loadDataFromNetwork().getModel("user").getString("firstname"));
    }

    @Test
    public void envelopeGivesResultOrCodedErrorAndRoutesBecomeCoordinates() throws Exception {
        // Taken before sending, so the result's "sent" time must be at or after it and "received"
        // must not come before "sent".
        long before = System.currentTimeMillis();
        Model saved = new SaveWorkoutRequest(Model.of("type", "cardio", "activity_id", "1", "date", "2024-05-01",
                "duration", 1800, "route_points", Arrays.asList(Model.of("lat", 59.5, "long", 18.25),
                        Model.of("lat", "n/a", "long", 18.5)))).loadDataFromNetwork();
        assertTrue(saved.getLong("sent") >= before && saved.getLong("received") >= saved.getLong("sent"));
        assertEquals("workout", saved.getString("notation_type"));

        Model route = new GetWorkoutRouteRequest(saved.getString("id")).loadDataFromNetwork();
        // Both points come back as one flat array of pairs: the first as sent (59.5, 18.25), the
        // second, whose lat was "n/a", as 2000, 2000.
        assertArrayEquals(new double[]{59.5, 18.25, 2000, 2000}, (double[]) route.get("data_gps"), 0);

        try {
            new GetWorkoutRequest("999").loadDataFromNetwork();
            fail("unknown workout loaded");
        } catch (BrireLorException e) {
            // An unknown workout id gives code 5 with the server's text.
            assertEquals("5:Incorrect workout_id param", e.getMessage());
        }
    }

    @Test
    public void requestsLeaveCredentialsOutOfTheLog() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush is on, so everything printed is in log by the time it is read.
        System.setOut(new PrintStream(log, true));
        String loginSig;
        try {
            new LoginRequest(Model.of("username", "anna", "password", "Secret1")).loadDataFromNetwork();
            loginSig = wire.last.get("sig");
            new GetUserRequest(null, null).loadDataFromNetwork();
        } finally {
            // Restored in finally so a failing request does not leave System.out captured for
            // later tests.
            System.setOut(out);
        }
        String written = log.toString();
        // The path shows that the requests did log, so the checks below are not passing on an
        // empty log.
        assertTrue(written.contains("/user/get"));
        // wire.last now holds the user request, so the login's signature was saved earlier in
        // loginSig; the password, token, apikey and both signatures must all be absent.
        for (String secret : Arrays.asList("Secret1", BrireLorService.getGlobal("token"), wire.last.get("apikey"),
                loginSig, wire.last.get("sig"))) {
            assertFalse(secret, written.contains(secret));
        }
    }

    @Test
    public void cacheKeysNameUserKindPathAndParameters() {
        // Each key is the user, an optional request name, the path with "/" as "_", then parameter
        // names and values. For example "/diary/getWeightNotation" with weight_id 7 gives
        // "..._diary_getWeightNotation_weight_id_7". The name part is empty here and in the user
        // request.
        assertEquals("anna___v2_workout_42", new GetWorkoutRequest("42").getKey());
        assertEquals("anna_GetNotationRequest__diary_getWeightNotation_weight_id_7",
                new GetNotationRequest("weight", "7").getKey());
        assertEquals("anna___user_get_user_id_5", new GetUserRequest(null, "5").getKey());
    }
}

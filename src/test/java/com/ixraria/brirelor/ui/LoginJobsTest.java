/*
 * Exercises the login screen's flows through Robolectric against a local test server with one
 * registered account. Each test starts on a fresh login screen, switches panels by tapping visible
 * texts and letting the fades finish, types into fields, then waits for toasts, alert messages or
 * the next started activity. Facebook is never contacted: a helper installs a new session and
 * calls the screen's private Facebook-user handlers by reflection with a locally built user.
 * Server failures show up as a code and text that the tests match word for word, while the app's
 * own checks show string resources.
 */
package com.ixraria.brirelor.ui;

import static com.ixraria.brirelor.ui.JobViews.animate;
import static com.ixraria.brirelor.ui.JobViews.next;
import static com.ixraria.brirelor.ui.JobViews.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brirelor.R;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.logic.service.BrireLorService;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.AccountSeed;

/** Log in, Facebook log-in and sign-up, e-mail sign-up, username check, new password, log out. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private AppHost host;
    /**
     * Created in setUp for each test; the helpers below read their views from it.
     */
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.server.register("anna", "secret1", "anna@example.com");
        // Launched after the account exists, with an empty intent; the tests begin by tapping from
        // the createUI panel.
        login = AppHost.launch(LoginActivity.class, new Intent()).get();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private View panel(int id) {
        // Used to limit tap() to one panel, since panels share labels such as "Create account".
        return login.findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private void waitToast(String text) throws Exception {
        // Polls because toasts come from background replies; an earlier toast with the same text
        // that is still the newest also satisfies the wait.
        AppHost.waitUntil("toast " + text, () -> ShadowToast.getLatestToast() != null
                && text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private String alertMessage() {
        // Needs an alert to have been shown earlier in the test.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static GraphUser facebookUser(String id, String first, String last, String email) {
        // Builds the Graph user object locally; no Facebook request is made.
        GraphUser user = GraphObject.Factory.create(GraphUser.class);
        user.setId(id);
        user.setFirstName(first);
        user.setLastName(last);
        // A null e-mail leaves the property unset, as when Facebook gives no address.
        if (email != null) {
            user.setProperty("email", email);
        }
        return user;
    }

    /** What the session callback does with the Facebook user once Facebook's sign-in is done. */
    private void facebookAnswers(String method, GraphUser user) throws Exception {
        // A fresh active session lets the test see whether the handler closes it.
        Session.setActiveSession(new Session(login));
        // The handlers are private, so they are looked up by name and called by reflection with
        // the built user.
        Method m = LoginActivity.class.getDeclaredMethod(method, GraphUser.class);
        m.setAccessible(true);
        m.invoke(login, user);
    }

    /** Log in with username and password; the start page opens after the profile loads. */
    @Test
    public void logInOpensStartPage() throws Exception {
        // Returns the intent the login screen started, which is checked here before the start page
        // is launched from it.
        Intent next = AppHost.logIn("anna", "secret1");
        assertEquals(StartPageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("anna", BrireLorService.getPreferences(AppHost.context()).getString("username", null));
        StartPageActivity start = AppHost.launch(StartPageActivity.class, next).get();
        final TextView welcome = (TextView) start.findViewById(R.id.welcomeText);
        // no first name given at sign-up: the drawer greets with the username
        AppHost.waitUntil("the drawer's welcome", () -> welcome.getText().toString().equals("Welcome anna"));
    }

    /** A wrong password or an empty field shows the server's error and stays on the login screen. */
    @Test
    public void loginErrorsShowServerText() throws Exception {
        // The login fields sit on a second panel; the fade must finish before withText counts them
        // as shown.
        tap(panel(R.id.createUI), "I already have an account");
        animate();
        type(R.id.user_name, "anna");
        type(R.id.password, "wrong");
        tap(panel(R.id.loginUI), "Log in");
        // Waits for any toast, then matches the server's code and text exactly.
        AppHost.waitUntil("an error toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("13:Wrong username or password", ShadowToast.getTextOfLatestToast());

        // An empty name is expected to be refused with the server's text, so the app sends it
        // rather than stopping it first.
        type(R.id.user_name, "");
        type(R.id.password, "secret1");
        tap(panel(R.id.loginUI), "Log in");
        waitToast("4:Incorrect username param");
        // Neither failure may have started another screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** Done on the password field of the shown login panel logs in. */
    @Test
    public void doneKeyOnPasswordLogsIn() throws Exception {
        tap(panel(R.id.createUI), "I already have an account");
        animate();
        type(R.id.user_name, "anna");
        EditText password = (EditText) login.findViewById(R.id.password);
        password.setText("secret1");
        // Sends the done action straight to the field, as the keyboard would.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        next(login, StartPageActivity.class);
    }

    /** Log in with an existing Facebook account (from the Facebook user on). */
    @Test
    public void facebookLogIn() throws Exception {
        // Creates a Facebook-linked account with an empty password directly on the server, without
        // going through the app.
        AccountSeed.anonymous(host.server).call("/user/register", "username", "fbanna", "password", "",
                "facebook_id", "1001", "email", "fb@example.com");
        tap(panel(R.id.createUI), "I already have an account");
        animate();
        // The built user's Facebook id matches the one registered above, so the server finds the
        // account.
        facebookAnswers("loginWithFacebook", facebookUser("1001", "Anna", "Berg", "fb@example.com"));
        next(login, StartPageActivity.class);
        assertEquals("fbanna", BrireLorService.getPreferences(login).getString("username", null));

        // An unknown Facebook id; the app shows its own string for it.
        facebookAnswers("loginWithFacebook", facebookUser("999", "No", "Body", null));
        waitToast(login.getString(R.string.No_user_with_that_Facebook_login));
        // The session installed by facebookAnswers must be closed after the failure.
        assertTrue(Session.getActiveSession().isClosed());

        // without a network the login says so (the failure has no server cause)
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The same known user as the first attempt, so only the missing network makes it fail.
        facebookAnswers("loginWithFacebook", facebookUser("1001", "Anna", "Berg", "fb@example.com"));
        waitToast("Network is not available");
        assertTrue(Session.getActiveSession().isClosed());
    }

    /** Sign up with Facebook: the suggested name, the e-mail Facebook did not give, then logged in. */
    @Test
    public void facebookSignUp() throws Exception {
        // The name field is filled from first and last name joined by an underscore.
        facebookAnswers("openFacebookRegisterUI", facebookUser("2002", "Dora", "Lind", null));
        final EditText name = (EditText) login.findViewById(R.id.userNameTextForFacebook);
        // The suggestion arrives asynchronously, so the field is polled.
        AppHost.waitUntil("the suggested name", () -> name.getText().toString().equals("Dora_Lind"));
        animate();
        // Once the fade ends, the username form must be the panel shown.
        assertEquals(View.VISIBLE, panel(R.id.enterUserNameUI).getVisibility());
        type(R.id.emailTextForFacebook, "dora@example.com");
        tap(panel(R.id.enterUserNameUI), "Create account");
        next(login, StartPageActivity.class);
        // Logging in by the Facebook id on the server shows the account was created under the
        // suggested name.
        assertEquals("Dora_Lind", AccountSeed.anonymous(host.server)
                .call("/auth/loginWithFacebook", "facebook_id", "2002").getString("username"));
    }

    /** The sign-up errors: empty e-mail, taken name, invalid and registered e-mail (with the password link). */
    @Test
    public void facebookSignUpErrors() throws Exception {
        // With an empty first name the suggestion comes from the last name alone; that name is
        // taken, so the field shows it with a 1 appended.
        facebookAnswers("openFacebookRegisterUI", facebookUser("3003", "", "anna", null));
        final EditText name = (EditText) login.findViewById(R.id.userNameTextForFacebook);
        AppHost.waitUntil("the suggested name", () -> name.getText().toString().equals("anna1"));
        animate();
        View form = panel(R.id.enterUserNameUI);
        // No e-mail typed yet, so the app's empty-address message comes first.
        tap(form, "Create account");
        waitToast(login.getString(R.string.Please_enter_a_valid_email_address));

        // Back to the taken name, so the next error is the name clash.
        name.setText("anna");
        type(R.id.emailTextForFacebook, "x@example.com");
        tap(form, "Create account");
        waitToast(login.getString(R.string.Username_is_in_use));
        // The clash also fills the suggestion label.
        assertEquals("Suggested username: anna1",
                ((TextView) login.findViewById(R.id.suggestUsernameFacebook)).getText().toString());

        // A free name, so the remaining errors concern only the e-mail.
        name.setText("anna1");
        type(R.id.emailTextForFacebook, "not-an-address");
        tap(form, "Create account");
        waitToast(login.getString(R.string.Invalid_email));

        // The registered account's address: valid in form but already in use.
        type(R.id.emailTextForFacebook, "anna@example.com");
        tap(form, "Create account");
        waitToast(login.getString(R.string.Email_already_registered_try_to_enter_another_email_address));
        // The forgot-password link carries the typed address into the reset dialog.
        login.findViewById(R.id.forgotPasswordFacebook).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("anna@example.com", ((EditText) dialog.findViewById(R.id.emailTextView)).getText().toString());
        // None of the failed attempts may have opened the start page.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** Register with e-mail; the start page opens and the account logs in. */
    @Test
    public void registerWithEmail() throws Exception {
        // Opens the e-mail sign-up panel, which the fade then reveals.
        login.findViewById(R.id.createFromEmailBtn).performClick();
        animate();
        type(R.id.userNameText, "carl");
        type(R.id.emailText, "carl@example.com");
        type(R.id.passwordTextView, "pw123");
        type(R.id.retypePasswordText, "pw123");
        tap(panel(R.id.createNewFromEmail), "Create account");
        next(login, StartPageActivity.class);
        assertEquals("carl", BrireLorService.getPreferences(login).getString("username", null));
        // Checks on the server side that the new credentials log in.
        AccountSeed.as(host.server, "carl", "pw123");
    }

    /** Retyped password differs (checked by the app); name taken (the server's text). */
    @Test
    public void registerErrors() throws Exception {
        login.findViewById(R.id.createFromEmailBtn).performClick();
        animate();
        type(R.id.userNameText, "anna");
        type(R.id.emailText, "other@example.com");
        type(R.id.passwordTextView, "pw123");
        type(R.id.retypePasswordText, "pw124");
        tap(panel(R.id.createNewFromEmail), "Create account");
        // Read straight after the tap with no wait, so the mismatch alert is shown before any
        // request is made.
        assertEquals("Passwords does not match!", alertMessage());

        type(R.id.retypePasswordText, "pw123");
        tap(panel(R.id.createNewFromEmail), "Create account");
        // The mismatch alert stays the latest until the server's reply replaces it, so the wait
        // keys on the error code prefix.
        AppHost.waitUntil("the failure alert", () -> alertMessage().startsWith("10:"));
        assertEquals("10:Username is already taken", alertMessage());
    }

    /** Leaving the username field checks the name; a taken one shows the server's suggestion. */
    @Test
    public void usernameCheckSuggests() throws Exception {
        login.findViewById(R.id.createFromEmailBtn).performClick();
        animate();
        EditText name = (EditText) login.findViewById(R.id.userNameText);
        name.requestFocus();
        name.setText("anna");
        // Moving focus off the name field is what starts the availability check.
        login.findViewById(R.id.emailText).requestFocus();
        waitToast(login.getString(R.string.Username_is_in_use));
        TextView suggestion = (TextView) login.findViewById(R.id.suggestUsername);
        assertEquals(View.VISIBLE, suggestion.getVisibility());
        // The server's suggestion for a taken name: the name with a 1 appended.
        assertEquals("Suggested username: anna1", suggestion.getText().toString());

        // Counts the toasts so far; checking a free name must add none.
        int toasts = ShadowToast.shownToastCount();
        name.requestFocus();
        name.setText("bertil");
        login.findViewById(R.id.emailText).requestFocus();
        // There is nothing to wait for, so a fixed wait gives the check time to answer.
        AppHost.settle(1000);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** Request a new password; an invalid address is refused by the app, an unknown one by the server. */
    @Test
    public void requestNewPassword() throws Exception {
        tap(panel(R.id.createUI), "I already have an account");
        animate();
        // Each case holds a typed address and the toast expected; the first is refused by the
        // app's format check, the second by the server, and the third succeeds.
        String[][] cases = {{"anna@", login.getString(R.string.challenges_invalid_email)},
                {"nobody@example.com", "16:No user found with this email"},
                {"anna@example.com", login.getString(R.string.A_mail_will_be_sent_to_your_address_shortly)}};
        for (String[] c : cases) {
            login.findViewById(R.id.forgotPassword).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.emailTextView)).setText(c[0]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Each case expects a different text, so one case's toast cannot satisfy the next
            // wait.
            waitToast(c[1]);
        }
    }

    /** Log out from the drawer back to the login screen, which then stays. */
    @Test
    public void logOut() throws Exception {
        StartPageActivity start = AppHost.launch(StartPageActivity.class, AppHost.logIn("anna", "secret1")).get();
        JobViews.drawer(start, R.string.Logout);
        // Logout must start the login screen and finish the start page.
        Intent back = next(start, LoginActivity.class);
        assertTrue(start.isFinishing());
        SharedPreferences api = BrireLorService.getPreferences(start);
        // The stored token is cleared, so nothing is left to log in with automatically.
        assertNull(api.getString("token", null));
        LoginActivity again = AppHost.launch(LoginActivity.class, back).get();
        // Gives the relaunched screen time to forward on its own; none may happen, and the create
        // panel stays shown.
        AppHost.settle(500);
        assertEquals(View.VISIBLE, again.findViewById(R.id.createUI).getVisibility());
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}

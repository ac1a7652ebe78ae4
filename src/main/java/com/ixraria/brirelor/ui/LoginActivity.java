/*
 * Runs the sign-in screen, fading between four panels through showLayout: a start panel, a
 * username and password login panel, an email registration panel, and a username panel used after
 * Facebook login. Facebook session changes arrive through callback and uiHelper, which needs every
 * lifecycle call passed on to it. The Graph user is then either logged in or, from the start
 * panel, tried as a login before falling back to registration. Password login, email registration
 * and Facebook registration all run as requests on BrireLorManager. On success the profile is
 * loaded and StartPageActivity is started with the notification extras captured in onCreate.
 */
package com.ixraria.brirelor.ui;

import android.animation.Animator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.ixraria.brirelor.VersionHelp;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.ixraria.brirelor.logic.request.account.GetProfileRequest;
import com.ixraria.brirelor.logic.request.account.LoginRequest;
import com.ixraria.brirelor.logic.request.account.LoginWithFacebookRequest;
import com.ixraria.brirelor.logic.request.account.RegisterRequest;
import com.ixraria.brirelor.logic.request.account.RequestNewPasswordRequest;
import com.ixraria.brirelor.logic.request.account.SuggestedUserNameRequest;
import com.ixraria.brirelor.logic.service.MediaPlayerService;
import com.ixraria.brirelor.logic.service.BrireLorManager;
import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.brirelor.ui.util.Utilities;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.brirelor.R;

import io.fabric.sdk.android.Fabric;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import roboguice.inject.InjectView;

public class LoginActivity extends BrireLorActivity
{
  private static final String TAG = "LoginActivity";

  @InjectView(R.id.createUI)
  View createUI;
  @InjectView(R.id.loginUI)
  View loginUI;


  @InjectView(R.id.user_name)
  EditText usernameView;
  @InjectView(R.id.password)
  EditText passwordView;

  @InjectView(R.id.emailText)
  EditText emailView;

  @InjectView(R.id.passwordTextView)
  EditText newPasswordView;

  @InjectView(R.id.retypePasswordText)
  EditText retypePasswordView;


  @InjectView(R.id.athletes)
  View athletes;

  @InjectView(R.id.userNameText)
  EditText userNameText;
  /**
   * Created in onCreate, started in onStart before any login check or request, and told to stop in
   * onStop.
   */
  private BrireLorManager brireLorManager;

  @InjectView(R.id.updatingLanguage)
  View updateLanguage;

  /**
   * Receives every lifecycle call of this activity after the matching super call, so the Facebook
   * session can open, resume and finish its login result.
   */
  private UiLifecycleHelper uiHelper;

  /**
   * Forwards Facebook session state changes to onSessionStateChange.
   */
  private Session.StatusCallback callback = new Session.StatusCallback()
  {
    @Override
    public void call(Session session, SessionState state, Exception exception)
    {
      onSessionStateChange(session, state, exception);
    }
  };
  @InjectView(R.id.haveLoginText)
  View haveLoginText;
  @InjectView(R.id.createFromEmailBtn)
  View createFromEmailBtn;
  @InjectView(R.id.createNewFromEmail)
  View createNewFromEmail;
  @InjectView(R.id.enterUserNameUI)
  View enterUserNameUI;
  @InjectView(R.id.forgotPassword)
  View forgotPassword;
  /**
   * Filled only when the launching intent has from_notification set. launchDiaryActivity passes
   * all three on, so they are false or null otherwise.
   */
  private boolean fromNotifications;
  private Serializable path;
  private String task;

  @InjectView(R.id.userNameTextForFacebook)
  EditText userNameTextForFacebook;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    if (VersionHelp.isDebug(this)) {
      printHashKey();
    }
    // The helper is built from the callback field before super.onCreate, so the session callback
    // is in place before any state is restored.
    uiHelper = new UiLifecycleHelper(this.getActivity(), callback);
    uiHelper.onCreate(savedInstanceState);

    super.onCreate(savedInstanceState);
    Fabric.with(this, new Crashlytics());


    brireLorManager = new BrireLorManager(getApplication());

    // The injected views become usable once the layout is set, which the listeners below depend
    // on.
    setContentView(R.layout.login_activity);

    haveLoginText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onShowLoginBtnClicked(view);
      }
    });
    createFromEmailBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onShowCreateFromEmailClicked(view);
      }
    });

    userNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean focus) {
        //focus == false means ppl should have an idea if their entry is correct.
        if (!focus && createNewFromEmail.getVisibility() == View.VISIBLE) {

          final String username = userNameText.getText().toString();
          checkUsername(username, new UsernameResponse() {
            @Override
            public void onUsernameResponse(String usernameFromServer, boolean nameWasAvailable) {
              // checkUsername reports false both for a taken name and for a failed request; on
              // failure the suggestion text ends with an empty name.
              if (!nameWasAvailable) {
                TextView suggestedUsername = (TextView) findViewById(R.id.suggestUsername);
                suggestedUsername.setVisibility(View.VISIBLE);

                suggestedUsername.setText(getString(R.string.Suggested_username_) + usernameFromServer);
                Toast.makeText(LoginActivity.this, getString(R.string.Username_is_in_use), Toast.LENGTH_LONG).show();
              }

            }
          });

        }
      }
    });

    //Hide the action bar.
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.hide();
    }

    Intent intent = getIntent();
    // A notification launch keeps its path and task for later, while a stopmedia launch sends the
    // stop action to MediaPlayerService and finishes. showLayout(createUI) still runs in both
    // cases.
    if (intent.getBooleanExtra("from_notification", false)) {
      fromNotifications = true;
      path = intent.getStringExtra("path");
      task = intent.getStringExtra("task");
    }
    else if (intent.getBooleanExtra("stopmedia", false))
    {
      Intent i = new Intent(this, MediaPlayerService.class);
      i.setAction("action_stop");
      startService(i);
      finish();

    }

    showLayout(createUI);

  }

  /**
   * Clears cached and offline data when the "starting" flag is already true from an earlier start,
   * and otherwise sets that flag. This method never sets the flag back to false.
   */
  private void clearCacheIfNecessary()
  {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    boolean app_started_before = sharedPreferences.getBoolean("starting", false);
    if (app_started_before) {
      Crashlytics.log("Didn't start last time (or crashed), clearing cache!");
      getBrireLorManager().removeAllDataFromCache();
      getBrireLorManager().clearOffline();
    }
    else {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putBoolean("starting", true);
      editor.apply();
    }
  }


  /**
   * Only opened sessions are acted on. The visible panel picks the route: the start panel leads to
   * openFacebookRegisterUI and the login panel to loginWithFacebook. If neither panel is visible,
   * the fetched user is not used.
   */
  private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
    if (state.isOpened()) {
      Request.newMeRequest(session, new Request.GraphUserCallback() {
        @Override
        public void onCompleted(final GraphUser user, Response response) {
          // A failed profile request gives no user: its error is shown and the session closed, as
          // a failed Facebook login does.
          if (user == null) {
            Toast.makeText(getActivity(), response.getError().getErrorMessage(), Toast.LENGTH_SHORT).show();
            session.closeAndClearTokenInformation();
            return;
          }
          if (createUI.getVisibility() == View.VISIBLE) {
            openFacebookRegisterUI(user);
          }
          if(loginUI.getVisibility() ==View.VISIBLE){
            loginWithFacebook(user);
          }
        }
      }).executeAsync();
    }
  }

  private void loginWithFacebook(final GraphUser user) {
    // The Facebook id alone identifies the account. On success the user's preferences are loaded
    // before the profile screen opens. On failure the session is closed so the user can start the
    // Facebook login again.
    getBrireLorManager().execute(new LoginWithFacebookRequest(user.getId()), new ModelListener() {
      @Override
      public void onRequestSuccess(Model result) {
        Utilities.loadPreferences(getBrireLorManager(), result.getString("user_id"), getActivity());
        openDiaryActivity();
      }

      @Override
      public void onRequestFailure(SpiceException spiceException) {

        // The server error text is matched literally to pick a localized message. A failure
        // without a cause, such as no network, gives the exception's own message.
        String message = spiceException.getCause() != null ? spiceException.getCause().getMessage() : spiceException.getMessage();
        if (message.contains("No user found with this")) {
          Toast.makeText(getActivity(), getString(R.string.No_user_with_that_Facebook_login), Toast.LENGTH_SHORT).show();
        } else {
          Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
        Session.getActiveSession().closeAndClearTokenInformation();
      }
    });
  }

  /**
   * Tries the Facebook id as a login first, so an account that already exists goes straight
   * through. Any failure, not only an unknown user, opens the username panel with a suggested
   * name.
   */
  private void openFacebookRegisterUI(final GraphUser user)
  {
    getBrireLorManager().execute(new LoginWithFacebookRequest(user.getId()), new ModelListener() {
      @Override
      public void onRequestSuccess(Model result) {
        Utilities.loadPreferences(getBrireLorManager(), result.getString("user_id"), getActivity());
        openDiaryActivity();
      }

      @Override
      public void onRequestFailure(SpiceException spiceException) {

        facebookUser = user;
        // The suggestion joins the first and last names with an underscore when both are
        // non-empty. For example, first name Ann and last name Lee give "Ann_Lee", and only a last
        // name Lee gives "Lee".
        String suggestedUsername = "";
        if (!"".equals(user.getFirstName())) {
          suggestedUsername =  user.getFirstName();
        }
        if (!"".equals(user.getLastName())) {
          if(!"".equals(suggestedUsername)){
            suggestedUsername += "_";
          }
          suggestedUsername +=  user.getLastName();
        }
        showLayout(enterUserNameUI);
        //maybe we didn't recieve an email address fromm facebook.
        Object property = facebookUser.getProperty("email");
        if (property == null) {
          enterUserNameUI.findViewById(R.id.emailTextForFacebook).setVisibility(View.VISIBLE);
        } else {
          enterUserNameUI.findViewById(R.id.emailTextForFacebook).setVisibility(View.GONE);

        }
        // Whatever the server returns is filled in, whether it is the same name, an altered free
        // name, or an empty string after a failed request.
        checkUsername(suggestedUsername, new UsernameResponse() {
          @Override
          public void onUsernameResponse(String usernameFromServer, boolean nameWasAvailable) {
            userNameTextForFacebook.setText(usernameFromServer);

          }
        });
      }
    });
  }


  /**
   * Set by openFacebookRegisterUI when the Facebook login fails. The Facebook register button
   * relies on it being set by then.
   */
  private GraphUser facebookUser;

  public void onCreateNewDiaryFromFacebookClicked(View view) {
    final String username = userNameTextForFacebook.getText().toString();
    View emailText = enterUserNameUI.findViewById(R.id.emailTextForFacebook);
    // A typed email is only checked for being non-empty, then written into the Graph user so
    // RegisterRequest sends it.
    if (emailText.getVisibility() == View.VISIBLE) {
      String emailTextString = ((TextView) emailText).getText().toString();
      if ("".equals(emailTextString)) {
        Toast.makeText(this, getString(R.string.Please_enter_a_valid_email_address), Toast.LENGTH_SHORT).show();
        return;
      } else {
        facebookUser.setProperty("email", emailTextString);
      }
    }

    // Availability is checked again on submit. A free name registers the Facebook user and then
    // logs in with the same id, and a taken name shows the server's suggestion.
    checkUsername(username, new UsernameResponse() {
      @Override
      public void onUsernameResponse(String usernameFromServer, boolean nameWasAvailable) {
        if (nameWasAvailable) {
          getBrireLorManager().execute(new RegisterRequest(facebookUser, brireLorManager.getLanguage(), username), new ModelListener() {
            @Override
            public void onRequestSuccess(Model result) {
              loginWithFacebook(facebookUser);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
              spiceException.printStackTrace();
              String message = spiceException.getCause() != null ? spiceException.getCause().getMessage() : spiceException.getMessage();
              // Server messages are matched by literal fragments. An already registered email also
              // reveals a forgot-password link prefilled with that email.
              if (message.contains("email adress is allready registered")) {
                message = getString(R.string.Email_already_registered_try_to_enter_another_email_address);
                enterUserNameUI.findViewById(R.id.forgotPasswordFacebook).setVisibility(View.VISIBLE);
                enterUserNameUI.findViewById(R.id.forgotPasswordFacebook).setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    openEnterEmailDialog(facebookUser.getProperty("email").toString());
                  }
                });
              } else if (message.contains("nvalid email")) {
                message = getString(R.string.Invalid_email);
              }
              Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
            }
          });
        } else {
          TextView suggestedUsername = (TextView) findViewById(R.id.suggestUsernameFacebook);
          suggestedUsername.setVisibility(View.VISIBLE);

          suggestedUsername.setText(getString(R.string.Suggested_username_) + usernameFromServer);
          Toast.makeText(LoginActivity.this, getString(R.string.Username_is_in_use), Toast.LENGTH_LONG).show();
        }

      }
    });
  }

  /**
   * Callback for checkUsername: it gets the server's name and whether it matched the name that was
   * asked for.
   */
  private abstract class UsernameResponse  {
    public abstract void onUsernameResponse(String suggestedUsername, boolean nameWasAvailable);
  }


  /**
   * A name counts as available only when the server returns it unchanged. For example, asking for
   * "anna" and getting "anna2" reports ("anna2", false). A failed request reports ("", false), so
   * callers treat it as a taken name.
   */
  private void checkUsername(final String username, final UsernameResponse usernameResponse) {
    getBrireLorManager().execute(new SuggestedUserNameRequest(username), new ModelListener() {
        @Override
      public void onRequestSuccess(Model result) {
                String usernameFromServer = result.getString("username");
                if (!username.equals(usernameFromServer)) {
                  usernameResponse.onUsernameResponse(usernameFromServer,false);
                }
                else{
                  usernameResponse.onUsernameResponse(usernameFromServer,true);
                }
      }

        @Override
      public void onRequestFailure(SpiceException spiceException) {
        spiceException.printStackTrace();
                usernameResponse.onUsernameResponse("",false);
              }
            });
  }


  /**
   * In debug builds this logs, in Base64, the SHA-1 digest of each certificate signing
   * "com.brirelor". This is the key-hash form Facebook login uses. Lookup errors are ignored
   * silently.
   */
  private void printHashKey() {
    // Logs the hash of each signing certificate
    try {
      PackageInfo info = getPackageManager().getPackageInfo(
               "com.brirelor",
              PackageManager.GET_SIGNATURES);
      for (Signature signature : info.signatures) {
        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(signature.toByteArray());
        Log.d("xxx KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
      }
    } catch (PackageManager.NameNotFoundException e) {

    } catch (NoSuchAlgorithmException e) {

    }
  }


  @Override
  protected void onResume() {
    super.onResume();
    uiHelper.onResume();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The Facebook login result returns to this activity, and uiHelper must receive it for the
    // session to open and reach onSessionStateChange.
    uiHelper.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onPause() {
    super.onPause();
    uiHelper.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    uiHelper.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    uiHelper.onSaveInstanceState(outState);

  }

  @Override
  protected void onStart() {
    if (VersionHelp.isDebug(this)) {
      athletes.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
        }
      });
    }

    passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
      {
        // Done or Next on the password field triggers a login while loginUI is visible.
        if (loginUI.getVisibility() == View.VISIBLE) {
          if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_NEXT) {
            onLoginClicked(null);
            return true;
          }
        }

        return false;
      }
    });
    // The manager must be started before isLoggedIn and any request run through it.
    brireLorManager.start(this);

    if (brireLorManager.isLoggedIn()) {
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
      boolean languageChanged = sharedPreferences.getBoolean("language_changed", false);
      // After a language change the flag is cleared at once and the profile is fetched again
      // behind a progress screen. Without a change, a logged-in user goes straight to
      // StartPageActivity.
      if (languageChanged) {
        updateLanguage.setVisibility(View.VISIBLE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("language_changed", false);
        editor.apply();
        openDiaryActivity();
      }
      else {
        launchDiaryActivity();
      }
    }
    else {
      // A user who is not logged in gets the stored "culture" as the language for registration,
      // with "en" when none is stored.
      SharedPreferences preferences = BrireLorService.getPreferences(this);
      String culture = preferences.getString("culture", "en");
      brireLorManager.setLanguage(culture);
    }

    View.OnClickListener sendEmailClick = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openEnterEmailDialog("");
      }
    };
    forgotPassword.setOnClickListener(sendEmailClick);

    super.onStart();
    //if we din't start last time, clear cache! (the base manager runs from super.onStart)
    clearCacheIfNecessary();
  }

  /**
   * Opens a dialog that asks for an email and requests a new password. A non-empty defaultValue is
   * filled in, and an empty one leaves the field blank.
   */
  private void openEnterEmailDialog(String defaultValue) {
    View view = getActivity().getLayoutInflater().inflate(R.layout.login_enter_email_dialog, null);
    final EditText emailText = (EditText) view.findViewById(R.id.emailTextView);
    if (!"".equals(defaultValue)) {
      emailText.setText(defaultValue);
    }
    AlertDialog.Builder builder =
        new AlertDialog.Builder(getActivity())
        .setPositiveButton(R.string.Send, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            String email = emailText.getText().toString();
            // The address is checked against the platform's email pattern before sending. An
            // invalid address only shows a toast, and the dialog still closes, as positive buttons
            // do by default.
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
              ModelListener listener = new ToastingModelListener(getActivity()) {
                @Override
                protected void onSuccess(Model result) {
                  Toast.makeText(getActivity(),
                      getString(R.string.A_mail_will_be_sent_to_your_address_shortly),
                      Toast.LENGTH_SHORT).show();
                }
              }.progress(R.string.general_sending_progress);

              getBrireLorManager().execute(new RequestNewPasswordRequest(emailText.getText().toString()), listener);
            } else {
              Toast.makeText(getActivity(),
                  getString(R.string.challenges_invalid_email),
                  Toast.LENGTH_SHORT).show();
            }
          }
        }).setNegativeButton(R.string.Cancel, null);

    AlertDialog dialog = builder.create();
    // The custom view is attached to the created dialog rather than to the builder.
    dialog.setView(view);
    dialog.show();
  }

  @Override
  protected void onStop() {
    // The manager is asked to stop before the base class stops.
    brireLorManager.shouldStop();
    super.onStop();
  }

  /**
   * Registers from the email panel. The progress dialog is dismissed on every path. Only password
   * and retype equality is checked here; all other validation comes back as server messages in an
   * alert.
   */
  public void onCreateNewDiaryClicked(View v) {
    final ProgressDialog progDialog =
        android.app.ProgressDialog.show(LoginActivity.this, getString(R.string.Creating), getString(R.string.Please_wait), true);
    final String username = userNameText.getText().toString();
    final String password = newPasswordView.getText().toString();
    final String rePassword = retypePasswordView.getText().toString();
    String email = emailView.getText().toString();

    if (rePassword.equals(password)) {
      RegisterRequest registerRequest = new RegisterRequest(username, password, email, brireLorManager.getLanguage());
      getBrireLorManager().execute(registerRequest, new ModelListener() {
        @Override
        public void onRequestSuccess(Model model) {
          progDialog.dismiss();
          openDiaryActivity();
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
          progDialog.dismiss();
          Throwable cause = spiceException.getCause();
          String message;
          if (cause != null) {
            message = cause.getMessage();
          }
          else {
            message = spiceException.getMessage();
          }
          showFailureAlert(getString(R.string.Registration_failed), message);
        }
      });
    } else {
      progDialog.dismiss();
      showFailureAlert(getString(R.string.Registration_failed), "Passwords does not match!");
    }
  }

  /**
   * Closes the Facebook session and returns to the start panel, so the next Facebook login goes
   * through onSessionStateChange from the start panel again.
   */
  public void onCreateNewCancel(View v) {
    Session.getActiveSession().closeAndClearTokenInformation();
    showLayout(createUI);
  }

  /**
   * Called with a null view from the password field's editor action, so v must not be used. In
   * debug builds, short usernames are replaced by fixed account credentials before the request is
   * built.
   */
  public void onLoginClicked(View v) {
    String username = getStringFrom(usernameView);
    String password = getStringFrom(passwordView);
    if (VersionHelp.isDebug(this)) {
      if (username.equals("k")) {
        username = "dev_user_1";
        password = "<PASSWORD_PLACEHOLDER_1>";
      } else if (username.equals("k2")) {
        username = "dev_user_2";
        password = "<PASSWORD_PLACEHOLDER_2>";
      } else if (username.equals("h")) {
        username = "dev_user_3";
        password = "<PASSWORD_PLACEHOLDER_3>";
      } else if (username.equals("h2")) {
        username = "dev_user_4";
        password = "<PASSWORD_PLACEHOLDER_4>";
      } else if (username.equals("a")) {
        username = "dev_user_5";
        password = "<PASSWORD_PLACEHOLDER_5>";
      } else if (username.equals("r")) {
        username = "dev_user_6";
        password = "<PASSWORD_PLACEHOLDER_6>";
      }
    }
    Model loginModel = new Model();
    loginModel.put("username", username);
    loginModel.put("password", password);
    // ToastingModelListener shows the progress text and reports failures, so only success is
    // handled here.
    getBrireLorManager().execute(new LoginRequest(loginModel), new ToastingModelListener(getActivity()){
      @Override
      public void onSuccess(Model result) {
        Utilities.loadPreferences(getBrireLorManager(), result.getString("user_id"), getActivity());
        openDiaryActivity();
      }
    }.progress(R.string.Logging_in));

  }

  private void showFailureAlert(String title, final String message) {
    new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
          }
        })
        .setIcon(android.R.drawable.ic_dialog_alert).show();
  }


  /**
   * Shows the progress screen, loads the profile once and then leaves for StartPageActivity. A
   * failure only reaches the toasting listener and does not launch anything.
   */
  private void openDiaryActivity() {
    showLayout(findViewById(R.id.progressScreen));
    GetProfileRequest getProfileRequest = new GetProfileRequest();
    getProfileRequest.setExpire(-1L);

    brireLorManager.loadOnce(getProfileRequest, new ToastingModelListener(this) {
      @Override
      public void onSuccess(Model profile) {
        launchDiaryActivity();
      }
    });
  }

  private void launchDiaryActivity()
  {
    // The notification extras are forwarded as captured, and finish removes the login screen from
    // the back stack.
    Intent intent = new Intent(getActivity(), StartPageActivity.class);
    intent.putExtra("from_notification",fromNotifications);
    intent.putExtra("path",path);
    intent.putExtra("task",task);
    startActivity(intent);
    finish();
  }

  /**
   * Returns null, not an empty string, when the view has no text.
   */
  private String getStringFrom(TextView textView) {
    CharSequence text = textView.getText();
    return text == null ? null : text.toString();
  }
  /**
   * createNewFromEmail is hidden at once, without waiting for the fade that showLayout starts.
   */
  public void onShowLoginBtnClicked(View view)
  {
    showLayout(loginUI);
    createNewFromEmail.setVisibility(View.GONE);
  }
  private void onShowCreateFromEmailClicked(View button)
  {
    showLayout(createNewFromEmail);
  }

  @Override
  public void onBackPressed()
  {
    // Back on the login or email registration panel returns to the start panel. On any other panel
    // it does the normal back action.
    if (loginUI.getVisibility() == View.VISIBLE || createNewFromEmail.getVisibility() == View.VISIBLE) {
      showLayout(createUI);
    }
    else {
      super.onBackPressed();
    }
  }

  /**
   * Fades the visible panel out, then hides all four panels and fades the target in, each fade
   * taking config_shortAnimTime. The checks run in order and the last match wins, so if several
   * panels are visible, enterUserNameUI takes precedence. If none of the four is visible, nothing
   * is animated and the target stays hidden.
   */
  private void showLayout(final View layout)
  {
    View visibleView = null;
    final int animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
    if (loginUI.getVisibility() == View.VISIBLE) {
      visibleView = loginUI;
    }
    if (createUI.getVisibility() == View.VISIBLE) {
      visibleView = createUI;
    }
    if (createNewFromEmail.getVisibility() == View.VISIBLE) {
      visibleView = createNewFromEmail;
    }
    if (enterUserNameUI.getVisibility() == View.VISIBLE) {
      visibleView = enterUserNameUI;
    }

    if (visibleView != null) {
      visibleView.animate().alpha(0).setDuration(animationTime).setListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          loginUI.setVisibility(View.GONE);
          createUI.setVisibility(View.GONE);
          createNewFromEmail.setVisibility(View.GONE);
          enterUserNameUI.setVisibility(View.GONE);
          layout.setAlpha(0f);
          layout.setVisibility(View.VISIBLE);
          layout.animate().setDuration(animationTime).alpha(1).setListener(null);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
      });
    }
  }


}

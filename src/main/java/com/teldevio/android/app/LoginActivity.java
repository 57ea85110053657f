/*
 * Runs the sign-in screen: email and password login, Google sign-in, an offline mode and password
 * recovery, finishing with RESULT_OK once a session exists. Each login path shows a non-cancelable
 * progress dialog on the UI thread, then calls the blocking ApiClient from MyApp on a new thread.
 * That worker dismisses the dialog and either finishes the activity or reports the ApiException.
 * Google sign-in passes through signOut, startGoogleSignIn and request code 9002 before
 * onActivityResult hands the result to handleSignInResult. onCreate also sends the Firebase
 * instance token to the ApiClient and restores the typed credentials.
 */
package com.teldevio.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.teldevio.android.app.activities.CreateAccountActivity;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.dialogs.PasswordRecoveryDialog;
import com.teldevio.android.app.helpers.RemoteLogger;

import pl.esterownik.android.ecoal.R;

public class LoginActivity extends AppCompatActivity implements
        View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener,
        PasswordRecoveryDialog.RecoveryListener {

    /**
     * Eye button that flips passwordVisible; the layout may lack it, so onCreate wires it only
     * when found.
     */
    private ImageButton passwordToggle;
    private boolean passwordVisible = false;

    private EditText emailField;
    private EditText passwordField;
    private SharedPreferences preferences;

    /**
     * Built in onCreate with auto-management bound to this activity, so its connection follows the
     * activity lifecycle and failures reach onConnectionFailed.
     */
    private GoogleApiClient googleClient;


    /**
     * Reached from onActivityResult for request 9002. On success the ID token requested in
     * onCreate and the account email go to the Google login. On failure a toast shows the status
     * code and message, and no login starts.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            String accountToken = result.getSignInAccount().getIdToken();
            String accountId = result.getSignInAccount().getEmail();
            RemoteLogger.logTrace(TAG, "Token received");
            updateSignInState(true);
            loginGoogleInBackground(accountToken, accountId);
        } else {
            Toast.makeText(this, "Code: " + result.getStatus().getStatusCode() +
                    ", Status: " + result.getStatus().getStatusMessage(), Toast.LENGTH_SHORT).show();
            updateSignInState(false);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        RemoteLogger.logTrace(TAG, "onConnectionFailed:" + connectionResult);
    }

    private void updateSignInState(boolean state) {
    }

    private static final String TAG = "LoginActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Init FireBase
        FirebaseApp.initializeApp(this);
        // The lookup completes later. On failure the listener only logs and the ApiClient gets no
        // GCM token.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        RemoteLogger.logWarning(TAG, "getInstanceId failed" + task.getException());
                        return;
                    }

                    // Get new Instance ID token
                    String token = task.getResult().getToken();

                    RemoteLogger.logTrace(TAG, "Token: " + token);

                    MyApp.getApiClient().setGcmToken(token);
                });

        // Views
        passwordToggle = findViewById(R.id.btn_password_switch);
        if (passwordToggle != null) {
            passwordToggle.setOnClickListener(view -> togglePasswordVisibility(view));
        }

        // Button listeners
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_signup).setOnClickListener(this);
        findViewById(R.id.btn_recovery_password).setOnClickListener(this);

        findViewById(R.id.btn_offline_mode).setOnClickListener(this);

        // Google sign-in
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();
        googleClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, options)
                .build();
        findViewById(R.id.btn_login_with_google).setOnClickListener(this);

        // Whether sign-up and recovery are offered is set by boolean resources, not code.
        findViewById(R.id.btn_signup).setVisibility(
                getResources().getBoolean(R.bool.option_create_account) ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_recovery_password).setVisibility(
                !getResources().getBoolean(R.bool.option_recovery_password) ? View.GONE : View.VISIBLE);

        emailField = findViewById(R.id.et_email);
        passwordField = findViewById(R.id.et_password);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Saved state wins over preferences, so text typed before a configuration change survives.
        // On a fresh start both fields come from default shared preferences under the same keys,
        // empty when absent.
        if (savedInstanceState != null) {
            emailField.setText(savedInstanceState.getString("api_email"));
            passwordField.setText(savedInstanceState.getString("api_password"));
        } else {
            emailField.setText(preferences.getString("api_email", ""));
            passwordField.setText(preferences.getString("api_password", ""));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the field contents under the keys onCreate reads back.
        outState.putString("api_email", emailField.getEditableText().toString());
        outState.putString("api_password", passwordField.getEditableText().toString());
        super.onSaveInstanceState(outState);
    }

    private void startGoogleSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleClient);
        // 9002 must match the check in onActivityResult, or the sign-in result is dropped.
        startActivityForResult(signInIntent, 9002);
    }

    /**
     * Runs on the worker thread started by loginGoogleInBackground, and loginGoogle blocks until
     * it returns. Success ends with RESULT_OK and no extras. An ApiException puts its localized
     * text in a snackbar that stays until OK is pressed.
     */
    private void loginGoogleWithApi(String googleUserId, String googleToken, ProgressDialog progressDialog) {
        try {
            MyApp.getApiClient().loginGoogle(false, googleUserId, googleToken);

            progressDialog.dismiss();
            setResult(Activity.RESULT_OK);
            finish();
        } catch (ApiException e) {
            progressDialog.dismiss();
            Snackbar snackbar = Snackbar.make(findViewById(R.id.root_view), e.localize(this), Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
            snackbar.show();
            e.printStackTrace();
        }
    }

    /**
     * Worker-thread counterpart for email and password, called from loginStandardInBackground with
     * trimmed values.
     */
    private void loginStandardWithApi(String email, String password, ProgressDialog progressDialog) {
        try {
            MyApp.getApiClient().loginStandard(false, email, password);

            progressDialog.dismiss();
            setResult(Activity.RESULT_OK);
            finish();
        } catch (ApiException e) {
            e.printStackTrace();
            progressDialog.dismiss();
            // Error code returned when this application version is no longer accepted
            if (e.errorCode == ApiException.ERROR_UPGRADE_REQUIRED) {
                // The upgrade dialog must be built on the UI thread, so it goes through the
                // posting helper; other errors become a long snackbar.
                showUpgradeDialogOnUi();
            } else {
                showApiError(e);
            }
        }
    }

    /**
     * Shaped as a dialog click listener so the Update button can call it. The market scheme opens
     * the store app; if no activity handles it, ActivityNotFoundException falls back to the web
     * page for the same package.
     */
    private void openPlayStore(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();

        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    @Override
    public void onEmailEntered(String email) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.app_name);
        progressDialog.setMessage(getString(R.string.txt_please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        new Thread(() -> {
            sendPasswordReset(progressDialog, email);
        }).start();
    }

    private void sendPasswordReset(ProgressDialog progressDialog, String email) {
        try {
            // The dialog closes before the request is sent. A true result shows the message-sent
            // snackbar and false shows nothing.
            progressDialog.dismiss();
            if( MyApp.getApiClient().requestPasswordReset(email) ) {
                showMessage(getString(R.string.message_sent));
            }
        } catch (ApiException e) {
            progressDialog.dismiss();
            showApiError(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Google sign-in request code is handled; any other result stops after the
        // superclass call.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 9002) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    private void togglePasswordVisibility(View v) {
        // Flips the flag, then swaps icon and input type together: VISIBLE_PASSWORD shows plain
        // text and PASSWORD masks it.
        passwordVisible = !passwordVisible;
        if (passwordVisible) {
            passwordToggle.setImageResource(R.drawable.ic_visibility_off_black_24dp);
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            passwordToggle.setImageResource(R.drawable.ic_visibility_black_24dp);
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    private void showUpgradeRequiredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.application_upgrade_required);
        // Update is the dialog's only button and leads to openPlayStore.
        builder.setPositiveButton(R.string.update, (dialog, which) -> openPlayStore(dialog, which));
        builder.create().show();
    }

    private void signOut() {
        // As DeviceListActivity does: only a connected client can sign out
        if (!googleClient.isConnected()) {
            startGoogleSignIn();
            return;
        }
        // When connected, the previous account is signed out first and onSignOutComplete then
        // restarts sign-in, so each press of the Google button goes through the sign-in intent.
        Auth.GoogleSignInApi.signOut(googleClient).setResultCallback(
                status -> onSignOutComplete(status));
    }

    private void onSignOutComplete(Status status) {
        RemoteLogger.logTrace(TAG, "signOut:onResult:" + status);
        updateSignInState(false);
        startGoogleSignIn();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // Both fields are trimmed, so leading or trailing spaces in the email or password
                // are dropped.
                loginStandardInBackground(emailField.getEditableText().toString().trim(), passwordField.getEditableText().toString().trim());
                break;
            case R.id.btn_login_with_google:
                signOut();
                break;
            case R.id.btn_signup:
                startActivity(new Intent(this, CreateAccountActivity.class));
                break;
            case R.id.btn_offline_mode: {
                // Offline mode drops any stored session yet still returns RESULT_OK, marked by the
                // OFFLINE extra set to true.
                MyApp.getApiClient().clearSession();
                Intent intent = new Intent();
                intent.putExtra("OFFLINE", true);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
            break;
            case R.id.btn_recovery_password: {
                // The recovery dialog opens with the trimmed email filled in; its answer comes
                // back through onEmailEntered.
                PasswordRecoveryDialog f = PasswordRecoveryDialog.newInstance(emailField.getEditableText().toString().trim());
                f.show(getSupportFragmentManager(), "");
            }
            break;
        }
    }

    private void loginGoogleInBackground(String accountToken, String accountId) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.app_name);
        progressDialog.setMessage(getString(R.string.txt_please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog is shown here on the UI thread; the worker below dismisses it once the login
        // call returns or throws.
        progressDialog.show();

        new Thread(() -> {
            // Order swaps here: loginGoogleWithApi takes the account id first and the token
            // second.
            loginGoogleWithApi(accountId, accountToken, progressDialog);
        }).start();
    }

    private void loginStandardInBackground(String email, String password) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.app_name);
        progressDialog.setMessage(getString(R.string.txt_please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        new Thread(() -> {
            loginStandardWithApi(email, password, progressDialog);
        }).start();
    }

    private void showApiError(ApiException e) {
        // Long snackbar on root_view with the exception's localized text; the OK action only
        // dismisses it.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.root_view), e.localize(this), Snackbar.LENGTH_LONG)
                .setAction(R.string.ok, view -> {
                });
        snackbar.setActionTextColor(getResources().getColor(R.color.colorPrimary));
        snackbar.show();
    }

    private void showMessage(String msg) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.root_view), msg, Snackbar.LENGTH_LONG)
                .setAction(R.string.ok, view -> {
                });
        snackbar.setActionTextColor(getResources().getColor(R.color.colorPrimary));
        snackbar.show();
    }

    private void showUpgradeDialogOnUi() {
        // Callers run on worker threads, so the dialog is posted to the UI thread.
        runOnUiThread(() -> {
            showUpgradeRequiredDialog();
        });
    }
}

/*
 * One activity with three modes, chosen in onCreate from the launching Intent. With no data URI it
 * shows the sign-up form. A URI whose last path segment matches the confirm path confirms an
 * account without further input. A URI matching the reset path shows a form for a new password.
 * Links carry the address in the "email" query parameter and a code in "c", and the code is kept
 * in confirmationCode for the later API call. Each API call runs on a new thread, and the dialog
 * helpers re-post themselves to the main thread when called from another thread. A successful
 * confirmation or reset restarts at DeviceListActivity in a cleared task.
 */
package com.teldevio.android.app.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.teldevio.android.app.DeviceListActivity;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.dialogs.ProgressDialogFragment;

import pl.esterownik.android.ecoal.R;

public class CreateAccountActivity extends AppCompatActivity implements
		View.OnClickListener {
	/**
	 * Sign-up form fields. In reset mode only passwordInput and confirmPasswordInput are bound,
	 * and in confirm mode none are.
	 */
	private EditText loginField;
	private EditText passwordInput;
	private EditText confirmPasswordInput;
	private EditText nameInput;
	private CheckBox termsCheckBox;

	// Confirmation attributes
	private String email;
	/**
	 * Set from the link's "c" parameter in confirm and reset modes, and read by confirmAccount and
	 * performPasswordReset.
	 */
	private String confirmationCode;
	/**
	 * Bound only in reset mode, where it shows the address from the link; submitPasswordReset
	 * reads the login from here rather than from an editable field.
	 */
	private TextView loginTextView;
	private boolean passwordVisible = false;
	private ImageButton passwordToggleButton;

	// Process account creation confirmation
	private void startAccountConfirmation() {
		// Run in background
		new Thread(() -> confirmAccount()).start();
	}

	/**
	 * Get user input and send it to the server for account creation
	 */
	private void submitCreateAccount() {
		// Checks run in order and stop at the first failure: login, password, match, name, then
		// the terms box. An empty password is rejected here, unlike on the edit screen.
		final String login = loginField.getEditableText().toString();
		final String password = passwordInput.getEditableText().toString();
		final String passwordConfirm = confirmPasswordInput.getEditableText()
				.toString();
		final String name = nameInput.getEditableText().toString();

		// Clears errors from an earlier attempt, including the one on the terms box.
		loginField.setError(null);
		passwordInput.setError(null);
		confirmPasswordInput.setError(null);
		nameInput.setError(null);
		termsCheckBox.setError(null);

		if (login.isEmpty()) {
			loginField.setError(getString(R.string.this_field_can_not_be_empty));
			return;
		}

		if (password.isEmpty()) {
			passwordInput.setError(getString(R.string.this_field_can_not_be_empty));
			return;
		}

		if (password.equals(passwordConfirm) == false) {
			passwordInput.setError(getString(R.string.password_does_not_match));
			confirmPasswordInput.setError(getString(R.string.password_does_not_match));
			return;
		}

		if (name.isEmpty()) {
			nameInput.setError(getString(R.string.this_field_can_not_be_empty));
			return;
		}
		// Unaccepted terms show a dialog instead of a field error. Passing false keeps the form
		// open after OK so the user can tick the box.
		if (!termsCheckBox.isChecked()) {
			showErrorDialog(getString(R.string.txt_create_account_error), getString(R.string.accept_terms_warring), false);
			return;
		}

		final ProgressDialogFragment pd = ProgressDialogFragment.newInstance(
				getString(R.string.create_new_account),
				getString(R.string.txt_please_wait));
		pd.show(getSupportFragmentManager(), "");

		// Captured values go to a worker thread together with the dialog it must dismiss.
		new Thread(() -> performCreateAccount(login, password, name, pd)).start();

	}

	/**
	 * Runs on the thread from startAccountConfirmation. After the server accepts the code,
	 * credentials are stored as the address with a null password, then DeviceListActivity is
	 * started.
	 */
	private void confirmAccount() {
		try {
			MyApp.getApiClient().confirmAccount(email, confirmationCode);
			MyApp.getApiClient().saveCredentials(email, null);
			
			Intent mainIntent = new Intent(this, DeviceListActivity.class);
			// CLEAR_TASK together with NEW_TASK removes this activity and everything beneath it,
			// so Back cannot return to the confirmation screen.
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(mainIntent);

		} catch (ApiException e) {
			// On failure, OK finishes the activity, since the confirm layout has no inputs to
			// retry with.
			showErrorDialog(getString(R.string.txt_account_confirmation_error), e.localize(this), true);
		} catch (Exception e) {
			showErrorDialog(getString(R.string.txt_account_confirmation_error), e.getMessage(), true);
		}
	}

	/**
	 * On success the info dialog explains the verification link, and its OK closes the screen. On
	 * failure the progress dialog is dismissed and MyApp.navigation shows the error while the form
	 * stays open for another try.
	 */
	private void performCreateAccount(String login, String password, String name, ProgressDialogFragment pd) {
		try {
			MyApp.getApiClient()
					.createAccount(login, password, name, getString(R.string.api_lang));

			pd.dismiss();

			showInfoDialog(getString(R.string.txt_verification_link_title), getString(R.string.txt_verification_link_details));

		} catch (ApiException e) {
			pd.dismiss();
			runOnUiThread(() -> MyApp.navigation.showError(this, getString(R.string.txt_create_account_error),
					e.localize(getApplication())));
		} catch (Exception e) {
			pd.dismiss();
			runOnUiThread(() -> MyApp.navigation.showError(this, getString(R.string.txt_create_account_error),
					e.getMessage()));
		}
	}

	/**
	 * Same flip as the edit screen, but here the button is an ImageButton, so only its image
	 * changes, and only the two new-password fields are affected.
	 */
	private void togglePasswordVisibility(View v) {
		passwordVisible ^= true;
		if (passwordVisible) {
			passwordToggleButton.setImageResource(R.drawable.ic_visibility_off_black_24dp);
			passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			confirmPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			passwordToggleButton.setImageResource(R.drawable.ic_visibility_black_24dp);
			passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			confirmPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}

	/**
	 * Resets the password with the code from the link, stores the login and new password as
	 * credentials, then starts DeviceListActivity in a cleared task. On failure the progress
	 * dialog shows the error instead of being dismissed.
	 */
	private void performPasswordReset(String login, String password, final ProgressDialogFragment pd) {
		try {
			MyApp.getApiClient().confirmPasswordReset(login, confirmationCode, password);
			MyApp.getApiClient().saveCredentials(login, password);

			pd.dismiss();

			Intent mainIntent = new Intent(this, DeviceListActivity.class);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(mainIntent);

		} catch (ApiException e) {
			pd.updateStatus(false, R.drawable.img_alarm_level_5,
					Html.fromHtml(getString(R.string.txt_create_account_error)
							+ "\n<br/><br/><b>" + e.localize(getApplication()) + "</b>"), true);
		} catch (Exception e) {
			pd.updateStatus(false, R.drawable.img_alarm_level_5,
					Html.fromHtml(getString(R.string.txt_create_account_error)
							+ "\n" + e.getMessage()), true);
		}
	}


	/**
	 * Targets for runOnUiThread. When they run, showErrorDialog and showInfoDialog see the main
	 * looper and build the dialog directly.
	 */
	private void showErrorDialogOnUiThread(String title, String message, boolean finishOnOk) {
		showErrorDialog(title, message, finishOnOk);
	}

	/**
	 * OK handler for error dialogs: finishes only when the caller asked for it; dialog and which
	 * are not used.
	 */
	private void finishIfSuccess(boolean finishOnOk, DialogInterface dialog, int which) {
		if (finishOnOk) {
			finish();
		}
	}

	private void showInfoDialogOnUiThread(String title, String message) {
		showInfoDialog(title, message);
	}

	/**
	 * OK handler for info dialogs: always closes the activity.
	 */
	private void finishOnDialogOk(DialogInterface dialog, int which) {
		finish();
	}

	/**
	 * Used only in reset mode. The password must be non-empty and match its confirmation, and the
	 * first failure stops the submit.
	 */
	private void submitPasswordReset() {
		String login = loginTextView.getText().toString();
		String password = passwordInput.getEditableText().toString();
		String confirmPassword = confirmPasswordInput.getEditableText().toString();

		passwordInput.setError(null);
		confirmPasswordInput.setError(null);

		if (password.isEmpty()) {
			passwordInput.setError(getString(R.string.this_field_can_not_be_empty));
			return;
		}

		if (password.equals(confirmPassword) == false) {
			passwordInput.setError(getString(R.string.password_does_not_match));
			confirmPasswordInput.setError(getString(R.string.password_does_not_match));
			return;
		}

		// The progress dialog reuses the create-account title string.
		final ProgressDialogFragment pd = ProgressDialogFragment.newInstance(
				getString(R.string.create_new_account),
				getString(R.string.txt_please_wait));
		pd.show(getSupportFragmentManager(), "");
		new Thread(() -> performPasswordReset(login, password, pd)).start();
	}

	/**
	 * Callable from any thread. Off the main looper it re-posts itself through runOnUiThread and
	 * returns, because dialogs have to be built on the UI thread.
	 */
	private void showErrorDialog(String title, String message, boolean finishOnOk) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(() -> showErrorDialogOnUiThread(title, message, finishOnOk));
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(
				CreateAccountActivity.this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, (dialog, which) -> finishIfSuccess(finishOnOk, dialog, which));
		builder.setIcon(R.drawable.img_alarm_level_5);
		builder.show();
	}

	/**
	 * Same thread hop as showErrorDialog, with a different icon, and its OK always finishes the
	 * activity.
	 */
	private void showInfoDialog(String title, String message) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(() -> showInfoDialogOnUiThread(title, message));
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(
				CreateAccountActivity.this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, (dialog, which) -> finishOnDialogOk(dialog, which));
		builder.setIcon(R.drawable.img_alarm_level_1);
		builder.show();
	}

	@Override
	public void onClick(View v) {

		// Serves all three modes; buttons missing from the current layout never produce a click.
		switch (v.getId()) {
			//account with confirmation code
			case R.id.btn_change_password:
				submitPasswordReset();
				break;
			case R.id.btn_create_account:
				submitCreateAccount();
				break;
			case R.id.tv_rules_link:
				// Opening the rules link fails when no app handles the URI. The exception is
				// printed and the screen stays as it is.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(getString(R.string.create_account_rules_link))));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check for account verification link
		final Uri verificationUri = this.getIntent().getData();
		// A data URI means the activity was opened from a link rather than from within the app.
		if (verificationUri != null) {
			// A slash is prepended to the last path segment before comparing. Example: a URI whose
			// path ends in /x matches a resource value of "/x".
			if (getString(R.string.server_confirm_path).equals("/" + verificationUri.getLastPathSegment())) {
				setTitle(R.string.confirm_account);
				setContentView(R.layout.activity_account_confirm);
				email = verificationUri.getQueryParameter("email");
				confirmationCode = verificationUri.getQueryParameter("c");
				// Confirmation starts at once, and return skips the sign-up setup below.
				startAccountConfirmation();
				return;
			}
			if (getString(R.string.server_reset_path).equals("/" + verificationUri.getLastPathSegment())) {
				setTitle(R.string.password_recovery);
				setContentView(R.layout.activity_account_reset);
				loginTextView = findViewById(R.id.tv_user_login);
				loginTextView.setText(verificationUri.getQueryParameter("email"));
				confirmationCode = verificationUri.getQueryParameter("c");

				passwordInput = (EditText) findViewById(R.id.et_user_password);
				confirmPasswordInput = (EditText) findViewById(R.id.et_user_password_confirm);

				findViewById(R.id.btn_change_password).setOnClickListener(this);
				return;
			}

			// A URI that matches neither path closes the activity immediately.
			finish();
			return;
		}

		// Get the support action bar
		ActionBar actionBar = getSupportActionBar();
		// Enable the Up button
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.create_new_account);

		// Inflate the layout
		setContentView(R.layout.activity_account_create);

		loginField = (EditText) findViewById(R.id.et_user_login);
		passwordInput = (EditText) findViewById(R.id.et_user_password);
		confirmPasswordInput = (EditText) findViewById(R.id.et_user_password_confirm);
		nameInput = (EditText) findViewById(R.id.et_user_name);
		termsCheckBox = (CheckBox) findViewById(R.id.cb_accept_regulations);
		findViewById(R.id.btn_create_account).setOnClickListener(this);

		findViewById(R.id.tv_rules_link).setOnClickListener(this);

		// The toggle is optional in the layout, so its listener is attached only when the view
		// exists.
		passwordToggleButton = findViewById(R.id.btn_password_switch);
		if (passwordToggleButton != null) {
			passwordToggleButton.setOnClickListener(v -> togglePasswordVisibility(v));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				// Up just closes the screen and sets no result.
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

}

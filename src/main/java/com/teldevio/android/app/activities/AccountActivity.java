/*
 * Lets a signed-in user change their display name or password, or delete their account, using the
 * API client from MyApp. onClick sends button taps to validation methods. Valid input opens a
 * progress dialog and starts a new background thread for the network call. The thread either
 * finishes the screen with RESULT_OK and an Intent named after the action, or shows the error
 * inside that same progress dialog. onCreate looks up the four EditText fields and the toggle
 * button once, and the handlers depend on them being set; read-only accounts get every control
 * disabled.
 */
package com.teldevio.android.app.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.helpers.AppUtils;
import com.teldevio.android.app.dialogs.ProgressDialogFragment;

import pl.esterownik.android.ecoal.R;

public class AccountActivity extends ToolbarActivity implements
		View.OnClickListener {
	private EditText userNameInput;
	private EditText passwordField;
	private EditText passwordConfirmField;
	private EditText oldPasswordField;

	/**
	 * Whether the three password fields show plain text. Only togglePasswordVisibility changes it,
	 * and it starts false so the first tap reveals the passwords.
	 */
	private boolean passwordVisible = false;
	private Button passwordToggleButton;

	// Initialize a new instance of progress dialog
	private void removeAccount(final String oldPassword) {
		// Shows a progress dialog titled with the remove-account string. The same dialog instance
		// is passed to the worker so it can either dismiss it or turn it into an error message.
		final ProgressDialogFragment pd = ProgressDialogFragment.newInstance(
				getString(R.string.remove_account),
				getString(R.string.txt_please_wait));
		pd.show(getSupportFragmentManager(), "");
		// The API request runs on a new thread so the main thread is not blocked while the server
		// answers.
		new Thread(() -> performRemoveAccount(oldPassword, pd)).start();
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, so only one kind of error is
	 * shown per tap: a new password needs the old one, the new password must equal its
	 * confirmation, and the name must not be empty.
	 */
	private void submitAccountChanges() {
		final String oldPassword = oldPasswordField.getEditableText().toString();
		final String password = passwordField.getEditableText().toString();
		final String passwordConfirm = passwordConfirmField.getEditableText()
				.toString();
		final String userName = userNameInput.getEditableText().toString();

		// Clears errors left from an earlier attempt so only the current failure is marked.
		oldPasswordField.setError(null);
		passwordField.setError(null);
		passwordConfirmField.setError(null);
		userNameInput.setError(null);

		// Example: new password "abc" with a blank old password marks only the old-password field.
		// Leaving both new-password fields blank passes, which keeps the password unchanged.
		if (!password.isEmpty() && oldPassword.isEmpty()) {
			oldPasswordField.setError(getString(R.string.this_field_can_not_be_empty));
			return;
		}

		// Two empty strings count as equal, so submitting only a name change gets past this check.
		if (password.equals(passwordConfirm) == false) {
			passwordField.setError(getString(R.string.password_does_not_match));
			passwordConfirmField.setError(getString(R.string.password_does_not_match));
			return;
		}

		if (userName.isEmpty()) {
			userNameInput.setError(getString(R.string.this_field_can_not_be_empty));
			return;
		}

		// Initialize a new instance of progress dialog
		final ProgressDialogFragment pd = ProgressDialogFragment.newInstance(
				getString(R.string.account_edit),
				getString(R.string.txt_please_wait));
		pd.show(getSupportFragmentManager(), "");
		// The values were read into final locals before the thread starts, so the worker uses what
		// was typed at submit time.
		new Thread(() -> performEditAccount(oldPassword, password, userName, pd)).start();
	}

	/**
	 * Runs on the worker thread. On success the screen finishes with RESULT_OK and an Intent whose
	 * action is "ACTION_REMOVE_ACCOUNT", which lets the caller tell a removal apart from an edit.
	 */
	private void performRemoveAccount(String oldPassword, final ProgressDialogFragment pd) {
		try {
			// Send request to remove the account
			MyApp.getApiClient()
					.removeAccount(oldPassword);

			pd.dismiss();

			// Set result for parent activity
			Intent result = new Intent(
					"ACTION_REMOVE_ACCOUNT");
			setResult(RESULT_OK, result);

			AccountActivity.this.finish();
		} catch (ApiException e) {
			// The progress dialog is not dismissed on failure; it is reused to show the generic
			// error with the ApiException's localized text in bold under HTML line breaks.
			pd.updateStatus(false, R.drawable.img_alarm_level_5,
					Html.fromHtml(getString(R.string.txt_remove_account_error)
							+ "\n<br/><br/><b>" + e.localize(getApplication()) + "</b>"), true);
		} catch (Exception e) {
			// Other exceptions show their raw message. The "\n" is plain whitespace to
			// Html.fromHtml, so the message runs on the same line as the generic text.
			pd.updateStatus(false, R.drawable.img_alarm_level_5,
					Html.fromHtml(getString(R.string.txt_remove_account_error)
							+ "\n" + e.getMessage()), true);
		}
	}

	/**
	 * Passes an empty string as the first modifyAccount argument. A blank new password becomes null
	 * rather than "", and the api_lang resource supplies the language.
	 */
	private void performEditAccount(final String oldPassword, final String password, final String userName, final ProgressDialogFragment pd) {
		try {
			// Sent request for update account data
			MyApp.getApiClient()
					.modifyAccount("", oldPassword, password.isEmpty() ? null
							: password, userName, getString(R.string.api_lang));

			pd.dismiss();

			// Set result for parent activity
			Intent result = new Intent("ACTION_EDIT_ACCOUNT");
			// The "ACTION_EDIT_ACCOUNT" action tells the caller this result came from an edit, not
			// a removal.
			setResult(RESULT_OK, result);

			AccountActivity.this.finish();
		} catch (ApiException e) {
			pd.updateStatus(false, R.drawable.img_alarm_level_5,
					Html.fromHtml(getString(R.string.txt_edit_account_error)
							+ "\n<br/><br/><b>" + e.localize(getApplication()) + "</b>"), true);
		} catch (Exception e) {
			pd.updateStatus(false, R.drawable.img_alarm_level_5,
					Html.fromHtml(getString(R.string.txt_edit_account_error)
							+ "\n" + e.getMessage()), true);
		}
	}

	/**
	 * XOR with true flips the flag. Each branch swaps the button label and icon and updates all
	 * three password fields together, so they always share one visibility state.
	 */
	private void togglePasswordVisibility(View v) {
		passwordVisible ^= true;
		if (passwordVisible) {
			passwordToggleButton.setText(R.string.hide_passwords);
			passwordToggleButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.ic_visibility_off_black_24dp), null, null, null);
			passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			passwordConfirmField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			oldPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			passwordToggleButton.setText(R.string.show_passwords);
			passwordToggleButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.ic_visibility_black_24dp), null, null, null);
			// Combining TYPE_CLASS_TEXT with the password variation masks the characters again.
			passwordField.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordConfirmField.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			oldPasswordField.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}

	/**
	 * Positive-button handler of the confirmation dialog. It uses the old password captured when
	 * the dialog was built, so edits made to the field while the dialog is open are ignored.
	 */
	private void confirmRemoveAccount(String pass, DialogInterface dialog,
									  int which) {
		dialog.dismiss();

		removeAccount(pass);
	}

	/**
	 * Removal requires the old password. If it is empty, the field is marked and no confirmation
	 * dialog appears.
	 */
	private void showRemoveAccountDialog() {
		final String oldPassword = oldPasswordField.getEditableText().toString();

		oldPasswordField.setError(null);
		passwordField.setError(null);
		passwordConfirmField.setError(null);
		userNameInput.setError(null);

		boolean error = false;
		if (oldPassword.isEmpty()) {
			oldPasswordField.setError(getString(R.string.this_field_can_not_be_empty));
			error = true;
		}
		if (error) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder
				.setTitle(R.string.remove_account)
				.setMessage(getString(R.string.txt_are_you_sure_you_want_to_remove_your_account))
				.setPositiveButton(R.string.yes,
						(dialog, which) ->
								confirmRemoveAccount(oldPassword, dialog, which))
				.setNegativeButton(android.R.string.cancel,
						(dialog, which) ->
								dialog.dismiss());

		// create alert dialog
		AlertDialog alertDialog = builder.create();

		// show it
		alertDialog.show();

	}

	@Override
	public void onClick(View view) {
		// Only the submit and remove buttons use this listener; any other id falls through and
		// does nothing.
		switch (view.getId()) {
			case R.id.btn_submit:
				submitAccountChanges();
				break;
			case R.id.btn_remove_account:
				showRemoveAccountDialog();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before the findViewById calls below.
		setContentView(R.layout.activity_account);

		// Get the support action bar
		ActionBar actionBar = getSupportActionBar();
		// Enable the Up button
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Set custom title
		setActionBarTitle(getString(R.string.account_edit));
		actionBar.setSubtitle(AppUtils.toSpannable(MyApp.getApiClient()
				.getClientLogin()));

		oldPasswordField = (EditText) findViewById(R.id.et_user_old_password);
		passwordField = (EditText) findViewById(R.id.et_user_password);
		passwordConfirmField = (EditText) findViewById(R.id.et_user_password_confirm);
		userNameInput = (EditText) findViewById(R.id.et_user_name);

		// Prefilling the current name means a submit without typing still passes the
		// non-empty-name check.
		userNameInput.setText(MyApp.getApiClient().getClientName());
		
		findViewById(R.id.btn_submit).setOnClickListener(this);
		findViewById(R.id.btn_remove_account).setOnClickListener(this);
		passwordToggleButton = findViewById(R.id.btn_password_switch);
		// The toggle button may be absent from the layout, so its listener is attached only when
		// it is found.
		if (passwordToggleButton != null) {
			passwordToggleButton.setOnClickListener(v -> togglePasswordVisibility(v));
		}

		// Read-only accounts can't be edited
		if (MyApp.getApiClient().isReadOnlyAccount()) {
			userNameInput.setEnabled(false);
			passwordField.setEnabled(false);
			passwordConfirmField.setEnabled(false);
			oldPasswordField.setEnabled(false);
			findViewById(R.id.btn_submit).setEnabled(false);
			findViewById(R.id.btn_remove_account).setEnabled(false);
			passwordToggleButton.setEnabled(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				// The Up button counts as a cancel: the caller gets RESULT_CANCELED with no
				// Intent, and the item is still passed to the superclass.
				setResult(RESULT_CANCELED);
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

}

/*
 * Dialog that logs the user in and links to registration and password reset. login() runs a
 * LoginProcessor through ProcessorFragment under this dialog's tag and shows a ProgressDialog. The
 * result returns to onActivityResult, which dismisses the progress dialog. On success it shows a
 * toast and starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP; on failure it clears the password
 * field.
 */
package com.bi.giantlm.activity.frag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bi.giantlm.activity.MainActivity;
import com.bi.giantlm.activity.RegistrationActivity;
import com.bi.giantlm.content.LoginProcessor;

import id.co.galbevel.lebihmurah.R;

public class LoginDialog extends DialogFragment {

	private static final int REQ_CODE_LOGIN = 1;

	private View registerButton;
	private View cancelButton;
	private View loginButton;
	private TextView usernameText;
	private TextView passwordText;
	private View forgotPasswordButton;

	public static LoginDialog instantiate() {
		return new LoginDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_login, null);

		// The view supplies its own buttons, so the alert dialog gets no built-in buttons and each
		// action is wired below.
		Dialog d = new AlertDialog.Builder(getActivity()).setView(v).create();

		registerButton = v.findViewById(R.id.button_register);
		cancelButton = v.findViewById(R.id.button_cancel);
		loginButton = v.findViewById(R.id.button_login);
		usernameText = (TextView) v.findViewById(R.id.text_username);
		passwordText = (TextView) v.findViewById(R.id.text_password);
		forgotPasswordButton = v.findViewById(R.id.button_forgot_password);

		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getActivity(),
						RegistrationActivity.class));
				dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The reset dialog is shown through the same fragment manager before this one is
				// dismissed.
				PasswordResetDialog.instantiate().show(getFragmentManager(),
						"PasswordResetDialog");
				dismiss();
			}
		});

		return d;
	}

	private void login() {
		// get entered login data
		String username = usernameText.getText().toString();
		String password = passwordText.getText().toString();

		// prepare processor
		LoginProcessor p = new LoginProcessor(getActivity(), username, password);

		// execute processor
		if (getTag() == null) {
			// Login requires the dialog to have been shown with a tag, which is passed to execute;
			// without one, pressing login throws AssertionError.
			throw new AssertionError();
		}
		ProcessorFragment.get(getActivity()).execute(REQ_CODE_LOGIN, p, getTag());

		// show progress dialog
		ProgressDialog.instantiate(getActivity()).show(getFragmentManager(),
				"ProgressDialog");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_CODE_LOGIN:
			// dismiss progress dialog
			ProgressDialog d = (ProgressDialog) getFragmentManager()
					.findFragmentByTag("ProgressDialog");
			// The lookup may find no progress dialog, in which case nothing is dismissed.
			if (d != null) {
				d.dismiss();
			}

			// Neither branch dismisses this dialog.
			if (resultCode == Activity.RESULT_OK) {
				// show successful message
				Toast.makeText(getActivity(), R.string.msg_login_successful,
						Toast.LENGTH_SHORT).show();

				// start MainActivity
				startActivity(new Intent(getActivity(), MainActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			} else {
				// clear entered password
				passwordText.setText(null);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}

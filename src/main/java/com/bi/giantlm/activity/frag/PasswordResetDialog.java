/*
 * Shows an email field in an AlertDialog. OK starts a PasswordSetProcessor through
 * ProcessorFragment under REQ_CODE_RESET and this fragment's tag, and shows a ProgressDialog. The
 * answer arrives in onActivityResult, which closes the progress dialog. Success shows a toast and
 * dismisses; failure puts an error on the field and leaves the dialog up.
 */
package com.bi.giantlm.activity.frag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bi.giantlm.content.PasswordSetProcessor;

import id.co.galbevel.lebihmurah.R;

/**
 * Asks for the email and sends the password reset request. The dialog stays open until the answer
 * comes back by its tag through ProcessorFragment.
 */
public class PasswordResetDialog extends DialogFragment {

	/**
	 * Passed to ProcessorFragment and matched in onActivityResult; any other code goes to super.
	 */
	private static final int REQ_CODE_RESET = 1;

	/**
	 * Set in onCreateDialog and used by send and onActivityResult, so the dialog must have been
	 * created before either runs.
	 */
	private TextView emailText;

	public static PasswordResetDialog instantiate() {
		return new PasswordResetDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_password_reset, null);
		emailText = (TextView) v.findViewById(R.id.email);

		// The positive button gets a null listener here only so the builder creates it; its real
		// listener is attached in onShow.
		final AlertDialog d = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.password_reset_title).setView(v)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null).create();
		// Set on show, so the OK button does not close the dialog before the answer.
		d.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								send();
							}
						});
			}
		});

		return d;
	}

	private void send() {
		// Clears a previous failure's error before the new attempt.
		emailText.setError(null);
		PasswordSetProcessor p = new PasswordSetProcessor(getActivity(),
				emailText.getText().toString());
		ProcessorFragment.get(getActivity()).execute(REQ_CODE_RESET, p, getTag());

		// This tag is the one onActivityResult looks up to dismiss it.
		ProgressDialog.instantiate(getActivity()).show(getFragmentManager(),
				"ProgressDialog");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_CODE_RESET:
			ProgressDialog d = (ProgressDialog) getFragmentManager()
					.findFragmentByTag("ProgressDialog");
			// The lookup can return null when no progress dialog is present.
			if (d != null) {
				d.dismiss();
			}

			// On failure ProcessorFragment shows the error message; the dialog stays for a retry.
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(getActivity(), R.string.password_reset_sent,
						Toast.LENGTH_SHORT).show();
				dismiss();
			} else {
				// The error sits on the email field, which stays filled for another try.
				emailText.setError(getString(R.string.password_reset_failed));
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}

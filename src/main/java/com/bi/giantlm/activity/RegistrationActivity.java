/*
 * Collects sign-up details, checks the terms box and the two password fields, and submits a User
 * through a UserAddProcessor. The city spinner is filled from a CityGetProcessor result. Once
 * fetched, the list is kept in the saved-instance bundle so recreation reuses it instead of
 * fetching again. Both jobs run through ProcessorFragment and report back through
 * onActivityResult, told apart by request code: city results hide the progress indicator and fill
 * the spinner, and a successful submit closes the screen with a toast.
 */
package com.bi.giantlm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bi.giantlm.activity.frag.ProcessorFragment;
import com.bi.giantlm.content.CityGetProcessor;
import com.bi.giantlm.content.UserAddProcessor;
import com.bi.giantlm.content.model.User;

import id.co.galbevel.lebihmurah.R;

import java.util.ArrayList;

public class RegistrationActivity extends AbstractActivity 
	implements ProcessorFragment.Adapter {

	private static final int REQ_CODE_SUBMIT = 1;
	private static final int REQ_CODE_GET_CITIES = 2;

	private TextView usernameText;
	private TextView fullNameText;
	private TextView emailText;
	private TextView phoneText;
	private TextView passwordText1;
	private TextView passwordText2;
	private RadioButton genderMaleRadio;
	private Spinner citySpinner;
	private Checkable agreeCheck;
	private TextView termsConditionButton;
	private Button okButton;
	/**
	 * Current spinner contents, kept so onSaveInstanceState can write them out; null until a city
	 * fetch succeeds.
	 */
	private ArrayList<String> cityChoices;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Must be requested before setContentView, or the window throws.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_registration);

		usernameText = (TextView) findViewById(R.id.text_username);
		fullNameText = (TextView) findViewById(R.id.text_full_name);
		emailText = (TextView) findViewById(R.id.text_email);
		phoneText = (TextView) findViewById(R.id.text_phone);
		passwordText1 = (TextView) findViewById(R.id.text_password1);
		passwordText2 = (TextView) findViewById(R.id.text_password2);
		genderMaleRadio = (RadioButton) findViewById(R.id.radio_male);
		citySpinner = (Spinner) findViewById(R.id.spinner_city);
		agreeCheck = (Checkable) findViewById(R.id.check_agree);
		termsConditionButton = (TextView) findViewById(R.id.button_terms_conditions);
		okButton = (Button) findViewById(R.id.button_ok);
		
		okButton.setText(R.string.submit);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSubmit();
			}
		});
		
		// Saved cities are reused and onCreate returns early, skipping the fetch and the progress
		// indicator. A null list, from a fetch that never succeeded, falls through and fetches
		// again.
		if (savedInstanceState != null) {
			ArrayList<String> cities = savedInstanceState.getStringArrayList("cityChoices");
			if (cities != null) {
				setCityChoices(cities);
				return;
			}
		}
		setSupportProgressBarIndeterminateVisibility(true);
		ProcessorFragment.get(this).execute(REQ_CODE_GET_CITIES, 
				new CityGetProcessor(this));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the list, or null if it was never loaded, under the key onCreate checks.
		outState.putStringArrayList("cityChoices", cityChoices);
	}
	
	/**
	 * Stops at the first failure, in this order: terms not agreed, empty first password, passwords
	 * differ. Old password errors are cleared first so they don't linger from an earlier attempt.
	 * Username, name, email and phone are sent unchecked.
	 */
	private void doSubmit() {
		passwordText1.setError(null);
		passwordText2.setError(null);
		
		if (!agreeCheck.isChecked()) {
			termsConditionButton.setError(
					getString(R.string.msg_please_agree_terms_conditions));
			Toast.makeText(this, R.string.msg_please_agree_terms_conditions, 
					Toast.LENGTH_SHORT).show();
			return;
		}

		String password1 = passwordText1.getText().toString();
		String password2 = passwordText2.getText().toString();
		if (password1.length() == 0) {
			passwordText1.setError(getString(R.string.msg_password_please));
			return;
		} else if (!password1.equals(password2)) {
			passwordText2.setError(getString(R.string.msg_password_mismatch));
			return;
		}
		
		// data input is valid
		String city = (String) citySpinner.getSelectedItem();
		
		User u = new User();
		u.setCity(city);
		u.setEmail(emailText.getText().toString());
		u.setFullName(fullNameText.getText().toString());
		// Gender is sent as 1 for male and 2 otherwise, including when neither radio button is
		// checked.
		u.setGender(genderMaleRadio.isChecked()? 1 : 2);
		u.setPhone(phoneText.getText().toString());
		u.setUsername(usernameText.getText().toString());
		ProcessorFragment.get(this).execute(
				REQ_CODE_SUBMIT, new UserAddProcessor(this, u, password1));
	}

	@Override
	public void onActivityResult(int request, int result, Intent data) {
		if (request == REQ_CODE_SUBMIT) {
			// A failed submit leaves the form open, and nothing is shown from here.
			if (result == RESULT_OK) {
				finish();
				// The toast still appears after finish() because a toast is not tied to this
				// activity's window.
				Toast.makeText(this, "Registrasi berhasil", Toast.LENGTH_SHORT).show();
			}
		} else if (request == REQ_CODE_GET_CITIES) {
			setSupportProgressBarIndeterminateVisibility(false);
			if (result == RESULT_OK) {
				// Reads the list under the extra key ".CityGetProcessor.CITIES"; any other key
				// would give null.
				setCityChoices(
						data.getStringArrayListExtra(".CityGetProcessor.CITIES"));
			}
		} else {
			super.onActivityResult(request, result, data);
		}
	}

	/**
	 * Records the list for saving, then rebinds the spinner using the platform's simple spinner
	 * layouts, themed through getContextTheme.
	 */
	private void setCityChoices(ArrayList<String> cities) {
		cityChoices = cities;
		ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(
				getContextTheme(), 
				android.R.layout.simple_spinner_item,
				cities);
		cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		citySpinner.setAdapter(cityAdapter);
	}
}

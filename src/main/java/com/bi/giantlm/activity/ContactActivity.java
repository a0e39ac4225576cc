/*
 * Feedback form. When a user is logged in it fills email and phone from the stored profile. On
 * send it hands the field texts to a FeedbackAddProcessor, run through ProcessorFragment under
 * REQ_CODE_SEND, and shows the title-bar spinner. onActivityResult receives that request code,
 * hides the spinner, and closes the screen only on RESULT_OK. Otherwise the form stays open with
 * its input.
 */
package com.bi.giantlm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bi.giantlm.activity.frag.ProcessorFragment;
import com.bi.giantlm.content.FeedbackAddProcessor;
import com.bi.giantlm.content.Storage;
import com.bi.giantlm.content.model.User;

import id.co.galbevel.lebihmurah.R;

public class ContactActivity extends AbstractActivity implements ProcessorFragment.Adapter {

	private static final int REQ_CODE_SEND = 1;
	
	private TextView emailText;
	private TextView phoneText;
	private TextView titleText;
	private TextView contentText;
	
	private View sendButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before any content is set, so this must precede
		// setContentView.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.activity_contact);
		
		emailText = (TextView)findViewById(R.id.text_email);
		phoneText = (TextView)findViewById(R.id.text_phone);
		titleText = (TextView)findViewById(R.id.text_title);
		contentText = (TextView)findViewById(R.id.text_content);
		
		sendButton = findViewById(R.id.button_ok);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSend();
			}
		});
		
		if( Storage.getInstance(this).isLoggedIn() ){
			
			User user = Storage.getInstance(this).getProfile();
			
			emailText.setText(user.getEmail());
			phoneText.setText(user.getPhone());
			
			// Email and phone are already filled here, so focus moves to the first field the user
			// still has to type.
			titleText.requestFocus();
			
		}
		
	}
	
	private void doSend() {
		
		String name = "";
		String email = emailText.getText().toString();
		String phone = phoneText.getText().toString();
		String title = titleText.getText().toString();
		String content = contentText.getText().toString();
		
		ProcessorFragment.get(this).execute(REQ_CODE_SEND, new FeedbackAddProcessor(
				this,
				name,
				email,
				phone,
				title,
				content
		));
		// Stays on until onActivityResult sees REQ_CODE_SEND, whatever the result.
		setSupportProgressBarIndeterminateVisibility(true);
		
	}
	
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		
		// Other request codes go to the superclass untouched.
		if( request == REQ_CODE_SEND ){
			
			setSupportProgressBarIndeterminateVisibility(false);
			if( result == RESULT_OK ){
				finish();
			}
			
		} else
			super.onActivityResult(request, result, data);
		
	}
	
}

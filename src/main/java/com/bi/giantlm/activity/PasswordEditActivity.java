/*
 * Takes the old password and a new password typed twice, checks them locally, then submits them
 * through ProcessorFragment with PasswordSetProcessor. While the request runs, the OK button is
 * disabled and the spinner is shown. onActivityResult restores both, clears all three fields
 * whatever the outcome, and closes the screen with a toast on RESULT_OK.
 */
package com.bi.giantlm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.bi.giantlm.activity.frag.ProcessorFragment;
import com.bi.giantlm.content.PasswordSetProcessor;

import id.co.galbevel.lebihmurah.R;

public class PasswordEditActivity extends AbstractActivity implements ProcessorFragment.Adapter {
    private static final int REQ_CODE_SUBMIT = 1;
    private TextView oldPasswordText;
    private TextView newPasswordText1;
    private TextView newPasswordText2;
    private View okButton;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_password_edit);
        
        oldPasswordText = (TextView) findViewById(R.id.text_password_old);
        newPasswordText1 = (TextView) findViewById(R.id.text_password1);
        newPasswordText2 = (TextView) findViewById(R.id.text_password2);
        okButton = findViewById(R.id.button_ok);
        
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSubmit();
            }
        });
    }

    private void doSubmit() {
        String oldPassword = oldPasswordText.getText().toString();
        String newPassword = newPasswordText1.getText().toString();
        // Only the new password is checked: it must be non-empty and equal to the confirmation. An
        // empty old password still passes to the processor.
        if (newPassword.length() == 0) {
            newPasswordText1.setError(getString(R.string.msg_password_please_new));
        }
        else if (! newPassword.equals(newPasswordText2.getText().toString())) {
            newPasswordText2.setError(getString(R.string.msg_password_mismatch));
        }
        else {
            newPasswordText1.setError(null);
            newPasswordText2.setError(null);
            
            // Disabling the button keeps a second submit from being queued while one is pending;
            // onActivityResult re-enables it.
            okButton.setEnabled(false);
            setSupportProgressBarIndeterminateVisibility(true);
            ProcessorFragment.get(this).execute(REQ_CODE_SUBMIT,
                new PasswordSetProcessor(this, oldPassword, newPassword));
        }
    }

    @Override
    public void onActivityResult(int req, int result, Intent data) {
        if (req == REQ_CODE_SUBMIT) {
            setSupportProgressBarIndeterminateVisibility(false);
            okButton.setEnabled(true);
            // All three fields are cleared on success and on failure alike, so after a failure the
            // user must retype everything.
            oldPasswordText.setText(null);
            newPasswordText1.setText(null);
            newPasswordText2.setText(null);
            
            if (result == RESULT_OK) {
                finish();
                // finish() only schedules the close, so the toast shown after it still appears.
                Toast.makeText(this, "Success", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            super.onActivityResult(req, result, data);
        }
    }
}

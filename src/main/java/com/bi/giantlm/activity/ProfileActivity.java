/*
 * Displays the stored user profile, and its menu opens the edit-profile and change-password
 * screens. Each onResume queues a UserGetProcessor, so the profile is fetched again on every
 * return, including from those two screens. onActivityResult fills the views from Storage on
 * RESULT_OK and hides the spinner once a result not marked as local arrives. The views stay empty
 * until the first successful result.
 */
package com.bi.giantlm.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bi.giantlm.activity.frag.ProcessorFragment;
import com.bi.giantlm.content.Storage;
import com.bi.giantlm.content.UserGetProcessor;
import com.bi.giantlm.content.model.User;

import id.co.galbevel.lebihmurah.R;

public class ProfileActivity extends AbstractActivity implements ProcessorFragment.Adapter {
    private static final int REQUEST_CODE_PROFILE = 1;

    private TextView usernameText;
    private TextView fullNameText;
    private TextView emailText;
    private TextView phoneText;
    private TextView cityText;
    private ImageView photoImage;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_profile);

        usernameText = (TextView) findViewById(R.id.text_username);
        fullNameText = (TextView) findViewById(R.id.text_full_name);
        emailText = (TextView) findViewById(R.id.text_email);
        phoneText = (TextView) findViewById(R.id.text_phone);
        cityText = (TextView) findViewById(R.id.text_city);
        photoImage = (ImageView) findViewById(R.id.image_photo);
    }

    /**
     * Reads the profile without a null check, so it relies on being called only after a RESULT_OK
     * profile result.
     */
    private void fillProfileViews() {
        User u = Storage.getInstance(this).getProfile();
        usernameText.setText(u.getUsername());
        fullNameText.setText(u.getFullName());
        emailText.setText(u.getEmail());
        phoneText.setText(u.getPhone());
        cityText.setText(u.getCity());
        
        // Resets to the default picture first; when the profile has a photo, an animated spinner
        // replaces it until the Storage image loader sets the real picture.
        photoImage.setImageResource(R.drawable.photo_default);
        if (u.getPhoto() != null) {
            photoImage.setImageResource(R.drawable.spin);
            ((AnimationDrawable) photoImage.getDrawable()).start();
            Storage.getInstance(this).getImages().setImage(photoImage, u.getPhoto(), 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Running in onResume rather than onCreate means changes saved on the edit screens show up
        // when the user comes back.
        ProcessorFragment.get(this).execute(REQUEST_CODE_PROFILE, new UserGetProcessor(this));
        setSupportProgressBarIndeterminateVisibility(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PROFILE) {
            // A local result leaves the spinner running; it is hidden by a result without the
            // flag.
            if (! data.getBooleanExtra(ProcessorFragment.EXTRA_IS_FROM_LOCAL, false)) {
                setSupportProgressBarIndeterminateVisibility(false);
            }
            if (resultCode == RESULT_OK) {
                fillProfileViews();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both menu items only start another screen; returning true marks the item as handled, and
        // other items go to the superclass.
        if (id == R.id.menu_edit_profile) {
            startActivity(new Intent(this, ProfileEditActivity.class));
        }
        else if (id == R.id.menu_change_password) {
            startActivity(new Intent(this, PasswordEditActivity.class));
        }
        else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}

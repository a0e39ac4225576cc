/*
 * Edits the stored profile, lets the user pick and crop a new photo, and offers a city list
 * fetched by CityGetProcessor, then saves in two chained steps. doSubmit writes the form into the
 * profile object from Storage and sends it with UserSetProcessor under REQUEST_CODE_SUBMIT. On
 * success, a second UserSetProcessor uploads the cropped photo if one was picked. Either way the
 * flow ends in the REQUEST_CODE_UPLOAD_PHOTO branch, which re-enables the form and finishes on
 * success. onCityUpdated merges city choices and the selected city from each source, and
 * isPhotoChanged and cityChoices survive recreation through the saved state.
 */
package com.bi.giantlm.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.bi.giantlm.activity.frag.ProcessorFragment;
import com.bi.giantlm.content.CityGetProcessor;
import com.bi.giantlm.content.Storage;
import com.bi.giantlm.content.UserSetProcessor;
import com.bi.giantlm.content.model.User;
import com.bi.util.ImageUtil;

import id.co.galbevel.lebihmurah.R;

import java.io.File;
import java.util.ArrayList;

public class ProfileEditActivity extends AbstractActivity implements ProcessorFragment.Adapter {
    private static final int REQUEST_CODE_SUBMIT = 2;
    private static final int REQUEST_CODE_PICK_PHOTO = 3;
    private static final int REQUEST_CODE_UPLOAD_PHOTO = 4;
    private static final int REQ_CODE_GET_CITIES = 5;
    /**
     * File name in the external cache dir that the crop writes into and the photo upload reads
     * from; each new crop overwrites it.
     */
    private static final String UPLOAD_EXT_CACHE_FILE = "tmp-photo-upload.jpg";

    /**
     * Becomes true only after a successful crop; it decides whether a successful submit is
     * followed by a photo upload.
     */
    private boolean isPhotoChanged = false;
    
    private Uri tempPhotoUri;
    /**
     * Latest full city list, saved across recreation; stays null until cities arrive, even while
     * the spinner shows a one-item fallback list.
     */
    private ArrayList<String> cityChoices;
    /**
     * Last known selected city, from the profile or a later call to onCityUpdated.
     */
    private String city;
    
    private TextView usernameText;
    private TextView fullNameText;
    private TextView emailText;
    private TextView phoneText;
    private Spinner citySpinner;
    private View okButton;
    private View photoButton;
    private ImageView photoImage;
    private RadioButton genderFemaleRadio;
    private RadioButton genderMaleRadio;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // The same URI serves as crop output, preview source in setPhoto and upload source.
        tempPhotoUri = Uri.fromFile(new File(getExternalCacheDir(), UPLOAD_EXT_CACHE_FILE));
        setContentView(R.layout.activity_profile_edit);
        
        usernameText = (TextView) findViewById(R.id.text_username);
        fullNameText = (TextView) findViewById(R.id.text_full_name);
        emailText = (TextView) findViewById(R.id.text_email);
        phoneText = (TextView) findViewById(R.id.text_phone);
        citySpinner = (Spinner) findViewById(R.id.spinner_city);
        okButton = findViewById(R.id.button_ok);
        photoButton = findViewById(R.id.button_photo);
        photoImage = (ImageView) findViewById(R.id.image_photo);
        genderFemaleRadio = (RadioButton) findViewById(R.id.radio_female);
        genderMaleRadio = (RadioButton) findViewById(R.id.radio_male);
        
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSubmit();
            }
        });
        
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPickPhoto();
            }
        });
        
        // On recreation, the views restore their own text and onRestoreInstanceState reapplies the
        // photo, picked or stored. The profile fields are loaded from Storage only on a fresh start.
        if (savedInstanceState == null) {
            fillProfileViews();
        }
        
        // Reuse the saved city choices if available, otherwise fetch them
        if (savedInstanceState != null) {
            ArrayList<String> cities = savedInstanceState.getStringArrayList("cityChoices");
            if (cities != null) {
                // Returning here skips the fetch, so cities already loaded are not requested again
                // after recreation.
                onCityUpdated(cities, null);
                return;
            }
        }
        ProcessorFragment.get(this).execute(REQ_CODE_GET_CITIES, new CityGetProcessor(this));
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isPhotoChanged", isPhotoChanged);
        outState.putStringArrayList("cityChoices", cityChoices);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Redraws the photo from the saved flag: the cropped temp file if one was picked, else the
        // stored profile photo.
        setPhoto(savedInstanceState.getBoolean("isPhotoChanged"));
    }

    private void setPhoto(boolean changed) {
        this.isPhotoChanged = changed;
        // Clears the view first so it does not keep an earlier image when the same temp URI is set
        // again after a new crop.
        photoImage.setImageDrawable(null);
        if (changed) {
            photoImage.setImageURI(tempPhotoUri);
        }
        else {
            photoImage.setImageResource(R.drawable.photo_default);
            Storage.getInstance(this).getImages().setImage(photoImage,
                Storage.getInstance(this).getProfile().getPhoto(), 1);
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        if (request == REQUEST_CODE_PICK_PHOTO) {
            if (result == RESULT_OK) {
                setPhoto(true);
            }
        }
        else if (request == REQUEST_CODE_SUBMIT) {
            if (result == RESULT_OK) {
                if (isPhotoChanged) {
                    ProcessorFragment.get(this).execute(REQUEST_CODE_UPLOAD_PHOTO,
                        new UserSetProcessor(this, tempPhotoUri));
                }
                else {
                    // Jumps straight to the final step with null data; that branch never reads
                    // data.
                    onActivityResult(REQUEST_CODE_UPLOAD_PHOTO, result, null);
                }
            }
            else {
                // A failed submit skips the upload, so the form is re-enabled and the screen stays
                // open.
                onActivityResult(REQUEST_CODE_UPLOAD_PHOTO, result, null);
            }
        }
        else if (request == REQUEST_CODE_UPLOAD_PHOTO) {
            setSupportProgressBarIndeterminateVisibility(false);
            okButton.setEnabled(true);
            if (result == RESULT_OK) {
                finish();
            }
        }
        else if (request == REQ_CODE_GET_CITIES) {
            if (result == RESULT_OK) {
                // The city list is read from the processor's result extra under this key and
                // replaces the spinner's choices, keeping the selected city.
                onCityUpdated(data.getStringArrayListExtra(".CityGetProcessor.CITIES"), null);
            }
        }
        else {
            super.onActivityResult(request, result, data);
        }
    }

    private void fillProfileViews() {
        User u = Storage.getInstance(this).getProfile();
        usernameText.setText(u.getUsername());
        fullNameText.setText(u.getFullName());
        emailText.setText(u.getEmail());
        phoneText.setText(u.getPhone());

        // Gender 2 checks the female button and 1 the male button; any other value leaves both
        // unchecked.
        if (u.getGender() == 2) {
            genderFemaleRadio.setChecked(true);
        }
        else if (u.getGender() == 1) {
            genderMaleRadio.setChecked(true);
        }

        // With no city list yet, this makes the spinner show a one-item list holding the profile's
        // city.
        onCityUpdated(null, u.getCity());
        
        photoImage.setImageResource(R.drawable.photo_default);
        Storage.getInstance(this).getImages().setImage(photoImage, u.getPhoto(), 1);
    }

    private void doSubmit() {
        // getSelectedItem returns null when the spinner has no items, and the city is then set to
        // null.
        String city = (String) citySpinner.getSelectedItem();
        User u = Storage.getInstance(this).getProfile();
        u.setCity(city);
        u.setEmail(emailText.getText().toString());
        u.setFullName(fullNameText.getText().toString());
        // Anything but a checked male button saves as 2, including when neither button is checked.
        u.setGender(genderMaleRadio.isChecked() ? 1 : 2);
        u.setPhone(phoneText.getText().toString());
        u.setUsername(usernameText.getText().toString());
        
        ProcessorFragment.get(this).execute(REQUEST_CODE_SUBMIT, new UserSetProcessor(this, u));
        setSupportProgressBarIndeterminateVisibility(true);
        okButton.setEnabled(false);
    }

    private void doPickPhoto() {
        // The crop result is written to tempPhotoUri as JPEG; onActivityResult learns of success
        // only from the result code.
        Intent intent = ImageUtil.createCropIntent(1, 1, 0, 0, tempPhotoUri, Bitmap.CompressFormat.JPEG);
        startActivityForResult(intent, REQUEST_CODE_PICK_PHOTO);
    }
    
    /**
     * Merges a new choice list and a new selected city, either of which may be null, with the
     * stored ones, then rebuilds the adapter when the list changed and selects the city. Example:
     * profile city "A" arrives before any list, so cityChoices is null and the spinner gets the
     * one-item list ["A"] at position 0. Cities ["B", "A"] then arrive, the adapter is rebuilt and
     * position 1 is selected.
     */
    private void onCityUpdated(ArrayList<String> newChoices, String newCity) {
        // Compares references, so passing the same list object again does not rebuild the adapter.
        boolean isChoiceUpdated = cityChoices != newChoices && newChoices != null;
        if (newChoices != null) {
            cityChoices = newChoices;
        }
        else {
            newChoices = cityChoices;
        }
        if (newCity != null) {
            city = newCity;
        }
        else {
            newCity = city;
        }
        if (newCity != null && newChoices == null) {
            // The fallback list is not stored in cityChoices, so a later real list always replaces
            // it.
            newChoices = new ArrayList<String>(1);
            newChoices.add(newCity);
            isChoiceUpdated = true;
        }
        if (isChoiceUpdated) {
            ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(
                getContextTheme(), android.R.layout.simple_spinner_item, newChoices);
            cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            citySpinner.setAdapter(cityAdapter);
        }
        
        if (newChoices == null) {
            return;
        }
        int position = newChoices.indexOf(newCity);
        // If the city is not in the list, indexOf returns -1 and the spinner keeps its current
        // selection.
        if (position >= 0) {
            citySpinner.setSelection(position);
        }
    }
}

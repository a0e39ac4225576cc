/*
 * Sends profile changes through one of two constructors: field updates, or a multipart photo
 * upload. postprocess saves the edited profile for field updates. For uploads, it purges the
 * previous photo and clears the photo reference in the stored profile.
 */
package com.bi.giantlm.content;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.bi.giantlm.content.model.Media;
import com.bi.giantlm.content.model.User;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSetProcessor extends Processor
{
    private User profile;
    private Media oldPhoto;

    /**
     * Only this constructor sets profile, so postprocess stores it only for field updates.
     */
    public UserSetProcessor( Context context, User u )
    {
        super( context, POST, "update_profile.php" );

        body = new Bundle();
        body.putString( "user_id", u.getId() );
        body.putString( "imei", getDeviceId() );
        body.putString( "fullname", u.getFullName() );
        body.putString( "gender", ( u.getGender() == 1 ) ? "M" : "F" );
        body.putString( "phone", u.getPhone() );
        body.putString( "city", u.getCity() );

        this.profile = u;
    }

    /**
     * The photo part is named with the user id and sent as multipart, so writeBody streams the Uri
     * as a file. The previous photo is captured here for purging after the upload succeeds.
     */
    public UserSetProcessor( Context context, Uri photo )
    {
        super( context, POST, "upload_image.php" );
        String userId = getStorage().getUserId();

        body = new Bundle();
        bodyIsMultipartFormData = true;
        body.putParcelable( userId, photo );

        // Reads the stored profile, which must exist when this constructor runs.
        this.oldPhoto = getStorage().getProfile().getPhoto();
    }

    @Override
    public void postprocess( JSONObject response ) throws JSONException
    {
        super.postprocess( response );

        if( profile != null )
            getStorage().setProfile( profile );

        // oldPhoto is set only by the upload constructor and only when a photo was stored. The
        // photo reference is cleared after its cached image is purged.
        if( oldPhoto != null )
        {
            getStorage().getImages().purgeImages( Collections.singleton( oldPhoto ) );
            User p = getStorage().getProfile();
            p.setPhoto( null );
            getStorage().setProfile( p );
        }
    }
}

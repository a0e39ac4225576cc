/*
 * Loads the stored user's profile from the server by posting the user id and device id. It builds
 * a User from the reply and saves it as the stored profile.
 */
package com.bi.giantlm.content;

import android.content.Context;
import android.os.Bundle;

import com.bi.giantlm.content.model.Media;
import com.bi.giantlm.content.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserGetProcessor extends Processor
{
    public UserGetProcessor( Context context )
    {
        super( context, POST, "get_profile.php" );
        String userId = getStorage().getUserId();

        body = new Bundle();
        body.putString( "user_id", userId );
        body.putString( "imei", getDeviceId() );
    }

    /**
     * isNull is true both for a missing key and for a JSON null, so either case yields null
     * instead of an exception.
     */
    private String optString( JSONObject j, String name ) throws JSONException
    {
        return j.isNull( name ) ? null : j.getString( name );
    }

    @Override
    public void postprocess( JSONObject response ) throws JSONException
    {
        super.postprocess( response );

        User u = new User();
        // Username and email are required; if either is missing, the profile is not saved and
        // execute fails.
        u.setUsername( response.getString( "username" ) );
        u.setEmail( response.getString( "email" ) );
        u.setFullName( optString( response, "fullname" ) );
        // Only "M" maps to 1; "F", a missing value or null all map to 2.
        u.setGender( "M".equals( optString( response, "gender" ) ) ? 1 : 2 );
        u.setPhone( optString( response, "phone" ) );
        u.setCity( optString( response, "city" ) );
        u.setPhoto( Media.fromString( optString( response, "img_url" ) ) );

        getStorage().setProfile( u );
    }

    @Override
    public boolean isUsingLocalFirst()
    {
        return true;
    }
}

/*
 * Registers a new account by posting the user's details and password. On success, it keeps the
 * user id returned by the server for the caller.
 */
package com.bi.giantlm.content;

import android.content.Context;
import android.os.Bundle;

import com.bi.giantlm.content.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAddProcessor extends Processor
{
    private String userId;

    public UserAddProcessor( Context context, User u, String password )
    {
        super( context, POST, "register.php" );

        body = new Bundle();
        body.putString( "username", u.getUsername() );
        body.putString( "password", password );
        body.putString( "fullname", u.getFullName() );
        body.putString( "email", u.getEmail() );
        // A gender of 1 is sent as "M"; any other value is sent as "F".
        body.putString( "gender", ( u.getGender() == 1 ) ? "M" : "F" );
        body.putString( "phone", u.getPhone() );
        body.putString( "city", u.getCity() );
    }

    @Override
    public void postprocess( JSONObject response ) throws JSONException
    {
        super.postprocess( response );
        // A reply without "user_id" makes execute fail, and getUserId then stays null.
        userId = response.getString( "user_id" );
    }

    public String getUserId()
    {
        return userId;
    }

    @Override
    public boolean isLogoutHandled()
    {
        return true;
    }

}

/*
 * Posts username, password and device id to login.php; after the base postprocess, it records the
 * returned user_id as logged in.
 */
package com.bi.giantlm.content;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginProcessor extends Processor
{
    public LoginProcessor( Context context, String username, String password )
    {
        super( context, POST, "login.php" );

        body = new Bundle();
        body.putString( "username", username );
        body.putString( "password", password );
        body.putString( "imei", getDeviceId() );
    }

    @Override
    public void postprocess( JSONObject response ) throws JSONException
    {
        super.postprocess( response );
        // A response without user_id throws JSONException, and storage stays logged out.
        getStorage().setLoggedIn( response.getString( "user_id" ) );
    }

    /**
     * A 401 here is a wrong username or password, which the login dialog shows.
     */
    @Override
    public boolean isLogoutHandled()
    {
        return true;
    }
}

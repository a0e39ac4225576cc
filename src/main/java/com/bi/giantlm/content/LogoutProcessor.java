/*
 * Posts the stored user id and device id to logout.php and, after the base postprocess, marks
 * storage as logged out.
 */
package com.bi.giantlm.content;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutProcessor extends Processor
{
    public LogoutProcessor( Context context )
    {
        super( context, POST, "logout.php" );

        body = new Bundle();
        body.putString( "user_id", getStorage().getUserId() );
        body.putString( "imei", getDeviceId() );
    }

    @Override
    public void postprocess( JSONObject response ) throws JSONException
    {
        super.postprocess( response );
        // Reached only when postprocess runs on a response.
        getStorage().setLoggedOut();
    }

    /**
     * A 401 means the session is already gone; MainActivity takes it as logged out.
     */
    @Override
    public boolean isLogoutHandled()
    {
        return true;
    }
}

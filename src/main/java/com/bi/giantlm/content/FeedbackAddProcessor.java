/*
 * Builds a POST to send_feedback.php whose body carries the form's name, email, phone, title and
 * content, plus the stored user id and the device id, all set through the Processor base's body
 * field.
 */
package com.bi.giantlm.content;

import android.content.Context;
import android.os.Bundle;

public class FeedbackAddProcessor extends Processor
{
    public FeedbackAddProcessor( Context context, String name, String email, String phone,
            String title, String content )
    {
        super( context, POST, "send_feedback.php" );

        body = new Bundle();
        body.putString( "name", name );
        body.putString( "email", email );
        body.putString( "phone", phone );
        body.putString( "title", title );
        body.putString( "content", content );
        // null when logged out, and then not sent
        body.putString( "user_id", getStorage().getUserId() );
        body.putString( "imei", getDeviceId() );
    }
}

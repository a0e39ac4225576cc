/*
 * Sends a password request with a POST form body. One constructor changes the password of the user
 * whose id is stored, sending both the old and new password. The other asks for a forgotten
 * password by email. The response goes only through the base postprocess.
 */
package com.bi.giantlm.content;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordSetProcessor extends Processor {
    public PasswordSetProcessor(Context ctx, String oldPass, String newPass) {
        super(ctx, POST, "chg_password.php");
        this.body = new Bundle();
        this.body.putString("user_id", getStorage().getUserId());
        this.body.putString("old_password", oldPass);
        this.body.putString("new_password", newPass);
    }

    public PasswordSetProcessor(Context ctx, String email) {
        super(ctx, POST, "fgt_password.php");
        this.body = new Bundle();
        this.body.putString("email", email);
    }

    @Override
    protected void postprocess(JSONObject json) throws JSONException {
        super.postprocess(json);
    }
}

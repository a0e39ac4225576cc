/*
 * Downloads the high-score list for the stored user. Each entry is copied under the extra key
 * names that callers read, and the array is passed back as a JSON string in the result bundle.
 */
package com.bi.giantlm.content;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreGetProcessor extends Processor
{
    /**
     * Key under which getResultExtra stores the serialized scores array.
     */
    public static final String EXTRA_SCORES = ".ScoreGetProcessor.SCORES";

    private String scoresJson;

    public ScoreGetProcessor( Context context )
    {
        super( context, GET, "get_highscore.php" );

        query = new HashMap<String, String>();
        // The user id goes in the URL query because this is a GET without a body.
        query.put( "user_id", getStorage().getUserId() );
    }

    @Override
    protected void postprocess( JSONObject response ) throws JSONException
    {
        super.postprocess( response );

        JSONArray arr = response.getJSONArray( "high_score" );
        for( int i = 0; i < arr.length(); i++ )
        {
            JSONObject score = arr.getJSONObject( i );
            // Adds "fullName" and "photo" copies of each entry's "name" and "image" values; the
            // original keys stay in place.
            score.put( "fullName", score.get( "name" ) );
            score.put( "photo", score.get( "image" ) );
        }
        scoresJson = arr.toString();
    }

    @Override
    public Bundle getResultExtra()
    {
        Bundle r = super.getResultExtra();
        // The value is null until a successful execute has run postprocess.
        r.putString( EXTRA_SCORES, scoresJson );
        return r;
    }
}

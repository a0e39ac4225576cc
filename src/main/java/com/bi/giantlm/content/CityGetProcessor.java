/*
 * Posts to get_cities.php with no body of its own. After the base postprocess, it copies the
 * response's "cities" array, in server order, into the result extras under EXTRA_CITIES as a
 * string list.
 */
package com.bi.giantlm.content;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityGetProcessor extends Processor
{
    private static final String EXTRA_CITIES = ".CityGetProcessor.CITIES";

    public CityGetProcessor( Context context )
    {
        super( context, POST, "get_cities.php" );
    }

    @Override
    public void postprocess( JSONObject response ) throws JSONException
    {
        super.postprocess( response );

        // A missing "cities" array throws JSONException before anything is put in the extras.
        JSONArray arr = response.getJSONArray( "cities" );
        ArrayList<String> cities = new ArrayList<String>( arr.length() );
        for( int i = 0; i < arr.length(); i++ )
            cities.add( arr.getString( i ) );
        getResultExtra().putStringArrayList( EXTRA_CITIES, cities );
    }
}

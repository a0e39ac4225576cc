/*
 * Fetches the current splash image URL. When the image differs from the one stored, the new one is
 * saved and the old cached image is purged.
 */
package com.bi.giantlm.content;

import android.content.Context;

import com.bi.giantlm.content.model.Media;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashItemGetProcessor extends Processor
{
    public SplashItemGetProcessor( Context context )
    {
        super( context, GET, "splash.php" );
    }

    @Override
    protected void postprocess( JSONObject response ) throws JSONException
    {
        super.postprocess( response );

        Media image = Media.fromString( response.getString( "url" ) );
        Media oldImage = getStorage().getSplashItem();
        // When the image is unchanged, storage and the image cache are left untouched.
        if( !image.equals( oldImage ) )
        {
            getStorage().setSplashItem( image );
            // Before the first splash is stored there is nothing to purge.
            if( oldImage != null )
                getStorage().getImages().purgeImages( Collections.singletonList( oldImage ) );
        }
    }

    @Override
    public boolean isUsingLocalFirst()
    {
        return true;
    }

}

/*
 * Fetches the promo list for the stored user id and the device from get_murah_gila.php. toJson
 * wraps the array reply, and postprocess turns each element into a MurahGilaItem. It then replaces
 * the stored list and purges images the earlier items used, passing both the old images and the
 * new items to purgeOldImages. isUsingLocalFirst is overridden to return true.
 */
package com.bi.giantlm.content;

import android.content.Context;
import android.os.Bundle;

import com.bi.giantlm.content.model.Media;
import com.bi.giantlm.content.model.MurahGilaItem;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MurahGilaGetProcessor extends Processor
{
    public MurahGilaGetProcessor( Context context )
    {
        super( context, POST, "get_murah_gila.php" );

        body = new Bundle();
        body.putString( "user_id", getStorage().getUserId() );
        body.putString( "imei", getDeviceId() );
    }

    /**
     * The server replies with a bare JSON array, wrapped under "main".
     */
    @Override
    protected JSONObject toJson( String response ) throws JSONException
    {
        return new JSONObject().put( "main", new JSONArray( response ) );
    }

    @Override
    protected void postprocess( JSONObject response ) throws JSONException
    {
        super.postprocess( response );

        // Gathered before setMurahGilaItems, since that call replaces the list these come from.
        Collection<Media> oldImages = getOldImages( getStorage().getMurahGilaItems() );
        JSONArray arr = response.getJSONArray( "main" );
        ArrayList<MurahGilaItem> items = new ArrayList<MurahGilaItem>( arr.length() );
        for( int i = 0; i < arr.length(); i++ )
        {
            // Every field is required: a missing key or a non-boolean on_wallet throws
            // JSONException, which stops the loop before anything is stored.
            JSONObject j = arr.getJSONObject( i );
            MurahGilaItem m = new MurahGilaItem();
            m.setId( j.getString( "promo_id" ) );
            m.setTitle( j.getString( "promo_title" ) );
            m.setDescription( j.getString( "promo_description" ) );
            m.setImage( Media.fromString( j.getString( "promo_attachment" ) ) );
            // parseDate gives the value kept as expiration.
            m.setExpiration( parseDate( j.getString( "expired_date" ) ) );
            m.setInWallet( j.getBoolean( "on_wallet" ) );
            items.add( m );
        }

        getStorage().setMurahGilaItems( items );
        purgeOldImages( oldImages, items );
    }

    @Override
    public boolean isUsingLocalFirst()
    {
        return true;
    }
}

/*
 * Fetches one promo list (express, extra or banner) from service root 1 and replaces the stored
 * list of that type. Images that are no longer referenced are then purged.
 */
package com.bi.giantlm.content;

import android.content.Context;

import com.bi.giantlm.content.model.Media;
import com.bi.giantlm.content.model.PromoItem;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoGetProcessor extends Processor
{
    int type;

    public PromoGetProcessor( Context ctx, int type )
    {
        // TYPE_EXPRESS and TYPE_EXTRA map to their promo paths; any other type requests banners.
        super( ctx, GET, 1, type == PromoItem.TYPE_EXPRESS ? "promo/express" : ( type == PromoItem.TYPE_EXTRA ? "promo/extra" : "banner" ) );
        this.type = type;
    }

    @Override
    protected void postprocess( JSONObject response ) throws JSONException
    {
        super.postprocess( response );

        // Taken before the stored list is replaced, so the purge compares the previous images with
        // the new ones.
        Collection<Media> oldImages = getOldImages( getStorage().getPromoItems( type ) );

        JSONArray arr;
        // Banner replies keep their items under "banner"; both promo types use "promo".
        if( type != PromoItem.TYPE_BANNER )
            arr = response.getJSONArray( "promo" );
        else
            arr = response.getJSONArray( "banner" );
        ArrayList<PromoItem> result = new ArrayList<PromoItem>( arr.length() );
        // Iterates backwards, so the stored list is in reverse of the server's order.
        for( int i = arr.length() - 1; i >= 0; i-- )
        {
            JSONObject j = arr.getJSONObject( i );
            PromoItem item = new PromoItem();
            item.setId( j.getString( "image_id" ) );
            item.setImage( Media.fromString( j.getString( "image_url" ) ) );
            result.add( item );
        }

        getStorage().setPromoItems( type, result );

        // Runs after the new list is stored, so only images absent from the new list are deleted.
        purgeOldImages( oldImages, result );
    }

    @Override
    public boolean isUsingLocalFirst()
    {
        return true;
    }
}

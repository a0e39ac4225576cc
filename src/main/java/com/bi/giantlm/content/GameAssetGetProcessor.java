/*
 * Fetches the game assets with the device id. It builds a GameAssets from the response's
 * background, product list and info text, then stores it with the parsed "time". It then purges
 * from ImagesStorage the images the previous set used and the new one does not.
 */
package com.bi.giantlm.content;

import android.content.Context;
import android.os.Bundle;

import com.bi.giantlm.content.model.GameAssets;
import com.bi.giantlm.content.model.Media;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameAssetGetProcessor extends Processor
{
    public GameAssetGetProcessor( Context context )
    {
        super( context, POST, "get_game_asset.php" );

        body = new Bundle();
        body.putString( "imei", getDeviceId() );
    }

    @Override
    protected void postprocess( JSONObject response ) throws JSONException
    {
        super.postprocess( response );

        GameAssets assets = new GameAssets();
        assets.setBackground( Media.fromString( response.getString( "background" ) ) );
        JSONArray arr = response.getJSONArray( "products" );
        ArrayList<Media> products = new ArrayList<Media>( arr.length() );
        for( int i = 0; i < arr.length(); i++ )
            products.add( Media.fromString( arr.getString( i ) ) );
        assets.setProducts( products );
        assets.setInfoText( response.getString( "info" ) );

        // Read before setGameAssets, so old is the previous set rather than the one just built.
        GameAssets old = getStorage().getGameAssets();
        getStorage().setGameAssets( assets, parseDate( response.getString( "time" ) ) );

        // Images of the old assets that the new ones no longer use
        if( old != null )
        {
            // Example: old products {A, B} and old background C, new products {B} and new
            // background A; the set starts as {A, B, C}, loses B and then A, and only C is purged.
            // The matching uses Media's equals and hashCode.
            HashSet<Media> oldImages = new HashSet<Media>( old.getProducts() );
            oldImages.add( old.getBackground() );
            oldImages.removeAll( products );
            oldImages.remove( assets.getBackground() );
            getStorage().getImages().purgeImages( oldImages );
        }
    }
}

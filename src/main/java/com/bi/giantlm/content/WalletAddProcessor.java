/*
 * Saves a voucher to the user's wallet, either from a known item or from a scanned QR code. A QR
 * code is accepted only when its scheme and two-segment path match the expected form; otherwise
 * the body stays null and checkPrecondition fails the request. The item id is returned through the
 * result bundle.
 */
package com.bi.giantlm.content;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.bi.giantlm.content.model.MurahGilaItem;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class WalletAddProcessor extends Processor
{
    public static final String EXTRA_ITEM_ID = ".WalletAddProcessor.ITEM_ID";

    private String itemId;
    private String qrCode;

    /**
     * Posts the user id, device id and item id; the item id is also kept for the result bundle.
     */
    public WalletAddProcessor( Context context, MurahGilaItem item )
    {
        super( context, POST, "save_voucher.php" );
        itemId = item.getId();

        body = new Bundle();
        body.putString( "user_id", getStorage().getUserId() );
        body.putString( "imei", getDeviceId() );
        body.putString( "promo_id", item.getId() );
    }

    public WalletAddProcessor( Context ctx, String promoQrCode )
    {
        super( ctx, POST, "save_qr.php" );
        // String.valueOf keeps qrCode non-null, which marks this constructor for the check in
        // checkPrecondition.
        this.qrCode = String.valueOf( promoQrCode );

        Uri uri = Uri.parse( promoQrCode );
        if( uri != null && "giant".equals( uri.getScheme() ) )
        {
            List<String> path = uri.getPathSegments();
            // The second path segment is taken as the promo id. For example, segments [expected
            // prefix, "123"] send promo_id "123"; any other shape leaves body null.
            if( path.size() == 2 && "lebihmurah".equals( path.get( 0 ) ) )
            {
                String promoId = path.get( 1 );

                body = new Bundle();
                body.putString( "user_id", getStorage().getUserId() );
                body.putString( "imei", getDeviceId() );
                body.putString( "promo_id", promoId );
            }
        }
    }

    /**
     * The first-run check still runs first. A QR code that did not match then fails with an
     * IOException, which execute reports through onError before any request is sent.
     */
    @Override
    protected void checkPrecondition() throws IOException, JSONException
    {
        super.checkPrecondition();
        if( qrCode != null && body == null )
            throw new IOException( "Invalid QR Code: " + qrCode );
    }

    @Override
    public Bundle getResultExtra()
    {
        Bundle b = super.getResultExtra();
        // itemId is set only by the item constructor, so this value is null after a QR code
        // request.
        b.putString( EXTRA_ITEM_ID, itemId );
        return b;
    }
}

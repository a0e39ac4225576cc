/*
 * Forces verification of a wallet item when its time-out broadcast arrives. The item id is read
 * from the last path segment of a URI built by getUri. An item that is still unverified is marked
 * verified, a RedemptionService verify request is started for it, the item is saved and its time
 * limit is cleared.
 */
package com.bi.giantlm.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.bi.giantlm.content.Storage;
import com.bi.giantlm.content.model.WalletItem;

public class VerificationTimeOutReceiver extends BroadcastReceiver {
    public static final String DATA_SCHEME = "content";
    public static final String DATA_HOST = "galbevel.co.id";
    public static final String DATA_PATH_PREFIX = "/murahgila/";
    public static final String ACTION = "co.id.giant.ACTION_VERIFICATION_TIME_OUT";

    @Override
    public void onReceive(Context context, Intent intent) {
        String id = intent.getData().getLastPathSegment();
        Log.d(VerificationTimeOutReceiver.class.getSimpleName(), "Timeout execeeded, force to verify voucher: ID " + id);
        if (id != null) {
            verify(context, id);
        }
    }

    private static void verify(Context context, String id) {
        Storage storage = Storage.getInstance(context);
        WalletItem item = storage.getWalletItem(id);
        // Skipping items already verified keeps a repeated timeout from starting a second
        // verification. The new status is saved and the item's time limit cleared from storage.
        if (item != null && item.getStatus() != WalletItem.STATUS_VERIFIED) {
            item.setStatus(WalletItem.STATUS_VERIFIED);
            // The service is started before the item is saved. It looks the item up again by id
            // from Storage.
            context.startService(RedemptionService.createVerifyIntent(context, item));
            storage.putWalletItem(item);
            storage.clearVerificationTimeLimit(item.getId());
        }
    }

    /**
     * Only the item's id is used, so the status on the passed object is neither read nor changed
     * here.
     */
    public static void verify(Context context, WalletItem item) {
        verify(context, item.getId());
    }

    /**
     * The URI has no operation segment, which keeps it distinct from RedemptionService's redeem
     * and verify URIs for the same item.
     */
    public static Uri getUri(WalletItem item) {
        return Uri.parse(DATA_SCHEME + "://" + DATA_HOST + DATA_PATH_PREFIX + item.getId());
    }
}

/*
 * Sends a status change for one wallet item. The constructor picks the endpoint from the new
 * status, and postprocess applies that status to the item and saves it in storage. The item id is
 * added to the result extras so receivers can tell which item changed.
 */
package com.bi.giantlm.content;

import android.content.Context;
import android.os.Bundle;

import com.bi.giantlm.content.model.WalletItem;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletSetProcessor extends Processor {
	public static final String EXTRA_ITEM_ID = ".WalletSetProcessor.ITEM_ID";
	
	private WalletItem item;
	private int newStatus;
	
	public WalletSetProcessor(Context c, WalletItem item, int newStatus) {
		// Only STATUS_REDEEM and STATUS_VERIFIED map to real endpoints; any other status gets the
		// path "404".
		super(c, POST, newStatus == WalletItem.STATUS_REDEEM ? "redeem.php" :
				(newStatus == WalletItem.STATUS_VERIFIED ? "verify.php" : "404"));
		
		this.item = item;
		this.newStatus = newStatus;
		
		body = new Bundle();
		body.putString("user_id", getStorage().getUserId());
		body.putString("imei", getDeviceId());
		body.putString("promo_id", item.getId());
	}
	
	@Override
	protected void postprocess(JSONObject response) throws JSONException {
		super.postprocess(response);
		// The local status changes only after super.postprocess returns without throwing.
		item.setStatus(newStatus);
		getStorage().putWalletItem(item);
	}
	
	@Override
	public Bundle getResultExtra() {
		Bundle b = super.getResultExtra();
		b.putString(EXTRA_ITEM_ID, item.getId());
		return b;
	}
	
	public void setLocation(double lat, double lng, long timestamp) {
		// Adds a "lat;lng;timestamp" field to the same body, e.g. "1.5;103.8;1000".
		body.putString("geolocation", lat + ";" + lng + ";" + timestamp);
	}
}

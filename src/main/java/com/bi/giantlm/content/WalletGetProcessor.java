/*
 * Fetches the user's wallet items with a POST that carries the stored user id and the device id.
 * The server replies with a bare JSON array, which toJson wraps under "main" so the base Processor
 * can handle it as an object. postprocess then turns each entry into a WalletItem, replaces the
 * stored wallet list and passes the earlier images with the new items to purgeOldImages.
 * isUsingLocalFirst returns true.
 */
package com.bi.giantlm.content;

import android.content.Context;
import android.os.Bundle;

import com.bi.giantlm.content.model.Media;
import com.bi.giantlm.content.model.WalletItem;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletGetProcessor extends Processor {
	public WalletGetProcessor(Context c) {
		super(c, POST, "get_all_wallet.php");
		
		body = new Bundle();
		body.putString("user_id", getStorage().getUserId());
		body.putString("imei", getDeviceId());
	}
	
	@Override
	protected JSONObject toJson(String response) throws JSONException {
		// The "main" key chosen here is the key postprocess reads back.
		return new JSONObject()
		.put("main", new JSONArray(response));
	}
	
	@Override
	protected void postprocess(JSONObject response) throws JSONException {
		super.postprocess(response);
		
		// Old images are read before setWalletItems replaces the stored list, so the purge can
		// still see what was there before.
		Collection<Media> oldImages = getOldImages(getStorage().getWalletItems());
		JSONArray arr = response.getJSONArray("main");
		WalletItem[] items = new WalletItem[arr.length()];
		for (int i = 0; i < items.length; i++) {
			WalletItem m = new WalletItem();
			items[i] = m;
			
			// A missing key or a bad value makes getString or a parse helper throw JSONException.
			// That stops the loop before setWalletItems runs, so the stored list is left
			// unchanged.
			JSONObject j = arr.getJSONObject(i);
			m.setExpiration(parseDate(j.getString("expired_date")));
			m.setId(j.getString("promo_id"));
			m.setImage(Media.fromString(j.getString("promo_attachment")));
			m.setTitle(j.getString("promo_title"));
			m.setStatus(parseStatus(j.getString("status")));
			m.setRedemptionDuration(parseDuration(j.getString("redeemtion_time")));
			m.setCode(j.getString("verification_code"));
		}
		
		getStorage().setWalletItems(Arrays.asList(items));
		purgeOldImages(oldImages, Arrays.asList(items));
	}
	
	private static int parseStatus(String s) {
		// Matching ignores case, so "redeem" gives STATUS_REDEEM, and any unknown or null string
		// gives STATUS_OTHER.
		return "On Wallet".equalsIgnoreCase(s) ? WalletItem.STATUS_ON_WALLET :
			("Redeem".equalsIgnoreCase(s) ? WalletItem.STATUS_REDEEM :
				("Verified".equalsIgnoreCase(s) ? WalletItem.STATUS_VERIFIED : WalletItem.STATUS_OTHER));
	}
	
	@Override
	public boolean isUsingLocalFirst() {
		return true;
	}
	
	// Parses "h[:m[:s]]" into milliseconds
	private static long parseDuration(String s) throws JSONException {
		// Example: "2:30" gives 2*3600000 + 30*60000 = 9000000 ms. Parts after the third are
		// ignored.
		try {
			String[] parts = s.split(":");
			long result = Long.parseLong(parts[0]) * 60 * 60 * 1000;
			if (parts.length > 1)
				result += Long.parseLong(parts[1]) * 60 * 1000;
			if (parts.length > 2)
				result += Long.parseLong(parts[2]) * 1000;
			return result;
		} catch (NumberFormatException e) {
			throw new JSONException(e.getMessage());
		} catch (IndexOutOfBoundsException e) {
			throw new JSONException(e.getMessage());
		}
	}
}

/*
 * A promotion held in the user's wallet, with a status code, a redemption duration and a
 * verification code.
 */
package com.bi.giantlm.content.model;

public class WalletItem extends MurahGilaItem {
	public static final int STATUS_ON_WALLET = 1,
			STATUS_REDEEM = 2,
			STATUS_VERIFIED = 3,
			STATUS_OTHER = 4;
	
	private int status;
	/**
	 * In milliseconds, as produced by WalletGetProcessor.parseDuration.
	 */
	private long redemptionDuration;
	private String code;
	
	public WalletItem() {
		super();
		// Every new instance starts marked as in the wallet.
		setInWallet(true);
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public long getRedemptionDuration() {
		return redemptionDuration;
	}
	
	public void setRedemptionDuration(long redemptionDuration) {
		this.redemptionDuration = redemptionDuration;
	}
	
	public String getCode() {
		return code;
	}
	
	public void setCode(String code) {
		this.code = code;
	}
}

/*
 * Scans QR codes with a BarcodeFragment declared in the layout and sends each decoded text to be
 * added to the wallet. A scan result starts a WalletAddProcessor through ProcessorFragment under
 * REQ_CODE_SEND, showing a progress indicator and a toast meanwhile. The outcome returns through
 * onActivityResult, which closes the scanner and, on success, opens WalletActivity.
 */
package com.bi.giantlm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.ralvatec.barcode.frag.libv2.BarcodeFragment;
import com.ralvatec.barcode.frag.libv2.IScanResultHandler;
import com.ralvatec.barcode.frag.libv2.ScanResult;
import com.bi.giantlm.activity.frag.ProcessorFragment;
import com.bi.giantlm.content.WalletAddProcessor;

import id.co.galbevel.lebihmurah.R;

public class QrcodeScanActivity extends AbstractActivity 
	implements IScanResultHandler, ProcessorFragment.Adapter {
	
	/**
	 * Request code that matches the processor's reply in onActivityResult.
	 */
	private static final int REQ_CODE_SEND = 1;
	
	private BarcodeFragment fragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Must be requested before setContentView, or the window throws.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.activity_qrcode_scan);
		
		// search for fragment in the layout
        fragment = (BarcodeFragment) 
        		getSupportFragmentManager().findFragmentById(R.id.fragment_barcode);
        
        fragment.setScanResultHandler(this);
        // Hidden until a scan starts a send.
        setSupportProgressBarIndeterminateVisibility(false);
	}
	
	@Override
	public void scanResult(ScanResult result) {
		String code = result.getParsedResult().getDisplayResult();
		ProcessorFragment.get(this).execute(
				REQ_CODE_SEND, new WalletAddProcessor(this, code));
		setSupportProgressBarIndeterminateVisibility(true);
		Toast.makeText(this, R.string.sending, 
				Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		if (request == REQ_CODE_SEND) {
			setSupportProgressBarIndeterminateVisibility(false);
			// Finishes for any result of the send request, so a failed send also closes the
			// scanner; only RESULT_OK opens the wallet.
			finish();
			
			if (result == RESULT_OK) {
				startActivity(new Intent(this, WalletActivity.class));
			}
		} else {
			super.onActivityResult(request, result, data);
		}
	}
}

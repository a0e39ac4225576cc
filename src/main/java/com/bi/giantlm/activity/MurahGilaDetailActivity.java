/*
 * Detail view for one Murah Gila item, looked up in Storage by the id in the launch intent. Its
 * save button runs a WalletAddProcessor, showing a spinner in place of the button until the result
 * arrives. On RESULT_OK it sets its own launching intent as the result and finishes, so the list
 * screen can mark that item as saved.
 */
package com.bi.giantlm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bi.giantlm.activity.frag.LoginDialog;
import com.bi.giantlm.activity.frag.ProcessorFragment;
import com.bi.giantlm.content.Storage;
import com.bi.giantlm.content.WalletAddProcessor;
import com.bi.giantlm.content.model.MurahGilaItem;

import id.co.galbevel.lebihmurah.R;

public class MurahGilaDetailActivity extends AbstractActivity implements ProcessorFragment.Adapter {
	
	/**
	 * Shared by the list screen to pass the item id in, and to read it back from the result.
	 */
	public static final String EXTRA_ITEM_ID = ".MurahGila.ItemId";
	
	private static final int REQ_CODE_SAVE = 1;
	
	private TextView titleText;
	private WebView contentText;
	private ImageView image;
	
	private View saveButton;
	private View progressBar;
	
	private MurahGilaItem item;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_murah_gila_detail);
		
		titleText = (TextView)findViewById(R.id.text_title);
		contentText = (WebView)findViewById(R.id.text_content);
		image = (ImageView)findViewById(R.id.image);
		saveButton = findViewById(R.id.button_save);
		progressBar = findViewById(R.id.progress);
		
		// Hidden until a save starts.
		progressBar.setVisibility(View.GONE);
		
		String itemId = getIntent().getStringExtra(EXTRA_ITEM_ID);
		
		// If no stored item has this id, the views stay empty and the save button gets no
		// listener.
		item = Storage.getInstance(this).getMurahGilaItem(itemId);
		if( item != null )
			fillViews();
		
	}
	
	private void doSaveVoucher() {
		
		if( Storage.getInstance(this).isLoggedIn() ){
			
			saveButton.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			
			ProcessorFragment.get(this).execute(REQ_CODE_SAVE, new WalletAddProcessor(this, item));
			
		} else {
			
			Toast toast = Toast.makeText(this, R.string.msg_please_login, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			LoginDialog.instantiate().show(getSupportFragmentManager(), "login_dialog");
			
		}
		
	}
	
	private void fillViews() {
		
		titleText.setText(item.getTitle());
		// The item description is rendered as HTML in the WebView.
		contentText.loadData(item.getDescription(), "text/html", "UTF-8");
		
		Storage.getInstance(this).getImages().setImage(image, item.getImage(), 1);
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSaveVoucher();
			}
		});
		
	}
	
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		
		if( request == REQ_CODE_SAVE ){
			
			// The button is restored on every result, so after a failure the user can try again.
			saveButton.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			
			if( result == RESULT_OK ){
				
				// Returning the launching intent sends EXTRA_ITEM_ID back to the caller without
				// building a new intent.
				setResult(RESULT_OK, getIntent());
				finish();
				
			}
			
		} else
			super.onActivityResult(request, result, data);
		
	}
	
}

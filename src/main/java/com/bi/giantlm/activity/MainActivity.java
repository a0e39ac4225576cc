/*
 * Home screen with a menu button and five feature buttons handed to a MenuAnimator. The animator's
 * open state survives recreation through the saved-state bundle. The QR scan button and wallet
 * saving need a logged-in user; otherwise a login dialog is shown. The options menu shows the
 * login or logged-out item group from Storage's login state. Logout runs a LogoutProcessor with a
 * progress dialog. Its result in onActivityResult dismisses the dialog and relaunches this
 * activity.
 */
package com.bi.giantlm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.bi.giantlm.activity.frag.LoginDialog;
import com.bi.giantlm.activity.frag.ProcessorFragment;
import com.bi.giantlm.activity.frag.ProgressDialog;
import com.bi.giantlm.content.LogoutProcessor;
import com.bi.giantlm.content.Storage;
import com.bi.giantlm.game.GameActivity;
import com.bi.giantlm.view.MenuAnimator;

import id.co.galbevel.lebihmurah.R;

public class MainActivity extends AbstractActivity implements ProcessorFragment.Adapter {
	
	/**
	 * Request code shared by the execute call in onOptionsItemSelected and the check in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_LOGOUT = 2;
	
	private View menuButton;
	private View murahGilaButton;
	private View promoButton;
	private View newsButton;
	private View gameButton;
	private View qrcodeButton;
	
	private MenuAnimator anim;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		menuButton = findViewById(R.id.button_menu);
		murahGilaButton = findViewById(R.id.button_murah_gila);
		promoButton = findViewById(R.id.button_promo);
		newsButton = findViewById(R.id.button_news);
		gameButton = findViewById(R.id.button_game);
		qrcodeButton = findViewById(R.id.button_qrcode);
		
		// The listener reads the anim field only at click time, so assigning it below the
		// listeners is fine.
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				anim.toggle();
			}
		});
		
		murahGilaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, MurahGilaActivity.class));
			}
		});
		
		promoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, PromoActivity.class));
			}
		});
		
		newsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, NewsActivity.class));
			}
		});
		
		qrcodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Without a login, the user gets a centred toast and the login dialog instead of
				// the scanner.
				if( Storage.getInstance(MainActivity.this).isLoggedIn() )
					startActivity(new Intent(MainActivity.this, QrcodeScanActivity.class));
				else {
					
					Toast toast = Toast.makeText(MainActivity.this, R.string.msg_please_login, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					LoginDialog.instantiate().show(getSupportFragmentManager(), "login_dialog");
					
				}
				
			}
		});
		
		gameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, GameActivity.class));
			}
		});
		
		// The menu button is passed first, then the five feature buttons in a different order than
		// the fields are declared.
		anim = new MenuAnimator(
				this,
				menuButton,
				murahGilaButton,
				newsButton,
				qrcodeButton,
				gameButton,
				promoButton
		);
		
		// Only on a fresh start is the menu set closed and the user manual checked. After
		// recreation, onRestoreInstanceState restores the saved open state, and the manual is not
		// shown again.
		if( savedInstanceState == null ){
			anim.setOpen(false, false);
			showUserManualIfNeeded();
		}
		
	}
	
	private void showUserManualIfNeeded() {
		if( UserManualActivity.isShowUserManual(this) ){
			startActivity(new Intent(this, UserManualActivity.class));
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// This key must match the one read in onRestoreInstanceState. A missing key reads as
		// false, that is closed.
		state.putBoolean("anim.isOpen", anim.isOpen());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		anim.setOpen(state.getBoolean("anim.isOpen"), false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.activity_main, menu);
		// The menu resource holds both groups; the one that does not fit the current login state
		// is hidden.
		if( Storage.getInstance(this).isLoggedIn() )
			menu.setGroupVisible(R.id.menu_group_logged_out, false);
		else
			menu.setGroupVisible(R.id.menu_group_logged_in, false);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		if( id == R.id.menu_login ){

			LoginDialog.instantiate().show(getSupportFragmentManager(), "login_dialog");
			
		} else if( id == R.id.menu_profile) {
			
			startActivity(new Intent(this, ProfileActivity.class));
			
		} else if( id == R.id.menu_wallet ){
			
			startActivity(new Intent(this, WalletActivity.class));
			
		} else if( id == R.id.menu_logout ){
			
			// The dialog tag "ProgressDialog" must match the lookup in onActivityResult, which
			// dismisses it.
			ProcessorFragment.get(this).execute(REQUEST_CODE_LOGOUT, new LogoutProcessor(this));
			ProgressDialog.instantiate(this).show(getSupportFragmentManager(), "ProgressDialog");
			
		} else if( id == R.id.menu_contact ){
			
			startActivity(new Intent(this, ContactActivity.class));
			
		} else if( id == R.id.menu_user_manual ){
			
			startActivity(new Intent(this, UserManualActivity.class));
			
		} else
			return super.onOptionsItemSelected(item);
		
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if( requestCode == REQUEST_CODE_LOGOUT ){
			
			// The lookup can find nothing, so dismissing is guarded by the null check.
			ProgressDialog dialog = (ProgressDialog)getSupportFragmentManager().findFragmentByTag("ProgressDialog");
			if( dialog != null )
				dialog.dismiss();
			
			// RESULT_UNAUTHORIZED: already logged out
			if( resultCode == RESULT_OK || resultCode == ProcessorFragment.RESULT_UNAUTHORIZED ){
				Toast.makeText(this, R.string.msg_logout_successful, Toast.LENGTH_SHORT).show();
				
				// For a standard-mode activity, CLEAR_TOP without SINGLE_TOP finishes the screens
				// above and this instance, then creates a fresh one. Its options menu is then
				// built for the logged-out state.
				Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				
			}
			
		} else
			super.onActivityResult(requestCode, resultCode, data);
		
	}
	
}

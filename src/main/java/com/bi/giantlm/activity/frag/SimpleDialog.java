/*
 * Alert dialog fragment that shows a message with an optional button set. instantiate stores both
 * values in the arguments bundle so they survive recreation, and onCreate reads them back before
 * onCreateDialog builds the dialog.
 */
package com.bi.giantlm.activity.frag;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class SimpleDialog extends DialogFragment
	implements DialogInterface.OnClickListener
{
	public static final int	BUTTONS_OK = 0;
	
	private String message;
	private int buttonsType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		this.message = this.getArguments().getString("message");
		this.buttonsType = this.getArguments().getInt("buttonsType");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
													 .setMessage(message);
		
		// Only BUTTONS_OK (0) adds a button: an OK that dismisses the dialog. Any other value
		// gives a message with no buttons.
		if (this.buttonsType == BUTTONS_OK)
		{
			builder.setPositiveButton(android.R.string.ok, this);
		}
		
		return builder.create();
	}

	public static SimpleDialog instantiate(Context activity, int buttonsType, String message)
	{
		SimpleDialog dialog = new SimpleDialog();
		
		Bundle args = new Bundle();
		args.putString("message", message);
		args.putInt("buttonsType", buttonsType);
		
		dialog.setArguments(args);
		
		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}

/*
 * Dialog fragment that shows an indeterminate platform progress dialog with the please-wait
 * string; instantiate only returns a new instance.
 */
package com.bi.giantlm.activity.frag;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import id.co.galbevel.lebihmurah.R;

public class ProgressDialog extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		android.app.ProgressDialog dialog = new android.app.ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setMessage(this.getString(R.string.msg_please_wait));
		
		return dialog;
	}

	public static ProgressDialog instantiate(Context activity)
	{
		return new ProgressDialog();
	}
}

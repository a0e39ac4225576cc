/*
 * Asks for a page number and reports it to a target fragment. instantiate stores the page count in
 * the arguments and sets the target and request code. On OK the entry is clamped to the page range
 * and passed under EXTRA_RESULT_PAGE by calling the target's onActivityResult directly.
 */
package com.bi.giantlm.activity.frag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.widget.EditText;

import id.co.galbevel.lebihmurah.R;

public class PageSelectorDialog extends DialogFragment implements
		DialogInterface.OnClickListener {

	/**
	 * Key for the chosen 1-based page in the result intent.
	 */
	public static final String EXTRA_RESULT_PAGE = ".RESULT_PAGE";

	private int pageCount;
	private EditText pageText;

	public static PageSelectorDialog instantiate(int pageCount,
			Fragment targetFragment, int targetRequestCode) {
		PageSelectorDialog f = new PageSelectorDialog();
		f.setTargetFragment(targetFragment, targetRequestCode);

		Bundle args = new Bundle();
		args.putInt("pageCount", pageCount);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read from the arguments, which the framework restores when the fragment is recreated.
		pageCount = getArguments().getInt("pageCount");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		pageText = new EditText(getActivity());
		// Number-only input still allows empty text or values too large for an int.
		pageText.setInputType(InputType.TYPE_CLASS_NUMBER);

		return new AlertDialog.Builder(getActivity()).setTitle(
				R.string.go_to).setView(pageText).setPositiveButton(
				android.R.string.ok, this).create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			Fragment f = getTargetFragment();
			// Empty text or a value beyond int range throws NumberFormatException, which is
			// caught, so nothing is reported; with no target fragment, nothing is reported either.
			try {
				if (f != null) {
					int page = Integer.parseInt(pageText.getText().toString());
					// Example with pageCount 10: entry 0 gives 1, 25 gives 10, 7 stays 7. With
					// pageCount 0, any entry of 1 or more gives 0.
					if (page < 1) {
						page = 1;
					} else if (page > pageCount) {
						page = pageCount;
					}

					Intent data = new Intent();
					data.putExtra(EXTRA_RESULT_PAGE, page);

					// The result goes straight to the target fragment with RESULT_OK, not through
					// the activity.
					f.onActivityResult(getTargetRequestCode(),
							Activity.RESULT_OK, data);
				}
			} catch (NumberFormatException e) {
			}
			break;
		}
	}
}

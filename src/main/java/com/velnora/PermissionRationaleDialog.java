package com.velnora;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Explains why exporting needs the storage permission, after it was refused before; OK asks for it
 * again.
 */
public class PermissionRationaleDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.storage_permission_rationale)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog must be shown from a ListingItActivity, or this cast fails.
						// Cancel closes it without asking again.
						new ListMenuController((ListingItActivity) getActivity()).requestWritePermission();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}
}

/*
 * Asks the user to confirm removing an installed event. OK is reported as onRemoveEventConfirm and
 * Cancel as onRemoveEventCancel. setListener rejects null with NullPointerException, but the click
 * handlers read the field without a check, so it must be called before any button is tapped.
 */
package com.prirero.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.common.base.Preconditions;
import com.prirero.android.R;
import com.prirero.android.helpers.TrHelper;

public class RemoveInstalledEventDialog extends DialogFragment 
{
    private RemoveInstalledEventListener listener;

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final RemoveInstalledEventDialog dialog = this;
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				// Read through the captured dialog reference at tap time, so a listener set after
				// creation is still the one called.
				dialog.listener.onRemoveEventConfirm();
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
		// Cancelable, so a back press closes the dialog without calling either listener method.
		builder	.setCancelable(true)
        .setPositiveButton(TrHelper.getInstance().findBundled("general.ok"), okListener)
		.setNegativeButton(TrHelper.getInstance().findBundled("general.cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				dialog.listener.onRemoveEventCancel();
			}
        }).setTitle(TrHelper.getInstance().findBundled("eventslist.alertdeletion.title"))
		  .setMessage(TrHelper.getInstance().findBundled("eventslist.alertdeletion.message"))
		  .setIcon(R.drawable.alert);
		
		return builder.create();
        
	}

	public void setListener(@NonNull RemoveInstalledEventListener listener) {
		Preconditions.checkNotNull(listener, "RemoveInstalledEventListener is NULL!");
		this.listener = listener;
	}

	public interface RemoveInstalledEventListener {
		void onRemoveEventCancel();
		void onRemoveEventConfirm();
	}
	
}

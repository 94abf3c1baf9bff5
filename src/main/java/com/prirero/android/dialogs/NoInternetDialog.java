/*
 * Tells the user the internet connection is missing and offers buttons that open system settings,
 * adding each only if its intent resolves to an activity on the device. Wi-Fi settings becomes the
 * positive button, and roaming or phone settings the neutral one. Both are started with
 * startActivityForResult, so results return to this fragment. Cancel cancels the dialog, which
 * reaches onCancel and the optional listener.
 */
package com.prirero.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.prirero.android.R;
import com.prirero.android.helpers.TrHelper;

public class NoInternetDialog extends DialogFragment {
	 
	public NoInternetDialog() {
	} 
	
	/**
	 * Optional: onCancel checks it for null, so the dialog works without a listener.
	 */
	private NoInternetDialogListener noInternetDialogListener;

	public void setNoInternetDialogListener(NoInternetDialogListener noInternetDialogListener) {
		this.noInternetDialogListener = noInternetDialogListener;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setRetainInstance(true);

		TrHelper trHelper = TrHelper.getInstance();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(trHelper.findBundled("instantiation.internet_connection_missed"))
				.setMessage(trHelper.findBundled("instantiation.turn_on_internet_connection"))
				.setNegativeButton(
						trHelper.findBundled("general.cancel")
						, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// cancel rather than dismiss, so that onCancel runs and notifies
								// the listener.
								dialog.cancel();
							}
				}).setIcon(R.drawable.alert);

		final Intent wiFiIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);

		// Resolving first means a device without a Wi-Fi settings screen simply gets no positive
		// button, instead of a button whose launch would fail.
		if (wiFiIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			builder.setPositiveButton(trHelper.findBundled("instantiation.turn_on_wifi"), new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					// Both settings buttons use this same request code, so a result handler cannot
					// tell which screen was opened.
					startActivityForResult(wiFiIntent, 27083);
				}
			});
		}

		// Fall back to the phone app's settings screen when no roaming settings activity resolves
		final Intent networkingIntent = new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
		if (networkingIntent.resolveActivity(getActivity().getPackageManager()) == null) {
			networkingIntent.setComponent(new ComponentName("com.android.phone", "com.android.phone.Settings"));
		}
		// Resolution is checked again after the fallback; if neither intent resolves, no neutral
		// button is added.
		if (networkingIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			builder.setNeutralButton(trHelper.findBundled("instantiation.turn_on_networking_internet"), new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					startActivityForResult(networkingIntent, 27083);
				}
			});
		}

		return builder.create();
	}
    
	@Override 
	public void onCancel(DialogInterface dialogInterface) {
		super.onCancel(dialogInterface);

		// Reached by the Cancel button or a back press; opening a settings screen does not call
		// the listener.
		if (noInternetDialogListener != null)
			noInternetDialogListener.onDismissDialog();
	}
	
	/**
	 * Instructs the Dialog to not dismiss upon destroy the view
	 */
	@Override 
    public void onDestroyView() 
    {
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
    }

	public interface NoInternetDialogListener {
		void onDismissDialog();
	}
	
}

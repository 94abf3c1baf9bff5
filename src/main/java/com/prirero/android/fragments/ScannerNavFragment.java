/*
 * Shows a camera scanner, optionally beside a pager page with the user's own QR code, and turns
 * each new scanned code into a script run whose result opens a bottom sheet. onCreateView builds
 * the view and posts creation of the camera fragment, whose listener asks shouldScan before
 * scanning and hands codes to onCodeScanned. While a code is being processed or its sheet is
 * shown, skipScan and lastScannedCode hold off further scans. They are cleared when the script
 * fails or the sheet is dismissed. The last result survives a pause: onPause records the sheet
 * state and dismisses it, and onResume reopens the sheet from scanResult.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.appscripts.core.OnScriptExecutedCallBack;
import com.prirero.android.fragments.scanner.ScanResult;
import com.prirero.android.fragments.scanner.ScannerAnimationOverlayFragment;
import com.prirero.android.fragments.scanner.ScannerBottomSheet;
import com.prirero.android.fragments.scanner.ScannerCameraFragment;
import com.prirero.android.fragments.scanner.ScannerQrFragment;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.navdoc.ScannerNavDoc;
import com.prirero.android.ui.views.ScannerFragmentView;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class ScannerNavFragment extends NavFragment<ScannerNavDoc, ScannerFragmentView> {

	public static final String I18N_NAV_TITLE = "section_title.scan";
	public static final String I18N_MY_CODE = "scanner_nav.my_code";
	public static final String I18N_SCAN_CODE = "scanner_nav.scan_code";

	private ScannerCameraFragment cameraFragment;
	/**
	 * Created with the fragment so the animation calls always have a target object; the same
	 * instance is also the pager page at PAGE_EMPTY_FRAGMENT.
	 */
	private ScannerAnimationOverlayFragment scannerAnimationOverlayFragment = new ScannerAnimationOverlayFragment();

	/**
	 * Compared ignoring case to drop repeat scans; reset to null on failure or dismissal so the
	 * same code can be scanned again.
	 */
	private String lastScannedCode;
	/**
	 * True from the moment a code is accepted until the script fails or the sheet is dismissed;
	 * with a self QR this makes shouldScan return false.
	 */
	private boolean skipScan;
	private ScannerBottomSheet bottomSheet;
	// bottom sheet state: 4 = collapsed, 3 = expanded
	private int lastBottomSheetState = 4;
	/**
	 * Last successful result, kept across pause so onResume can reopen the sheet; cleared only
	 * when the sheet is dismissed while the fragment is resumed.
	 */
	private ScanResult scanResult;
	/**
	 * True while the pager shows a page other than the scanner page; only consulted when a self QR
	 * exists.
	 */
	private boolean scannerOverlaid = true;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflateFragmentView(inflater, container, R.layout.fragment_scanner_nav);
		view = new ScannerFragmentView(this, navDoc, fragmentView);
		final ScannerNavFragment fragment = this;
		if (hasSelfQr()) {
			view.showPager(new ViewPagerAdapter(getChildFragmentManager()), position -> {
				// Page 1 is the scanner page, so any other page counts as overlaid and stops the
				// animation, while returning to page 1 restarts it.
				fragment.scannerOverlaid = position != ViewPagerAdapter.PAGE_EMPTY_FRAGMENT;
				if (cameraFragment != null) {
					if (fragment.scannerOverlaid) {
						fragment.scannerAnimationOverlayFragment.stopScanningAnimation();
					} else {
						fragment.scannerAnimationOverlayFragment.startScanningAnimation();
					}
				}
			});
		} else {
			view.hidePager();
		}

		// Null only on the first view creation; after a view is recreated the existing camera
		// fragment is kept, so a second one is not added.
		if (cameraFragment == null) {
			// Add the camera fragment on a later pass of the main loop
			new Handler(Looper.getMainLooper()).post(() -> addCameraFragment());
		}

		return view.getView();
	}

	@Override
	public void setTitle() {
		super.setTitle();
		setTitle(mTrHelper.find(I18N_NAV_TITLE));
	}

	private void addCameraFragment() {
		cameraFragment = new ScannerCameraFragment();
		getChildFragmentManager().beginTransaction().add(R.id.cameraContainer, cameraFragment).commit();
		cameraFragment.setListener(new ScannerCameraFragment.ScannerListener() {
			@Override
			public boolean shouldScan() {
				// Without a self QR scanning is always allowed; otherwise only when no scan is
				// pending and page 1 is shown, e.g. page 0 sets scannerOverlaid and this returns
				// false.
				return !hasSelfQr() || (!skipScan && !scannerOverlaid);
			}

			@Override
			public void onCodeScanned(String data) {
				// Empty data is dropped, and so is a repeat such as "ABC" arriving after "abc",
				// because the comparison ignores case.
				if (Strings.isNullOrEmpty(data) || data.equalsIgnoreCase(lastScannedCode)) {
					return;
				}

				// Set before the script runs so that frames decoded meanwhile are refused by
				// shouldScan.
				skipScan = true;
				lastScannedCode = data;
				scannerAnimationOverlayFragment.pauseScanningAnimation();
				AsExecutor executor = AsExecutor.getInstance();
				AppScriptInfo scan = navDoc.getActions().getScan();
				try {
					// The action's own params are copied first, so a param named "data" is
					// overwritten by the scanned value.
					Map<String, Object> args = new HashMap<>();
					if (scan.getParams() != null) {
						args.putAll(scan.getParams());
					}
					args.put("data", data);
					executor.runScript(AppScripts.INSTANCE.getJsSourceCode(scan.getJsPath()), args, scan.getJsPath(), new OnScriptExecutedCallBack() {
						@Override
						public void onSuccessResult(Object result) {
							// On success skipScan stays true; scanning resumes only after the
							// opened sheet is dismissed.
							scanResult = ObjectMapperFactory.getObjectMapper().convertValue(result, ScanResult.class);
							scannerAnimationOverlayFragment.stopScanningAnimation();
							openBottomSheet(scanResult);
						}

						@Override
						public void onErrorResult(Throwable cause) {
							// Resetting both fields lets the same code be scanned and retried.
							Timber.e("scanner_nav.scan result error: " + cause);
							scannerAnimationOverlayFragment.resumeScanningAnimation(true);
							lastScannedCode = null;
							skipScan = false;
						}
					});
				} catch (IOException e) {
					Timber.e(e, "Scan AS exception");
					scannerAnimationOverlayFragment.resumeScanningAnimation(true);
					lastScannedCode = null;
					skipScan = false;
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// A pending result means the sheet was dismissed by onPause, so it is reopened and
		// scanning stays blocked.
		if (scanResult != null) {
			skipScan = true;
			openBottomSheet(scanResult);
			if (cameraFragment != null) {
				scannerAnimationOverlayFragment.stopScanningAnimation();
			}
		} else {
			if (cameraFragment != null) {
				scannerAnimationOverlayFragment.startScanningAnimation();
			}
		}
	}

	@Override
	protected void onReloadTriggered() {
		// Do nothing.
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the sheet state, e.g. 3 for expanded, so the reopened sheet matches; the dismiss
		// then reaches onBottomSheetDismissed while not resumed, which keeps scanResult.
		if (bottomSheet != null && bottomSheet.getBottomSheetBehavior() != null) {
			lastBottomSheetState = bottomSheet.getBottomSheetBehavior().getState();

			bottomSheet.dismiss();
			if (cameraFragment != null) {
				scannerAnimationOverlayFragment.stopScanningAnimation();
			}
		}
	}

	private boolean hasSelfQr() {
		// A null or empty qr means no pager and unrestricted scanning.
		return !Strings.isNullOrEmpty(navDoc.getQr());
	}

	private void openBottomSheet(ScanResult result) {
		bottomSheet = new ScannerBottomSheet();
		Bundle bundle = new Bundle();
		bundle.putSerializable("ScannerBottomSheet#ScanResult", result);
		// expandNav forces state 3; otherwise the saved state is reused, which is 4 (collapsed)
		// after a dismissal.
		if (result.isExpandNav()) {
			lastBottomSheetState = 3;
		}
		bundle.putInt("ScannerBottomSheet#State", lastBottomSheetState);
		bottomSheet.setArguments(bundle);
		bottomSheet.setTargetFragment(this, 0);
		bottomSheet.show(getFragmentManager(), "ScannerDialogBottomSheet");
		bottomSheet.setListener(() -> onBottomSheetDismissed());
	}

	private void onBottomSheetDismissed() {
		// The sheet is also destroyed by onPause's dismiss, after the pause; that result is kept
		// for onResume to reopen.
		if (isResumed()) {
			scanResult = null;
		}
		// Whether or not the result was kept, scanning is re-enabled and the next sheet starts
		// collapsed.
		lastScannedCode = null;
		skipScan = false;
		lastBottomSheetState = 4;
		if (scannerAnimationOverlayFragment != null) {
			scannerAnimationOverlayFragment.startScanningAnimation();
		}
	}

	/**
	 * Two fixed pages backed by the outer navDoc: page 0 is the user's QR code and page 1 is the
	 * shared scanner overlay.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter {

		static final int PAGE_EMPTY_FRAGMENT = 1;
		private ScannerQrFragment qrFragment;

		ViewPagerAdapter(FragmentManager childFragmentManager) {
			super(childFragmentManager);
			qrFragment = new ScannerQrFragment();
			Bundle bundle = new Bundle();
			bundle.putString("ScannerQrFragment#QRData", navDoc.getQr());
			bundle.putString("ScannerQrFragment#AvatarUrl", navDoc.getQrImageUrl());
			qrFragment.setArguments(bundle);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case PAGE_EMPTY_FRAGMENT:
					return scannerAnimationOverlayFragment;
				case 0:
					return qrFragment;
				default:
					return null;
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case PAGE_EMPTY_FRAGMENT:
					return CoreFragment.mTrHelper.find(I18N_SCAN_CODE);
				case 0:
					return CoreFragment.mTrHelper.find(I18N_MY_CODE);
				default:
					return "";
			}
		}

		@Override
		public int getCount() {
			// Must stay in step with the cases handled in getItem and getPageTitle.
			return 2;
		}
	}
}

/*
 * Shows a scan result as a bottom sheet that leaves the screen behind undimmed. The result's
 * header card block is the peek view, and when the result has a nav map, a nav fragment fills the
 * expanded sheet. The ScanResult comes from the arguments in onCreateView, but most work happens
 * in the dialog's show listener, where the BottomSheetBehavior can first be found. There the
 * header's measured height sets the peek height and the initial state. Nav data comes from the
 * application's cached navs, or else from the event database on a background task, and is
 * converted to a NavDoc shown as a child fragment.
 */
package com.prirero.android.fragments.scanner;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.utils.ObjectMapperFactory;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class ScannerBottomSheet extends BottomSheetDialogFragment {

    /**
     * Argument key for the Serializable ScanResult; its header field is transient, which is why
     * the show listener checks it.
     */
    public static final String EXTRA_SCAN_RESULT = "ScannerBottomSheet#ScanResult";
    /**
     * Argument key for a BottomSheetBehavior state, applied once the header has a height;
     * collapsed is the default.
     */
    public static final String EXTRA_STATE = "ScannerBottomSheet#State";

    private ScanResult scanResult;

    FrameLayout headerLayout, navLayout;
    /**
     * Null until the show listener runs, which is why the header click checks it.
     */
    BottomSheetBehavior bottomSheetBehavior;
    /**
     * Optional; it is only told when the sheet is destroyed.
     */
    private SheetCallbacks listener;

    public BottomSheetBehavior getBottomSheetBehavior() {
        return bottomSheetBehavior;
    }

    public void setListener(SheetCallbacks listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null)
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Callers must supply EXTRA_SCAN_RESULT: resultHasNav and the show listener read
        // scanResult directly.
        if(getArguments() != null && getArguments().getSerializable(EXTRA_SCAN_RESULT) != null){
            scanResult = (ScanResult) getArguments().getSerializable(EXTRA_SCAN_RESULT);
        }

        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.bottom_sheet_scanner, container, true);
        headerLayout = contentView.findViewById(R.id.header);
        navLayout = contentView.findViewById(R.id.nav);

        headerLayout.setOnClickListener(view -> {
            // A header tap expands the sheet only when there is a nav to reveal and the behavior
            // has been found.
            if(bottomSheetBehavior != null && resultHasNav()) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        final ScannerBottomSheet sheet = this;
        getDialog().setOnShowListener(dialogInterface -> {
            // The design_bottom_sheet container that BottomSheetDialog wraps the content in is
            // looked up once the dialog is shown.
            bottomSheetBehavior = BottomSheetBehavior.from((FrameLayout) ((BottomSheetDialog)dialogInterface).findViewById(R.id.design_bottom_sheet));

            // Restored after process death, the result has lost its header (transient): there is
            // nothing to show, so the sheet closes.
            if (scanResult.getHeaderCardBlock() == null) {
                dismiss();
                return;
            }

            // getTargetFragment must be a NavFragment here, because the cast requires it; its nav
            // doc selects the theme directives.
            final BlockCreator header = scanResult.getHeaderCardBlock()
                    .getNewBlockCreator()
                    .createNewBlockView(headerLayout, 1)
                    // Themed as a block of the scanner nav (theming reads the nav's directives).
                    .withNavThemeDirectives(ThemeHelper.getInstance().getEventTheme().getNav(((NavFragment<?, ?>) getTargetFragment()).getNavDoc()))
                    .registerReloadTriggers();

            // The view is set up and themed in the callback, after the block's lazy data has
            // loaded.
            header.loadLazyBlockData(() -> header.setupBlockView().themeBlockView());
            final View blockView = header.getBlockView();
            blockView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Waits for a non-zero height that differs from the previous one. For example,
                    // if the block grows from 0 to 240 px, the peek height becomes 240 and the
                    // listener removes itself, so this runs once.
                    if (v.getHeight() != 0 && v.getHeight() != (oldBottom - oldTop)) {
                        blockView.removeOnLayoutChangeListener(this);
                        bottomSheetBehavior.setPeekHeight(v.getHeight());

                        bottomSheetBehavior.setState(getArguments().getInt(EXTRA_STATE, BottomSheetBehavior.STATE_COLLAPSED));
                    }
                }
            });

            // The block is added only after the listener is registered, so its first real layout
            // is observed.
            headerLayout.addView(blockView);

            // Without a nav, no callback is set, so neither the cross-fade nor the
            // dismiss-on-hidden below applies.
            if (resultHasNav()) {
                bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        switch (newState) {
                            case BottomSheetBehavior.STATE_EXPANDED:
                                // The opaque layer is moved to the front so that it draws on top
                                // and receives touches.
                                navLayout.bringToFront();
                                headerLayout.setAlpha(0f);
                                navLayout.setAlpha(1f);
                                break;
                            case BottomSheetBehavior.STATE_COLLAPSED:
                                headerLayout.setAlpha(1f);
                                navLayout.setAlpha(0f);
                                headerLayout.bringToFront();
                                break;
                            case BottomSheetBehavior.STATE_HIDDEN:
                                dismiss();
                                break;
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                        // The offset runs from 0 when collapsed to 1 when expanded. At 0.25, the
                        // header's alpha is 0.75 and the nav's is 0.25.
                        headerLayout.setAlpha(1f - slideOffset);
                        navLayout.setAlpha(slideOffset);
                    }
                });
                sheet.loadNav(scanResult.getNav());
            }

        });
        return contentView;
    }

    private boolean resultHasNav() {
        return scanResult.getNav() != null;
    }

    private void loadNav(HashMap<String, Object> navMap) {
        // Cached navs are keyed by document id, and the scanned nav map must carry that id under
        // "_id".
        Map<String, Map<String, Object>> allNavs = PrireRoApplication.getInstance().getAllNavs();
        String docId = (String) navMap.get("_id");
        if (allNavs.containsKey(docId)) {
            // found inside cached nav docs
            final Map<String, Object> navInfo = allNavs.get(docId);
            // The cached entry is copied into a new map, so the cached map itself is not the one
            // passed on to be converted.
            HashMap<String, Object> data = new HashMap<>();
            data.putAll(navInfo);
            displayNav(data);
        } else {
            new AsyncTask<Void, Void, Map<String, Object>>() {
                @Override
                protected Map<String, Object> doInBackground(Void... voids) throws Exception {
                    // else asynchronously load documents
                    PrireRoDatabase database = PrireRoApplication.getInstance().getActiveEvent().getEventDatabase();
                    Map<String, Object> data = new HashMap<>();
                    try {
                        // If the read fails, data stays an empty map, so the scanned map alone is
                        // used.
                        data = database.get(Map.class, docId);
                    } catch (DatabaseOperationException doe) {
                        Timber.w(doe, "DatabaseOperationException during loading of home-launcher");
                    }
                    // The scanned map is applied last, so its keys override any field of the same
                    // name read from the database.
                    data.putAll(navMap);

                    return data;
                }

                @Override
                protected void onSuccess(Map<String, Object> result) {
                    displayNav(result);
                }

                @Override
                protected void onError(Throwable e) {
                    Timber.e(e, "Exception while loading nav for Scanner Bottom Sheet");
                }
            }.execute();
        }

    }

    private void displayNav(Map<String, Object> targetMap) {
        try {
            NavDoc navDoc = ObjectMapperFactory.getObjectMapper().convertValue(targetMap, NavDoc.class);

            // The scan section title replaces the nav's own title only when a target fragment is
            // set.
            if (getTargetFragment() != null) {
                // override title with the scan section title
                navDoc.setTitle(TrHelper.getInstance().find("section_title.scan"));
            }

            NavFragment nav;
            try {
                nav = NavFragment.createNavFragment(navDoc);
            } catch (IllegalStateException e) {
                // nav fragment could not be created, so the nav is not shown
                return;
            }

            // The nav is added through the child fragment manager into the nav container, so it
            // belongs to the sheet.
            getChildFragmentManager().beginTransaction().add(R.id.nav, nav).commit();

        } catch (Exception e) {
            // Catches failures from the NavDoc conversion or the transaction; the nav is then not
            // shown and only the header remains.
            Timber.e("Exception while adding nav to Scanner Bottom Sheet: " + e);
        }
    }

    @Override
    public void onDestroy() {
        // Notifies the listener before the fragment finishes destroying, when one was set through
        // setListener.
        if (listener != null) {
            listener.onDialogDestroyed();
        }
        super.onDestroy();
    }

    public interface SheetCallbacks {
        void onDialogDestroyed();
    }
}

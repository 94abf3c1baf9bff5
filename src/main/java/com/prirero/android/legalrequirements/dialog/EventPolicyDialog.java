/*
 * Shows a non-cancelable dialog that lists an event's legal requirements and lets the user accept
 * them. The requirements arrive in onCreate as a serializable list argument. onCreateView builds
 * the policy views through PrireRoPolicyCreator, which reports checkbox clicks back here so OK can
 * be enabled or disabled. Accepting stores the accepted ids, notifies the PolicyDialogListener and
 * dismisses, while Cancel and Back only dismiss.
 */
package com.prirero.android.legalrequirements.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.annimon.stream.Stream;
import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.legalrequirements.LegalRequirementsManagerImpl;
import com.prirero.android.legalrequirements.PrireRoPolicyCreator;
import com.prirero.android.legalrequirements.data.LegalRequirement;
import com.prirero.android.models.EventTheme;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class EventPolicyDialog extends DialogFragment implements PrireRoPolicyCreator.PrireRoPolicyCheckBoxListener {

    public static final String LEGAL_REQUIREMENTS_ARG = "legal_requirements";

    private Button cancelButton;
    private Button okButton;

    private LinearLayout prireRoPolicyLayout;

    /**
     * Starts empty so the checks work when no arguments are set. When arguments exist it is
     * replaced by the deserialized list, and these same objects go to PrireRoPolicyCreator; their
     * isAccepted flags are read back here.
     */
    private ArrayList<LegalRequirement> legalRequirements = new ArrayList<>();

    private PolicyDialogListener policyDialogListener;

    private TrHelper trHelper = TrHelper.getInstance();

    /**
     * The listener is set only here, so an instance created any other way, such as one rebuilt by
     * the framework, has no listener; the OK handler checks for null.
     */
    public static EventPolicyDialog newInstance(PolicyDialogListener policyDialogListener) {
        EventPolicyDialog eventPolicyDialog = new EventPolicyDialog();
        eventPolicyDialog.setPolicyDialogListener(policyDialogListener);
        return eventPolicyDialog;
    }

    private void setPolicyDialogListener(PolicyDialogListener policyDialogListener) {
        this.policyDialogListener = policyDialogListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog);

        if (getArguments() != null) {
            this.legalRequirements = (ArrayList<LegalRequirement>) getArguments().getSerializable(LEGAL_REQUIREMENTS_ARG);
        }

        // Stops Back and outside touches from cancelling the dialog. The custom onBackPressed
        // below still dismisses it on Back.
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // Dismisses without calling the listener or storing anything, the same as the
                // Cancel button.
                EventPolicyDialog.this.dismiss();
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.event_policy_dialog, container, false);

        // Requires at least one legal requirement. prireRoPolicyLayout is only assigned when the
        // list is non-empty, and the next lines use it.
        createPrireRoPolicyViewIfNecessary();

        ScrollView policyContainer = (ScrollView) view.findViewById(R.id.policy_container);

        // The bottom bar goes inside the policy layout after the requirement views, so it scrolls
        // with them in the ScrollView.
        prireRoPolicyLayout.addView(initBottomBar());

        policyContainer.addView(prireRoPolicyLayout);

        // Must run after initBottomBar, because that is what assigns the two buttons.
        initListeners();

        return view;
    }

    private void initListeners() {
        cancelButton.setOnClickListener(v -> dismiss());

        okButton.setOnClickListener(v -> {
            // Acceptance is checked again on click rather than relying on the button's enabled
            // state. If it fails, a translated error toast is shown and the dialog stays open.
            if (areAllPrireRoPolicesAccepted()) {
                storeEventLegalRequirementsAcceptedIds();
                if (policyDialogListener != null) {
                    policyDialogListener.onAllPoliciesAccepted();
                }
                dismiss();
            } else {
                Toast.makeText(getActivity(), trHelper.findBundled("login.legal_requirements.error"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void storeEventLegalRequirementsAcceptedIds() {
        // Only the ids of accepted entries are kept, and the HashSet drops duplicate ids before
        // they are stored.
        List<String> acceptedIds = Stream.of(legalRequirements).filter(legalRequirement -> legalRequirement.isAccepted).map(legalRequirement -> legalRequirement.id).toList();

        LegalRequirementsManagerImpl.INSTANCE.storeEventLegalRequirementsAcceptedIds(getActivity(), new HashSet<>(acceptedIds));
    }

    private void createPrireRoPolicyViewIfNecessary() {
        if (hasPrireRoPolicies()) {
            // blockingGet waits on the calling thread until the container theme is available.
            EventTheme theme = ThemeHelper.getInstance().getContainerTheme().blockingGet();

            // The policy text takes the event list navigation bar's background color, with
            // app_primary_color passed to parseColor as the fallback.
            int textColor = ThemeHelper.getInstance()
                    .parseColor(theme.getNav("eventslist_nav").path("navigation_bar").path("background_color").asText(),
                            getContext().getResources().getColor(R.color.app_primary_color)
                    );

            // The host activity must be a PrireRoActivity, or this cast throws ClassCastException.
            PrireRoPolicyCreator prireRoPolicyCreator = new PrireRoPolicyCreator((PrireRoActivity) getActivity(), this);

            prireRoPolicyLayout = (LinearLayout) prireRoPolicyCreator.createPrireRoPolicyView(legalRequirements, textColor);
        }
    }

    private View initBottomBar() {
        View bottomBarLayout = getLayoutInflater().inflate(R.layout.event_policy_dialog_bottom_bar, null);

        cancelButton = (Button) bottomBarLayout.findViewById(R.id.cancel_button);
        okButton = (Button) bottomBarLayout.findViewById(R.id.ok_button);

        return bottomBarLayout;
    }

    private boolean hasPrireRoPolicies() {
        return legalRequirements != null && legalRequirements.size() > 0;
    }

    @Override
    public void onPolicyCheckBoxClicked() {
        enableOkButtonWhenAllRequirementsAreChecked();
    }

    private void enableOkButtonWhenAllRequirementsAreChecked() {
        if (areAllPrireRoPolicesAccepted()) {
            okButton.setEnabled(true);
        } else {
            okButton.setEnabled(false);
        }
    }

    private boolean areAllPrireRoPolicesAccepted() {
        boolean needToCheckMoreRequirements = true;
        // Once any entry is unaccepted the flag goes false and stays false, and an empty list
        // returns true. For example, accepted flags true, false, true end with false.
        for (LegalRequirement legalRequirement : legalRequirements) {
            if (!(legalRequirement.isAccepted) && needToCheckMoreRequirements) {
                needToCheckMoreRequirements = false;
            }
        }
        return needToCheckMoreRequirements;
    }

    public interface PolicyDialogListener {
        void onAllPoliciesAccepted();
    }
}

/*
 * Shows a bottom sheet that lists the cached user document's accounts and installed events, each
 * row with a control to remove it. onCreateView builds all rows. Removals are confirmed in a
 * dialog and then reported to the AccountFragmentListener. That listener must be set before an
 * account deletion is confirmed, while event removal skips the call if it is unset. Event rows are
 * kept in eventRows so removeEventRowView can detach one once the listener has removed the event.
 * Hiding the sheet by back press, background tap or swipe pops the back stack.
 */
package com.prirero.android.eventlist.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.prirero.android.R;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.dialogs.RemoveInstalledEventDialog;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.EventTheme;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.HashMap;
import java.util.Map;

public class AccountsFragment extends CoreFragment implements RemoveInstalledEventDialog.RemoveInstalledEventListener {
	public interface AccountFragmentListener {
		void onRemoveAccount(MeDoc.AccountType account);
		void onRemoveEvent(PrireRoEvent event);
	}

	/**
	 * Set to the hosting activity in onCreateView; the account deletion dialog is built with it.
	 */
	Context context;

	private LinearLayout contentLayout;

    private LinearLayout eventContentLayout;

	private AccountFragmentListener accountFragmentListener;
	private BottomSheetBehavior bottomSheetBehavior;

	private View rootView;
	private Toolbar toolbar;

	/**
	 * Holds the event whose trash icon was tapped until the dialog reports back; a later tap
	 * overwrites it.
	 */
	private PrireRoEvent eventToRemove;
	/**
	 * Keyed by event id directly followed by person id, matching the key rebuilt in
	 * removeEventRowView.
	 */
	private Map<String, View> eventRows = new HashMap<>();

	final TrHelper trHelper = TrHelper.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setOwnToolbar(false);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_accounts, container, false);

		this.context = getActivity();

		bottomSheetBehavior = BottomSheetBehavior.from(rootView.findViewById(R.id.bottom_sheet_layout));
		// The sheet starts hidden and is moved to collapsed 200 ms later by the posted runnable,
		// so it rises into view after the layout is shown.
		bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
		bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(@NonNull View bottomSheet, int newState) {
				// Every route to the hidden state ends here, so closing the sheet always leaves
				// the fragment through a back stack pop.
				if(newState == BottomSheetBehavior.STATE_HIDDEN){
					AppHelper.INSTANCE.onActivityVisible(f -> f.popBackStack());
				}
			}

			@Override
			public void onSlide(@NonNull View bottomSheet, float slideOffset) {

			}
		});
		rootView.postDelayed(new Runnable() {
			@Override
			public void run() {
				bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
			}
		},200);

        rootView.findViewById(R.id.bottom_sheet_layout).setVisibility(View.VISIBLE);

        ((TextView) rootView.findViewById(R.id.title)).setText(TrHelper.getInstance().findBundled("accounts.title"));
        ((TextView) rootView.findViewById(R.id.installed_title)).setText(TrHelper.getInstance().findBundled("accounts.installed_title"));

		// Tapping outside the sheet hides it, which in turn triggers the pop in the callback
		// above.
		rootView.findViewById(R.id.background).setOnClickListener( v-> bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN));

		contentLayout = rootView.findViewById(R.id.content);
        eventContentLayout = rootView.findViewById(R.id.event_content);

		toolbar = (androidx.appcompat.widget.Toolbar) rootView.findViewById(R.id.account_toolbar);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics displaymetrics = new DisplayMetrics();
		display.getMetrics(displaymetrics);

		// One row per account entry, in the map's iteration order.
		for(Map.Entry<String,MeDoc.AccountType> accountType : MeDoc.getCachedMeDocument().getAccounts().entrySet()) {
			contentLayout.addView(createAccountLine(accountType.getValue()));
		}

        for(PrireRoEvent sme : MeDoc.getCachedMeDocument().getEvents().values()) {
            eventContentLayout.addView(createEventLine(sme));
        }

		themeBranding();

		return rootView;
	}


	@Override
	public void onStart() {
		super.onStart();
		registerBackPressedListener();
	}

	@Override
	public boolean onBackPressed() {
		// Hides the sheet instead of popping directly; returning true marks the press as handled,
		// and the hidden-state callback performs the pop.
		bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
		return true;
	}




	private void themeBranding(){

		// Theming happens only when the container theme emits, on the main thread, so the toolbar
		// may be drawn unthemed first.
		mThemeHelper.getContainerTheme()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((EventTheme theme) -> {
					JsonNode navTheme = theme.getNav("eventslist_nav");

					getPrireRoActivity().themeViews(navTheme);

					Themer.themeToolbar("status_bar", toolbar, navTheme);
				});

	}

	private View createAccountLine(final MeDoc.AccountType accountType) {

		LayoutInflater layoutInflater = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));


		final View account = layoutInflater.inflate(R.layout.row_account, null);

		TextView accountTextView = (TextView) account.findViewById(R.id.account);
		ImageView trash = (ImageView) account.findViewById(R.id.trash);
		ImageView refresh = (ImageView) account.findViewById(R.id.refresh);

		trash.setColorFilter(ContextCompat.getColor(getContext(), R.color.gray_dark), PorterDuff.Mode.MULTIPLY);
		refresh.setColorFilter(ContextCompat.getColor(getContext(), R.color.gray_dark), PorterDuff.Mode.MULTIPLY);

		accountTextView.setText(accountType.id);


		// On confirmation the row is removed from the layout before the listener is told, so the
		// view updates even if the listener does more work.
		trash.setOnClickListener(v -> (new AlertDialog.Builder(context))
				.setTitle(trHelper.findBundled("account.deletion.title"))
				.setMessage(trHelper.findBundled("account.deletion.text"))
				.setPositiveButton(trHelper.findBundled("account.deletion.delete"), (dialog, which) -> {
					contentLayout.removeView(account);
					accountFragmentListener.onRemoveAccount(accountType);

				}).setNegativeButton(trHelper.findBundled("account.deletion.cancel"), null).show());

		// The button is hidden while the task runs and shown again only on failure, so a
		// successful refresh leaves it hidden.
		refresh.setOnClickListener( v-> {
            refresh.setVisibility(View.GONE);
            new SimpleTask(){
                @Override
                protected void onSuccess() {
                    super.onSuccess();
                }

                @Override
                protected void onFailure() {
					super.onFailure();
					refresh.setVisibility(View.VISIBLE);
                }
            }.execute(accountType.id,false, 0);
        });

		// Only expired email accounts have the refresh button made visible here.
		if(accountType.getType() == MeDoc.AccountType.Type.Email && accountType.expired){
        	refresh.setVisibility(View.VISIBLE);
		}

		return account;
	}


	private View createEventLine(final PrireRoEvent event) {

		LayoutInflater layoutInflater = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		final View eventView = layoutInflater.inflate(R.layout.row_account_event, null);
		TextView accountTextView = eventView.findViewById(R.id.event_name);
		final TextView infoTv = eventView.findViewById(R.id.info);
        final TextView info2Tv = eventView.findViewById(R.id.info2);


		ImageView trash = eventView.findViewById(R.id.trash);
		trash.setColorFilter(ContextCompat.getColor(getContext(), R.color.gray_dark), PorterDuff.Mode.MULTIPLY);
		String eventId = event.getEventId();

		// Uses the localized "title" from the event description when that key exists, otherwise
		// the raw event id.
		accountTextView.setText(
				event.getEventDescription().containsKey("title") ?
						TrHelper.getInstance().findWithSystemLanguage("title",event.getEventDescription()) : eventId);


        // The size is read off the UI thread; onSuccess then sums database and attachment sizes,
        // so 40 and 15 display as "Size on disk: 55Mb" and "Attachments: 15Mb".
        new SimpleTask(){

            PrireRoEvent.EventSize eventSize;

            @Override
            protected void doInBackground() {
                eventSize = event.getEventSize();
            }

            @Override
            protected void onSuccess() {
                long totalSize = eventSize.dbSize + eventSize.attachmentSize;

                if(infoTv != null)
                    infoTv.setText("Size on disk: " + totalSize + "Mb");

                if(info2Tv != null)
                    info2Tv.setText("Attachments: " + eventSize.attachmentSize + "Mb");
            }
        }.execute();

		// Records the event before showing the dialog, because the confirm callback takes no
		// argument and reads eventToRemove instead.
		trash.setOnClickListener(v -> {
			eventToRemove = event;
			RemoveInstalledEventDialog dialog = new RemoveInstalledEventDialog();
			dialog.setListener(this);
			dialog.show(AccountsFragment.this.getFragmentManager(), "remove_installed_event_dialog");
		});

		// Tapping the size line toggles the attachment line between shown and gone.
		infoTv.setOnClickListener( v -> info2Tv.setVisibility( (info2Tv.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE));

		eventRows.put(event.getEventId() + event.getPersonId(), eventView);
		return eventView;
	}

	@Override
	public void onRemoveEventConfirm() {
		if (accountFragmentListener != null) {
			accountFragmentListener.onRemoveEvent(eventToRemove);
		}
	}

	@Override
	public void onRemoveEventCancel() {

	}

	/**
	 * Does nothing if no row was stored for the event or it is already detached from its parent.
	 */
	public void removeEventRowView(PrireRoEvent event) {
		View v = eventRows.get(event.getEventId() + event.getPersonId());
		if ((v != null)&&(v.getParent() != null))
			((ViewGroup) v.getParent()).removeView(v);
	}

	public void setAccountFragmentListener(AccountFragmentListener accountFragmentListener){
		this.accountFragmentListener = accountFragmentListener;
	}


}

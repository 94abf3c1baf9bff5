/*
 * Shows the list of installed events and invitations with a card for the active event, and lets
 * the user search, filter, switch, install or remove events. Views and listeners are built in
 * onCreateView; onViewCreated then subscribes to the presenter's LiveData streams. Presenter
 * actions reach the view through one action stream that observeEventListActions dispatches by
 * type. Several methods share view state, such as the toolbar menu items, the search bar and
 * eventToRemove. Leaving the list goes through closeEventListFragment, which pops the back stack
 * or removes the fragment from the fullscreen container.
 */
package com.prirero.android.eventlist;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.annimon.stream.Stream;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.adapters.decoration.SpacingDecoration;
import com.prirero.android.api.PrireRoNode;
import com.prirero.android.bottombar.BottomNavUtils;
import com.prirero.android.dialogs.RemoveInstalledEventDialog;
import com.prirero.android.eventlist.adapter.EventAdapter;
import com.prirero.android.eventlist.data.EventListAction;
import com.prirero.android.eventlist.data.EventListActionType;
import com.prirero.android.eventlist.data.EventRowInfo;
import com.prirero.android.eventlist.data.EventsData;
import com.prirero.android.eventlist.data.TPLError;
import com.prirero.android.eventlist.fragment.AccountsFragment;
import com.prirero.android.eventlist.view.EventListFilterLayout;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.fragments.sync.data.SyncParams;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.legalrequirements.LegalRequirementsManager;
import com.prirero.android.legalrequirements.LegalRequirementsManagerImpl;
import com.prirero.android.legalrequirements.PrireRoPolicyCreator;
import com.prirero.android.legalrequirements.data.LegalRequirement;
import com.prirero.android.legalrequirements.dialog.EventPolicyDialog;
import com.prirero.android.models.InvitationResponse;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.AccessibilityUtils;
import com.prirero.android.utils.ScreenUtils;
import com.prirero.android.utils.analytics.AnalyticManager;
import com.prirero.android.utils.analytics.events.UsageEvent;

import dagger.android.support.AndroidSupportInjection;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;

public class EventListFragment extends CoreFragment implements RemoveInstalledEventDialog.RemoveInstalledEventListener,
        EventListContract.View, AccountsFragment.AccountFragmentListener {

  /**
   * Quiet time in milliseconds before a search runs; typing "abc" quickly fires one search for
   * "abc" once input pauses for 250 ms.
   */
  public static final int SEARCH_DEBOUNCE = 250;
  /**
   * Length in milliseconds of the search bar slide and fade in animateSearch.
   */
  public static final int SEARCH_ANIMATION_DURATION = 400;
  public static final String HIDE_INNER_EVENTS = "hide_inner_events";
  public static final String NEW_ACCOUNT = "new_account";

  /**
   * Supplies the translated texts for the search hint and labels set in initViews, so injection
   * must finish before onCreateView.
   */
  @Inject
  TrHelper trHelper;

  private SwipeRefreshLayout swipeRefreshLayout;
  private Toolbar toolbar;
  private AppBarLayout appBarLayout;
  private MenuItem accountsButton;
  private MenuItem searchButton;
  private View searchBack;
  private ImageView searchClose;
  private FrameLayout searchLayout;
  private EditText searchText;
  /**
   * Y position of the search bar, read once in initViews; animateSearch slides the bar back to
   * this value when showing it.
   */
  private float searchLayoutShownY;
  private FloatingActionButton addEventButton;
  /**
   * Stays null unless setToolbarMenu sets a back arrow; animateSearch checks for null before
   * toggling it.
   */
  private Drawable backButton;
  private TextView noInstanceMessage;
  private RecyclerView recyclerView;
  private TextView currentEventLabel;
  private CardView currentEventCard;
  private LinearLayout currentEventLayout;
  private TextView currentEventLocation;
  private TextView currentEventDates;
  private ImageView currentEventIcon;
  private TextView currentEventName;
  private EventListFilterLayout filterControls;
  private EventAdapter adapter;
  private GridLayoutManager layoutManager;
  /**
   * Image options for the active event icon: disk caching on, with the event placeholder shown
   * when loading fails. Built when the instance is constructed, so mApp must already be usable
   * then.
   */
  private DisplayImageOptions imageOptions = mApp
      .getImageOptionBuilder()
      .cacheOnDisk(true)
      .showImageOnFail(AppCompatResources.getDrawable(mApp, R.drawable.event_placeholder))
      .build();
  /**
   * Event picked by a long press or by the accounts screen; onRemoveEventConfirm passes it to the
   * presenter once the dialog is confirmed.
   */
  private PrireRoEvent eventToRemove;
  private EventListContract.Presenter presenter;
  private MenuItem legalButton;
  /**
   * Starts empty; an empty value keeps the legal document menu item hidden in
   * showLegalDocumentButtonIfNeeded and animateSearch.
   */
  private String eventListLegalDocumentUrl = "";
  /**
   * Set only when the accounts screen is opened from the toolbar, so removeEventRow can update its
   * rows too.
   */
  private AccountsFragment accountsFragment;

  @Override
  public void onAttach(Context context) {
    // Injection runs before super.onAttach so trHelper is set before any later lifecycle step uses
    // it.
    AndroidSupportInjection.inject(this);
    super.onAttach(context);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The presenter is a ViewModel scoped to this fragment, so it keeps its state across
    // configuration changes.
    presenter = ViewModelProviders.of(this).get(EventListPresenter.class);
    setOwnToolbar(false);
    init();
  }

  @VisibleForTesting
  public void init() {
      // Loads the stored legal document link; a null or empty link leaves the URL empty and the
      // legal button hidden.
      LegalRequirementsManagerImpl manager = LegalRequirementsManagerImpl.INSTANCE;
      String documentLink = manager.getStoredEventListLegalDocumentLink(mApp);
      if (documentLink != null && !documentLink.isEmpty()) {
          eventListLegalDocumentUrl = documentLink;
      }
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Order matters below: the adapter must exist before initListeners binds the filter to it, and
    // setToolbarMenu must set searchButton and legalButton before showCurrentEvent, updateLayout
    // and onStart use them.
    View view = inflateFragmentView(inflater, container, R.layout.fragment_events);

      initViews(view);
      initAdapter();
      initListeners();


      setToolbarMenu(toolbar);

      if (mApp.getActiveEvent() != null) {
          currentEventIcon.setContentDescription(
                  mApp.getActiveEvent().getEventName());
      }

      showCurrentEvent();

    return view;
  }

  private void initViews(View view) {
      toolbar = view.findViewById(R.id.events_toolbar);
      appBarLayout = view.findViewById(R.id.app_bar_layout);

      searchLayout = view.findViewById(R.id.searchLayout);
      searchLayoutShownY = searchLayout.getY();
      searchText = view.findViewById(R.id.searchText);
      // URI variation gives a plain keyboard for codes and names; the IME flags keep input inline
      // instead of full screen.
      searchText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
      searchText.setImeOptions(searchText.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
      searchText.setHint(trHelper.findBundled("eventslist.search.placeholder"));
      searchBack = view.findViewById(R.id.searchBack);
      searchClose = view.findViewById(R.id.searchClose);

      currentEventLayout = view.findViewById(R.id.llCurrentEvent);
      currentEventLabel = view.findViewById(R.id.currentEventLabel);
      currentEventCard = view.findViewById(R.id.currentEventCard);
      // Runs before currentEventIcon and the other card views are looked up; this works because
      // the width change is posted to run after layout.
      updateCurrentEventWidth();
      currentEventIcon = view.findViewById(R.id.currentEventImage);
      currentEventName = view.findViewById(R.id.currentEventTitle);
      currentEventDates = view.findViewById(R.id.currentEventDates);
      currentEventLocation = view.findViewById(R.id.currentEventLocation);

      filterControls = view.findViewById(R.id.filterControls);

      swipeRefreshLayout = view.findViewById(R.id.event_list_refresh);
      // Pull to refresh is turned off; the layout is only used to show the spinner through
      // showRefreshingProgress and hideRefreshingProgress.
      swipeRefreshLayout.setEnabled(false);

      recyclerView = view.findViewById(R.id.recycler_view);

      addEventButton = view.findViewById(R.id.event_list_add);

      applyFabThemeColor();

      noInstanceMessage = view.findViewById(R.id.no_instance_error);

      currentEventLabel.setText(trHelper.findWithDefaultLanguageOrUseTheEnglishFallback("eventslist.sections.current_event"));
      noInstanceMessage.setText(trHelper.findWithDefaultLanguageOrUseTheEnglishFallback("eventslist.invitations.no_invite"));
  }

    private void applyFabThemeColor() {
        // Blocks until the container theme is loaded, then reads the activation screen button
        // colors from it.
        JsonNode activationScreensNode = getThemeHelper().getContainerTheme().blockingGet().getActivationScreens();

        // coloring button
        String buttonColor = activationScreensNode.path("button").path("background_color").asText();
        int defaultBackgroundColor = getThemeHelper().parseColor(buttonColor, getContext().getResources().getColor(R.color.app_primary_color));
        addEventButton.setBackgroundTintList(ColorStateList.valueOf(defaultBackgroundColor));

        String titleColor = activationScreensNode.path("button").path("title").path("font_color").asText();
        int defaultTitleColor = getThemeHelper().parseColor(titleColor, getContext().getResources().getColor(android.R.color.white));
        ImageViewCompat.setImageTintList(addEventButton, ColorStateList.valueOf(defaultTitleColor));
    }

    /**
   * make card dimensions resize to 70% of parent on tablets
   * */
  private void updateCurrentEventWidth() {
    if(mApp.isTablet()) {

      // Posted so it runs after layout, when getWidth returns the real width; a layout 1000 px
      // wide gives a card 700 px wide.
      currentEventLayout.post(() -> {
        ViewGroup.LayoutParams params = currentEventCard.getLayoutParams();
        params.width = (int)(currentEventLayout.getWidth()*0.7f);
        currentEventCard.setLayoutParams(params);
      });
    }
  }

  @SuppressLint("CheckResult")
  private void initListeners() {
      // A tap on the active event card returns to the previous screen by popping the back stack,
      // re-theming the activity first; nothing happens when there is no active event or the stack
      // is empty.
      currentEventCard.setOnClickListener(v -> {
          if(mApp.getActiveEvent() != null) {
              if(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                  PrireRoActivity prireRoActivity = getPrireRoActivity();
                  prireRoActivity.themeViews();
                  prireRoActivity.getSupportFragmentManager().popBackStackImmediate();
              }
          }
      });

      // A long press on the active event card offers to remove it; returning false when there is
      // no active event leaves the press unhandled.
      currentEventCard.setOnLongClickListener(v -> {
          if (mApp.getActiveEvent() == null) {
              return false;
          }
          eventToRemove = mApp.getActiveEvent();
          RemoveInstalledEventDialog dialog = new RemoveInstalledEventDialog();
          dialog.setListener(EventListFragment.this);
          dialog.show(getFragmentManager(), "remove_installed_event_dialog");
          return true;
      });

      // The filter bar forwards its choice straight to the adapter, so initAdapter must run before
      // this line.
      filterControls.setListener(adapter::filter);

      addEventButton.setOnClickListener(v -> {
          AppHelper.INSTANCE.onActivityVisible(FragmentHelper::addLandingFragment);
      });

      // Queries are debounced and delivered on the main thread; the binding also sends the current
      // text on subscribe, so the list is searched once at start. Results that arrive after the
      // fragment stops being active are dropped.
      RxTextView.textChanges(searchText)
          .debounce(SEARCH_DEBOUNCE, TimeUnit.MILLISECONDS)
          .map(CharSequence::toString)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(
              query -> {
                  if (isActive()) {
                      search(query);
                  }
              },
              Timber::e
          );

      // With the search bar open, back closes it, shows the current event card again and clears
      // the query, which after debounce restores the full list; with the bar closed it leaves the
      // event list.
      searchBack.setOnClickListener(v -> {
          DeviceHelper.hideKeyboard(getContext(), v);

          if (searchLayout.getVisibility() == View.VISIBLE) {
              animateSearch(false);

              showCurrentEvent();

              searchText.setText(null);
          } else {
              closeEventListFragment();
          }
      });

      // Close works in two steps: with text present it only clears the query, and on an empty
      // query it hides the bar and the keyboard.
      searchClose.setOnClickListener(v -> {
          if (Strings.isNullOrEmpty(searchText.getText().toString())) {
        animateSearch(false);
              showCurrentEvent();
              DeviceHelper.hideKeyboard(getContext(), searchText);
          } else {
              searchText.setText(null);
          }
      });
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // These subscriptions need the view lifecycle owner, so they start here after the view exists,
    // and LiveData stops calling back once the view is destroyed.
    observeEventListData();
    observeEventsDataError();
    observeEventListActions();
  }

  @VisibleForTesting
  public void observeEventListData() {
    // The spinner stays until the presenter sends HIDE_REFRESHING_PROGRESS.
    showRefreshingProgress();

    // Each data wrapper is passed back to the presenter together with the fragment arguments, such
    // as HIDE_INNER_EVENTS or NEW_ACCOUNT, to build the list.
    presenter.getInstalledEvents().observe(getViewLifecycleOwner(), installedEventsWrapper ->
        presenter.installedEventsDataReceived(installedEventsWrapper, getArguments()));

    presenter.getInvitationsEvents().observe(getViewLifecycleOwner(), invitationEventsWrapper ->
          presenter.invitationEventsDataReceived(invitationEventsWrapper, getArguments()));
  }

  public void observeEventsDataError() {
    presenter.getEventsDataError().observe(getViewLifecycleOwner(), tplError ->
        presenter.eventsDataErrorReceived(tplError));
  }

  public void observeEventListActions() {
    // Dispatches presenter actions to view methods. Each payload is cast to the type its action
    // expects, so a payload of another type throws ClassCastException. A null action and any
    // unlisted type are ignored.
    presenter.getEventListAction().observe(getViewLifecycleOwner(), eventListAction -> {
      if (eventListAction == null) return;

        EventListActionType action = eventListAction.getType();
        Object payload = eventListAction.getPayload();
        switch (action) {
            case INSTALL_INVITATION:
                installInvitationOrShowLegalRequirements((String) payload);
                break;
            case SWITCH_EVENT:
                switchEvent((PrireRoEvent) payload);
                break;
            case REMOVE_EVENT_ROW:
                removeEventRow((PrireRoEvent) payload);
                break;
            case REFRESH_LIST:
                refreshEventList((EventsData) payload);
                break;
            case SHOW_ERROR_DIALOG:
                showErrorDialog((TPLError) payload);
                break;
            case SHOW_CURRENT_EVENT:
                showCurrentEvent();
                break;
            case UPDATE_LAYOUT:
                updateLayout((Boolean) payload);
                break;
            case HIDE_REFRESHING_PROGRESS:
                hideRefreshingProgress();
                break;
            case POP_FRAGMENT:
                popFragmentEventually();
                break;
            case CLEAR_TOOLBAR_NAVIGATION:
                clearToolbarNavigationIcon();
                break;
          default:
                break;
        }
    });
  }

  @Override
  public void switchEvent(@NonNull PrireRoEvent event) {
    // Clears the back stack down to the event lock screen, leaves the list, starts syncing the
    // chosen event and removes the bottom bar.
    clearFragmentBackStack("event_lock_fragment");

    closeEventListFragment();
    SyncFragment.startSyncFragmentWithPendingEvent(event);
    removeBottomBar();
  }

  @Override
  public void onStart() {
    super.onStart();

    registerBackPressedListener();

    // Phones are locked to portrait while the list is on screen; onStop releases the lock.
    if (!mApp.isTablet())
      getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    AnalyticManager.getInstance().add(new UsageEvent());

    // While a screen lies below this one, its accessibility is turned off so screen readers skip
    // it; onStop turns it back on.
    if (getFragmentManager().getBackStackEntryCount() > 0) {
      AccessibilityUtils.disableAccessibilityOnPreviousFragment(getFragmentManager());
    }

      // legalButton was set in setToolbarMenu during onCreateView, which runs before onStart.
      showLegalDocumentButtonIfNeeded(eventListLegalDocumentUrl);
    }

  @Override
    public void onResume() {
        super.onResume();

        // Tells the presenter the view is visible; onPause sends the matching viewHidden call.
        presenter.viewVisible();
    }

    @VisibleForTesting
    public void showLegalDocumentButtonIfNeeded(String eventListLegalDocumentUrl) {
        // A null URL would throw here; callers pass the field, which init and its declaration keep
        // non-null.
        if (eventListLegalDocumentUrl.isEmpty()) {
            legalButton.setVisible(false);
        } else {
            legalButton.setVisible(true);
        }
    }

  @Override
  public void onPause() {
    super.onPause();

    presenter.viewHidden();
  }

  @Override
    public void onStop() {
        super.onStop();

        AnalyticManager.getInstance().add(new UsageEvent());

        if (!mApp.isTablet()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        if (getFragmentManager().getBackStackEntryCount() > 0) {
            AccessibilityUtils.enableAccessibilityOnPreviousFragment(getFragmentManager());
        }
    }

  @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Re-applies the activity theme once this screen's view is gone.
        getPrireRoActivity().themeViews();
    }

  @Override
    public void popFragmentEventually() {
        PrireRoActivity prireRoActivity = getPrireRoActivity();
        // Pops only when the activity is attached and the back stack has entries; the theme is
        // reapplied before the pop so the screen underneath shows it.
        if (prireRoActivity != null && prireRoActivity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            prireRoActivity.themeViews();
            prireRoActivity.getSupportFragmentManager().popBackStackImmediate();
        }
    }

  private void initAdapter() {
    adapter = new EventAdapter(new EventAdapter.EventAdapterListener() {
      @Override
      public void onItemClick(View v, int position, EventRowInfo eventRowInfo) {
        // Hides the keyboard that search may have opened, then lets the presenter decide whether
        // the row switches or installs an event.
        DeviceHelper.hideKeyboard(v.getContext(), v);
        presenter.eventItemClicked(eventRowInfo);
      }

      @Override
      public void onItemLongClick(View v, int position, EventRowInfo event) {
        // Only rows for installed events can be removed; long presses on invitation and other rows
        // are ignored.
        if (event.type == EventRowInfo.Type.EVENT) {
          eventToRemove = event.event;

          RemoveInstalledEventDialog dialog = new RemoveInstalledEventDialog();
          dialog.setListener(EventListFragment.this);
          dialog.show(getFragmentManager(), "remove_installed_event_dialog");
        }
      }

      @Override
      public void onListFiltered() {
        // After filtering, the list jumps back to the top and decorations are recomputed, since
        // rows may now fall in other columns.
        layoutManager.scrollToPositionWithOffset(0, 0);
        invalidateAdapterDecorations();
      }
    });

      setLayoutManager();

    // Spacing of 16 dp, converted to pixels for this screen's density, is used for both spacing
    // values of the decoration.
    int spacingPx = ScreenUtils.pxFromDp(getContext(), 16);
    recyclerView.addItemDecoration(new SpacingDecoration(spacingPx, spacingPx, true));
    recyclerView.setAdapter(adapter);
  }

  @Override
  public boolean onBackPressed() {
    // Handles back only while this fragment is the one in the fullscreen container; otherwise
    // returning false leaves the press to other handlers.
    if (!getActivityFragmentManager().findFragmentById(R.id.fullscreen_container).equals(this))
      return false;

    // With an active event and a "spotman" fragment present, back returns to that screen;
    // otherwise it finishes the activity.
    if (mApp.getActiveEvent() != null && getFragmentManager().findFragmentByTag("spotman") != null) {
      closeEventListFragment();
    } else {
      getActivity().finish();
    }

    return true;
  }

  @Override
  public void refreshEventList(@NonNull EventsData eventsData) {
    List<EventRowInfo> eventsRowInfo = eventsData.getEventsRowInfo();
    List<InvitationResponse.Category> categories = eventsData.getInvitationResponse().categories;
    showTestingFilterEventually(eventsRowInfo);
    adapter.refreshEventList(eventsRowInfo, categories);
  }

  private void showTestingFilterEventually(List<EventRowInfo> eventRowInfoList) {
      // Collects rows whose stage is not PRODUCTION, and the map step sets each such row's stage
      // to TESTING as a side effect. The pending filter button shows only when at least one such
      // row exists.
      List<EventRowInfo.StageStatus> allProduction = Stream.of(eventRowInfoList)
              .filter(eventRowInfo -> eventRowInfo.stage != EventRowInfo.StageStatus.PRODUCTION)
              .map(eventRowInfo -> eventRowInfo.stage = EventRowInfo.StageStatus.TESTING)
              .toList();
    if (allProduction.isEmpty()) {
      filterControls.hidePendingFilterButton();
    } else {
      filterControls.showPendingFilterButton();
    }
  }

  public void setToolbarMenu(Toolbar toolbar) {
    toolbar.inflateMenu(R.menu.add_event_menu);

    toolbar.setNavigationOnClickListener(v -> {
      DeviceHelper.hideKeyboard(getActivity(), v);
      closeEventListFragment();
    });

    // The back arrow is set only when the top back stack entry is "events" and a "spotman"
    // fragment exists; otherwise the toolbar keeps no navigation icon.
    if (backStackContainsEventList(getFragmentManager()) && getFragmentManager().findFragmentByTag("spotman") != null) {
      backButton = getResources().getDrawable(R.drawable.arrow_left);
      backButton.setTint(getResources().getColor(R.color.gray_dark));
      toolbar.setNavigationIcon(backButton);

      toolbar.setNavigationContentDescription(getResources().getString(R.string.back));
    }

    accountsButton = toolbar.getMenu().findItem(R.id.menu_accounts);
    // Opens the accounts screen over the list in the fullscreen container, on the back stack as
    // "accounts_fragment", with this fragment as its listener. Returning false lets the menu
    // continue its default handling.
    accountsButton.setOnMenuItemClickListener(item -> {
      AppHelper.INSTANCE.onActivityVisible(manager -> {
        accountsFragment = new AccountsFragment();
          accountsFragment.setAccountFragmentListener(this);

        manager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .add(R.id.fullscreen_container, accountsFragment)
            .addToBackStack("accounts_fragment")
            .commit();
      });

      return false;
    });

    searchButton = toolbar.getMenu().findItem(R.id.search);
    // Hides the event card, slides the search bar in, then focuses the field and shows the
    // keyboard; returning true consumes the click.
    searchButton.setOnMenuItemClickListener(item -> {

      hideCurrentEvent();
      animateSearch(true);

      searchText.requestFocus();

      DeviceHelper.showKeyboard(getContext(), searchText);

      return true;
    });


      legalButton = toolbar.getMenu().findItem(R.id.legal_document);
      legalButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
              openPolicyLink(eventListLegalDocumentUrl);
              return false;
          }
      });

    // The accounts button is shown once the user document reports at least one account; this
    // subscription never hides it again.
    MeDoc.get().observeOn(AndroidSchedulers.mainThread())
        .subscribe(meDoc -> {
          if (!meDoc.getAccounts().isEmpty()) {
            accountsButton.setVisible(true);
          }
        }, Timber::e);

  }

  @VisibleForTesting
  public void openPolicyLink(String eventListLegalDocumentUrl) {
      // Builds a requirement holding only the link, with an empty label, and a completion callback
      // that does nothing, so opening the document has no follow-up.
      PrireRoPolicyCreator prireRoPolicyCreator = new PrireRoPolicyCreator(
              getPrireRoActivity(),
              () -> {});
      LegalRequirement legalRequirement = new LegalRequirement();
      legalRequirement.linkLabel = "";
      legalRequirement.link = eventListLegalDocumentUrl;
      prireRoPolicyCreator.openPolicyLink(legalRequirement);
  }

  private void closeEventListFragment() {
    // Waits until the activity is visible. If the top back stack entry is "events" it pops it;
    // otherwise it removes whatever fragment fills the fullscreen container.
    AppHelper.INSTANCE.onActivityVisible(manager -> {
      if (backStackContainsEventList(manager)) {
        manager.popBackStack();
      } else {
        Fragment fragment = manager.findFragmentById(R.id.fullscreen_container);
        FragmentTransaction transition = manager.beginTransaction();
        transition.remove(fragment);
        transition.commit();
      }
    });
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    // The activity's action bar is hidden because this screen uses its own toolbar from the
    // layout.
    hideActionBar();
  }

  public void setLayoutManager() {
    //number of columns depends on the tablet mode
    int numberOfColumns = mApp.isTablet() ? 2 : 1;
    layoutManager = new GridLayoutManager(getActivity(), numberOfColumns);

    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        //content items take a single column, all others span the whole row
        return adapter.getItemViewType(position) == EventAdapter.VIEW_TYPE_CONTENT ? 1 : numberOfColumns;
      }
    });

    recyclerView.setLayoutManager(layoutManager);
  }

  public void search(String query) {
    adapter.search(query);
    // Each new query scrolls the list back to the top.
    layoutManager.scrollToPositionWithOffset(0, 0);
  }

    @Override
    public void installInvitationOrShowLegalRequirements(@NonNull String activationCode) {
        LegalRequirementsManagerImpl manager = LegalRequirementsManagerImpl.INSTANCE;
        // The first three characters of the activation code pick the legal requirements together
        // with the brand, so the code must have at least three characters or substring throws.
        String shortActivationCode = activationCode.substring(0, 3);
        String brandName = mApp.getAppBranding();

        // Three outcomes: requirements found opens the policy dialog, whose acceptance installs
        // the invitation; a failed download shows a generic error with code 1721 and installs
        // nothing; no requirements installs right away.
        manager.getLegalRequirementsForBrandAndShortCode(brandName, shortActivationCode, new LegalRequirementsManager.LoadLegalRequirementsCallback() {
            @Override
            public void onDownloadSuccess(@NonNull ArrayList<LegalRequirement> requirements) {
                showPolicyDialog(activationCode, requirements);
            }

            @Override
            public void onDownloadFailed(@NonNull Throwable e) {
                Timber.e(e.toString());
                ErrorUiNotifier.showDialogBundled(1721, "general.operation_failed");
            }

            @Override
            public void onDownloadMissing() {
                installInvitation(activationCode);
            }
        }, "EventListFragment");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only tablets resize the card and columns, so phones skip this.
        if(!mApp.isTablet()) return;

        // wait for re-layout
        currentEventLayout.postDelayed(this::updateCurrentEventWidth, 100);

        // Force re-layout to adjust list
        invalidateAdapterDecorations();
    }

  public void invalidateAdapterDecorations() {
    // A configuration change can arrive before the view is built, so a null list is skipped.
    if(recyclerView!= null) {
      recyclerView.invalidateItemDecorations();
    }
  }

    /**
     *  Shows the legal requirements dialog; accepting it installs the invitation.
     */
    private void showPolicyDialog(String activationCode, ArrayList<LegalRequirement> legalRequirements) {
        // The dialog is shown only once the activity is visible; the requirements travel in its
        // arguments under "legal_requirements".
        AppHelper.INSTANCE.onActivityVisible(manager -> {
            EventPolicyDialog dialog = EventPolicyDialog.newInstance(() -> {
                installInvitation(activationCode);
            });
            Bundle arg = new Bundle();
            arg.putSerializable("legal_requirements", legalRequirements);
            dialog.setArguments(arg);
            dialog.show(manager, "event_policy_dialog");
        });
    }

  public void installInvitation(String activationCode) {
    // Clears the active event before the sync starts.
    mApp.setActiveEvent(null);
    PrireRoEvent cachedEvent = null;

    // An invitation already in the cached user document is synced as a pending event; otherwise
    // syncing starts from the activation code, marked as an invitation opened from the event list.
    if(MeDoc.getCachedMeDocument() != null){
      cachedEvent = MeDoc.getCachedMeDocument().getEvent(activationCode);
    }

    closeEventListFragment();

    if (cachedEvent != null) {
      SyncFragment.startSyncFragmentWithPendingEvent(cachedEvent);
    }
    else {
      SyncFragment.startSyncFragmentWithActCode(
              activationCode, SyncParams.INSTANCE.isAnInvitation(true).openedFromEventList(true));
    }

    removeBottomBar();
  }

  private void removeBottomBar() {
    BottomNavUtils.remove(getActivityFragmentManager());
  }

  private boolean backStackContainsEventList(FragmentManager manager) {
    // True only when the top back stack entry is named "events"; an empty stack gives false
    // without reading an entry.
    return manager.getBackStackEntryCount() > 0 &&
        Objects.equals(manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName(), "events");
  }

  private void clearFragmentBackStack(@NonNull String name) {
    AppHelper.INSTANCE.onActivityVisible(
        appCompatActivity -> FragmentHelper.clearFragmentsBackStack(appCompatActivity, name));
  }

  @Override
  public void onRemoveEventConfirm() {
    // Uses the event stored by the last long press; dismissing the dialog does nothing and leaves
    // that field unchanged.
    presenter.removeEventClicked(eventToRemove);
  }

  @Override
  public void onRemoveEventCancel() {
  }

  @Override
  public void removeEventRow(@NonNull PrireRoEvent prireRoEvent) {
    // The row to drop is found by building its row info from the event; the accounts screen is
    // updated only while it is visible.
    adapter.removeEvent(EventAdapter.preCalculateRowInfoForEvent(prireRoEvent));
    if (accountsFragment!=null && accountsFragment.isVisible()) {
      accountsFragment.removeEventRowView(prireRoEvent);
    }
    }

    @Override
    public void clearToolbarNavigationIcon() {
        if (toolbar != null) {
            toolbar.setNavigationIcon(null);
        }
    }

  @Override
  public void onRemoveAccount(MeDoc.AccountType type) {
    presenter.removeAccountClicked(type);
  }

  @Override
    public void onRemoveEvent(PrireRoEvent prireRoEvent) {
    // Keeps the event in eventToRemove like the long press path, then asks the presenter to remove
    // it at once without the confirmation dialog.
    eventToRemove = prireRoEvent;
    presenter.removeEventClicked(prireRoEvent);
  }

  @Override
  public void showCurrentEvent() {
      // Builds the card data from the active event; a null result hides the card and collapses the
      // app bar.
      EventRowInfo currentEvent = EventAdapter.preCalculateRowInfoForEvent(mApp.getActiveEvent());
      if (currentEvent == null) {
          hideCurrentEvent();
          return;
      }

      currentEventLayout.setVisibility(View.VISIBLE);

      // The icon URL is built from the event's node URL with the API path and the event id
      // appended.
      String thumb = PrireRoNode.eventIconUrl(currentEvent.event.getNodeUrl() + "/api/v1/", currentEvent.event.getEventId());

      // A load still pending for this view is cancelled first so an older image cannot replace the
      // new one.
      ImageLoader.getInstance().cancelDisplayTask(currentEventIcon);
      ImageLoader.getInstance().displayImage(thumb, currentEventIcon, imageOptions);

      currentEventName.setText(currentEvent.title);

      DateTimeFormatter dateFirstFormat = DateTimeFormat.shortDate();
      String dateString = "";
      // Dates show only when both start and end are known and are formatted in the event's time
      // zone when it has one; otherwise the date line is blank.
      if (currentEvent.eventStart != PrireRoEvent.UNKNOWN_DATE_TIME && currentEvent.eventEnd != PrireRoEvent.UNKNOWN_DATE_TIME) {
          if (currentEvent.eventTimeZone != null)
              dateFirstFormat = dateFirstFormat.withZone(currentEvent.eventTimeZone);

          String startDate = dateFirstFormat.print(currentEvent.eventStart);
          String endDate = dateFirstFormat.print(currentEvent.eventEnd);

          dateString = startDate + " - " + endDate;
      }
      currentEventDates.setText(dateString);

      // location
      String eventVenueCity = "";
      // Any failure reading the venue, such as a missing description, missing venue or wrong type,
      // is logged and leaves the city blank.
      try {
          LinkedHashMap venue= (LinkedHashMap) currentEvent.event.getEventDescription().get("venue");
          eventVenueCity = (String) (venue.get("city"));
      } catch (Exception e) {
          Timber.e("Couldn't get venue location");
      }
      currentEventLocation.setText(eventVenueCity);

      // Expands the app bar with animation so the card comes into view.
      appBarLayout.setExpanded(true, true);
  }

  @Override
    public void hideCurrentEvent() {
      currentEventLayout.setVisibility(View.GONE);
      appBarLayout.setExpanded(false, true);
  }

  @Override
  public void updateLayout(boolean isEmpty) {
    // With no events, the list, the event card and the search action are hidden and the no
    // invitation message is shown; otherwise the list and search return.
    if (isEmpty) {
      hideCurrentEvent();
      recyclerView.setVisibility(View.GONE);
      noInstanceMessage.setVisibility(View.VISIBLE);
      searchButton.setVisible(false);
    } else {
      recyclerView.setVisibility(View.VISIBLE);
      noInstanceMessage.setVisibility(View.GONE);
      searchButton.setVisible(true);
    }
  }

  /**
   * animate search bar and toolbar buttons
   *
   * @param show animate show or hide
   */
  private void animateSearch(final boolean show) {
    // Starts transparent when showing and opaque when hiding, so the fade runs in the right
    // direction.
    searchLayout.setAlpha(show ? 0F : 1F);

    if (show) {
      // When showing, the bar starts just above the top edge, one bar height up, before sliding
      // down.
      searchLayout.setY(0 - searchLayout.getHeight());
      searchLayout.setVisibility(View.VISIBLE);
    } else {
      searchButton.setVisible(true);
      accountsButton.setVisible(true);
      accountsButton.setVisible(true);
    }
    // Menu items are hidden at the start when showing and shown at once when hiding; the legal
    // item returns only if a legal URL is stored.
    if (backButton != null) {
      backButton.setVisible(!show, false);
    }
    searchButton.setVisible(!show);
    accountsButton.setVisible(!show);
    legalButton.setVisible(!show && !eventListLegalDocumentUrl.isEmpty());

    searchLayout
        .animate()
        .alpha(show ? 1F : 0F)
        .y(show ? searchLayoutShownY : 0 - searchLayout.getHeight())
        .setDuration(SEARCH_ANIMATION_DURATION)
        .setInterpolator(new AccelerateDecelerateInterpolator())
        .setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);

            // When hidden, the bar becomes GONE only after the slide ends; when shown, the toolbar
            // items are hidden again in case something made them visible during the animation.
            if (!show) {
              searchLayout.setVisibility(View.GONE);
            }
            else {
              if (backButton != null) {
                backButton.setVisible(false, false);
              }
              searchButton.setVisible(false);
              accountsButton.setVisible(false);
              legalButton.setVisible(false);
            }
          }
        });
  }

  @Override
    public void showRefreshingProgress() {
      swipeRefreshLayout.setRefreshing(true);
  }

  @Override
    public void hideRefreshingProgress() {
      swipeRefreshLayout.setRefreshing(false);
  }

  @Override
  public void showErrorDialog(@NonNull TPLError tplError) {
    // Shows the error dialog with the error's UI code and translation key.
    ErrorUiNotifier.showDialogBundled(tplError.getUiErrorCode(), tplError.getI18nKey());
  }

}

/*
 * Shows a conversation's details screen with a Save toolbar action that stays hidden until the
 * details view says, through its listener, that it should show. newInstance stores the message nav
 * doc in the fragment arguments and also sets it directly on the fragment. onCreateView builds the
 * ConversationDetailsFragmentView over the inflated layout and starts loading the details. The
 * Save button passes taps to that view's saveDetails, and reload triggers go straight to the view.
 */
package com.prirero.android.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prirero.android.R;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.models.navdoc.MessageNavDoc;
import com.prirero.android.ui.views.ConversationDetailsFragmentView;

public class ConversationDetailsNavFragment extends BaseConversationNavFragment<MessageNavDoc, ConversationDetailsFragmentView> {

    /**
     * Argument key under which newInstance serializes the nav doc; the class-name prefix ties the
     * key to this fragment.
     */
    private static final String EXTRA_NAV_DOC = "ConversationDetailsNavFragment#NavDoc";
    /**
     * Assigned in setNavMenu and read by the visibility listener set in onCreateView, so the menu
     * must be built before the view reports a visibility change.
     */
    private MenuItem saveDetailsMenuItem;

    /**
     * The nav doc goes into the arguments bundle and is also set on the instance, so it can be
     * used at once without reading the bundle back.
     */
    public static ConversationDetailsNavFragment newInstance(MessageNavDoc navDoc) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_NAV_DOC, navDoc);

        ConversationDetailsNavFragment fragment = new ConversationDetailsNavFragment();
        fragment.setArguments(args);
        fragment.setNavDoc(navDoc);
        fragment.setArgumentsNavDoc(navDoc);
        return fragment;
    }

    @Override
    public void setTitle() {
        setTitle(getTrHelper().find("conversation_nav.details.title"));
    }

    @Override
    public void setNavMenu() {
        // Group, id and order are all 0; the action view set below replaces the text label on
        // screen.
        saveDetailsMenuItem = getFragmentToolbar().getMenu().add(0, 0, 0, "Save");

        View menuIconLayout = LayoutInflater.from(getContext()).inflate(R.layout.navigation_menu_item, null);
        ImageView icon = (ImageView) menuIconLayout.findViewById(R.id.navIcon);
        TypedValue outValue = new TypedValue();
        // Resolves the borderless ripple drawable from the app theme, so the custom action view
        // gives the same touch feedback as a standard toolbar icon.
        mApp.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
        menuIconLayout.setBackgroundResource(outValue.resourceId);

        // set icon
        icon.setColorFilter(ThemeHelper.getInstance().parseColor(getNavThemeDirectives().path("navigation_bar")
                .path("title").path("font_color").asText(), Color.WHITE), PorterDuff.Mode.SRC_ATOP);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.vector_done));

        saveDetailsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        saveDetailsMenuItem.setActionView(menuIconLayout);
        ConversationDetailsNavFragment fragment = this;
        saveDetailsMenuItem.getActionView().setOnClickListener(v -> fragment.view.saveDetails());

        // Hidden at first; only the listener registered in onCreateView makes it visible.
        saveDetailsMenuItem.setVisible(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflateFragmentView(inflater, container, R.layout.fragment_conversation_details_nav);
        view = new ConversationDetailsFragmentView(this, getNavDoc(), root);
        ConversationDetailsNavFragment fragment = this;
        // The boolean the view reports sets the Save item's visibility directly.
        view.setListener(visible -> fragment.saveDetailsMenuItem.setVisible(visible));
        view.loadDetails();
        return root;
    }

    @Override
    protected void onReloadTriggered() {
        view.onReloadTriggered();
    }

}

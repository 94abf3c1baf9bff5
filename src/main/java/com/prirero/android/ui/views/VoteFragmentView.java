/*
 * Builds the voting screen from the interactive session's vote info. It creates one themed button
 * per option, with a Mustache-rendered label, and stores the option's integer value as the
 * button's tag. A click passes a positive tagged value to the callback supplied through
 * setButtonCallBack. Labels are translated through the parent nav doc set by setParentNavDoc, so
 * that doc must be set before translate or theming can use it. A single shared ProgressDialog is
 * created, reused and released by the show, update and hide methods.
 */
package com.prirero.android.ui.views;

import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.VoteFragment;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.InteractiveSession;
import com.prirero.android.models.navdoc.VoteCommentNavDoc;
import com.prirero.android.utils.RenderValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * View for the voting fragment: shows one button per vote option.
 */
public class VoteFragmentView extends CoreFragmentView {

    private InteractiveSession interactiveSession;
    protected VoteViewHolder voteViewHolder;

    /**
     * Set by setButtonCallBack, and must be set before any button with a positive value is
     * clicked.
     */
    protected VoteFragment.VoteButtonClickCallBack voteButtonClickCallBack;
    /**
     * Option maps taken from the vote info. After setupViews they no longer contain their label
     * and value keys.
     */
    protected List<Map<String, Object>> values;
    /**
     * Parent nav doc, used for translation and for the nav theme. Until setParentNavDoc runs,
     * translate falls back to the raw text.
     */
    protected VoteCommentNavDoc voteCommentNavDoc;

    protected VoteCastListener voteCastListener = new VoteCastListener();
    protected ProgressDialog loadingDialog;

    public VoteFragmentView(VoteFragment fragment, InteractiveSession interactiveSession, View rootView) {
        super(fragment, rootView);

        this.interactiveSession = interactiveSession;
        this.voteViewHolder = new VoteViewHolder(rootView);
    }

    /**
     * Looks up text using the nav type string and the nav doc's i18n data. Any exception,
     * including one raised when the nav doc is not yet set, returns the input unchanged.
     */
    public String translate(String text) {
        try {
            return getTrHelper().findNative(text, voteCommentNavDoc.getNavType().getNavString(), voteCommentNavDoc.getI18n());
        } catch (Exception ex) {
            return text;
        }
    }

    private class VoteViewHolder extends FragmentViewHolder {

        protected final View container;

        protected final TextView selectAnswer;
        protected final ViewGroup voteButtonContainer;
        /**
         * Filled by setupViews in option order, so themeButtons can restyle every generated
         * button.
         */
        protected final List<Button> buttons = new ArrayList<Button>();

        public VoteViewHolder(View view) {
            super(view);

            this.container = view;
            this.voteButtonContainer = (ViewGroup) view.findViewById(R.id.vote_button_container);
            this.selectAnswer = (TextView) view.findViewById(R.id.select_answer_text);
        }
    }

    /**
     * The first call creates the dialog, and ProgressDialog.show already displays it. Later calls
     * reuse that dialog with a new message until hideLoadingDialog releases it. Nothing happens
     * while the fragment has no activity.
     */
    public void showLoadingDialog(String message) {
        if (getFragment().getActivity() == null)
            return;

        if (loadingDialog == null) {
            loadingDialog = ProgressDialog.show(getFragment().getActivity(), "", translate(message), true);
            return;
        }

        loadingDialog.setMessage(translate(message));
        loadingDialog.show();

    }

    /**
     * Updates the message right away, then dismisses the dialog one second later. The delay is
     * posted on the container view's message queue. Nothing happens if no dialog is showing.
     */
    public synchronized void updateTextAndHideLoadingDialog(String message) {
        if (loadingDialog != null) {
            loadingDialog.setMessage(translate(message));
            getViewHolder().container.postDelayed(new Runnable() {

                @Override
                public void run() {
                    VoteFragmentView.this.hideLoadingDialog();
                }
            }, 1000);
        }
    }

    /**
     * dismiss releases the instance, so showLoadingDialog creates a new one later.
     */
    public void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public VoteViewHolder getViewHolder() {
        return voteViewHolder;
    }

    @Override
    public void setupViews() {

        // With no session, no buttons are built and the title text is left unset.
        if (interactiveSession != null) {

            // Unchecked cast. The vote info's values entry must be a list of string-keyed maps, or
            // the loop below fails.
            this.values = (List<Map<String, Object>>) interactiveSession.getVoteInfo().get("values");


            final LayoutInflater inflater = LayoutInflater.from(getFragment().getActivity());

            // Phones stretch buttons to the parent width. Tablets use a fixed width of 480
            // converted by DeviceHelper.toDensity.
            int width;
            if (!PrireRoApplication.getInstance().isTablet()) {
                width = LinearLayout.LayoutParams.MATCH_PARENT;
            } else {
                // calculate the width based on density
                width = (int) DeviceHelper.toDensity(480);
            }

            // Apply layout to each button
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            // All buttons share this single params object, so each one gets the same width and
            // 5-pixel vertical margins.
            params.topMargin = 5;
            params.bottomMargin = 5;

            for (Map<String, Object> valueMap : values) {
                // each option provides a label template and a value; the rest are template vars
                final Button button = (Button) inflater.inflate(R.layout.button_voting, null);
                // remove takes label and value out of the option map itself, so only the other
                // keys are passed as template vars. For example, {label: "{{name}}", value: 2,
                // name: "Yes"} gives the text "Yes" and the tag 2.
                final String titleTemplate = (String) valueMap.remove("label");
                final Integer value = CouchTyper.toInt(valueMap.remove("value"));

                final RenderValues vars = new RenderValues();
                vars.putAll(valueMap);
                String title = MustacheHelper.execute(titleTemplate, vars);

                button.setText(title);
                button.setContentDescription(title);
                // The tag is read back by VoteCastListener. If CouchTyper yields null, the
                // button's clicks are ignored.
                button.setTag(value);
                button.setOnClickListener(voteCastListener);
                button.setLayoutParams(params);

                voteViewHolder.voteButtonContainer.addView(button);
                voteViewHolder.buttons.add(button);
            }

            // Theme the buttons
            themeButtons();

            // An empty or missing title in the vote info falls back to the translated key
            // "voting_title".
            String title = CouchTyper.toString(interactiveSession.getVoteInfo().get("title"));
            if (Strings.isNullOrEmpty(title)) {
                title = translate("voting_title");
            }

            voteViewHolder.selectAnswer.setText(title);

        }
    }

    /**
     * Gets the event theme's button row for this nav and applies it to every generated button. It
     * is called after the buttons are built and again on re-theme.
     */
    protected void themeButtons() {


        final JsonNode navThemeDirectives = getNavThemeDirectives();

        final JsonNode buttonRow = getThemeHelper().getEventTheme().getRow(null, navThemeDirectives,
                MissingNode.getInstance());

        for (Button button : voteViewHolder.buttons) {
            Themer.themeButton("button", button, buttonRow);
        }
    }

    /**
     * Left empty, so progress calls from shared code have no visible effect on this view.
     */
    @Override
    public void hideProgressBar() {
    }

    @Override
    public void showProgressBar() {
    }

    @Override
    public void themeViews() {
        super.themeViews();

        final JsonNode navThemeDirectives = getNavThemeDirectives();


        Themer.themeBackgroundView("content_view", voteViewHolder.container, navThemeDirectives);
        Themer.themeTextView("title", voteViewHolder.selectAnswer, navThemeDirectives);
    }


    @Override
    public void reThemeViews() {
        // Buttons are created outside themeViews, so re-theming must also run themeButtons to
        // restyle them.
        super.reThemeViews();
        themeViews();
        themeButtons();

    }

    /**
     * @return The nav theme directives
     */
    public JsonNode getNavThemeDirectives() {
        final JsonNode navThemeDirectives = getThemeHelper().getEventTheme().getNav(voteCommentNavDoc);
        return navThemeDirectives;
    }

    public void setButtonCallBack(VoteFragment.VoteButtonClickCallBack voteButtonClickCallBack) {
        this.voteButtonClickCallBack = voteButtonClickCallBack;
    }

    public void setParentNavDoc(VoteCommentNavDoc voteCommentNavDoc) {
        this.voteCommentNavDoc = voteCommentNavDoc;
    }


    /**
     * Reads the Integer tag set in setupViews and forwards only values greater than zero. Buttons
     * without a tag, or with zero or negative values, do nothing.
     */
    private class VoteCastListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null) {
                final Integer value = (Integer) tag;
                if (value > 0) {
                    voteButtonClickCallBack.handleVoteButtonClick(value);
                }
            }
        }
    }

}

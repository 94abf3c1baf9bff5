/*
 * Drives a comment-entry screen. An inner holder binds the widgets, and visible strings are
 * translated against a parent nav document. Theme directives style the views, and a dialog lets
 * the user pick a replier. Translation and theming read the parent nav doc given through
 * setParentNavDoc, and replier rendering uses the templates loaded by setReplierRenderingTemplate,
 * so both setters belong before setupViews, themeViews or a replier pick. A picked row's raw data
 * is kept until clearReplier, and the label and pid templates are rendered against it on demand.
 */
package com.prirero.android.ui.views;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.adapters.listviews.ModelAdapter;
import com.prirero.android.dialogs.ReplierPickerDialog;
import com.prirero.android.fragments.CommentFragment;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.InteractiveSession;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.models.navdoc.VoteCommentNavDoc;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.Map;

public class CommentFragmentView extends CoreFragmentView implements
        ReplierPickerDialog.ReplierPickerDialogListener
{

    protected static final String TAG = "CommentFragmentView";

    //
    // Required vars
    //

    private InteractiveSession interactiveSession;

    /**
     * Supplies the nav type string and i18n data for translate, and the key for the nav theme
     * lookup.
     */
    protected VoteCommentNavDoc mParentNavDoc;

    /**
     * Mustache templates taken from the nav doc's "label" and "pid" entries, rendered against
     * mReplierInfo.
     */
    protected String mReplierLabelTemplate;
    protected String mReplierPidTemplate;

    /**
     * Raw data of the replier row picked in the dialog; null means no replier is chosen.
     */
    private Map<String, Object> mReplierInfo;

    protected CommentViewHolder mHolder;

    //
    // Construction
    //

    public CommentFragmentView(CommentFragment fragment, InteractiveSession interactiveSession, View view)
    {
        super(fragment, view);
        this.interactiveSession = interactiveSession;
        // Binding happens here, so the replier container starts hidden and the question field
        // takes focus as soon as the view is built.
        mHolder = new CommentViewHolder(view);
    }


    /**
     * Looks the key up with findNative in the parent nav doc's context. Any exception falls back
     * to the input itself, including the one thrown while mParentNavDoc is still unset, so
     * "send_comment_btn" would then show as the raw key.
     */
    public String translate(String value) {
        try {
            return getTrHelper().findNative(value,
                    mParentNavDoc.getNavType().getNavString(),
                    mParentNavDoc.getI18n());
        } catch (Exception e) {
            return value;
        }
    }

    //
    //  Super overrides
    //

    @Override
    public void displayToast(String text) {
        // Toasts and snackbars go through translate, so callers pass translation keys rather than
        // final text.
        super.displayToast(translate(text));
    }

    @Override
    public void displaySnackbar(String s, int duration) {
        super.displaySnackbar(translate(s), duration);
    }

    @Override
    public void displaySnackbar(String s)  {
        super.displaySnackbar(translate(s));
    }

    @Override
    public CommentViewHolder getViewHolder() {
        return mHolder;
    }

    @Override
    public void setupViews() {

        // try to discover anonymous setting
        try {
            // Only an explicit true hides the toggle; a missing value or false shows it. If the
            // lookup or the cast throws, the toggle keeps its layout visibility and only a warning
            // is logged.
            Boolean hidden = (Boolean)interactiveSession.getComments().get("anonymous_switch_hidden");
            if ((hidden == null) || !hidden)
                showAnonymousToggle(true);
            else
                showAnonymousToggle(false);
        } catch (Exception e) {
            PrireRoLog.w(TAG, "Failed to locate anonymous switch setting", e);
        }

        // Each label also gets a matching content description, so screen readers announce the same
        // translated text.
        mHolder.questionEdit.setHint(translate("comment_title"));
        mHolder.sendQuestionButton.setText(translate("send_comment_btn"));
        mHolder.sendQuestionButton.setContentDescription(translate("send_comment_btn"));
        mHolder.anonymousText.setText(translate("send_anonymously"));
        mHolder.anonymousToggle.setContentDescription(translate("send_anonymously"));

        mHolder.toLabel.setText(translate("comment_to"));
        mHolder.toLabel.setContentDescription(translate("comment_to"));
        mHolder.replierLabel.setHint(translate("replier_label_placeholder"));
        mHolder.replierLabel.setContentDescription(translate("replier_label_placeholder"));
    }

    @Override
    public void themeViews() {
        super.themeViews();
        JsonNode themeDirectives = getNavThemeDirectives();
        Themer.themeBackgroundView("content_view", mHolder.view, themeDirectives);
        Themer.themeTextView("subtitle", mHolder.anonymousText, themeDirectives);
        Themer.themeTextField("textfield", mHolder.questionEdit, themeDirectives);
        Themer.themeButton("button", mHolder.sendQuestionButton, themeDirectives);
        // make button background transparent
        mHolder.sendQuestionButton.setBackgroundColor(Color.parseColor("#00000000"));
    
        // The replier row is styled from its own named nav entry, not from the parent nav doc's
        // directives.
        JsonNode rep = getThemeHelper().getEventTheme().getNav("votecommentreplier_row");
        Themer.themeBackgroundView("view", mHolder.replierContainer, rep);
        Themer.themeTextView("title", mHolder.toLabel, rep);
        Themer.themeTextView("subtitle", mHolder.replierLabel, rep);
    }
    
    @Override
    public void reThemeViews() {
        super.reThemeViews();
        // Reapplies the view-specific styling on top of what the superclass refresh restores.
        themeViews();
    }

    public JsonNode getNavThemeDirectives() {
        return getThemeHelper().getEventTheme().getNav(mParentNavDoc);
    }

    public boolean getAnonymousStatus() {
        return mHolder.anonymousToggle.isChecked();
    }
    
    public boolean hasQuestion() {
    	// Trims first, so a whitespace-only entry counts as no question.
    	return !Strings.isNullOrEmpty(mHolder.questionEdit.getText().toString().trim());
    }

    public String getQuestion() {
        // Removes only line breaks and keeps outer spaces, so " a\nb " becomes " ab ".
        return mHolder.questionEdit.getText().toString()
                .replace("\n", "")
                .replace("\r", "");
    }

    public void clearComment() {
        mHolder.questionEdit.setText("");
        // Hides the keyboard bound to the field that was just cleared.
        DeviceHelper.hideKeyboard(getFragment().getActivity(), mHolder.questionEdit);
    }

    public String getReplierPid() {
        // Wraps mReplierInfo in RenderValues before rendering, whereas onItemSelected renders the
        // label from the raw map directly.
        String pid = MustacheHelper.execute(mReplierPidTemplate, new RenderValues(mReplierInfo));
        return pid;
    }

    public String getReplierLabel() {
       String label = MustacheHelper.execute(mReplierLabelTemplate, new RenderValues(mReplierInfo));
       return label;
    }

    public void showReplier() {
        // The holder hides this container at bind time, and this method is the only place that
        // reveals it.
        mHolder.replierContainer.setVisibility(View.VISIBLE);
    }

    public void clearReplier() {
        // Nulling the data makes isReplierChosen false; the templates stay loaded for the next
        // pick.
        mReplierInfo = null;
        mHolder.replierLabel.setText("");
    }

    public boolean isReplierChosen() {
        return mReplierInfo != null;
    }

    //
    //  Public
    //

    public void showAnonymousToggle(boolean show)
    {
        mHolder.anonymousToggle.setVisibility(show ? View.VISIBLE : View.GONE);
        mHolder.anonymousText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setParentNavDoc(VoteCommentNavDoc parentNavDoc) {
        mParentNavDoc = parentNavDoc;
    }
    
    public void setSendQuestionClickListener(View.OnClickListener listener) {
    	mHolder.sendQuestionButton.setOnClickListener(listener);
    }

    public void setReplierRenderingTemplate(NavDoc navDoc) {
        mReplierLabelTemplate = navDoc.getMustacheTemplate("label");
        mReplierPidTemplate = navDoc.getMustacheTemplate("pid");
    }

    public void showErrorMessage() {
        // Uses the shared TrHelper with a fixed key instead of translate, so this text does not
        // depend on the parent nav doc.
        mHolder.errorMessage.setText(TrHelper.getInstance().find("nav_qna.no_connectivity"));
        mHolder.errorMessage.setVisibility(View.VISIBLE);
    }

    public void hideErrorMessage() {
        mHolder.errorMessage.setVisibility(View.GONE);
    }

    //
    //  Getters
    //

    public CommentViewHolder getHolder() {
        return mHolder;
    }

    //
    // Public methods
    //

    public void setupReplierPicker(final ModelAdapter adapter) {
        // With no rows, no click listener is attached and tapping the replier container does
        // nothing.
        if (adapter.getCount() == 0) return;

        mHolder.replierContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("title", translate("choose_replier_title"));

                ReplierPickerDialog dialog = new ReplierPickerDialog();
                dialog.setArguments(args);
                dialog.setModelAdapter(adapter);
                // The dialog reports the chosen row back to this view through onItemSelected.
                dialog.setListener(CommentFragmentView.this);
                dialog.show(getFragmentManager(), "replier_picker");
            }
        });
    }

    //
    // ReplierPickerDialog listener
    //

    @Override
    public void onItemSelected(BaseRowInfo rowInfo) {
        // Keeps the row's raw data so getReplierPid and getReplierLabel can render the templates
        // against it later.
        mReplierInfo = rowInfo.rawData;
        String label = MustacheHelper.execute(mReplierLabelTemplate, rowInfo.rawData);
        mHolder.replierLabel.setText(label);
    }


    //
    // holder class
    //

    public class CommentViewHolder extends FragmentViewHolder
    {
        /**
         * Only the question field is public; the other widgets are reached through this view's
         * methods or by subclasses.
         */
        public final EditText questionEdit;
        protected final TextView anonymousText;
        protected final SwitchCompat anonymousToggle;
        protected final Button sendQuestionButton;
        protected final LinearLayout replierContainer;
        protected final TextView toLabel;
        protected final TextView replierLabel;
        protected final TextView errorMessage;

        public CommentViewHolder(View view)
        {
            super(view);

            anonymousText = (TextView) view.findViewById(R.id.text_anonymous);
            anonymousToggle = (SwitchCompat) view.findViewById(R.id.toggle_anonymous);
            questionEdit = (EditText) view.findViewById(R.id.edit_question);
            // Focus goes to the question field as soon as the holder is built.
            questionEdit.requestFocus();
            sendQuestionButton = (Button) view.findViewById(R.id.button_send_question);

            replierContainer = (LinearLayout) getView().findViewById(R.id.replier_container);
            toLabel = (TextView) getView().findViewById(R.id.label_to);
            replierLabel = (TextView) getView().findViewById(R.id.replier);

            errorMessage = (TextView) getView().findViewById(R.id.error_message);

            // Starts hidden; the replier row appears only after showReplier is called.
            replierContainer.setVisibility(View.GONE);
        }
    }

}

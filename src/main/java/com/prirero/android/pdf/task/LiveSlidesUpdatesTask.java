package com.prirero.android.pdf.task;

import androidx.annotation.NonNull;

import com.google.common.base.Objects;
import com.prirero.android.dto.LiveSlidesInfo;
import com.prirero.android.models.navdoc.DocumentNavDoc;
import com.prirero.android.tasks.LiveSlidesVotingUpdatesTask;

/**
 * Polls the live slides session of a document (every refreshInterval seconds) and tells the
 * listener which page the presenter is showing and when a new live vote starts. Live votes are
 * only reported when the document has live voting enabled, and each question once.
 */
public class LiveSlidesUpdatesTask extends LiveSlidesVotingUpdatesTask {

    public interface LiveSlidesListener {
        void onLivePageChanged(int targetPage);

        void onLivePageVotingRequested();
    }

    private final LiveSlidesListener listener;
    private final DocumentNavDoc navDocument;
    private String lastVoteQuestionId;

    public LiveSlidesUpdatesTask(int refreshInterval, @NonNull LiveSlidesListener listener, @NonNull DocumentNavDoc navDocument) {
        super(refreshInterval);
        this.listener = listener;
        this.navDocument = navDocument;
    }

    @Override
    public void onNewInfo(LiveSlidesInfo liveSlidesInfo) {
        if (liveSlidesInfo == null) {
            return;
        }
        Integer page = liveSlidesInfo.getPageToDisplay();
        if (page != null) {
            listener.onLivePageChanged(page);
        }

        if (liveSlidesInfo.getMode() == LiveSlidesInfo.LiveMode.Voting && liveSlidesInfo.getVotingInfo() != null) {
            String questionId = liveSlidesInfo.getVotingInfo().getVoteQuestionId();
            if (!Objects.equal(questionId, lastVoteQuestionId)) {
                lastVoteQuestionId = questionId;
                if (navDocument.isLiveVotingEnabled()) {
                    listener.onLivePageVotingRequested();
                }
            }
        } else {
            lastVoteQuestionId = null;
        }
    }
}

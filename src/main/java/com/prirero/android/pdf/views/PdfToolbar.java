package com.prirero.android.pdf.views;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * The PDF viewer's action bar buttons (search, grid, edit, Q&amp;A, voting, sharing), each of which
 * can be shown or hidden. Clicks go to a {@link PdfToolbarCallback}.
 */
public interface PdfToolbar {

    View getView(@NonNull LayoutInflater layoutInflater);

    void showSearch();

    void hideSearch();

    void showGrid();

    void hideGrid();

    void showEdit();

    void hideEdit();

    void showQnA();

    void hideQnA();

    void showVoting();

    void hideVoting();

    void showSharing();

    void hideSharing();

    interface PdfToolbarCallback {

        void onSearchClicked();

        void onGridClicked();

        void onEditClicked();

        void onQnAClicked();

        void onVotingClicked();

        void onShareClicked();
    }
}

/*
 * Builds a toolbar view from a layout resource, wires six image buttons to a callback, and lets a
 * controller show or hide each button. getView inflates the layout, binds the button fields and
 * attaches the click listeners. Every show and hide method uses those fields, so getView must run
 * first. Each click is passed to the matching PdfToolbarCallback method and does nothing else.
 */
package com.prirero.android.pdf.views;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.google.common.base.Preconditions;
import com.prirero.android.R;

public class PdfToolbarImpl
        implements PdfToolbar {

    private ImageView searchButton;

    private ImageView gridButton;

    private ImageView annotateButton;

    private ImageView qaButton;

    private ImageView votingButton;

    private ImageView shareButton;

    /**
     * Required and fixed at construction; the click listeners call it directly without null
     * checks.
     */
    @NonNull
    private PdfToolbarCallback pdfToolbarCallback;

    public PdfToolbarImpl(@NonNull PdfToolbarCallback pdfToolbarCallback) {
        this.pdfToolbarCallback = Preconditions
                .checkNotNull(pdfToolbarCallback, "PdfToolbarCallback is NULL!");
    }

    @Override
    public View getView(@NonNull LayoutInflater layoutInflater) {
        Preconditions.checkNotNull(layoutInflater, "LayoutInflater is NULL!");
        // Inflated with no parent, so the caller must attach the returned view. Calling getView
        // again inflates a fresh layout and rebinds the fields to it, so show and hide then act
        // only on the newest view.
        View pdfToolbarLayout = layoutInflater.inflate(R.layout.pdf_toolbar, null);
        searchButton = pdfToolbarLayout.findViewById(R.id.searchButton);
        gridButton = pdfToolbarLayout.findViewById(R.id.gridButton);
        annotateButton = pdfToolbarLayout.findViewById(R.id.annotateButton);
        qaButton = pdfToolbarLayout.findViewById(R.id.qaButton);
        votingButton = pdfToolbarLayout.findViewById(R.id.votingButton);
        shareButton = pdfToolbarLayout.findViewById(R.id.shareButton);

        // Listeners are set only after all six lookups, since initListeners dereferences each
        // field.
        initListeners();
        return pdfToolbarLayout;
    }

    private void initListeners() {
        searchButton.setOnClickListener(v -> pdfToolbarCallback.onSearchClicked());
        gridButton.setOnClickListener(v -> pdfToolbarCallback.onGridClicked());
        // The annotate button reports as an edit click, matching showEdit and hideEdit.
        annotateButton.setOnClickListener(v -> pdfToolbarCallback.onEditClicked());
        qaButton.setOnClickListener(v -> pdfToolbarCallback.onQnAClicked());
        votingButton.setOnClickListener(v -> pdfToolbarCallback.onVotingClicked());
        shareButton.setOnClickListener(v -> pdfToolbarCallback.onShareClicked());
    }

    @Override
    public void showSearch() {
        searchButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSearch() {
        // GONE removes the button from layout, so the remaining buttons close the gap instead of
        // leaving an empty slot as INVISIBLE would.
        searchButton.setVisibility(View.GONE);
    }

    @Override
    public void showGrid() {
        gridButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideGrid() {
        gridButton.setVisibility(View.GONE);
    }

    @Override
    public void showEdit() {
        annotateButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEdit() {
        annotateButton.setVisibility(View.GONE);
    }

    @Override
    public void showQnA() {
        qaButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideQnA() {
        qaButton.setVisibility(View.GONE);
    }

    @Override
    public void showVoting() {
        votingButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideVoting() {
        votingButton.setVisibility(View.GONE);
    }

    @Override
    public void showSharing() {
        shareButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSharing() {
        shareButton.setVisibility(View.GONE);
    }
}

package com.prirero.android.cardblock.elements.divider;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.cardblock.elements.CardElementImpl;
import com.prirero.android.cardblock.elements.CardElementMargin;
import com.prirero.android.utils.ScreenUtils;

/**
 * View layer for {@link DividerElementContract}
 * <br/>
 * Responsible for the render the information
 * presented by {@link DividerElementPresenterImpl} on the device screen
 */
public class DividerElementViewImpl extends CardElementImpl<DividerElementConfig> implements DividerElementContract.DividerElementView {
    // The divider view that will hold divider text box
    private View dividerView;

    // Background color for the border
    private int backgroundColor;

    /**
     * The thickness attribute defines the thickness of the divider in dp
     */
    private int thickness;

    // the margin/spaces between the card elements
    private CardElementMargin cardElementMargin;

    // LinearLayout's layout params for divider view
    private LinearLayout.LayoutParams dividerLayoutParams;

    // Instance of PrireRoApplication class
    private PrireRoApplication prireRoApplication = PrireRoApplication.getInstance();

    // Presenter layer reference
    private DividerElementContract.DividerPresenter dividerPresenter;

    /**
     * Instantiate the DividerPresenter
     */
    public DividerElementViewImpl() {
        super();
        // Each view owns its own presenter and passes itself in, which satisfies the presenter's
        // non-null check. setDividerPresenter can replace it for tests.
        dividerPresenter = new DividerElementPresenterImpl(this);
    }

    /**
     * This will trigger the Divider's Presenter layer
     * to provide value for each attribute-variable of Card Divider
     * backgroundColor, thickness, margin
     */
    @Override
    public void setupView() {
        // custom divider's color, thickness and margin
        dividerPresenter.setup(getCardElementConfig());
    }

    /**
     * Get the card divider view, building it on first call
     *
     * @return view for Divider-view's Text-Box
     */
    @Override
    public View getView() {
        // The divider is built only once. Later calls return the same view, so values the
        // presenter sets after the first build are not reapplied to it.
        if (dividerView != null) {
            // A View can have only one parent. Detaching it first lets the caller add it to a new
            // container without an IllegalStateException.
            removeViewFromParentEventually();
        } else {
            /* Initiate Divider Text Box's container view */
            initContainer();

            /* Initiate Divider Text Box's layout with configured thickness */
            initDividerLayoutAndSetTickness();

            /* Set margin for Divider Text Box */
            useDefaultMarginEventually();

            /* Set color for Divider Text Box's container view */
            setDividerColor();
        }
        // setupView must run before the first call. The build reads the thickness, margin and
        // colour cached by the presenter, and cardElementMargin is dereferenced.
        return dividerView;
    }

    /**
     * Remove the {@link #dividerView} from parent if exists
     * Sometimes the view is already attached to a parent, so detach it before returning the view
     */
    private void removeViewFromParentEventually() {
        if (dividerView.getParent() != null) {
            ((ViewGroup) dividerView.getParent()).removeView(dividerView);
        }
    }

    /**
     * Instantiate divider view i.e divider's container
     */
    @VisibleForTesting
    public void initContainer() {
        // Built with the application instance as context, with a fixed id for lookups.
        dividerView = new View(prireRoApplication);
        dividerView.setId(R.id.cb_divider_view);
    }

    /**
     * Configure Divider Text Box's Layout's height and width
     */
    @VisibleForTesting
    public void initDividerLayoutAndSetTickness() {
        // Full width, with the height taken from thickness in dp through ScreenUtils.pxFromDp. If
        // setupView has not run, thickness is still 0 and the divider gets no height.
        dividerLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ScreenUtils.pxFromDp(prireRoApplication, thickness)
        );
        dividerView.setLayoutParams(dividerLayoutParams);
    }

    /**
     * Apply Divider Text Box's margin
     */
    @VisibleForTesting
    public void useDefaultMarginEventually() {
        // This needs dividerLayoutParams, so it must run after initDividerLayoutAndSetTickness. It
        // also needs a non-null cardElementMargin with all four sides set, which the presenter
        // guarantees.
        dividerLayoutParams.setMargins(
                ScreenUtils.pxFromDp(prireRoApplication, cardElementMargin.getLeftMargin()),
                ScreenUtils.pxFromDp(prireRoApplication, cardElementMargin.getTopMargin()),
                ScreenUtils.pxFromDp(prireRoApplication, cardElementMargin.getRightMargin()),
                ScreenUtils.pxFromDp(prireRoApplication, cardElementMargin.getBottomMargin())
        );
        // The params are set again so the view picks up the changed margins.
        dividerView.setLayoutParams(dividerLayoutParams);
    }

    /**
     * Divider Test Box's background color
     */
    @VisibleForTesting
    public void setDividerColor() {
        // If setupView never ran, backgroundColor is still 0, which is a fully transparent colour.
        dividerView.setBackgroundColor(backgroundColor);
    }

    /**
     * Set the Text-Box's attribute variable i.e. thickness
     *
     * @param thickness per user specified or default value
     */
    @Override
    public void setThickness(int thickness) {
        this.thickness = thickness;
    }

    /**
     * Specific to unit-test case
     *
     * @param dividerPresenter Special mock {@link DividerElementContract.DividerPresenter}
     */
    @VisibleForTesting
    public void setDividerPresenter(DividerElementContract.DividerPresenter dividerPresenter) {
        this.dividerPresenter = dividerPresenter;
    }

    /**
     * Specific to unit-test case
     *
     * @param prireRoApplication instance of {@link PrireRoApplication}
     */
    @JsonIgnore
    @VisibleForTesting
    public void setPrireRoApplication(PrireRoApplication prireRoApplication) {
        this.prireRoApplication = prireRoApplication;
    }

    /**
     * Set the Text-Box's attribute variable i.e. backgroundColor
     *
     * @param color per user specified or default value
     */
    @Override
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    /**
     * Set the Text-Box's attribute variable i.e. margin
     * left, top, right, bottom
     *
     * @param margin CardElementMargin in dp
     */
    @Override
    public void setMargin(@NonNull CardElementMargin margin) {
        this.cardElementMargin = margin;
    }
}

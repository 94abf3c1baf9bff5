/*
 * Draws a title strip that follows a ViewPager. The view registers itself as the pager's
 * page-change listener. Each scroll callback stores the left-hand page and the fraction scrolled
 * towards the next one, then redraws. onDraw lays out up to four titles and the footer from those
 * two values alone. The drawing setters all invalidate, so changes show on the next frame. When
 * the height is not fixed, onMeasure derives it from the text metrics, padding and footer sizes.
 */
package com.prirero.android.ui.views.agenda;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirero.android.helpers.DeviceHelper;

/**
 * Strip of page titles above a ViewPager. The current page's title is centred and drawn in the
 * selected colour, its neighbours sit at the edges in the text colour, and a footer line (with an
 * optional triangle or underline under the current title) runs along the bottom. Tapping the left
 * or right third moves to the previous or next page. Page events of the pager are passed on to the
 * listener set here.
 */
public class TitlePageIndicator extends View implements ViewPager.OnPageChangeListener {

    /**
     * Shape drawn under the selected title on the footer line.
     */
    public enum IndicatorStyle {
        None, Triangle, Underline
    }

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    /**
     * The page at the left of the current scroll position, as given by onPageScrolled.
     */
    private int currentPage = 0;
    /**
     * Fraction from 0 up to 1 scrolled from currentPage towards the next page.
     */
    private float pageOffset = 0f;

    /**
     * Centre alignment is set on this paint so the x given to drawText is the title's centre.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint footerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int textColor = Color.GRAY;
    private int selectedColor = Color.WHITE;
    /**
     * These three sizes are pixels, converted from dp in the constructor.
     */
    private float titlePadding;
    private float footerLineHeight;
    private float footerIndicatorHeight;
    private IndicatorStyle footerIndicatorStyle = IndicatorStyle.Underline;

    public TitlePageIndicator(Context context) {
        this(context, null);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textPaint.setTextSize(DeviceHelper.toDensity(15f));
        textPaint.setTextAlign(Paint.Align.CENTER);
        footerPaint.setStyle(Paint.Style.FILL);
        footerPaint.setColor(Color.WHITE);
        titlePadding = DeviceHelper.toDensity(5f);
        footerLineHeight = DeviceHelper.toDensity(2f);
        footerIndicatorHeight = DeviceHelper.toDensity(4f);
    }

    public void setViewPager(ViewPager pager) {
        // Setting the same pager again would register this view twice, so it returns early.
        if (viewPager == pager) {
            return;
        }
        if (viewPager != null) {
            // The old pager stops calling this view.
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
            // Syncs the page at once so the first draw is correct; pageOffset keeps its last
            // value.
            currentPage = viewPager.getCurrentItem();
        }
        invalidate();
    }

    /**
     * Each pager event this view receives is forwarded to this listener afterwards.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Padding in dp on each side of a title.
     */
    public void setTitlePadding(float titlePadding) {
        // The argument is in dp and is stored in pixels.
        this.titlePadding = DeviceHelper.toDensity(titlePadding);
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        invalidate();
    }

    public void setFooterColor(int footerColor) {
        footerPaint.setColor(footerColor);
        invalidate();
    }

    public void setFooterIndicatorStyle(IndicatorStyle style) {
        this.footerIndicatorStyle = style;
        invalidate();
    }

    private int getPageCount() {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        // 0 when there is no pager or no adapter, which makes onDraw and onTouchEvent do nothing.
        return adapter == null ? 0 : adapter.getCount();
    }

    private String getTitle(int position) {
        // Needs a pager with an adapter; it is only reached after getPageCount returned more than
        // 0.
        CharSequence title = viewPager.getAdapter().getPageTitle(position);
        return title == null ? "" : title.toString();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            height = (int) Math.ceil(metrics.descent - metrics.ascent + 2 * titlePadding
                    + footerLineHeight + footerIndicatorHeight + getPaddingTop() + getPaddingBottom());
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        // Top edge of the footer line, which sits on the bottom padding.
        float footerTop = height - footerLineHeight - getPaddingBottom();
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Centres the text vertically between the top padding and the indicator: with height 34,
        // footerTop 32 and indicator 4, (28 + 0) / 2 = 14, minus (-14 + 4) / 2, gives a baseline
        // of 19.
        float baseline = (footerTop - footerIndicatorHeight + getPaddingTop()) / 2f - (metrics.ascent + metrics.descent) / 2f;

        // The current page's title moves to the left as the pager scrolls towards the next page.
        // The title two pages ahead only comes in while the pager is between two pages.
        float shift = -pageOffset * width / 2f;
        // Pages from one before to one after the current page, or to two after while scrolling;
        // with currentPage 3 and offset 0.4 that is pages 2 to 5, limited to the adapter's range.
        for (int i = Math.max(0, currentPage - 1); i <= Math.min(count - 1, currentPage + (pageOffset > 0f ? 2 : 1)); i++) {
            // Titles are half a width apart: with width 400, currentPage 3 and offset 0.4 the
            // shift is -80, so page 4 sits at 200 + 200 - 80 = 320.
            float center = width / 2f + (i - currentPage) * width / 2f + shift;
            String title = getTitle(i);
            float half = textPaint.measureText(title) / 2f + titlePadding;
            // Side titles stay fully inside the view.
            if (center - half < 0) center = half;
            if (center + half > width) center = width - half;
            // The highlight passes to the next page once the scroll passes halfway; at offset 0.6
            // page currentPage + 1 is bold and in the selected colour.
            boolean selected = (i == currentPage && pageOffset <= 0.5f) || (i == currentPage + 1 && pageOffset > 0.5f);
            textPaint.setColor(selected ? selectedColor : textColor);
            textPaint.setFakeBoldText(selected);
            canvas.drawText(title, center, baseline, textPaint);
        }

        canvas.drawRect(0, footerTop, width, footerTop + footerLineHeight, footerPaint);
        // The footer indicator follows the same halfway rule as the highlighted title.
        String current = getTitle(pageOffset > 0.5f ? Math.min(count - 1, currentPage + 1) : currentPage);
        // Half the selected title's width plus padding; only the underline style uses it.
        float half = textPaint.measureText(current) / 2f + titlePadding;
        switch (footerIndicatorStyle) {
            case Triangle:
                Path path = new Path();
                // The triangle points up at the view's centre with a half-base as wide as it is
                // tall.
                path.moveTo(width / 2f, footerTop - footerIndicatorHeight);
                path.lineTo(width / 2f + footerIndicatorHeight, footerTop);
                path.lineTo(width / 2f - footerIndicatorHeight, footerTop);
                path.close();
                canvas.drawPath(path, footerPaint);
                break;
            case Underline:
                // The underline spans the selected title plus its padding on each side, centred in
                // the view.
                canvas.drawRect(width / 2f - half, footerTop - footerIndicatorHeight, width / 2f + half, footerTop, footerPaint);
                break;
            case None:
            default:
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch to other views when there is nothing to page.
        if (viewPager == null || getPageCount() == 0) {
            return false;
        }
        // Only the finger lifting acts; returning true for the other events keeps this view
        // receiving the gesture until then.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float third = getWidth() / 3f;
            // Left third goes back, right third goes forward, the middle third does nothing, and
            // the first and last pages do not wrap.
            if (event.getX() < third && currentPage > 0) {
                viewPager.setCurrentItem(currentPage - 1);
            } else if (event.getX() > 2 * third && currentPage < getPageCount() - 1) {
                viewPager.setCurrentItem(currentPage + 1);
            }
        }
        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // This callback is what moves the titles during a drag or settle.
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Mid-scroll the page comes from onPageScrolled, so a selection is applied here only when
        // no offset is pending.
        if (pageOffset == 0f) {
            currentPage = position;
            invalidate();
        }
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Scroll state does not change the drawing and is only forwarded.
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}

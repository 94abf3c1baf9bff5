package com.prirero.android.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.prirero.android.helpers.DeviceHelper;

/**
 * Cropping frame drawn over the camera preview. The frame has the aspect ratio given as the
 * crosshairs type ("WxH", square when it cannot be read), keeps at least the given horizontal and
 * vertical padding inside the preview, and is centred on it. Outside the frame the preview is
 * darkened; the subtitle, if any, is written under the frame.
 */
public class PaxCrosshairsView extends View {

    private static final int SHADE_COLOR = 0x99000000;

    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float ratio = 1f;
    private int horizontalPadding;
    private int verticalPadding;
    private String subtitle;
    private int previewWidth;
    private int previewHeight;

    public PaxCrosshairsView(Context context) {
        super(context);
        initialize();
    }

    public PaxCrosshairsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public PaxCrosshairsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        shadePaint.setStyle(Paint.Style.FILL);
        shadePaint.setColor(SHADE_COLOR);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(DeviceHelper.toDensity(2.0f));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(DeviceHelper.toDensity(14.0f));
    }

    public void setCrosshairsSize(String crosshairsType, int width, int height, String subtitle, int previewWidth, int previewHeight) {
        this.ratio = parseRatio(crosshairsType);
        this.horizontalPadding = Math.max(0, width);
        this.verticalPadding = Math.max(0, height);
        this.subtitle = subtitle;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        invalidate();
    }

    /**
     * "4x3" gives 4/3. Anything unreadable gives a square.
     */
    private static float parseRatio(String type) {
        if (type != null) {
            String[] parts = type.toLowerCase().split("[x:/]");
            if (parts.length == 2) {
                try {
                    float w = Float.parseFloat(parts[0].trim());
                    float h = Float.parseFloat(parts[1].trim());
                    if (w > 0 && h > 0) {
                        return w / h;
                    }
                } catch (NumberFormatException ignored) {
                    // falls back to a square
                }
            }
        }
        return 1f;
    }

    /**
     * The frame in preview pixels, (0,0) being the preview's top left corner.
     */
    public Rect getCroppingCoordinates() {
        int availableWidth = Math.max(1, previewWidth - 2 * horizontalPadding);
        int availableHeight = Math.max(1, previewHeight - 2 * verticalPadding);
        int frameWidth = availableWidth;
        int frameHeight = Math.round(frameWidth / ratio);
        if (frameHeight > availableHeight) {
            frameHeight = availableHeight;
            frameWidth = Math.round(frameHeight * ratio);
        }
        int left = (previewWidth - frameWidth) / 2;
        int top = (previewHeight - frameHeight) / 2;
        return new Rect(left, top, left + frameWidth, top + frameHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (previewWidth <= 0 || previewHeight <= 0) {
            return;
        }
        // The preview is centred in the container this view covers.
        Rect frame = getCroppingCoordinates();
        frame.offset((getWidth() - previewWidth) / 2, (getHeight() - previewHeight) / 2);

        canvas.drawRect(0, 0, getWidth(), frame.top, shadePaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);

        if (subtitle != null && !subtitle.isEmpty()) {
            canvas.drawText(subtitle, frame.exactCenterX(), frame.bottom + textPaint.getTextSize() * 1.5f, textPaint);
        }
    }
}

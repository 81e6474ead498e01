package com.briviza.services.portfolio.collectionview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture is clipped to the largest circle that fits in the view. With the
 * highlight enabled, the circle is dimmed and ringed, so a control drawn over it (the splash
 * screen's retry button) stands out.
 */
public class CircularImageView extends ImageView {

    private static final int HIGHLIGHT_FILL_COLOR = 0x99000000;
    private static final int HIGHLIGHT_RING_COLOR = 0xFFFFFFFF;
    private static final float HIGHLIGHT_RING_WIDTH_DP = 2f;

    private final Path _clipPath = new Path();
    private final Paint _highlightFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _highlightRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float _centerX = 0f;
    private float _centerY = 0f;
    private float _radius = 0f;
    private boolean _isHighlightEnabled = false;

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        _highlightFillPaint.setStyle(Paint.Style.FILL);
        _highlightFillPaint.setColor(HIGHLIGHT_FILL_COLOR);

        _highlightRingPaint.setStyle(Paint.Style.STROKE);
        _highlightRingPaint.setColor(HIGHLIGHT_RING_COLOR);
        _highlightRingPaint.setStrokeWidth(HIGHLIGHT_RING_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Turns the highlight (dimmed circle with a ring) on or off.
     */
    public void setHightlightEnabled(boolean enabled) {
        if (_isHighlightEnabled != enabled) {
            _isHighlightEnabled = enabled;
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The circle is centred in the area inside the padding.
        final int contentWidth = w - getPaddingLeft() - getPaddingRight();
        final int contentHeight = h - getPaddingTop() - getPaddingBottom();
        _centerX = getPaddingLeft() + contentWidth / 2f;
        _centerY = getPaddingTop() + contentHeight / 2f;
        _radius = Math.max(0f, Math.min(contentWidth, contentHeight) / 2f);

        _clipPath.reset();
        _clipPath.addCircle(_centerX, _centerY, _radius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int saveCount = canvas.save();
        canvas.clipPath(_clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);

        if (_isHighlightEnabled && _radius > 0f) {
            canvas.drawCircle(_centerX, _centerY, _radius, _highlightFillPaint);
            // The ring is inset by half its width so it is not cut at the view's edge.
            final float ringRadius = Math.max(0f, _radius - _highlightRingPaint.getStrokeWidth() / 2f);
            canvas.drawCircle(_centerX, _centerY, ringRadius, _highlightRingPaint);
        }
    }
}

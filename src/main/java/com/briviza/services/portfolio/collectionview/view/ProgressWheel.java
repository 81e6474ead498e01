package com.briviza.services.portfolio.collectionview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * A circular progress indicator: a full rim circle with a bar arc drawn over it. A new wheel spins
 * (a short arc going round) until the first progress arrives. From then on it is determinate: the
 * bar runs clockwise from the top and covers the progress fraction of the circle. setProgress
 * animates the bar to the new value, setImmediateProgress jumps there.
 */
public class ProgressWheel extends View {

    /**
     * Receives the progress as it is drawn.
     */
    public interface ProgressCallback {
        /**
         * Called with each new drawn progress, 0..1.
         */
        void onProgressUpdate(float progress);

        /**
         * Called once, when the wheel draws determinate progress for the first time.
         */
        void onStartedDrawingDeterminateProgress();
    }

    private static final int DEFAULT_BAR_COLOR = 0xFF1F4E79;
    private static final int DEFAULT_RIM_COLOR = 0x331F4E79;
    private static final float DEFAULT_BAR_WIDTH_DP = 4f;
    private static final float DEFAULT_RIM_WIDTH_DP = 4f;
    /**
     * Length of the spinning arc in degrees, and its speed in degrees per second.
     */
    private static final float SPIN_BAR_LENGTH = 60f;
    private static final float SPIN_SPEED = 230f;
    /**
     * Duration of the animation from the drawn progress to a new progress.
     */
    private static final long PROGRESS_ANIMATION_MS = 300L;

    private final Paint _barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _circleBounds = new RectF();
    private final Interpolator _interpolator = new DecelerateInterpolator();

    private int _barColor = DEFAULT_BAR_COLOR;
    private int _rimColor = DEFAULT_RIM_COLOR;
    private float _barWidth;
    private float _rimWidth;

    private boolean _isSpinning = true;
    private float _spinAngle = 0f;
    private long _lastSpinTime = 0L;

    /**
     * The progress drawn now, and the animation from _animationStartProgress to _targetProgress.
     */
    private float _drawnProgress = 0f;
    private float _targetProgress = 0f;
    private float _animationStartProgress = 0f;
    private long _animationStartTime = 0L;
    private boolean _isAnimating = false;

    private boolean _hasReportedDeterminateProgress = false;
    private ProgressCallback _callback = null;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        final float density = context.getResources().getDisplayMetrics().density;
        _barWidth = DEFAULT_BAR_WIDTH_DP * density;
        _rimWidth = DEFAULT_RIM_WIDTH_DP * density;
        setupPaints();
    }

    /**
     * Animates the bar from the drawn progress to the given one. The first call ends the spinning.
     *
     * @param progress between 0 and 1; other values are clamped
     */
    public void setProgress(float progress) {
        final float target = clamp(progress);
        if (_isSpinning) {
            // Leaving the spin, the bar grows from the top.
            _isSpinning = false;
            _drawnProgress = 0f;
        }
        if (target != _targetProgress || _drawnProgress != target) {
            _targetProgress = target;
            _animationStartProgress = _drawnProgress;
            _animationStartTime = SystemClock.uptimeMillis();
            _isAnimating = true;
        }
        invalidate();
    }

    /**
     * Shows the given progress at once, without animation. The first call ends the spinning.
     *
     * @param progress between 0 and 1; other values are clamped
     */
    public void setImmediateProgress(float progress) {
        _isSpinning = false;
        _isAnimating = false;
        _targetProgress = clamp(progress);
        _drawnProgress = _targetProgress;
        if (_callback != null) {
            _callback.onProgressUpdate(_drawnProgress);
        }
        invalidate();
    }

    /**
     * False while the wheel spins, true once a progress has been set.
     */
    public boolean isDeterminate() {
        return !_isSpinning;
    }

    public void setBarColor(int barColor) {
        _barColor = barColor;
        setupPaints();
        invalidate();
    }

    public void setRimColor(int rimColor) {
        _rimColor = rimColor;
        setupPaints();
        invalidate();
    }

    public void setCallback(ProgressCallback callback) {
        _callback = callback;
    }

    private void setupPaints() {
        _barPaint.setColor(_barColor);
        _barPaint.setStyle(Paint.Style.STROKE);
        _barPaint.setStrokeWidth(_barWidth);
        _barPaint.setStrokeCap(Paint.Cap.ROUND);

        _rimPaint.setColor(_rimColor);
        _rimPaint.setStyle(Paint.Style.STROKE);
        _rimPaint.setStrokeWidth(_rimWidth);
    }

    private static float clamp(float progress) {
        return Math.max(0f, Math.min(1f, progress));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The circle is the largest square that fits inside the padding, centred, inset by half
        // the widest stroke so the strokes stay inside the view.
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int contentWidth = w - paddingLeft - getPaddingRight();
        final int contentHeight = h - paddingTop - getPaddingBottom();
        final int diameter = Math.max(0, Math.min(contentWidth, contentHeight));
        final float inset = Math.max(_barWidth, _rimWidth) / 2f;
        final float left = paddingLeft + (contentWidth - diameter) / 2f;
        final float top = paddingTop + (contentHeight - diameter) / 2f;

        _circleBounds.set(left + inset, top + inset, left + diameter - inset, top + diameter - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (Color.alpha(_rimColor) != 0) {
            canvas.drawArc(_circleBounds, 0f, 360f, false, _rimPaint);
        }

        final long now = SystemClock.uptimeMillis();
        if (_isSpinning) {
            // The arc advances by the time passed since the last frame. The first frame starts it.
            if (_lastSpinTime != 0L) {
                _spinAngle = (_spinAngle + SPIN_SPEED * (now - _lastSpinTime) / 1000f) % 360f;
            }
            _lastSpinTime = now;
            canvas.drawArc(_circleBounds, _spinAngle - 90f, SPIN_BAR_LENGTH, false, _barPaint);
            postInvalidateOnAnimation();
        } else {
            _lastSpinTime = 0L;
            if (_isAnimating) {
                final float fraction = Math.min(1f, (now - _animationStartTime) / (float)PROGRESS_ANIMATION_MS);
                final float previous = _drawnProgress;
                _drawnProgress = _animationStartProgress + (_targetProgress - _animationStartProgress) * _interpolator.getInterpolation(fraction);
                if (fraction >= 1f) {
                    _drawnProgress = _targetProgress;
                    _isAnimating = false;
                } else {
                    postInvalidateOnAnimation();
                }
                if (_callback != null && previous != _drawnProgress) {
                    _callback.onProgressUpdate(_drawnProgress);
                }
            }

            // Reported once, to the callback set at the time; a callback set later hears of it on
            // its first determinate frame.
            if (!_hasReportedDeterminateProgress && _callback != null) {
                _hasReportedDeterminateProgress = true;
                _callback.onStartedDrawingDeterminateProgress();
            }

            // The bar starts at the top (-90 degrees) and runs clockwise.
            if (_drawnProgress > 0f) {
                canvas.drawArc(_circleBounds, -90f, _drawnProgress * 360f, false, _barPaint);
            }
        }
    }
}

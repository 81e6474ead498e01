package com.briviza.services.portfolio.content;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.collectionview.gesture.DpsGestureDetector;
import com.briviza.services.portfolio.collectionview.gesture.HasOnDoubleTapListener;
import com.briviza.services.portfolio.collectionview.gesture.HasOnGestureListener;
import com.briviza.services.portfolio.collectionview.gesture.HasOnScaleGestureListener;
import com.briviza.services.portfolio.collectionview.gesture.OnGestureListener;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.utils.UiUtils;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.utils.factories.ScrollerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

/**
 * Scrolls and scales content that is described in unscaled units on two axes.
 * <p/>
 * The content is a grid of chunks (a chunk is typically one page or one frame), set by
 * {@link #setDimensionsOfScrollableContent}. Children are added with unscaled layout params
 * (margins and size) and are laid out at those values times the current scale, so a child's view
 * pixels are its unscaled size times the scale. Children that implement {@link IScalableContent}
 * are told the scale and the part of them that is visible.
 * <p/>
 * The current scale is the scale handed in by the owner through
 * {@link #setScalingFactor(float, float, Rect, boolean)} times the user's zoom, which stays within
 * the scaling limits. Positions given to and reported by this view are unscaled.
 * <p/>
 * Touches reach this view through the application's gesture listener ({@link OnGestureListener},
 * double tap and scale listeners); its own onTouchEvent is not used.
 */
public class ScrollView2D extends FrameLayout implements OnGestureListener, IScalableContent,
        HasOnGestureListener, HasOnDoubleTapListener, HasOnScaleGestureListener {

    /**
     * Receives scroll changes in unscaled content coordinates.
     */
    public interface ScrollListener {
        /**
         * @param scrollView the scroll view that moved
         * @param l the new unscaled horizontal position
         * @param t the new unscaled vertical position
         * @param oldl the unscaled horizontal position reported before
         * @param oldt the unscaled vertical position reported before
         */
        void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt);

        /**
         * Called when a scroll motion (drag, fling, snap or animated scroll) comes to rest.
         *
         * @param horizontalDirectionOfLastMovement LEFT, RIGHT or NONE
         * @param verticalDirectionOfLastMovement UP, DOWN or NONE
         */
        void onScrollEnd(Direction horizontalDirectionOfLastMovement, Direction verticalDirectionOfLastMovement);
    }

    /**
     * Direction of a movement of the scroll position: DOWN and RIGHT increase it.
     */
    public enum Direction {
        UP,
        DOWN,
        LEFT,
        RIGHT,
        NONE
    }

    /**
     * Axis on which the scroll position comes to rest on chunk boundaries. Snapping applies only
     * while the content is not zoomed in beyond its default scale.
     */
    public enum SnappingType {
        NONE,
        HORIZONTAL_ONLY,
        VERTICAL_ONLY
    }

    /**
     * Parts of the viewport whose chunk index {@link #getChunkIndex(ViewportRegion)} returns. The
     * INNER regions give the chunk at the centre of the viewport.
     */
    public enum ViewportRegion {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM,
        INNER_HORIZONTAL,
        INNER_VERTICAL
    }

    /**
     * What a vertical scroll past the content edge does. BOUNCE moves the content past the edge
     * with resistance and springs back; NONE stops at the edge and hands the rest of the scroll on.
     */
    public enum OverscrollType {
        NONE,
        BOUNCE
    }

    /**
     * Tap callbacks that an owner may override. Each returns true when it consumed the tap; a
     * consumed double tap does not zoom.
     */
    public static class ScrollView2DGestureListener {
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }
    }

    private static final float DEFAULT_MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2f;
    private static final int ZOOM_ANIMATION_DURATION = 250;
    private static final int SCROLL_ANIMATION_DURATION = 300;
    /** Largest distance past an edge, as a part of the viewport size, that a bounce may reach. */
    private static final float MAX_OVERSCROLL_FRACTION = 0.25f;
    /** Zoom values closer than this count as equal. */
    private static final float ZOOM_EPSILON = 0.001f;

    @Inject
    ThreadUtils _threadUtils;
    @Inject
    DpsGestureDetector _gestureDetector;
    @Inject
    ScrollerFactory _scrollerFactory;

    private final ContentLayout _contentView;
    private final OverScroller _scroller;
    private final List<ScrollListener> _scrollListeners = new CopyOnWriteArrayList<ScrollListener>();
    private final int _minimumFlingVelocity;

    // content description, unscaled
    private SnappingType _snappingType = SnappingType.NONE;
    private int _chunkWidth = 0;
    private int _chunkHeight = 0;
    private float _horizontalChunkCount = 0f;
    private float _verticalChunkCount = 0f;

    // scaling
    private float _anchorScalingFactor = 1f;
    private float _baseScalingFactor = 1f;
    private float _zoom = 1f;
    private float _minZoom = 1f;
    private float _maxZoom = DEFAULT_MAX_ZOOM;
    private float _defaultZoom = 1f;
    /** The part of this view that its owner reports visible, in view pixels; null when unknown. */
    private Rect _parentViewport = null;
    /** The owner's scale when this view last got its size; 0 before the first layout. */
    private float _layoutBaseScalingFactor = 0f;

    // scroll position, unscaled; kept as floats so scale changes do not drift the position
    private float _unscaledScrollX = 0f;
    private float _unscaledScrollY = 0f;
    private int _reportedScrollX = 0;
    private int _reportedScrollY = 0;

    // behaviour switches
    private boolean _horizontalScrollingEnabled = true;
    private boolean _verticalScrollingEnabled = true;
    private boolean _scalingEnabled = true;
    private boolean _doubletapEnabled = true;
    private boolean _horizontalNavigationEnabled = true;
    private OverscrollType _verticalOverscrollType = OverscrollType.BOUNCE;
    private ScrollView2DGestureListener _gestureListener = null;

    // motion state
    private boolean _isDragging = false;
    private boolean _isScaling = false;
    private boolean _isScrollerAnimating = false;
    private boolean _inMotion = false;
    private ValueAnimator _zoomAnimator = null;
    private Direction _horizontalDirection = Direction.NONE;
    private Direction _verticalDirection = Direction.NONE;

    private final Rect _tmpRect = new Rect();
    private final Rect _tmpVisibleRect = new Rect();
    private final int[] _tmpLocation = new int[2];

    /**
     * Posted when a motion ends, so the children get one final, settled viewport.
     */
    private final Runnable _settledViewportRunnable = new Runnable() {
        @Override
        public void run() {
            if (!_inMotion) {
                updateChildViewports(false);
            }
        }
    };

    /**
     * Inflated from R.layout.view_scrollview2d.
     */
    public ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The scroller factory is injected, so injection comes before the scroller is created.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _scroller = _scrollerFactory.createOverScroller(context);
        _minimumFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();

        _contentView = new ContentLayout(context);
        super.addView(_contentView, -1, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Scroll bars are drawn in draw(), which a FrameLayout without background skips.
        setWillNotDraw(false);
    }

    //region configuration

    public void addScrollListener(ScrollListener listener) {
        if (listener != null && !_scrollListeners.contains(listener)) {
            _scrollListeners.add(listener);
        }
    }

    public void removeScrollListener(ScrollListener listener) {
        _scrollListeners.remove(listener);
    }

    public void setGestureListener(ScrollView2DGestureListener listener) {
        _gestureListener = listener;
    }

    /**
     * Turns user scrolling (drag and fling) on both axes on or off. Positions set with
     * {@link #scrollToScaledPosition(int, int, boolean, boolean)} and force still apply.
     */
    public void setScrollingEnabled(boolean enabled) {
        setScrollingEnabled(enabled, enabled);
    }

    /**
     * Turns user scrolling on each axis on or off. A disabled axis hands every scroll on.
     */
    public void setScrollingEnabled(boolean horizontal, boolean vertical) {
        _horizontalScrollingEnabled = horizontal;
        _verticalScrollingEnabled = vertical;
    }

    public void setScalingEnabled(boolean enabled) {
        _scalingEnabled = enabled;
    }

    public void setDoubletapEnabled(boolean enabled) {
        _doubletapEnabled = enabled;
    }

    /**
     * When enabled, a horizontal scroll past the left or right content edge is handed on, so the
     * parent can navigate to the neighbouring article. When disabled, it is consumed here.
     */
    public void setHorizontalNavigationEnabled(boolean enabled) {
        _horizontalNavigationEnabled = enabled;
    }

    public void setVerticalOverscrollType(OverscrollType type) {
        _verticalOverscrollType = type == null ? OverscrollType.NONE : type;
    }

    /**
     * Describes the scrollable content: a grid of horizontalChunkCount by verticalChunkCount
     * chunks of chunkWidth by chunkHeight unscaled pixels. Counts may be fractional.
     *
     * @param snappingType the axis on which scrolling comes to rest on chunk boundaries
     * @param layoutContent true lays the content out again at once and brings the scroll position
     *            into the new range; false leaves both to the next layout pass
     */
    public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, float horizontalChunkCount,
                                                 int chunkHeight, float verticalChunkCount, boolean layoutContent) {
        _snappingType = snappingType == null ? SnappingType.NONE : snappingType;
        _chunkWidth = Math.max(0, chunkWidth);
        _chunkHeight = Math.max(0, chunkHeight);
        _horizontalChunkCount = Math.max(0f, horizontalChunkCount);
        _verticalChunkCount = Math.max(0f, verticalChunkCount);

        DpsLog.v(DpsLogCategory.SCROLL_VIEW, "setDimensionsOfScrollableContent %s, %d x %f, %d x %f", _snappingType,
                _chunkWidth, _horizontalChunkCount, _chunkHeight, _verticalChunkCount);

        if (layoutContent) {
            layoutContentNow();
            if (!_isDragging && !_isScrollerAnimating) {
                scrollToPixels(clampScrollX(getScrollX()), clampScrollY(getScrollY()));
            }
        } else {
            requestLayout();
        }
    }

    /**
     * Sets the range of the user's zoom, relative to the scale handed in by the owner.
     *
     * @param minScale the smallest zoom
     * @param maxScale the largest zoom
     * @param initialScale the default zoom, restored by {@link #setScaleToDefault()}
     * @param scaleToInitial true applies the initial zoom now; false only keeps the current zoom
     *            within the new limits
     */
    public void setScalingLimits(float minScale, float maxScale, float initialScale, boolean scaleToInitial) {
        if (minScale <= 0f || maxScale < minScale) {
            throw new IllegalArgumentException("Invalid scaling limits " + minScale + " - " + maxScale);
        }
        _minZoom = minScale;
        _maxZoom = maxScale;
        _defaultZoom = clamp(initialScale, minScale, maxScale);

        float zoom = scaleToInitial ? _defaultZoom : clamp(_zoom, minScale, maxScale);
        if (zoom != _zoom) {
            applyScale(_baseScalingFactor, zoom, 0f, 0f);
            notifyChildrenOfScale(true);
        }
    }

    /**
     * Returns to the default zoom, keeping the unscaled position of the top left corner.
     */
    public void setScaleToDefault() {
        cancelZoomAnimation();
        if (_zoom != _defaultZoom) {
            applyScale(_baseScalingFactor, _defaultZoom, 0f, 0f);
            notifyChildrenOfScale(true);
        }
    }

    //endregion

    //region content

    /**
     * The view group that holds the children. Views added to this scroll view go into it.
     */
    public ViewGroup getContentView() {
        return _contentView;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child == _contentView) {
            super.addView(child, index, params);
            return;
        }

        // A scalable child is scaled before it is attached, so its first measure already uses the
        // current scale.
        if (child instanceof IScalableContent) {
            Rect childViewport = new Rect();
            computeChildViewport(child, params, childViewport);
            ((IScalableContent) child).setScalingFactor(getChildAnchorScalingFactor(), getScalingFactor(), childViewport, true);
        }
        _contentView.addView(child, index, params);
    }

    @Override
    public void removeView(View view) {
        if (view != null && view != _contentView && view.getParent() == _contentView) {
            _contentView.removeView(view);
        } else {
            super.removeView(view);
        }
    }

    //endregion

    //region position

    /**
     * Scrolls so that the given unscaled position is at the top left corner of the viewport.
     *
     * @param x unscaled horizontal position
     * @param y unscaled vertical position
     * @param animated true scrolls there smoothly
     * @param force true applies the position even while user scrolling is disabled or a gesture is
     *            in progress
     */
    public void scrollToScaledPosition(int x, int y, boolean animated, boolean force) {
        if (!force && (!_horizontalScrollingEnabled && !_verticalScrollingEnabled || _isDragging || _isScaling)) {
            DpsLog.v(DpsLogCategory.SCROLL_VIEW, "scrollToScaledPosition(%d, %d) ignored", x, y);
            return;
        }

        float scale = getScalingFactor();
        int targetX = clampScrollX(Math.round(x * scale));
        int targetY = clampScrollY(Math.round(y * scale));

        if (!_scroller.isFinished()) {
            _scroller.forceFinished(true);
            _isScrollerAnimating = false;
        }

        if (animated) {
            startScrollAnimation(targetX - getScrollX(), targetY - getScrollY(), SCROLL_ANIMATION_DURATION);
        } else {
            // The requested values are kept exactly when they were not clamped.
            _unscaledScrollX = targetX == Math.round(x * scale) ? x : targetX / scale;
            _unscaledScrollY = targetY == Math.round(y * scale) ? y : targetY / scale;
            scrollToPixels(targetX, targetY);
            if (_inMotion && !_isDragging && !_isScaling && _zoomAnimator == null) {
                onMotionEnded();
            }
        }
    }

    /**
     * Ends any running fling, snap or zoom animation at once, at its final position.
     */
    public void finishAnimation() {
        if (_zoomAnimator != null) {
            // end() runs the end listener, which settles the scale.
            _zoomAnimator.end();
        }
        if (!_scroller.isFinished()) {
            _scroller.abortAnimation();
            scrollToPixels(clampScrollX(_scroller.getCurrX()), clampScrollY(_scroller.getCurrY()));
        }
        if (_isScrollerAnimating) {
            _isScrollerAnimating = false;
            onMotionEnded();
        }
    }

    /**
     * Returns the index of the chunk that holds the given part of the viewport, clamped to the
     * chunks that exist. Before the first layout the viewport is taken as one chunk at the current
     * zoom, which is how the owners size this view.
     */
    public int getChunkIndex(ViewportRegion region) {
        float scale = getScalingFactor();
        float left = (getScrollX() - getContentOffsetX()) / scale;
        float top = (getScrollY() - getContentOffsetY()) / scale;
        float width = getViewportWidth() / scale;
        float height = getViewportHeight() / scale;
        // A view pixel of tolerance keeps rounding from reaching into a neighbouring chunk, or from
        // falling short of the last one (the content and view sizes are rounded to whole pixels).
        float tolerance = 1f / scale;

        switch (region) {
            case LEFT:
                return chunkIndexAt(left + tolerance, _chunkWidth, _horizontalChunkCount);
            case RIGHT:
                return Math.max(chunkIndexAt(left + tolerance, _chunkWidth, _horizontalChunkCount),
                        lastChunkIndexBefore(left + width - tolerance, _chunkWidth, _horizontalChunkCount));
            case TOP:
                return chunkIndexAt(top + tolerance, _chunkHeight, _verticalChunkCount);
            case BOTTOM:
                return Math.max(chunkIndexAt(top + tolerance, _chunkHeight, _verticalChunkCount),
                        lastChunkIndexBefore(top + height - tolerance, _chunkHeight, _verticalChunkCount));
            case INNER_HORIZONTAL:
                return chunkIndexAt(left + width / 2f, _chunkWidth, _horizontalChunkCount);
            case INNER_VERTICAL:
                return chunkIndexAt(top + height / 2f, _chunkHeight, _verticalChunkCount);
            default:
                throw new IllegalArgumentException("Unhandled viewport region " + region);
        }
    }

    private static int chunkIndexAt(float position, int chunkSize, float chunkCount) {
        if (chunkSize <= 0) {
            return 0;
        }
        return clampChunkIndex((int) Math.floor(position / chunkSize), chunkCount);
    }

    private static int lastChunkIndexBefore(float position, int chunkSize, float chunkCount) {
        if (chunkSize <= 0) {
            return 0;
        }
        return clampChunkIndex((int) Math.ceil(position / chunkSize) - 1, chunkCount);
    }

    private static int clampChunkIndex(int index, float chunkCount) {
        int lastIndex = Math.max(0, (int) Math.ceil(chunkCount) - 1);
        return Math.max(0, Math.min(index, lastIndex));
    }

    //endregion

    //region scaling

    /**
     * The scale from unscaled content to view pixels: the owner's scale times the zoom.
     */
    public float getScalingFactor() {
        return _baseScalingFactor * _zoom;
    }

    /**
     * The scale at which the children are at rest: the owner's anchor scale times the default
     * zoom. Children render their base quality at this scale.
     */
    private float getChildAnchorScalingFactor() {
        return _anchorScalingFactor * _defaultZoom;
    }

    /**
     * Called by the owner with the scale of this view's frame. Owner: FixedLayout controller (both
     * factors are the article scale) or a parent scroll view (its anchor and current scale).
     *
     * @param anchorScalingFactor the owner's scale at rest
     * @param currentScalingFactor the scale of this view's frame; the content is laid out at it
     *            times the zoom
     * @param viewport the part of this view that is visible, in view pixels; null if unknown
     * @param layoutContent true when the scale is final (not in the middle of a gesture); the
     *            children are then told with their scale end flag set
     */
    @Override
    public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport, boolean layoutContent) {
        if (currentScalingFactor <= 0f || anchorScalingFactor <= 0f) {
            DpsLog.w(DpsLogCategory.SCROLL_VIEW, "Ignoring scaling factor %f / %f", anchorScalingFactor, currentScalingFactor);
            return;
        }

        _anchorScalingFactor = anchorScalingFactor;
        _parentViewport = viewport == null ? null : new Rect(viewport);

        boolean changed = currentScalingFactor != _baseScalingFactor;
        if (changed) {
            applyScale(currentScalingFactor, _zoom, 0f, 0f);
        }
        if (changed || layoutContent) {
            notifyChildrenOfScale(layoutContent);
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean viewInMotion) {
        _parentViewport = viewport == null ? null : new Rect(viewport);
        updateChildViewports(viewInMotion || _inMotion);
    }

    /**
     * Changes the owner's scale and the zoom while the content point under the focus (in view
     * pixels) stays under it.
     */
    private void applyScale(float baseScalingFactor, float zoom, float focusX, float focusY) {
        float oldScale = getScalingFactor();
        float focusContentX = (_unscaledScrollX * oldScale - getContentOffsetX() + focusX) / oldScale;
        float focusContentY = (_unscaledScrollY * oldScale - getContentOffsetY() + focusY) / oldScale;

        _baseScalingFactor = baseScalingFactor;
        _zoom = zoom;

        float newScale = getScalingFactor();
        float newUnscaledX = (focusContentX * newScale + getContentOffsetX() - focusX) / newScale;
        float newUnscaledY = (focusContentY * newScale + getContentOffsetY() - focusY) / newScale;

        layoutContentNow();

        int targetX = clampScrollX(Math.round(newUnscaledX * newScale));
        int targetY = clampScrollY(Math.round(newUnscaledY * newScale));
        _unscaledScrollX = targetX == Math.round(newUnscaledX * newScale) ? newUnscaledX : targetX / newScale;
        _unscaledScrollY = targetY == Math.round(newUnscaledY * newScale) ? newUnscaledY : targetY / newScale;
        scrollToPixels(targetX, targetY);
        invalidate();
    }

    private void notifyChildrenOfScale(boolean onScaleEnd) {
        float anchor = getChildAnchorScalingFactor();
        float current = getScalingFactor();
        int count = _contentView.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = _contentView.getChildAt(i);
            if (child instanceof IScalableContent) {
                Rect childViewport = new Rect();
                computeChildViewport(child, child.getLayoutParams(), childViewport);
                ((IScalableContent) child).setScalingFactor(anchor, current, childViewport, onScaleEnd);
            }
        }
    }

    private void updateChildViewports(boolean inMotion) {
        int count = _contentView.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = _contentView.getChildAt(i);
            if (child instanceof IScalableContent) {
                Rect childViewport = new Rect();
                computeChildViewport(child, child.getLayoutParams(), childViewport);
                ((IScalableContent) child).setViewportWhenScaled(childViewport, inMotion);
            }
        }
    }

    /**
     * The visible part of the child, in the child's own view pixels.
     */
    private void computeChildViewport(View child, ViewGroup.LayoutParams params, Rect outViewport) {
        computeScaledChildRect(params, _tmpRect);
        getVisibleContentRect(_tmpVisibleRect);
        UiUtils.setChildViewportRectRelativeToParentViewportRect(_tmpRect, _tmpVisibleRect, outViewport);
    }

    /**
     * The visible part of the content, in content view pixels.
     */
    private void getVisibleContentRect(Rect outRect) {
        outRect.set(0, 0, getViewportWidth(), getViewportHeight());
        if (_parentViewport != null && !outRect.intersect(_parentViewport)) {
            outRect.setEmpty();
        }
        outRect.offset(getScrollX() - getContentOffsetX(), getScrollY() - getContentOffsetY());
    }

    /**
     * The child's frame in content view pixels, from its unscaled layout params. A size that is
     * not a fixed value (match or wrap) takes the rest of the content.
     */
    private void computeScaledChildRect(ViewGroup.LayoutParams params, Rect outRect) {
        int left = 0;
        int top = 0;
        if (params instanceof MarginLayoutParams) {
            left = ((MarginLayoutParams) params).leftMargin;
            top = ((MarginLayoutParams) params).topMargin;
        }
        float width = params != null && params.width >= 0 ? params.width : getUnscaledContentWidth() - left;
        float height = params != null && params.height >= 0 ? params.height : getUnscaledContentHeight() - top;

        // Far edges are scaled from the unscaled far edge, as in StateView, so neighbours meet
        // without gaps.
        float scale = getScalingFactor();
        outRect.set(Math.round(left * scale), Math.round(top * scale),
                Math.round((left + width) * scale), Math.round((top + height) * scale));
    }

    //endregion

    //region measurement

    private float getUnscaledContentWidth() {
        return _chunkWidth * _horizontalChunkCount;
    }

    private float getUnscaledContentHeight() {
        return _chunkHeight * _verticalChunkCount;
    }

    private int getScaledContentWidth() {
        return Math.round(getUnscaledContentWidth() * getScalingFactor());
    }

    private int getScaledContentHeight() {
        return Math.round(getUnscaledContentHeight() * getScalingFactor());
    }

    /**
     * The viewport width in view pixels; one chunk at the owner's scale before the first layout.
     * The owner sizes this view in proportion to the scale it hands in, so after a change of that
     * scale the width is projected until the next layout gives the new size.
     */
    private int getViewportWidth() {
        if (getWidth() > 0 && _layoutBaseScalingFactor > 0f) {
            return Math.round(getWidth() * _baseScalingFactor / _layoutBaseScalingFactor);
        }
        return Math.round(_chunkWidth * _baseScalingFactor);
    }

    private int getViewportHeight() {
        if (getHeight() > 0 && _layoutBaseScalingFactor > 0f) {
            return Math.round(getHeight() * _baseScalingFactor / _layoutBaseScalingFactor);
        }
        return Math.round(_chunkHeight * _baseScalingFactor);
    }

    /**
     * Content narrower than the viewport is centred.
     */
    private int getContentOffsetX() {
        return Math.max(0, (getViewportWidth() - getScaledContentWidth()) / 2);
    }

    private int getContentOffsetY() {
        return Math.max(0, (getViewportHeight() - getScaledContentHeight()) / 2);
    }

    private int getMaxScrollX() {
        return Math.max(0, getScaledContentWidth() - getViewportWidth());
    }

    private int getMaxScrollY() {
        return Math.max(0, getScaledContentHeight() - getViewportHeight());
    }

    private int clampScrollX(int x) {
        return Math.max(0, Math.min(x, getMaxScrollX()));
    }

    private int clampScrollY(int y) {
        return Math.max(0, Math.min(y, getMaxScrollY()));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentWidth = getScaledContentWidth();
        int contentHeight = getScaledContentHeight();

        // The owner gives this view its size; only an unspecified size falls back to the content.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? contentWidth : MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? contentHeight : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        _contentView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        _layoutBaseScalingFactor = _baseScalingFactor;
        int offsetX = getContentOffsetX();
        int offsetY = getContentOffsetY();
        _contentView.layout(offsetX, offsetY, offsetX + _contentView.getMeasuredWidth(), offsetY + _contentView.getMeasuredHeight());

        // A new size may shrink the scroll range. A running drag or animation may be past the edge
        // on purpose and is left alone.
        if (!_isDragging && !_isScrollerAnimating) {
            scrollToPixels(clampScrollX(getScrollX()), clampScrollY(getScrollY()));
        }
        if (changed) {
            updateChildViewports(_inMotion);
        }
    }

    /**
     * Measures and lays out the content now when this view already has a size, so scroll
     * positions set right after a scale change match what is drawn.
     */
    private void layoutContentNow() {
        if (getWidth() > 0 && getHeight() > 0) {
            int contentWidth = getScaledContentWidth();
            int contentHeight = getScaledContentHeight();
            _contentView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
            int offsetX = getContentOffsetX();
            int offsetY = getContentOffsetY();
            _contentView.layout(offsetX, offsetY, offsetX + contentWidth, offsetY + contentHeight);
        }
        requestLayout();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return Math.max(getScaledContentWidth(), getViewportWidth());
    }

    @Override
    protected int computeVerticalScrollRange() {
        return Math.max(getScaledContentHeight(), getViewportHeight());
    }

    //endregion

    //region scrolling

    private void scrollToPixels(int x, int y) {
        if (x != getScrollX() || y != getScrollY()) {
            scrollTo(x, y);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Positions set from unscaled values keep those values; any other move derives them.
        float scale = getScalingFactor();
        if (Math.round(_unscaledScrollX * scale) != l) {
            _unscaledScrollX = l / scale;
        }
        if (Math.round(_unscaledScrollY * scale) != t) {
            _unscaledScrollY = t / scale;
        }

        if (_inMotion) {
            if (l != oldl) {
                _horizontalDirection = l > oldl ? Direction.RIGHT : Direction.LEFT;
            }
            if (t != oldt) {
                _verticalDirection = t > oldt ? Direction.DOWN : Direction.UP;
            }
        }

        int unscaledX = Math.round(_unscaledScrollX);
        int unscaledY = Math.round(_unscaledScrollY);
        if (unscaledX != _reportedScrollX || unscaledY != _reportedScrollY) {
            dispatchScrollChanged();
        }

        updateChildViewports(_inMotion);
        awakenScrollBars();
    }

    private void dispatchScrollChanged() {
        int oldX = _reportedScrollX;
        int oldY = _reportedScrollY;
        _reportedScrollX = Math.round(_unscaledScrollX);
        _reportedScrollY = Math.round(_unscaledScrollY);
        for (ScrollListener listener : _scrollListeners) {
            listener.onScrollChanged(this, _reportedScrollX, _reportedScrollY, oldX, oldY);
        }
    }

    @Override
    public void computeScroll() {
        if (_scroller.computeScrollOffset()) {
            scrollToPixels(_scroller.getCurrX(), _scroller.getCurrY());
            postInvalidateOnAnimation();
        } else if (_isScrollerAnimating) {
            _isScrollerAnimating = false;
            onMotionEnded();
        }
    }

    private void startScrollAnimation(int dx, int dy, int duration) {
        if (dx == 0 && dy == 0) {
            if (_inMotion && !_isDragging && !_isScaling) {
                onMotionEnded();
            }
            return;
        }
        setInMotion(true);
        _scroller.startScroll(getScrollX(), getScrollY(), dx, dy, duration);
        _isScrollerAnimating = true;
        postInvalidateOnAnimation();
    }

    /**
     * Brings a drag or gesture to rest: back inside the content, and onto a chunk boundary when
     * snapping applies.
     */
    private void settle() {
        int x = getScrollX();
        int y = getScrollY();
        int targetX = clampScrollX(x);
        int targetY = clampScrollY(y);

        if (isSnappingActive()) {
            if (_snappingType == SnappingType.HORIZONTAL_ONLY) {
                targetX = getSnapPosition(x, 0, _chunkWidth, getMaxScrollX());
            } else {
                targetY = getSnapPosition(y, 0, _chunkHeight, getMaxScrollY());
            }
        }
        startScrollAnimation(targetX - x, targetY - y, SCROLL_ANIMATION_DURATION);
    }

    private boolean isSnappingActive() {
        return _snappingType != SnappingType.NONE && _zoom <= _defaultZoom + ZOOM_EPSILON;
    }

    /**
     * The pixel position of a chunk boundary: the nearest one for direction 0, else the next one
     * in that direction (positive increases the position).
     */
    private int getSnapPosition(int position, int direction, int chunkSize, int maxPosition) {
        float chunkPixels = chunkSize * getScalingFactor();
        if (chunkPixels <= 0f) {
            return Math.max(0, Math.min(position, maxPosition));
        }
        float index = position / chunkPixels;
        int targetIndex;
        if (direction > 0) {
            targetIndex = (int) Math.floor(index + 0.01f) + 1;
        } else if (direction < 0) {
            targetIndex = (int) Math.ceil(index - 0.01f) - 1;
        } else {
            targetIndex = Math.round(index);
        }
        return Math.max(0, Math.min(Math.round(targetIndex * chunkPixels), maxPosition));
    }

    private void setInMotion(boolean inMotion) {
        if (_inMotion != inMotion) {
            _inMotion = inMotion;
            if (inMotion) {
                _gestureDetector.addViewInMotion(this);
            } else {
                _gestureDetector.removeViewInMotion(this);
            }
        }
    }

    private void onMotionEnded() {
        setInMotion(false);
        _threadUtils.postOnUiThread(_settledViewportRunnable, 0, true);

        Direction horizontal = _horizontalDirection;
        Direction vertical = _verticalDirection;
        _horizontalDirection = Direction.NONE;
        _verticalDirection = Direction.NONE;
        if (horizontal != Direction.NONE || vertical != Direction.NONE) {
            for (ScrollListener listener : _scrollListeners) {
                listener.onScrollEnd(horizontal, vertical);
            }
        }
    }

    private int getMaxVerticalOverscroll() {
        return Math.round(getViewportHeight() * MAX_OVERSCROLL_FRACTION);
    }

    /**
     * Moves a position by delta; the part that goes past the edges moves at half speed and no
     * further than limit.
     */
    private static int applyResistance(int position, int delta, int max, int limit) {
        int target = position + delta;
        if (target >= 0 && target <= max) {
            return target;
        }
        int edge = target < 0 ? 0 : max;
        boolean startsInside = position >= 0 && position <= max;
        int insidePart = startsInside ? edge - position : 0;
        int result = position + insidePart + (delta - insidePart) / 2;
        return Math.max(-limit, Math.min(result, max + limit));
    }

    //endregion

    //region OnGestureListener

    @Override
    public OnGestureListener getOnGestureListener() {
        return this;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A touch stops a fling or snap where it is.
        if (!_scroller.isFinished()) {
            _scroller.forceFinished(true);
        }
        _isScrollerAnimating = false;
        _isDragging = false;
        _horizontalDirection = Direction.NONE;
        _verticalDirection = Direction.NONE;
        return true;
    }

    @Override
    public ScrollDescriptor canScroll(Vector2D delta) {
        if (_isScaling) {
            return null;
        }

        ScrollDescriptor descriptor = new ScrollDescriptor();

        if (_horizontalScrollingEnabled) {
            int maxX = getMaxScrollX();
            int x = getScrollX();
            if (maxX > 0) {
                int within = (x < 0 || x > maxX) ? delta.x : clampScrollX(x + delta.x) - x;
                descriptor.delta.x = within;
                descriptor.consumed.x = within;
            }
            // Past the edge the rest goes to article navigation, unless that is disabled.
            if (!_horizontalNavigationEnabled) {
                descriptor.consumed.x = delta.x;
            }
        }

        if (_verticalScrollingEnabled) {
            int maxY = getMaxScrollY();
            int y = getScrollY();
            if (maxY > 0) {
                int within = (y < 0 || y > maxY) ? delta.y : clampScrollY(y + delta.y) - y;
                if (within != delta.y && _verticalOverscrollType == OverscrollType.BOUNCE) {
                    // The bounce takes the whole scroll; doScroll applies the resistance.
                    within = delta.y;
                }
                descriptor.delta.y = within;
                descriptor.consumed.y = within;
            }
        }

        if (descriptor.consumed.x == 0 && descriptor.consumed.y == 0) {
            return null;
        }
        return descriptor;
    }

    @Override
    public Vector2D allowScroll(Vector2D delta) {
        // While pinching nothing scrolls, neither here nor in a parent.
        if (_isScaling) {
            return new Vector2D(0, 0);
        }
        return delta;
    }

    @Override
    public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
        if (_isScaling || delta == null) {
            return new Vector2D(0, 0);
        }

        if (!_isDragging) {
            _isDragging = true;
            setInMotion(true);
        }

        int x = getScrollX();
        int y = getScrollY();
        int maxX = getMaxScrollX();
        int maxY = getMaxScrollY();
        int newX = _horizontalScrollingEnabled ? Math.max(0, Math.min(x + delta.x, maxX)) : x;
        int newY = y;
        if (_verticalScrollingEnabled) {
            newY = _verticalOverscrollType == OverscrollType.BOUNCE && maxY > 0
                    ? applyResistance(y, delta.y, maxY, getMaxVerticalOverscroll())
                    : Math.max(0, Math.min(y + delta.y, maxY));
        }
        scrollToPixels(newX, newY);
        return delta;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (_isScaling || _gestureDetector.isScaling()) {
            return false;
        }

        int x = getScrollX();
        int y = getScrollY();
        int maxX = getMaxScrollX();
        int maxY = getMaxScrollY();

        // The scroll position moves against the finger.
        int scrollVelocityX = _horizontalScrollingEnabled && maxX > 0 ? Math.round(-velocityX) : 0;
        int scrollVelocityY = _verticalScrollingEnabled && maxY > 0 ? Math.round(-velocityY) : 0;

        // A fling out of the content at an edge belongs to the parent.
        if (_horizontalNavigationEnabled && (x <= 0 && scrollVelocityX < 0 || x >= maxX && scrollVelocityX > 0)) {
            scrollVelocityX = 0;
        }
        if (_verticalOverscrollType == OverscrollType.NONE && (y <= 0 && scrollVelocityY < 0 || y >= maxY && scrollVelocityY > 0)) {
            scrollVelocityY = 0;
        }
        if (Math.abs(scrollVelocityX) < _minimumFlingVelocity) {
            scrollVelocityX = 0;
        }
        if (Math.abs(scrollVelocityY) < _minimumFlingVelocity) {
            scrollVelocityY = 0;
        }
        if (scrollVelocityX == 0 && scrollVelocityY == 0) {
            return false;
        }

        if (isSnappingActive()) {
            // A paged fling moves to the next chunk boundary in the fling direction.
            int targetX = x;
            int targetY = y;
            if (_snappingType == SnappingType.HORIZONTAL_ONLY) {
                if (scrollVelocityX == 0) {
                    return false;
                }
                targetX = getSnapPosition(x, scrollVelocityX, _chunkWidth, maxX);
            } else {
                if (scrollVelocityY == 0) {
                    return false;
                }
                targetY = getSnapPosition(y, scrollVelocityY, _chunkHeight, maxY);
            }
            startScrollAnimation(targetX - x, targetY - y, SCROLL_ANIMATION_DURATION);
            return true;
        }

        int overY = _verticalOverscrollType == OverscrollType.BOUNCE ? getMaxVerticalOverscroll() / 2 : 0;
        setInMotion(true);
        _scroller.fling(x, y, scrollVelocityX, scrollVelocityY, 0, maxX, 0, maxY, 0, overY);
        _isScrollerAnimating = true;
        postInvalidateOnAnimation();
        return true;
    }

    @Override
    public boolean onUp(MotionEvent ev) {
        boolean wasDragging = _isDragging;
        _isDragging = false;
        // A fling has already started its animation (onFling comes before onUp).
        if (!_isScrollerAnimating && !_isScaling && _zoomAnimator == null) {
            settle();
        }
        return wasDragging;
    }

    @Override
    public void onCancel() {
        _isDragging = false;
        if (!_isScrollerAnimating && !_isScaling && _zoomAnimator == null) {
            settle();
        }
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    //endregion

    //region double tap and scale

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _doubleTapListener;
    }

    @Override
    public ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener() {
        return _scaleGestureListener;
    }

    private final GestureDetector.OnDoubleTapListener _doubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return _gestureListener != null && _gestureListener.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (_gestureListener != null && _gestureListener.onDoubleTap(e)) {
                return true;
            }
            if (!_doubletapEnabled || _maxZoom <= _minZoom) {
                return false;
            }

            // Zoomed in goes back to the default; at the default, zoom in around the tap.
            float targetZoom = _zoom > _defaultZoom + ZOOM_EPSILON ? _defaultZoom : Math.min(_maxZoom, _defaultZoom * DOUBLE_TAP_ZOOM);
            if (Math.abs(targetZoom - _zoom) < ZOOM_EPSILON) {
                return false;
            }
            getLocationInWindow(_tmpLocation);
            animateZoom(targetZoom, e.getX() - _tmpLocation[0], e.getY() - _tmpLocation[1]);
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    };

    private final ScaleGestureDetector.OnScaleGestureListener _scaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (!_scalingEnabled || _maxZoom <= _minZoom) {
                return false;
            }
            cancelZoomAnimation();
            if (!_scroller.isFinished()) {
                _scroller.forceFinished(true);
            }
            _isScrollerAnimating = false;
            _isDragging = false;
            _isScaling = true;
            setInMotion(true);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!_isScaling) {
                return false;
            }
            float zoom = clamp(_zoom * detector.getScaleFactor(), _minZoom, _maxZoom);
            if (zoom != _zoom) {
                getLocationInWindow(_tmpLocation);
                applyScale(_baseScalingFactor, zoom, detector.getFocusX() - _tmpLocation[0], detector.getFocusY() - _tmpLocation[1]);
                notifyChildrenOfScale(false);
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (!_isScaling) {
                return;
            }
            _isScaling = false;
            onScaleSettled();
        }
    };

    private void animateZoom(float targetZoom, final float focusX, final float focusY) {
        cancelZoomAnimation();
        if (!_scroller.isFinished()) {
            _scroller.forceFinished(true);
        }
        _isScrollerAnimating = false;
        setInMotion(true);

        final ValueAnimator animator = ValueAnimator.ofFloat(_zoom, targetZoom);
        animator.setDuration(ZOOM_ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (_zoomAnimator == animator) {
                    applyScale(_baseScalingFactor, (Float) animation.getAnimatedValue(), focusX, focusY);
                    notifyChildrenOfScale(false);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (_zoomAnimator == animator) {
                    _zoomAnimator = null;
                    onScaleSettled();
                }
            }
        });
        _zoomAnimator = animator;
        animator.start();
    }

    /**
     * A cancelled zoom stays at the zoom reached so far.
     */
    private void cancelZoomAnimation() {
        if (_zoomAnimator != null) {
            ValueAnimator animator = _zoomAnimator;
            _zoomAnimator = null;
            animator.cancel();
            notifyChildrenOfScale(true);
        }
    }

    /**
     * After a pinch or zoom animation the children load for the final scale, the listeners learn
     * the new visible chunks and the position comes to rest.
     */
    private void onScaleSettled() {
        notifyChildrenOfScale(true);
        dispatchScrollChanged();
        settle();
    }

    //endregion

    @Override
    protected void onDetachedFromWindow() {
        finishAnimation();
        _isDragging = false;
        setInMotion(false);
        _threadUtils.removeUiThreadRunnable(_settledViewportRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * Holds the children and lays them out at their unscaled layout params times the scale.
     */
    private final class ContentLayout extends ViewGroup {

        ContentLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    computeScaledChildRect(child.getLayoutParams(), _tmpRect);
                    child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, _tmpRect.width()), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(Math.max(0, _tmpRect.height()), MeasureSpec.EXACTLY));
                }
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    computeScaledChildRect(child.getLayoutParams(), _tmpRect);
                    child.layout(_tmpRect.left, _tmpRect.top, _tmpRect.right, _tmpRect.bottom);
                }
            }
        }

        // Children keep the params they were added with (FrameLayout or RelativeLayout params);
        // only their margins and size are read.
        @Override
        protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
            return p instanceof MarginLayoutParams;
        }

        @Override
        protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
            return new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        @Override
        public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
            return new MarginLayoutParams(getContext(), attrs);
        }

        @Override
        protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
            return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
        }

        @Override
        public boolean shouldDelayChildPressedState() {
            return false;
        }
    }
}

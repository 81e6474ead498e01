package com.briviza.services.portfolio.collectionview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.briviza.services.portfolio.collectionview.gesture.HasOnGestureListener;
import com.briviza.services.portfolio.collectionview.gesture.OnGestureListener;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Paging view of a collection, the root of fragment_collection. The entity views of the
 * collection sit side by side, one page width apart (their controllers set the left margins), and
 * the view pages between them horizontally by scrolling: a drag moves at most one page away from
 * the settled page, and a fling or the end of a drag snaps to a page. Pinned views (a loading
 * splash screen, the shared-element transition view) stay over the visible page.
 * <p/>
 * Horizontal scroll deltas reach this view through the central gesture listener; the parts that
 * inner views (a browse list, an article's scroll view) leave unconsumed are used here.
 */
public class CollectionView extends FrameLayout implements HasOnGestureListener {

    /**
     * Told about the pages the user sees. The controller turns these into scroll positions.
     */
    public interface PagingListener {
        /**
         * The range of pages at least partly visible changed.
         */
        void onPagesScrolled(int firstVisiblePage, int lastVisiblePage);

        /**
         * A drag, fling or animated scroll came to rest on the given page.
         */
        void onPageSettled(int page);
    }

    private static final long SNAP_DURATION_MILLIS = 250L;

    private final List<View> _pinnedViews = new ArrayList<View>();
    private final int _minimumFlingVelocity;

    private PagingListener _pagingListener = null;
    private boolean _pagingEnabled = true;
    private int _pageCount = 0;
    /**
     * The page the view last came to rest on. Drags are limited to its neighbours.
     */
    private int _settledPage = 0;
    private int _firstVisiblePage = -1;
    private int _lastVisiblePage = -1;
    private ValueAnimator _snapAnimator = null;

    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        private boolean _inScrollHorizontalState = false;
        private boolean _inScrollVerticalState = false;
        private boolean _scrolled = false;
        private boolean _flung = false;

        @Override
        public boolean onDown(final MotionEvent e) {
            // A touch stops a running snap where it is; the end of this gesture snaps again.
            cancelSnap();
            _inScrollHorizontalState = false;
            _inScrollVerticalState = false;
            _scrolled = false;
            _flung = false;
            // A single page takes no part, leaving the touch to the views around it.
            return canPage();
        }

        @Override
        public ScrollDescriptor canScroll(final Vector2D scrollDelta) {
            if (!canPage()) {
                return null;
            }

            // The axis locks on the first delta of a gesture; a tie locks vertical.
            if (!_inScrollHorizontalState && !_inScrollVerticalState) {
                if (Math.abs(scrollDelta.x) > Math.abs(scrollDelta.y)) {
                    _inScrollHorizontalState = true;
                } else {
                    _inScrollVerticalState = true;
                }
            }

            if (!_inScrollHorizontalState) {
                return null;
            }

            // Only the horizontal part is used, limited to the neighbours of the settled page.
            final int allowed = clampScrollDelta(scrollDelta.x);
            if (allowed == 0) {
                return null;
            }

            final ScrollDescriptor sd = new ScrollDescriptor();
            sd.delta.x = allowed;
            sd.consumed.x = allowed;
            return sd;
        }

        @Override
        public Vector2D doScroll(final Vector2D delta, final Vector2D scroll, final ScrollDescriptor descriptor) {
            if (!_inScrollHorizontalState || !canPage()) {
                return null;
            }

            final int dx = clampScrollDelta(delta.x);
            if (dx != 0) {
                scrollBy(dx, 0);
                _scrolled = true;
            }
            return new Vector2D(dx, 0);
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            if (!_inScrollHorizontalState || !canPage() || Math.abs(velocityX) < _minimumFlingVelocity
                    || Math.abs(velocityX) < Math.abs(velocityY)) {
                return false;
            }

            // A leftward fling (negative velocity) moves on to the next page.
            final float position = (float) getScrollX() / (float) getWidth();
            int target = (velocityX < 0) ? (int) Math.floor(position) + 1 : (int) Math.ceil(position) - 1;
            target = Math.max(Math.max(0, _settledPage - 1), Math.min(target, Math.min(_pageCount - 1, _settledPage + 1)));

            _flung = true;
            snapToPage(target);
            return true;
        }

        @Override
        public boolean onUp(final MotionEvent ev) {
            return settle();
        }

        @Override
        public void onCancel() {
            settle();
        }

        /**
         * Snaps to the nearest page unless a fling already did. Returns true when a snap started.
         */
        private boolean settle() {
            boolean snapped = false;
            if (!_flung && getWidth() > 0 && _pageCount > 0 && (_scrolled || getScrollX() % getWidth() != 0)) {
                snapToPage(getNearestPage());
                snapped = true;
            }
            _scrolled = false;
            return snapped;
        }
    };

    public CollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        _minimumFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    public void setPagingListener(PagingListener pagingListener) {
        _pagingListener = pagingListener;
    }

    /**
     * With paging disabled, pages change only through scrollToPage.
     */
    public void setPagingEnabled(boolean pagingEnabled) {
        _pagingEnabled = pagingEnabled;
    }

    public void setPageCount(int pageCount) {
        _pageCount = Math.max(0, pageCount);
        _firstVisiblePage = -1;
        _lastVisiblePage = -1;
    }

    /**
     * The page the view last came to rest on.
     */
    public int getCurrentPage() {
        return _settledPage;
    }

    /**
     * Adds an entity view below the pinned views.
     */
    public void addEntityView(View entityView) {
        addView(entityView, getChildCount() - _pinnedViews.size());
    }

    public void removeEntityView(View entityView) {
        removeView(entityView);
    }

    /**
     * Adds a view that covers the visible page and stays there while the pages scroll.
     */
    public void addPinnedView(View pinnedView) {
        if (!_pinnedViews.contains(pinnedView)) {
            _pinnedViews.add(pinnedView);
            addView(pinnedView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void removePinnedView(View pinnedView) {
        if (_pinnedViews.remove(pinnedView)) {
            removeView(pinnedView);
        }
    }

    /**
     * Moves to the page. An animated move reports the pages it passes and where it settles; a
     * direct move only reports the visible pages, because the caller already knows the target.
     */
    public void scrollToPage(int page, boolean animate) {
        if (_pageCount == 0) {
            return;
        }

        page = Math.max(0, Math.min(page, _pageCount - 1));
        if (animate && getWidth() > 0) {
            snapToPage(page);
        } else {
            cancelSnap();
            _settledPage = page;
            scrollTo(page * getWidth(), 0);
            notifyVisiblePages();
        }
    }

    /**
     * Stops any running snap where it is.
     */
    public void cancelSnap() {
        if (_snapAnimator != null) {
            final ValueAnimator animator = _snapAnimator;
            _snapAnimator = null;
            animator.cancel();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Pinned views cover the visible page, wherever the pages are scrolled to.
        final int scrollX = getScrollX();
        for (View pinnedView : _pinnedViews) {
            pinnedView.layout(scrollX, 0, scrollX + pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Keep the settled page in view at the new page width.
        if (w != oldw) {
            cancelSnap();
            scrollTo(_settledPage * w, 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        for (View pinnedView : _pinnedViews) {
            pinnedView.offsetLeftAndRight(l - oldl);
        }

        notifyVisiblePages();
    }

    private boolean canPage() {
        return _pagingEnabled && _pageCount > 1 && getWidth() > 0;
    }

    /**
     * Limits a horizontal scroll so the view stays between the neighbours of the settled page.
     */
    private int clampScrollDelta(int dx) {
        final int width = getWidth();
        final int minScrollX = Math.max(0, _settledPage - 1) * width;
        final int maxScrollX = Math.max(0, Math.min(_pageCount - 1, _settledPage + 1)) * width;
        final int target = Math.max(minScrollX, Math.min(getScrollX() + dx, maxScrollX));
        return target - getScrollX();
    }

    private int getNearestPage() {
        final int width = getWidth();
        final int page = (getScrollX() + width / 2) / width;
        return Math.max(0, Math.min(page, _pageCount - 1));
    }

    private void snapToPage(final int page) {
        cancelSnap();

        final int target = page * getWidth();
        final ValueAnimator animator = ValueAnimator.ofInt(getScrollX(), target);
        animator.setDuration(SNAP_DURATION_MILLIS);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((Integer) animation.getAnimatedValue(), 0);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean _cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                _cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (_snapAnimator == animator) {
                    _snapAnimator = null;
                }
                // A cancelled snap has not reached its page; the next snap settles instead.
                if (!_cancelled) {
                    scrollTo(target, 0);
                    _settledPage = page;
                    DpsLog.v(DpsLogCategory.GESTURE, "CollectionView(%x) settled on page %d", CollectionView.this.hashCode(), page);
                    if (_pagingListener != null) {
                        _pagingListener.onPageSettled(page);
                    }
                }
            }
        });
        _snapAnimator = animator;
        animator.start();
    }

    private void notifyVisiblePages() {
        final int width = getWidth();
        if (width <= 0 || _pageCount == 0) {
            return;
        }

        // A page counts as visible as soon as one pixel of it shows.
        final int scrollX = Math.max(0, getScrollX());
        final int first = Math.min(scrollX / width, _pageCount - 1);
        final int last = Math.min((scrollX + width - 1) / width, _pageCount - 1);

        if (first != _firstVisiblePage || last != _lastVisiblePage) {
            _firstVisiblePage = first;
            _lastVisiblePage = last;
            if (_pagingListener != null) {
                _pagingListener.onPagesScrolled(first, last);
            }
        }
    }
}

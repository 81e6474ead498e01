/*
 * Combines up to three stacked contents into a single IContent. Each lifecycle call on this view's
 * delegate is forwarded to the active contents. Ready-state changes from the contents come back
 * through one shared handler, which recomputes the combined ready state and drives the
 * foreground's alpha fade. The delegate overrides, setForegroundEnabled, the ready computation and
 * the memory estimate all read _foregroundEnabled, so disabling the foreground takes it out of all
 * of them at once. Ready changes that arrive off the main thread are moved onto it before any view
 * is touched.
 */
package com.briviza.services.portfolio.content;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.collectionview.controller.WindowLocation;
import com.briviza.services.portfolio.content.delegates.ContentLifecycleDelegate;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * Stacks up to three contents of the same area: a background (typically a thumbnail), a
 * foreground (the full image) and a viewport layer (a sharp render of the visible part while
 * zoomed). The foreground fades in over the background once it is fully loaded.
 * <p/>
 * Every lifecycle call goes to the contents; the foreground gets them only while it is enabled.
 * This content is FULL as soon as the background, or the foreground, is FULL.
 */
public class CrossfadeView extends FrameLayout implements IContent, IScalableContent, OnImmediateScreenChangeListener {

    /**
     * Used when the constructor gets a negative duration. Zero is kept as it is, and then the
     * foreground's alpha changes at once with no fade.
     */
    private static final int DEFAULT_DURATION_MS = 300;

    /**
     * Injected at the start of the constructor through the application graph. The ready handler
     * reads it to tell whether it runs on the main thread.
     */
    @Inject
    ThreadUtils _threadUtils;

    /**
     * Any one of the three may be null, but the constructor rejects a null background together
     * with a null foreground. Every loop over the contents skips the null entries.
     */
    private final IContent _backgroundContent;
    private final IContent _foregroundContent;
    private final IContent _viewportContent;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    private final int _duration;
    /**
     * Changed only through setForegroundEnabled, which also blocks or unblocks the foreground's
     * visibility.
     */
    private boolean _foregroundEnabled = true;
    /**
     * The last fade-in started. It is reset to null only when the foreground stops being shown, so
     * after a finished fade it stays set but no longer runs.
     */
    private ObjectAnimator _fadeAnimator = null;

    /**
     * Ready changes of the contents. Re-added on every lifecycle call, because a content's
     * onExitFar drops its handlers.
     */
    private final Signal.Handler<IContent> _contentReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(final IContent content) {
            // The handler changes alpha and ready state, so the work must run on the UI thread. A
            // dispatch from another thread is reposted, with the content captured as a final
            // variable.
            if (_threadUtils.isMainThread()) {
                onContentReadyStateChanged(content);
            } else {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onContentReadyStateChanged(content);
                    }
                });
            }
        }
    };

    /**
     * @param activity the activity
     * @param contentType the content type of this combined content
     * @param backgroundView the background content, or null
     * @param foregroundView the foreground content; may be null only with a background
     * @param viewportView the viewport content, or null
     * @param signalFactory the signal factory
     * @param duration the fade duration in ms; negative for the default
     */
    public CrossfadeView(Activity activity, LoadPriority.ContentType contentType, IContent backgroundView, IContent foregroundView,
                         IContent viewportView, SignalFactory signalFactory, int duration) {
        super(activity);
        // Injection comes first because the ready handler registered below reads _threadUtils when
        // it dispatches.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // With both missing there would be nothing to show and nothing to judge readiness by.
        if (backgroundView == null && foregroundView == null) {
            throw new IllegalArgumentException("A background or a foreground content is required");
        }

        _backgroundContent = backgroundView;
        _foregroundContent = foregroundView;
        _viewportContent = viewportView;
        // For example, -1 gives 300 ms, while 0 stays 0 and makes every fade immediate.
        _duration = duration < 0 ? DEFAULT_DURATION_MS : duration;

        // Stacked bottom to top, each filling this view.
        addContent(_backgroundContent);
        addContent(_foregroundContent);
        addContent(_viewportContent);

        // Over a background the foreground starts transparent and fades in once it is FULL.
        if (_foregroundContent != null && _backgroundContent != null) {
            // Without a background the foreground keeps its own alpha, because
            // updateForegroundFade returns early in that case.
            _foregroundContent.getView().setAlpha(0f);
        }

        // Each override calls super first, so this content's own state is updated before the
        // contents follow. The in-view, near, far and outside calls also re-add the ready
        // handlers; the exit-far, focus and unfocus calls do not.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                addContentReadyHandlers();
                // getActiveContents is read on each call, so a foreground disabled in between is
                // skipped.
                for (IContent content : getActiveContents()) {
                    content.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                addContentReadyHandlers();
                for (IContent content : getActiveContents()) {
                    content.getLifecycleDelegate().onNear(subPriority, location);
                }
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                addContentReadyHandlers();
                for (IContent content : getActiveContents()) {
                    content.getLifecycleDelegate().onFar(subPriority, location);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                addContentReadyHandlers();
                for (IContent content : getActiveContents()) {
                    content.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                for (IContent content : getActiveContents()) {
                    content.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                for (IContent content : getActiveContents()) {
                    content.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                for (IContent content : getActiveContents()) {
                    content.getLifecycleDelegate().onUnfocus();
                }
            }
        };

        // These calls come after the delegate is built because updateReadyState writes to it. They
        // pick up contents that were already loaded when they were passed in.
        addContentReadyHandlers();
        updateReadyState();
        updateForegroundFade();
    }

    private void addContent(IContent content) {
        if (content != null) {
            // MATCH_PARENT on both axes makes each layer cover the whole crossfade area.
            addView(content.getView(), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * The contents that take part: the foreground only while enabled.
     */
    private IContent[] getActiveContents() {
        // Fills a three-slot array in background, foreground, viewport order, then copies only the
        // used slots. For example, a background with a disabled foreground and no viewport gives
        // an array of length 1.
        int count = 0;
        IContent[] contents = new IContent[3];
        if (_backgroundContent != null) {
            contents[count++] = _backgroundContent;
        }
        if (_foregroundContent != null && _foregroundEnabled) {
            contents[count++] = _foregroundContent;
        }
        if (_viewportContent != null) {
            contents[count++] = _viewportContent;
        }
        IContent[] result = new IContent[count];
        System.arraycopy(contents, 0, result, 0, count);
        return result;
    }

    private IContent[] getAllContents() {
        // Unlike getActiveContents, this array includes null entries and a disabled foreground, so
        // callers must check for null.
        return new IContent[] {_backgroundContent, _foregroundContent, _viewportContent};
    }

    private void addContentReadyHandlers() {
        for (IContent content : getAllContents()) {
            if (content != null) {
                // The handler is added to every present content, a disabled foreground included,
                // so its ready changes are still seen.
                content.getLifecycleDelegate().addReadyToDisplayHandler(_contentReadyHandler);
            }
        }
    }

    private void onContentReadyStateChanged(IContent content) {
        updateReadyState();
        // Only a change of the foreground can alter the fade; background and viewport changes
        // affect just the combined state.
        if (content == _foregroundContent) {
            updateForegroundFade();
        }
    }

    private static boolean isFull(IContent content) {
        return content != null && content.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL;
    }

    private void updateReadyState() {
        // A disabled foreground never counts as FULL, even if its own delegate still reports FULL.
        boolean foregroundFull = _foregroundEnabled && isFull(_foregroundContent);
        IContentLifecycle.ReadyState state;
        if (isFull(_backgroundContent) || foregroundFull) {
            state = IContentLifecycle.ReadyState.FULL;
        } else {
            state = IContentLifecycle.ReadyState.NONE;
            // When neither is FULL, the state is PARTIAL if any active background or foreground is
            // past NONE. The viewport layer is left out, so a loaded viewport alone keeps this
            // NONE. For example, background PARTIAL with foreground NONE gives PARTIAL.
            for (IContent content : getActiveContents()) {
                if (content != _viewportContent && content.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.NONE) {
                    state = IContentLifecycle.ReadyState.PARTIAL;
                }
            }
        }
        _lifecycleDelegate.setReadyState(state);
    }

    /**
     * Fades the foreground in once it is FULL and hides it again when it drops, so the background
     * shows through. Without a background the foreground is simply opaque.
     */
    private void updateForegroundFade() {
        if (_foregroundContent == null || _backgroundContent == null) {
            return;
        }
        final View foreground = _foregroundContent.getView();
        boolean shown = _foregroundEnabled && isFull(_foregroundContent);

        if (shown) {
            // A fade already running, or a foreground that is already opaque, is left alone. The
            // fade starts from the current alpha, so a partly visible foreground goes on from
            // there instead of restarting from 0.
            if (foreground.getAlpha() < 1f && (_fadeAnimator == null || !_fadeAnimator.isRunning())) {
                // Off screen, or with a zero duration, a fade would not be seen, so the alpha is
                // set at once.
                if (isShown() && _duration > 0) {
                    _fadeAnimator = ObjectAnimator.ofFloat(foreground, View.ALPHA, foreground.getAlpha(), 1f);
                    _fadeAnimator.setDuration(_duration);
                    _fadeAnimator.start();
                } else {
                    foreground.setAlpha(1f);
                }
            }
        } else {
            // The running animator is cancelled first so it cannot raise the alpha again after it
            // is set to 0 below.
            if (_fadeAnimator != null) {
                _fadeAnimator.cancel();
                _fadeAnimator = null;
            }
            foreground.setAlpha(0f);
        }
    }

    /**
     * A disabled foreground is hidden and unloaded, and gets no lifecycle calls; enabling it again
     * brings it to this content's current state.
     */
    public void setForegroundEnabled(boolean enabled) {
        // A call without a foreground, or with the value already set, does nothing, so the
        // lifecycle calls below are never sent twice.
        if (_foregroundContent == null || _foregroundEnabled == enabled) {
            return;
        }
        _foregroundEnabled = enabled;
        IContentLifecycle foreground = _foregroundContent.getLifecycleDelegate();
        DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "CrossfadeView.setForegroundEnabled(%s) %s", enabled, _foregroundContent);

        if (enabled) {
            // The blocker is keyed by this view, which matches the one added when the foreground
            // was disabled.
            foreground.removeVisibilityBlocker(this);
            // Re-added because the foreground may have dropped its handlers in onExitFar while it
            // was disabled.
            foreground.addReadyToDisplayHandler(_contentReadyHandler);
            LoadPriority loadPriority = _lifecycleDelegate.getLoadPriority();
            // Falls back to sub-priority 0 while the delegate has no load priority.
            int subPriority = loadPriority != null ? loadPriority.getSubPriority() : 0;
            // Only the in-view, near and far states are replayed to the foreground; any other
            // state sends nothing.
            switch (_lifecycleDelegate.getLifecycleState()) {
                case IN_VIEW:
                    foreground.onInView();
                    break;
                case NEAR:
                    foreground.onNear(subPriority, _lifecycleDelegate.getWindowLocation());
                    break;
                case FAR:
                    foreground.onFar(subPriority, _lifecycleDelegate.getWindowLocation());
                    break;
                default:
                    break;
            }
            if (_lifecycleDelegate.isFocused()) {
                foreground.onFocus();
            }
        } else {
            foreground.addVisibilityBlocker(this);
            // The foreground is unfocused before it is sent outside.
            if (foreground.isFocused()) {
                foreground.onUnfocus();
            }
            IContentLifecycle.LifecycleState state = foreground.getLifecycleState();
            // onOutside is skipped when the foreground is already outside or has exited far.
            if (state != IContentLifecycle.LifecycleState.OUTSIDE && state != IContentLifecycle.LifecycleState.EXIT_FAR) {
                foreground.onOutside();
            }
        }

        // Both steps run after either branch, because the foreground's share of readiness and its
        // alpha have changed.
        updateReadyState();
        updateForegroundFade();
    }

    //region IContent

    @Override
    public View getView() {
        // The crossfade itself is the view to place, and the contents' views are its children.
        return this;
    }

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        int memory = 0;
        // Only active contents are counted, so disabling the foreground lowers the estimate.
        for (IContent content : getActiveContents()) {
            memory += content.getMemoryEstimate(lifecycleState);
        }
        return memory;
    }

    @Override
    public boolean setLayerType(int layerType) {
        boolean responds = false;
        // Sent to every present content, a disabled foreground included. The result is true if at
        // least one content responds.
        for (IContent content : getAllContents()) {
            if (content != null && content.setLayerType(layerType)) {
                responds = true;
            }
        }
        return responds;
    }

    //endregion

    //region IScalableContent

    @Override
    public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport, boolean onScaleEnd) {
        // Every layer fills this view, so each gets the same viewport.
        for (IContent content : getAllContents()) {
            // Contents that are not scalable are skipped.
            if (content instanceof IScalableContent) {
                ((IScalableContent) content).setScalingFactor(anchorScalingFactor, currentScalingFactor, viewport, onScaleEnd);
            }
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean viewInMotion) {
        for (IContent content : getAllContents()) {
            if (content instanceof IScalableContent) {
                ((IScalableContent) content).setViewportWhenScaled(viewport, viewInMotion);
            }
        }
    }

    //endregion

    //region OnImmediateScreenChangeListener

    @Override
    public void onImmediateScreenEnter() {
        // Only active contents are told, so a disabled foreground does not hear of screen changes.
        for (IContent content : getActiveContents()) {
            if (content instanceof OnImmediateScreenChangeListener) {
                ((OnImmediateScreenChangeListener) content).onImmediateScreenEnter();
            }
        }
    }

    @Override
    public void onImmediateScreenExit() {
        for (IContent content : getActiveContents()) {
            if (content instanceof OnImmediateScreenChangeListener) {
                ((OnImmediateScreenChangeListener) content).onImmediateScreenExit();
            }
        }
    }

    //endregion

    @Override
    public String toString() {
        // Names the foreground when there is one, else the background, which identifies the
        // crossfade in logs such as the one in setForegroundEnabled.
        return getClass().getSimpleName() + " - " + (_foregroundContent != null ? _foregroundContent : _backgroundContent);
    }
}

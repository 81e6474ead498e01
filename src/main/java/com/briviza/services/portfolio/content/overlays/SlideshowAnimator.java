package com.briviza.services.portfolio.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.signal.Signal;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

/**
 * Animation description object for performing a crossfade between two Views.
 */
public class SlideshowAnimator implements Animator.AnimatorListener
{
    /**
     * Set by the application graph's inject call, which the constructor makes first;
     * createAnimatorSet() below would find this field null if that call moved later.
     */
    @Inject AnimatorSetFactory _animatorSetFactory;

    private final MultiStateOverlayView _msoView;
    private final StateView _fadeInView;
    private final StateView _fadeOutView;

    /**
     * Lock supplied by the caller; start() and terminate() both hold it, so a start cannot
     * interleave with a cancel or with the end callback.
     */
    private final Object _synchronizer;
    private Signal.Handler<StateView> _handler;
    private final AnimatorSet _animatorSet;

    /**
     * _isCanceled is set only on the cancel path and then turns every later terminate() into a
     * no-op; _isTerminated is set by both end and cancel and turns a later start() into a no-op.
     */
    private boolean _isCanceled = false;
    private boolean _isTerminated = false;
    /**
     * When true, both views get software layers when the run starts and are set back to hardware
     * layers only on cancel.
     */
    private final boolean _needsSoftwareRendering;

    /**
     * Constructor.  Either fadeInView or fadeOutView may be null, but not both.  If both views are not null, they
     * must be sibling views in the same container.
     *
     * @param msoView           MultiStateOverlayView from which animation was initiated, and which is used as the
     *                          visibility blocker of the faded views
     * @param fadeInView        The view which should be made visible as the animation completes
     * @param fadeOutView       The view which should be made invisible as the animation completes
     * @param duration          The length of the animation
     * @param synchronizer      Synchronization object guarding start, end and cancel handling
     */
    public SlideshowAnimator(MultiStateOverlayView msoView, StateView fadeInView, StateView fadeOutView, int duration,
            Object synchronizer)
    {
        // Injection
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Validate
        if (fadeInView == null && fadeOutView == null)
            throw new InvalidParameterException("Cannot create a crossfade animation without at least one view object.");

        // Set members
        _msoView = msoView;
        _fadeInView = fadeInView;
        _fadeOutView = fadeOutView;
        _synchronizer = synchronizer;
        _animatorSet = _animatorSetFactory.createAnimatorSet();

        // Create list of animations for this AnimatorSet
        Collection<Animator> animators = new ArrayList<>();

        // Fade In
        if (fadeInView != null)
        {
            Animator fadeInAnimator = ObjectAnimator.ofFloat(_fadeInView, "alpha", 0f, 1f);
            fadeInAnimator.setDuration(duration);
            animators.add(fadeInAnimator);
        }

        // Fade Out
        if (fadeOutView != null)
        {
            Animator fadeOutAnimator = ObjectAnimator.ofFloat(_fadeOutView, "alpha", 1f, 0f);
            fadeOutAnimator.setDuration(duration);
            animators.add(fadeOutAnimator);
        }

        // Add any listeners
        _animatorSet.addListener(this);

        // Set animations
        _animatorSet.playTogether(animators);

        // Determine if this device requires a software rendering layer during the animation
        _needsSoftwareRendering = Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    /**
     * Set the signaling object to fire after animations complete
     * @param handler   The handler that should be called after the animations complete
     */
    public void setAnimationsCompleteHandler(Signal.Handler<StateView> handler)
    {
        // Dispatched only when the animation ends without a cancel, using whatever handler is set
        // at that moment.
        _handler = handler;
    }

    /**
     * Start the slideshow
     */
    public void start()
    {
        synchronized (_synchronizer)
        {
            // A cancel or end before start makes this a no-op, so a terminated animator is never
            // restarted.
            if (_isTerminated == false)
            {
                if (_fadeInView != null)
                {
                    // The fade in view can be shown again
                    if (_needsSoftwareRendering)
                        _fadeInView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                    // Lifting this blocker before the set starts lets the incoming view show as
                    // its alpha rises; the outgoing view gets the blocker back only in
                    // terminate().
                    _fadeInView.getLifecycleDelegate().removeVisibilityBlocker(_msoView);
                }
                if (_fadeOutView != null)
                {
                    if (_needsSoftwareRendering)
                        _fadeOutView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                }

                // Start the animation
                _animatorSet.start();
            }
        }
    }

    /**
     * Cancel the animation before it finishes.  Either the fade in or fade out view may be null, but if either isn't
     * then we need to keep that view from getting hidden by accident.
     */
    public void cancel()
    {
        terminate(false);
    }

    /**
     * @return  TRUE if the animation has been canceled
     */
    public boolean isCanceled()
    {
        return _isCanceled;
    }

    /**
     * Perform cleanup after the animator finishes or is canceled
     * @param animationEnded    TRUE if the animation finished, FALSE if it was canceled
     */
    private void terminate(boolean animationEnded)
    {
        synchronized (_synchronizer)
        {
            // Makes cancel idempotent and stops the end callback from repeating the cleanup after
            // a cancel.
            if (_isCanceled == false)
            {
                // Internal flag indicating that the slideshow is canceled / completed
                _isTerminated = true;

                // Only the cancel path sets _isCanceled, stops the set and restores layers. Both
                // paths then block the fade-out view, and only a natural end passes the fade-in
                // view, which may be null, to the handler.
                if (animationEnded == false)
                {
                    // Canceled = TRUE means that this code won't be called a second time
                    _isCanceled = true;
                    // _isCanceled is already true here, so the onAnimationEnd that end() fires
                    // re-enters terminate(true) under the same lock and returns at once.
                    if (_animatorSet.isRunning())
                        _animatorSet.end();

                    if (_fadeInView != null && _needsSoftwareRendering)
                        _fadeInView.setLayerType(View.LAYER_TYPE_HARDWARE);
                    if (_fadeOutView != null && _needsSoftwareRendering)
                        _fadeOutView.setLayerType(View.LAYER_TYPE_HARDWARE);
                }

                // Lifecycles
                if (_fadeOutView != null)
                    _fadeOutView.getLifecycleDelegate().addVisibilityBlocker(_msoView);

                // Notify listeners
                if (animationEnded && _handler != null)
                    _handler.onDispatch(_fadeInView);
            }
        }
    }

    /*
     * (non-Javadoc) @see
     * android.animation.Animator.AnimatorListener#onAnimationCancel(android.animation.Animator)
     */
    @Override
    public void onAnimationCancel(Animator animation)
    {
        // Handled in terminate() method
    }

    /*
     * (non-Javadoc) @see
     * android.animation.Animator.AnimatorListener#onAnimationEnd(android.animation.Animator)
     */
    @Override
    public void onAnimationEnd(Animator animation)
    {
        // Also fired by the end() call inside terminate(false); the _isCanceled check absorbs that
        // call.
        terminate(true);
    }

    /*
     * (non-Javadoc) @see
     * android.animation.Animator.AnimatorListener#onAnimationRepeat(android.animation.Animator)
     */
    @Override
    public void onAnimationRepeat(Animator animation)
    {
        // DO NOTHING
    }

    /*
     * (non-Javadoc) @see
     * android.animation.Animator.AnimatorListener#onAnimationStart(android.animation.Animator)
     */
    @Override
    public void onAnimationStart(Animator animation)
    {
        // DO NOTHING
    }
}

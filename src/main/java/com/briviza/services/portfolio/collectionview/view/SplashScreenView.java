/*
 * A full-screen loading overlay that follows one long-running operation, shows its progress and
 * error messages, offers a retry button on failure, loads a thumbnail of the content element and
 * finally animates itself away. The constructor fills the five collaborators from the application
 * graph, and postConstruct looks up the child views and applies the loading style once.
 * setOperation, which must run on the main thread, moves two listeners to the new operation.
 * Child-item state changes produce paused and active messages, and the removed signal produces
 * completed, cancelled and failed messages. onLayout stacks the children around the centered
 * wheel, image and button, then starts the one-time thumbnail load.
 */
package com.briviza.services.portfolio.collectionview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.ViewerExceptionCode;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.chrome.ChromeStyleDescriptor;
import com.briviza.services.portfolio.chrome.ChromeTextView;
import com.briviza.services.portfolio.chrome.ChromeViewType;
import com.briviza.services.portfolio.collectionview.gesture.HasOnDoubleTapListener;
import com.briviza.services.portfolio.collectionview.gesture.HasOnGestureListener;
import com.briviza.services.portfolio.collectionview.gesture.OnGestureListener;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.glide.DpsGlideUrl;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.Publication;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationBucket;
import com.briviza.services.portfolio.operation.OperationChildItemListener;
import com.briviza.services.portfolio.operation.OperationList;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.operation.OperationState;
import com.briviza.services.portfolio.operation.exceptions.DistributionException;
import com.briviza.services.portfolio.operation.exceptions.ModelObjectException;
import com.briviza.services.portfolio.operation.refresh.SearchRefreshOperation;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.CalledFromWrongThreadException;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class SplashScreenView extends ViewGroup implements HasOnDoubleTapListener, HasOnGestureListener {

    /**
     * Ways animate can dismiss the view; each path ends with the view set to GONE, directly or
     * through a fallback case.
     */
    public enum AnimationType {

        REVEAL_AND_HIDE,
        FADE_AND_HIDE,
        TWO_STAGE_FADE_AND_HIDE
    }

    // injected
    @Inject
    ThreadUtils _threadUtils;

    /**
     * Injected fields are package-private so the injection adapter can assign them directly.
     */
    @Inject
    SettingsService _settingsService;

    @Inject
    BackgroundExecutor _backgroundExecutor;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    ChromeCustomization _chromeCustomization;


    private ChromeTextView _operationProgressView = null;
    private ChromeTextView _titleView = null;
    private OperationProgressWheel _progressWheel = null;
    private CircularImageView _imageView = null;
    private TextView _downloadThrowableView = null;
    private InvalidateLifecycleButton _retryButton = null;
    private AlertDialog _previewHintDialog = null;

    private ContentElement _contentElement = null;
    /**
     * Flipped once by compareAndSet in loadImage, so the thumbnail is requested at most once even
     * though onLayout runs on every layout pass.
     */
    private AtomicBoolean _isImageLoaded = new AtomicBoolean(false);
    /**
     * Guards postConstruct so styling, view lookups and listener registration happen a single
     * time.
     */
    private boolean _hasPostConstructed = false;
    private Operation _operation = null;
    /**
     * Caller-supplied message for each operation state; while null, state changes leave the
     * message text alone.
     */
    private Map<OperationState, String> _operationStateTextMap = null;
    /**
     * Last text announced to accessibility services, kept so the same message is not announced
     * twice in a row; the retry click clears it.
     */
    private String _previousAccessibilityMessage = null;
    /**
     * Once set by a failure, keeps paused and active messages from overwriting the error text
     * until setOperation resets it.
     */
    private boolean _hasOperationFailed = false;
    /**
     * Child operations currently waiting in PAUSED; the paused message stays on screen while this
     * set is non-empty. It is only changed on the UI thread.
     */
    private final Set<Operation> _pausedOperations = new HashSet<>();

    /**
     * One object serves as both the gesture and the double-tap listener; it answers true for
     * onDown and keeps the defaults for every other callback.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    };

    // A monitor of child item progress
    private final OperationChildItemListener _operationChildItemStateListener = new OperationChildItemListener() {

        @Override
        public void onOperationChildItemStateChange(Operation<OperationProgress> operation, final OperationState state) {

            // Only PAUSED and ACTIVE are handled here; the update is posted to the UI thread
            // because it touches views and _pausedOperations.
            switch (state) {
                case PAUSED:
                case ACTIVE:
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Example: children A and B pause, so the set holds {A, B} and the
                            // paused text shows. A resumes, the set becomes {B}, and the early
                            // return keeps the paused text. B resumes, the set is empty, and the
                            // active text is shown.
                            if (state == OperationState.PAUSED) {
                                //operation waiting for connection
                                _pausedOperations.add(operation);
                            } else {
                                _pausedOperations.remove(operation);

                                // keep the paused message while any operation is still paused
                                if (!_pausedOperations.isEmpty()) {
                                    return;
                                }
                            }

                            // If the map has no entry for the state, get returns null and
                            // setProgressMessage clears the text.
                            if ((_operationStateTextMap != null) && (!_hasOperationFailed)) {
                                setProgressMessage(_operationStateTextMap.get(state), false);
                            }
                        }
                    });
                    break;

                default:
                    // messages for cancelled / failed / completed states are set by the removed signal handler
                    break;
            }
        }
    };

    /**
     * Only the start of determinate drawing matters here: it makes the message view visible;
     * progress values themselves are ignored.
     */
    private final ProgressWheel.ProgressCallback _progressCallback = new ProgressWheel.ProgressCallback() {
        @Override
        public void onProgressUpdate(float progress) {

        }

        @Override
        public void onStartedDrawingDeterminateProgress() {
            _operationProgressView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Runs when the operation's removed signal fires, and also directly from setOperation so an
     * operation that has already finished shows its final message at once. States other than
     * completed, cancelled and failed change nothing.
     */
    private final Signal.Handler<Operation<OperationProgress>> _operationRemovedHandler =
            new Signal.Handler<Operation<OperationProgress>>() {
                @Override
                public void onDispatch(final Operation<OperationProgress> operation) {

                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            OperationState state = operation.getState();
                            switch (state) {
                                // Completed and cancelled show the mapped text without an
                                // accessibility announcement.
                                case COMPLETED:
                                case CANCELLED:
                                    if (_operationStateTextMap != null) {
                                        setProgressMessage(_operationStateTextMap.get(state), false);
                                    }
                                    break;

                                // Records the failure first so later child-state messages cannot
                                // replace the error. The wheel is hidden only when indeterminate,
                                // so a determinate wheel keeps showing how far the operation got.
                                case FAILED:
                                    _hasOperationFailed = true;
                                    _operationProgressView.setVisibility(View.VISIBLE);
                                    if (!_progressWheel.isDeterminate()) {
                                        _progressWheel.setVisibility(View.INVISIBLE);
                                    }

                                    _retryButton.setVisibility(View.VISIBLE);
                                    _imageView.setHightlightEnabled(true);

                                    Throwable throwable = operation.getThrowable();
                                    // Checks run from most to least specific. A missing host and a
                                    // DistributionException coded as network unavailable both show
                                    // the no-internet text, other distribution errors show their
                                    // own user-facing message, and anything unmatched falls to the
                                    // generic download-failed text.
                                    if (throwable instanceof UnknownHostException) {
                                        setProgressMessage(MainApplication.getResourceString(R.string.loading_no_internet), true);
                                    } else if (throwable instanceof DistributionException) {
                                        DistributionException distributionException = (DistributionException)throwable;
                                        // The preview hint dialog is shown in addition to the
                                        // progress message, not instead of it.
                                        if (isErrorFromNonExistingPreviewPublication(distributionException)) {
                                            showPreviewHintDialog();
                                        }
                                        if (distributionException.getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                                            setProgressMessage(MainApplication.getResourceString(R.string.loading_no_internet), true);
                                        } else {
                                            setProgressMessage(distributionException.getUserFacingErrorMessage(), true);
                                        }
                                    } else if (throwable instanceof ModelObjectException && operation instanceof SearchRefreshOperation) {
                                        setProgressMessage(((ModelObjectException) throwable).getUserFacingErrorMessage(), true);
                                        _retryButton.setVisibility(View.INVISIBLE);
                                        _imageView.setHightlightEnabled(false);
                                    } else {
                                        setProgressMessage(MainApplication.getResourceString(R.string.download_failed), true);
                                    }
                                    break;

                                default:
                                    break;
                            }
                        }
                    });
                }
            };

    private Context _context;

    /**
     * Injection runs inside the constructor, so all injected fields are set before any other
     * method can be called; the context is kept for the Activity casts used by the dialog and the
     * image load.
     */
    public SplashScreenView(Context context, AttributeSet attrs) {

        super(context, attrs);

        // injection
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _context = context;
    }

    /**
     * Called from both setOperation and onLayout, whichever comes first, because the children it
     * looks up by id must already belong to this view.
     */
    public void postConstruct() {

        if (!_hasPostConstructed) {

            // background style
            ChromeStyleDescriptor ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.LOADING_STYLE);
            // Each style field is optional; a null descriptor or field leaves the view's existing
            // background or alpha unchanged.
            if (ccsd != null) {
                if (ccsd.backgroundColor != null) {
                    setBackgroundColor(ccsd.backgroundColor);
                }
                
                if (ccsd.backgroundOpacity != null) {
                    setAlpha(ccsd.backgroundOpacity);
                }
            }

            // children
            _titleView = (ChromeTextView)dpsFindViewById(R.id.splash_screen_title);
            _progressWheel = (OperationProgressWheel)dpsFindViewById(R.id.splash_screen_progress_wheel);
            _imageView = (CircularImageView)dpsFindViewById(R.id.splash_screen_circular_image_view);
            _operationProgressView = (ChromeTextView)dpsFindViewById(R.id.splash_screen_operation_progress);
            _operationProgressView.setTextType(ChromeTextView.TYPE_HIGHLIGHT);
            // Only the title, wheel and message view take the loading style; the retry button gets
            // a custom drawable only when the customization supplies one.
            _chromeCustomization.registerViews(ChromeViewType.LOADING_STYLE,
                    _titleView, _progressWheel, _operationProgressView);

            _retryButton = (InvalidateLifecycleButton)dpsFindViewById(R.id.splash_screen_retry_button);
            Drawable customRetry = _chromeCustomization.getCustomDrawable(ChromeViewType.LOADING_STYLE,
                    R.drawable.loading_retry, false);
            if (customRetry != null) {
                _retryButton.setImageDrawable(customRetry);
            }
            // Clearing the remembered message makes the next failure message announce again, even
            // if its text matches the one announced before the retry.
            _retryButton.addOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // make accessibility announce last message
                    _previousAccessibilityMessage = null;
                }
            });


            _hasPostConstructed = true;
        }
    }

    View dpsFindViewById(int resid) {
        return findViewById(resid);
    }

    public void setTitle(String title) {
        _titleView.setText(title);
    }

    public void setContentElement(ContentElement contentElement) {
        _contentElement = contentElement;
    }

    public void setThrowable(Throwable throwable) {
    }

    /**
     * Replaces the tracked operation. The old operation loses both listeners, the failure flag and
     * paused set are reset, and the new operation gains both listeners before the handler is
     * invoked by hand. Passing null only detaches, and the wheel then receives null as its
     * operation.
     */
    @SuppressWarnings("rawtypes")
    public void setOperation(Operation operation, Map<OperationState, String> operationStateTextMap) {

        // All view and state changes below assume the UI thread, so calls from any other thread
        // fail immediately.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must set Operation from main thread.");
        }

        // Ensures the child views exist before they are touched below.
        postConstruct();

        _operationStateTextMap = operationStateTextMap;
        _hasOperationFailed = false;
        _pausedOperations.clear();

        // Removal passes this as the owner key, the same key used when the listener was added.
        if (_operation != null) {

            if (_operation instanceof OperationList) {
                ((OperationList)_operation).removeOperationChildItemListener(this);
            } else if (_operation instanceof OperationBucket) {
                ((OperationBucket)_operation).removeOperationChildItemListener(this);
            }

            _operation.getRemovedSignal().remove(_operationRemovedHandler);
        }

        _operation = operation;

        if (_operation != null) {

            // Clears the old message and resets the wheel, button and highlight before the handler
            // reapplies state for the new operation.
            setProgressMessage(null, false);
            _progressWheel.setVisibility(View.VISIBLE);
            _retryButton.setVisibility(View.INVISIBLE);
            _imageView.setHightlightEnabled(false);

            if (_operation instanceof OperationList) {
                ((OperationList)_operation).addOperationChildItemListener(this, _operationChildItemStateListener);
            } else if (_operation instanceof OperationBucket) {
                ((OperationBucket)_operation).addOperationChildItemListener(this, _operationChildItemStateListener);
            }

            _operation.getRemovedSignal().add(_operationRemovedHandler);

            // call onDispatch explicitly to reset the state
            _operationRemovedHandler.onDispatch(_operation);
        }

        // The wheel always gets the callback and the current operation, including null.
        _progressWheel.setCallback(_progressCallback);
        _progressWheel.setOperation(_operation);
    }

    /**
     * The text is replaced only when it differs from what is shown, or when clearing with null. An
     * announcement also requires a non-null message, the announce flag and a difference from the
     * last announced text. Example: a failure shows and announces "X"; if the same "X" fails again
     * it is not announced, unless a retry click has reset the remembered text.
     */
    private void setProgressMessage(String message, boolean announceForAccessibility) {

        if ((message == null) || (!message.equals(_operationProgressView.getText()))) {
            _operationProgressView.setText(message);

            if (message != null && announceForAccessibility && !message.equals(_previousAccessibilityMessage)) {
                _previousAccessibilityMessage = message;
                _operationProgressView.announceForAccessibility(message);
            }
        }
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * The REVEAL_AND_HIDE circular reveal needs Lollipop or later; older devices fall back to the
     * two-stage fade.
     */
    @SuppressLint("NewApi")
    public void animate(final AnimationType type) {

        switch (type) {

            case REVEAL_AND_HIDE:
                // The reveal is centered on the view and shrinks from the half-diagonal to zero,
                // using the measured size.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    int viewWidth = getMeasuredWidth();
                    int viewHeight = getMeasuredHeight();
                    // Example: for 1080x1920 the radius is the half-diagonal, about 1101, so the
                    // circle covers the corners when the animation starts, and it shrinks to 0 at
                    // the center.
                    int revealRadius = (int)Math.ceil(Math.hypot(viewWidth, viewHeight) / 2);

                    Animator animator = ViewAnimationUtils.createCircularReveal(this,
                            getMeasuredWidth() / 2,
                            getMeasuredHeight() / 2,
                            revealRadius,
                            0);

                    // The reveal only changes the clipped drawing area, so visibility is set to
                    // GONE once it finishes.
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            setVisibility(View.GONE);
                        }
                    });

                    animator.start();

                } else {
                    animate(AnimationType.TWO_STAGE_FADE_AND_HIDE);
                }

                break;

            case FADE_AND_HIDE: {
                // Make the splash screen fade out to reveal the content below.
                ObjectAnimator animateAlpha = ObjectAnimator.ofFloat(this, View.ALPHA, 1.0f, 0.0f);
                // Fades the whole view, background included, over 150 ms and then sets it to GONE.
                animateAlpha.setDuration(150L);
                animateAlpha.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setVisibility(View.GONE);
                    }
                });
                animateAlpha.start();
            }
            break;

            case TWO_STAGE_FADE_AND_HIDE: {
                // The first stage fades only the children from 1 to 0 over 150 ms while the
                // background stays opaque. Its end starts FADE_AND_HIDE, so the full dismissal
                // takes about 300 ms.
                final ValueAnimator contentFadeOut = ValueAnimator.ofFloat(1f, 0f);
                contentFadeOut.setDuration(150L);
                contentFadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float currentValue = (Float)animation.getAnimatedValue();

                        // Every child's alpha follows the animated value, whether or not it is
                        // visible.
                        for (int i = 0; i < getChildCount(); i++) {
                            View view = getChildAt(i);
                            view.setAlpha(currentValue);
                        }
                    }


                });

                contentFadeOut.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animate(AnimationType.FADE_AND_HIDE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });

                contentFadeOut.start();
            }
            break;
        }
    }

    /**
     * Children get MarginLayoutParams because onLayout casts their params to read top and bottom
     * margins.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    /**
     * Takes the parent's size as given, whatever the spec mode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {

                final LayoutParams lp = child.getLayoutParams();

                final int cWidth = (lp.width == LayoutParams.MATCH_PARENT) ? width : lp.width;
                final int cHeight = (lp.height == LayoutParams.MATCH_PARENT) ? height : lp.height;
                // MATCH_PARENT gives AT_MOST the parent size, WRAP_CONTENT gives UNSPECIFIED, and
                // a fixed size gives EXACTLY that size. Example: lp.width 200 yields EXACTLY 200.
                // WRAP_CONTENT passes its negative constant as the size, which the UNSPECIFIED
                // mode ignores.
                final int wSpecMode = lp.width == LayoutParams.MATCH_PARENT ? MeasureSpec.AT_MOST :
                                      lp.width == LayoutParams.WRAP_CONTENT ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY;
                final int hSpecMode = lp.height == LayoutParams.MATCH_PARENT ? MeasureSpec.AT_MOST :
                                      lp.height == LayoutParams.WRAP_CONTENT ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY;
                child.measure(MeasureSpec.makeMeasureSpec(cWidth, wSpecMode), MeasureSpec.makeMeasureSpec(cHeight, hSpecMode));
            }
        }
    }

    /**
     * The wheel, image and retry button are each centered, so they sit on top of one another.
     * Children before the wheel in child order are stacked upward from the wheel's top, and
     * children after the retry button are stacked downward from the wheel's bottom.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // onLayout reads the wheel, image and button fields directly, so postConstruct must have
        // run first.
        if (!_hasPostConstructed) {
            postConstruct();
        }

        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();

        int childLeft;
        int childTop;
        int bottom;
        int iChildLeft;

        int childWidth = _progressWheel.getMeasuredWidth();
        int childHeight = _progressWheel.getMeasuredHeight();

        childLeft = Math.round((width - childWidth) / 2);
        childTop = Math.round((height - childHeight) / 2);
        // bottom starts at the wheel's lower edge and is reused below as the running bottom of the
        // downward stack.
        bottom = childTop + childHeight;

        _progressWheel.layout(childLeft, childTop, childLeft + childWidth, bottom);

        // Layout _imageView in center
        childWidth = _imageView.getMeasuredWidth();
        childHeight = _imageView.getMeasuredHeight();

        iChildLeft = Math.round((width - childWidth) / 2);
        int iChildTop = Math.round((height - childHeight) / 2);
        int iBottom = iChildTop + childHeight;

        _imageView.layout(iChildLeft, iChildTop, iChildLeft + childWidth, iBottom);


        // layout retry button in center
        childWidth = _retryButton.getMeasuredWidth() + _retryButton.getPaddingLeft() + _retryButton.getPaddingRight();
        childHeight = _retryButton.getMeasuredHeight() + _retryButton.getPaddingTop() + _retryButton.getPaddingBottom();

        childLeft = Math.round((width - childWidth) / 2);
        int rChildTop = Math.round((height - childHeight) / 2);
        int rBottom = rChildTop + childHeight;

        _retryButton.layout(childLeft, rChildTop, childLeft + childWidth, rBottom);


        // progress wheel as the center
        // layout views before progress wheel from bottom-up
        for (int i = indexOfChild(_progressWheel) - 1; i >= 0; i--) {

            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {

                MarginLayoutParams lp = (MarginLayoutParams)child.getLayoutParams();

                childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();

                int lc = Math.round((width - childWidth) / 2);
                childTop -= childHeight + lp.bottomMargin;
                child.layout(lc, childTop, lc + childWidth, childTop + childHeight);
            }
        }

        // layout views after retry button from top-down
        for (int i = indexOfChild(_retryButton) + 1; i < getChildCount(); i++) {

            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {

                MarginLayoutParams lp = (MarginLayoutParams)child.getLayoutParams();

                childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();

                int lc = Math.round((width - childWidth) / 2);
                child.layout(lc, bottom + lp.topMargin, lc + childWidth, bottom + childHeight + lp.topMargin);
                bottom = bottom + lp.topMargin + childHeight;
            }
        }

        // Called on every layout, after the image view has its size; the atomic flag limits the
        // actual load to once.
        loadImage();
    }

    /**
     * All four must hold: preview mode, an HTTP 404, a URL ending in the configured publication
     * href, and a current publication that is a shell.
     */
    private boolean isErrorFromNonExistingPreviewPublication(DistributionException distributionException) {
        return (_settingsService.isPreview() &&
                distributionException.getResponseCode() == 404 &&
                distributionException.getUrl().endsWith(_settingsService.getPublicationHref()) &&
                MainApplication.getPublication().getCurrent().isShell());
    }

    /**
     * The dialog is built on first use and reused, never shown while already showing, and skipped
     * when the activity is destroyed.
     */
    private void showPreviewHintDialog() {
        final Activity activity = (Activity)_context;

        if (!activity.isDestroyed()) {

            if (_previewHintDialog == null) {
                _previewHintDialog = new AlertDialog.Builder(_context)
                        .setTitle(R.string.alert_no_preview_content_found_title)
                        .setMessage(R.string.alert_no_preview_content_found)
                        .setPositiveButton(android.R.string.yes, null)
                        .create();
            }

            if (!_previewHintDialog.isShowing()) {
                _previewHintDialog.show();
            }
        }
    }

    /**
     * Only an Article with a dynamic thumbnail loads an image. The URLs are built on the
     * background executor, and the Glide request is then started back on the UI thread.
     */
    private void loadImage() {
        if ((_contentElement instanceof Article) &&
            (_contentElement.getDynamicThumbnailHref() != null) &&
            _isImageLoaded.compareAndSet(false, true)) {

            _backgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Asks for a thumbnail sized to the image view's current width and height,
                        // scaled by the device's image size percent.
                        final String downSampledUrl = _settingsService.createDeliveryUrl(_contentElement.getSelfHref(), _contentElement.getDynamicThumbnailHref().getHrefForSize(
                                _imageView.getWidth(), _imageView.getHeight(), _deviceUtils.getImageSizePercent()));

                        DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "splashscreen size %s x %s url: %s", _imageView.getWidth(),
                                _imageView.getHeight(), downSampledUrl);
                        String defaultUrl = _settingsService.createDeliveryUrl(_contentElement.getSelfHref(),
                                _contentElement.getDynamicThumbnailHref().getDefaultHref());
                        // The default URL is passed as a fallback only when it differs from the
                        // resized one; otherwise it is null.
                        if (defaultUrl.equals(downSampledUrl)) {
                            defaultUrl = null;
                        }
                        final String originalUrl = defaultUrl;
                        _threadUtils.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Fetching splash screen icon %s", downSampledUrl);
                                if (downSampledUrl != null) {
                                    final Activity activity = (Activity)_context;
                                    // Skips the load if the activity has been destroyed while the
                                    // URLs were being built.
                                    if (!activity.isDestroyed()) {
                                        Glide.with(activity).load(new DpsGlideUrl(_contentElement, null, downSampledUrl, originalUrl))
                                                .centerCrop().crossFade().diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                .into(_imageView);
                                    }
                                }
                            }
                        });
                    } catch (IOException e) {
                        // A failure while building the URLs is only logged; the loaded flag stays
                        // set, so no new attempt is made on later layouts.
                        DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Failed to get splashscreen thumbnail url");
                    }
                }
            });
        }
    }
}

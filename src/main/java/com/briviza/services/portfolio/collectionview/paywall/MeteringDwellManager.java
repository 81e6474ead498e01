/*
 * Meters how long a paywalled article stays in focus. Once it has stayed for a configured number
 * of seconds, it registers the article as viewed with the entitlement service and reports a
 * preview to analytics. Signal handlers for collection scrolling, paging inside the focused
 * article and the fragment's stop and start feed updateFocusIndex, restartDwell and stopDwell.
 * These share the focus element, the set of dwellable elements and a one-shot latch under this
 * object's lock. Each dwell runs on the background executor and waits on the latch until it is
 * counted down or times out; the latch count afterwards tells a cancelled dwell from a finished
 * one.
 */
package com.briviza.services.portfolio.collectionview.paywall;

import android.app.Activity;
import android.widget.Toast;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.analytics.ArticleEvents;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.chrome.ChromeToast;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.controller.CollectionScrollPositionManager;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.ArticleScrollPosition;
import com.briviza.services.portfolio.model.CollectionScrollPosition;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.ScrollPosition;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.DpsActivity;
import com.briviza.services.portfolio.utils.FontUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Handles tracking the amount of time an article has been
 * focused. Will register the viewing using
 * {@link com.briviza.services.portfolio.entitlement.EntitlementService} when it
 * decides a user has dwelled for a long enough amount of time.
 *
 */
public class MeteringDwellManager {

    /***********************************************
     ******************* MEMBERS *******************
     ***********************************************/

    @Inject BackgroundExecutor _executor;
    @Inject EntitlementService _entitlementService;
    @Inject DeviceUtils _deviceUtils;
    @Inject SettingsService _settingsService;
    @Inject ThreadUtils _threadUtils;
    @Inject ArticleEvents _articleEvents;
    @Inject ChromeCustomization _chromeCustomization;
    @Inject FontUtils _fontUtils;

    /**
     * Element at the collection's focus index; null before the first lookup or when the index has
     * no element. Article page changes are listened to only on this element.
     */
    private CollectionElement _focusElement = null;
    /**
     * Displayed elements whose article and collection are unentitled and whose article can be
     * previewed; only these can start or complete a dwell.
     */
    private final Set<CollectionElement> _dwellableElements = new HashSet<>();
    /**
     * Latch of the dwell in progress. restartDwell sets it with a count of one, and stopDwell
     * counts it down and clears it; a count of zero after the wait marks the dwell as cancelled.
     */
    private CountDownLatch _dwellLatch = null;
    /**
     * Seconds a dwell must last; read once in the constructor.
     */
    private final int _dwellTime;
    private final CollectionScrollPositionManager _scrollPositionManager;
    /**
     * Start time in milliseconds and content of the dwell the runnable last picked up; used to
     * compute the seconds reported when a dwell is cut short.
     */
    private long _analyticsDwellTimestamp = 0L;
    private ContentElement _analyticsCachedContent = null;
    private final CollectionContext _context;
    /**
     * True from the moment restartDwell queues the runnable until the runnable claims the request.
     * A second restart in between therefore creates no second latch and queues no second run.
     */
    private final AtomicBoolean _dwellRequested = new AtomicBoolean(false);
    /**
     * Set while the fragment is stopped outside a configuration change; restartDwell starts
     * nothing while it is true.
     */
    private boolean _isFragmentStopped = false;
    private CollectionScrollPosition _scrollPosition = null;

    private Runnable _dwellRunnable = new Runnable() {
        @Override
        public void run() {
            CountDownLatch dwellLatch = null;
            synchronized (MeteringDwellManager.this) {
                // Claims the pending request and snapshots the latch, start time and content under
                // the lock, so a later restart cannot swap them while this run waits. Without a
                // pending request, the run does nothing.
                if (_dwellRequested.getAndSet(false)) {
                    dwellLatch = _dwellLatch;
                    _analyticsDwellTimestamp = System.currentTimeMillis();
                    _analyticsCachedContent = _focusElement.getContentElement();
                }
            }

            if (dwellLatch != null) {
                DpsLog.v(DpsLogCategory.METERING, "Starting new dwell.");
                try {
                    // Waits outside the lock so stopDwell can count the latch down. await returns
                    // early on a countdown, or after _dwellTime seconds with the count still at
                    // one.
                    dwellLatch.await(_dwellTime, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.METERING, "Dwell timer interrupted. We should decrement the latch instead.");
                    return;
                }

                /**
                 * Dwell timer ended. Use the latch to determine whether it
                 * finished (and should register viewing),
                 * or was cancelled (and shouldn't register viewing).
                 */
                if (dwellLatch.getCount() == 0L) {
                    // Cancelled dwell: reports a preview of only the time actually spent and
                    // registers no view; for example, a stop 6,400 ms after the start gives 6.4
                    // seconds.
                    if (_analyticsCachedContent != null && _analyticsCachedContent instanceof Article) {
                        Article cachedArticle = (Article)_analyticsCachedContent;
                        if(cachedArticle.canPreview()) {
                            long currentTimestamp = System.currentTimeMillis();
                            long timeInMs = currentTimestamp - _analyticsDwellTimestamp;
                            double timeInSeconds = timeInMs / 1000.0;
                            _articleEvents.trackPreview(_analyticsCachedContent, timeInSeconds);
                        }
                    }
                    DpsLog.v(DpsLogCategory.METERING, "Stopped dwell");
                } else {
                    // Timed-out wait, meaning the article stayed in focus for the full dwell time.
                    Article articleToRegister = null;
                    synchronized (MeteringDwellManager.this) {
                        // Re-reads the focus under the lock because it may have moved, or its
                        // element may have been unregistered, during the wait; the article is
                        // registered only if the focused element is still dwellable.
                        final ContentElement<?> content = _focusElement != null ? _focusElement.getContentElement() : null;
                        if (_dwellableElements.contains(_focusElement) && content instanceof Article) {
                            articleToRegister = (Article)content;
                        }
                    }
                    if(articleToRegister != null && articleToRegister.canPreview()) {
                        DpsLog.d(DpsLogCategory.METERING, "Dwell completed for article %s", articleToRegister.getId());
                        _entitlementService.registerArticleViewed(articleToRegister);
                        // Reports the whole configured dwell time, for example 15 seconds on a
                        // phone with no setting.
                        _articleEvents.trackPreview(articleToRegister, _dwellTime);
                    }
                }
            }
        }
    };

    /***********************************************
     ******************* SIGNALS  ******************
     ***********************************************/

    /**
     * Handle changes to the CollectionScrollPosition.
     */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler =
                                                        new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {

        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> argument) {

            // Only the scrollPosition property is handled; other property changes are ignored.
            if ("scrollPosition".equals(argument.getPropertyName())) {

                CollectionScrollPosition oldValue = (CollectionScrollPosition)argument.getOldValue();
                _scrollPosition = (CollectionScrollPosition)argument.getNewValue();

                // Skips refocusing when neither the focus index nor the viewable elements changed,
                // so a scroll that keeps the same focus does not restart the timer.
                if (oldValue.getFocusIndex() != _scrollPosition.getFocusIndex() ||
                    oldValue.getViewableElements() != _scrollPosition.getViewableElements()) {
                    updateFocusIndex(_scrollPosition.getFocusIndex());
                }
            }
        }
    };

    /**
     * Handle changes to the article page.
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _articlePageChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {

        // restartDwell attaches this handler only to the focused element, and only when its
        // article does not smooth scroll.
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> argument) {

            for (PropertyChange<CollectionElement> change : argument) {

                if ("scrollPosition".equals(change.getPropertyName())) {

                    ScrollPosition oldValue = (ScrollPosition)change.getOldValue();
                    ScrollPosition newValue = (ScrollPosition)change.getNewValue();

                    // Restarts the dwell on paging inside the article, or when the element newly
                    // gains an article scroll position; for example, focus index 2 to 3 restarts
                    // the dwell, while 2 to 2 does not.
                    if (newValue instanceof ArticleScrollPosition) {
                        if (!(oldValue instanceof ArticleScrollPosition) || ((ArticleScrollPosition)oldValue).getFocusIndex() != ((ArticleScrollPosition)newValue).getFocusIndex()) {
                            restartDwell();
                        }
                    }
                }
            }
        }
    };

    private final Signal.Handler<Void> _fragmentStoppedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void argument) {

            Activity activity = _context.getActivity();

            // Ignore resume / stop events due to activity config changes,
            // such as screen rotation.
            if (!activity.isChangingConfigurations()) {

                // Marks the fragment stopped first so no other signal can start a dwell, then
                // cancels the current dwell, whose runnable reports only the elapsed time.
                _isFragmentStopped = true;
                stopDwell();

                // If activity is finishing, remove listeners here.
                if (activity.isFinishing()) {
                    // When the activity is finishing, detaches every handler this object
                    // registered, including the one on the focused element, so these signals stop
                    // calling into it.
                    _context.getFragment().getStoppedSignal().remove(_fragmentStoppedHandler);
                    _context.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
                    _scrollPositionManager.getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);

                    if(_focusElement != null) {
                        _focusElement.getChangedSignal().remove(_articlePageChangedHandler);
                    }
                }
            }
        }
    };

    private final Signal.Handler<Void> _fragmentStartedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void argument) {

            // Ignore resume / stop events due to activity config changes,
            // such as screen rotation.
            if (!_context.getActivity().isChangingConfigurations()) {
                // Clears the stopped flag before restarting, because restartDwell refuses to start
                // while the flag is set.
                _isFragmentStopped = false;
                restartDwell();
            }
        }
    };

    /***********************************************
     *************** CONSTRUCTOR *******************
     ***********************************************/

    public MeteringDwellManager(CollectionContext context, CollectionScrollPositionManager scrollPositionManager) {

        // Injection has to come first, because _settingsService is used on the next lines.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        boolean isTablet = MainApplication.isTablet();
        // Uses separate keys for tablets and phones; without a setting, the dwell is 25 seconds on
        // a tablet and 15 on a phone.
        Integer settingDwellTime = _settingsService.getInteger(isTablet ? "MeteringDwell/Tablet" : "MeteringDwell/Phone");
        _dwellTime = (settingDwellTime == null) ? (isTablet ? 25 : 15) : settingDwellTime;
        _scrollPositionManager = scrollPositionManager;
        _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
        // Initial scroll position, which updateFocusIndex needs before any change signal arrives.
        _scrollPosition = _scrollPositionManager.getScrollPosition();
        _context = context;

        // Starts in the stopped state only when the activity is a DpsActivity that reports itself
        // stopped.
        _isFragmentStopped = _context.getActivity() instanceof DpsActivity && _context.getActivity().isActivityStopped();

        _context.getFragment().getStoppedSignal().add(_fragmentStoppedHandler);
        _context.getFragment().getStartedSignal().add(_fragmentStartedHandler);
    }

    /***********************************************
     **************** PUBLIC API *******************
     ***********************************************/

    /**
     * Stops and restarts the dwell timer.
     * Should be called internally in this class.
     */
    private synchronized void restartDwell() {

        // Stop any existing dwell and start the timer on the new element.
        stopDwell();

        // Starts a dwell only when the fragment is running, the focused element is dwellable and
        // no earlier request is still waiting for the runnable; getAndSet both tests and claims
        // the request. With a null focus, contains fails and nothing starts.
        if (!_isFragmentStopped && _dwellableElements.contains(_focusElement) && !_dwellRequested.getAndSet(true)) {
            // The latch is created before the runnable is queued, so the runnable finds it when it
            // claims the request.
            _dwellLatch = new CountDownLatch(1);
            _executor.execute(_dwellRunnable);

            final ContentElement<?> content = _focusElement.getContentElement();

            // If this article smooth scrolls, we do not currently
            // register paging for Metering.
            if (content instanceof Article && !((Article)content).isSmoothscrolling()) {
                _focusElement.getChangedSignal().add(_articlePageChangedHandler);
            }

            // The toast is posted to the UI thread through ThreadUtils; its text inserts the
            // application label into a string resource.
            if (_entitlementService.shouldShowMeteringToast()) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChromeToast.show(
                                MainApplication.getAppContext(),
                                String.format(MainApplication.getAppContext().getResources()
                                        .getString(R.string.paywall_metering_toast), _deviceUtils.getApplicationLabel()),
                                Toast.LENGTH_LONG,
                                _chromeCustomization);

                    }
                });
            }
        }
    }

    /**
     * Stops the dwell timer.
     * Should be called internally in this class.
     */
    private synchronized void stopDwell() {

        // Counting down wakes the waiting runnable with a zero count, which it treats as a
        // cancelled dwell; clearing the field makes repeated calls do nothing.
        if (_dwellLatch != null) {
            DpsLog.v(DpsLogCategory.METERING, "Stopping dwell");
            _dwellLatch.countDown();
            _dwellLatch = null;
        }
    }

    /**
     * Stops the timer on the current focusElement, and sets a new focus index.
     *
     * @param index The new focus index.
     */
    private synchronized void updateFocusIndex(int index) {

        // Detaches the page handler from the old focus before replacing it, so paging in that
        // article no longer restarts the timer.
        if (_focusElement != null) {
            _focusElement.getChangedSignal().remove(_articlePageChangedHandler);
            _focusElement = null;
        }

        // When the index has no element this is null, the focus stays null and no dwell starts.
        CollectionElement focusElement = _scrollPosition.getElementAtViewableIndex(index);

        if (focusElement != null) {
            _focusElement = focusElement;
            restartDwell();
        }
    }

    /**
     * Notify this handler that the view holder with the given element is being displayed, and might receive focus.
     *
     * @param element
     *            the element being displayed.
     */
    public synchronized void registerDisplayedElement(CollectionElement element) {

        if (element == null) { throw new IllegalArgumentException("Cannot register null element."); }

        // If we don't have an initial focus element, get it before continuing.
        if (_focusElement == null) {
            // Picks the initial focus lazily on the first registration, since no scroll change may
            // have arrived yet.
            updateFocusIndex(_scrollPosition.getFocusIndex());
        }

        ContentElement<?> content = element.getContentElement();

        if (content instanceof Article) {
            Article article = (Article)content;

            // Only previewable, unentitled articles in unentitled collections are metered. Set.add
            // returns false for an element already registered, which skips the log and the
            // restart.
            if (!element.getCollection().isEntitled() &&
                !article.isEntitled() &&
                article.canPreview() &&
                _dwellableElements.add(element)) {
                DpsLog.v(DpsLogCategory.METERING, "Registered dwellable content element %s", article.getId());
                // Identity check: if the element was already focused before it became dwellable,
                // its dwell starts here.
                if (_focusElement == element) {
                    restartDwell();
                }
            }
        }
    }

    /**
     * Unregister a collection element from the metering dwell.
     *
     * @param element
     *            The element being unregistered for dwelling.
     */
    public synchronized void unregisterDisplayedElement(CollectionElement element) {

        if (element == null) { throw new IllegalArgumentException("Cannot unregister null element."); }

        // Only elements that were dwellable are handled; stopping the dwell of the focused element
        // cancels it, so that element is not registered as viewed.
        if (_dwellableElements.remove(element)) {
            DpsLog.v(DpsLogCategory.METERING, "Unregistered dwellable content element %s", element.getContentElement().getId());
            if (_focusElement == element) {
                stopDwell();
            }
        }
    }
}

/*
 * Decides, from touch events reported by page script, whether a drag belongs to the web view or to
 * the central gesture detector, and records the choice on the DpsSystemWebView as a GestureTarget.
 * onJSEvent does nothing unless viewer navigation is enabled on that web view. A touchmove that
 * script consumed, or that canScroll accepts, assigns the gesture to the web view. An unconsumed
 * move while the target is still UNKNOWN posts main-thread work that replays the stored down event
 * and a synthetic move to the detector, then cancels the web view's gesture. End, cancel and leave
 * events post work that either replays the stored down and up events to the detector or sends the
 * up as a cancel.
 */
package com.briviza.services.portfolio.webview;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.collectionview.gesture.DpsGestureDetector;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;

import javax.inject.Inject;

/**
 * Translates touch events reported by JS into gesture targets, forwarding them to the central gesture detector when
 * the WebView does not consume them.
 */
public class JavascriptEventToViewerGesture implements JavascriptEventHandler
{
    /**
     * Holds the gesture target and the stored touch events; every callback reads and writes the
     * target through it.
     */
    private final DpsSystemWebView _webView;
    
    /**
     * Set by injection in the constructor; receives all replayed, synthetic and cancel events.
     */
    @Inject
    DpsGestureDetector _centralGestureDetector;
    
    public JavascriptEventToViewerGesture(final DpsSystemWebView webView)
    {
        // Must run before any event arrives, since the posted runnables use
        // _centralGestureDetector.
        MainApplication.getApplication().getApplicationGraph().inject(this); // Dependency Injection 

        _webView = webView;
    }

    @Override
    public void onJSEvent(final String eventType, int scrollX, int scrollY, int deltaX, int deltaY, final boolean consumed)
    {
        // With viewer navigation disabled, every event is ignored and the gesture target is left
        // unchanged.
        if (_webView.isViewerNavigationEnabled())
        {
            // touchstart is only logged; the gesture target is not changed.
            if ("touchstart".equals(eventType))
            {
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");
            }

            // The touchend/touchcancel/touchleave branch below is the else of this check, not of
            // the touchstart one.
            if ("touchmove".equals(eventType))
            {
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", consumed);

                // Example: an unconsumed move with deltaX 0 and deltaY 10 in an ARTICLE view
                // passes canScroll, so the web view takes the gesture.
                if (consumed || canScroll(scrollX, scrollY, deltaX, deltaY))
                {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
                    _webView.setGestureTarget(GestureTarget.WEBVIEW);
                }

                // Evaluated after the WEBVIEW assignment above; only unconsumed moves made while
                // no target is chosen are offered to Central.
                if (!consumed && _webView.getGestureTarget() == GestureTarget.UNKNOWN)
                {
                    // Post this to the main thread; the Runnable verifies that the _centralGestureDetector is still
                    // interested before delegating the drag to Central.
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Retrieved before the isDpsHandlingPointer check, so the stored down
                            // is taken from the web view whichever branch runs.
                            final MotionEvent lastDown = _webView.retrieveLatestDownEventForConsumption();

                            // Central may have stopped tracking the pointer by the time this
                            // posted runnable runs; in that case nothing is sent to it.
                            if (_centralGestureDetector.isDpsHandlingPointer())
                            {
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");

                                // Set before dispatch, so later touchmove events skip this branch
                                // because the target is no longer UNKNOWN.
                                _webView.setGestureTarget(GestureTarget.CENTRAL);

                                // Null when no down event is stored; then only the synthetic move
                                // is sent.
                                if (lastDown != null)
                                {
                                    // Reset the local x/y to the raw coordinates.
                                    lastDown.setLocation(lastDown.getRawX(), lastDown.getRawY());

                                    DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                             "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                             lastDown.hashCode(), lastDown.getAction(), lastDown.getX(), lastDown.getY(),
                                             lastDown.getRawX(), lastDown.getRawY());

                                    // The down goes first so the detector receives a down followed
                                    // by a move.
                                    _centralGestureDetector.onTouchEvent(lastDown);

                                    lastDown.recycle();
                                }

                                // Simulate sending a move event to central after device is no longer UNKNOWN.
                                final MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
                                                                            _webView.getLatestX(),
                                                                            _webView.getLatestY(), 0);

                                DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                         "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                         move.hashCode(), move.getAction(), move.getX(), move.getY(), move.getRawX(),
                                         move.getRawY());

                                // The move is built with zero down and event times and metaState
                                // 0, at the web view's latest x/y.
                                _centralGestureDetector.onTouchEvent(move);

                                // Also cancel the pending gesture in WebView so next events come to Central.
                                MotionEvent cancelEvent = MotionEvent.obtain(move);
                                // A copy of the move, so the cancel carries the same coordinates
                                // and times.
                                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                                // Passes the cancel into the web view's own touch handling rather
                                // than to Central.
                                _webView.consumeTouchEvent(cancelEvent);
                                cancelEvent.recycle();
                                // Both obtained events are recycled only after every dispatch that
                                // uses them.
                                move.recycle();
                            }
                            else
                            {
                                // Nothing is sent and the target stays UNKNOWN, so the drag
                                // remains with the web view.
                                DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                         "WAS going to send move to central, but am too late.");
                            }
                        }
                    });
                }
            }
            else if ("touchend".equals(eventType) || "touchcancel".equals(eventType) || "touchleave".equals(eventType))
            {
                // All three end types share this path.
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", consumed);
                // Post this to the main thread so the gesture target is checked there.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Replays to Central when the end was unconsumed and the target is UNKNOWN
                        // or CENTRAL; a consumed end or a WEBVIEW target takes the cancel path
                        // below.
                        if (!consumed && _webView.getGestureTarget() != GestureTarget.WEBVIEW)
                        {
                            // Replay the latest down and up events to Central.
                            new Handler(Looper.getMainLooper()).post(new Runnable()
                            {
                                // This second post runs on a later main-looper turn than the
                                // target check above.
                                @Override
                                public void run()
                                {
                                    // The down is replayed before the up, so Central receives a
                                    // complete press.
                                    final MotionEvent lastDown = _webView.retrieveLatestDownEventForConsumption();
                                    if (lastDown != null)
                                    {
                                        // Raw coordinates replace the local ones, matching the
                                        // move path above.
                                        lastDown.setLocation(lastDown.getRawX(), lastDown.getRawY());

                                        _centralGestureDetector.onTouchEvent(lastDown);

                                        lastDown.recycle();
                                    }

                                    // Null when no up is stored; then only the down is replayed.
                                    final MotionEvent lastUp = _webView.retrieveLatestUpEventForConsumption();
                                    if (lastUp != null)
                                    {
                                        lastUp.setLocation(lastUp.getRawX(), lastUp.getRawY());

                                        _centralGestureDetector.onTouchEvent(lastUp);

                                        lastUp.recycle();
                                    }
                                }
                            });
                        }
                        else
                        {
                            // Central receives only the up, rewritten as ACTION_CANCEL instead of
                            // being replayed as a release.
                            final MotionEvent lastUp = _webView.retrieveLatestUpEventForConsumption();
                            if (lastUp != null)
                            {
                                // Send the up to Central as a cancel
                                lastUp.setAction(MotionEvent.ACTION_CANCEL);

                                DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                         "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                         lastUp.hashCode(), lastUp.getAction(), lastUp.getX(), lastUp.getY(),
                                         lastUp.getRawX(), lastUp.getRawY());

                                _centralGestureDetector.onTouchEvent(lastUp);

                                lastUp.recycle();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Integer division truncates the slope: deltaX 4 with deltaY 3 gives 0 (horizontal), deltaX 4
     * with deltaY 5 gives 1 (vertical), and deltaX 0 leaves Integer.MAX_VALUE, which also counts
     * as vertical.
     */
    @Override
    public boolean canScroll(int scrollX, int scrollY, int deltaX, int deltaY)
    {
        final boolean canscroll;

        // Mostly horizontal drags scroll the WebView if it is offset in X, mostly vertical ones if it is offset in Y;
        // articles otherwise scroll on any mostly vertical drag.
        int slope = Integer.MAX_VALUE;

        // Guards the division, so a purely vertical drag keeps the MAX_VALUE slope.
        if (deltaX != 0)
        {
            slope = Math.abs(deltaY / deltaX);
        }

        // Requires positive offsets and deltas, e.g. slope 0, offset in X, scrollX 20, deltaX 4
        // gives true, while deltaX -4 falls through to the type check.
        if ((slope < 1 && _webView.isOffsetX() && scrollX > 0 && deltaX > 0)
            || (slope >= 1 && _webView.isOffsetY() && scrollY > 0 && deltaY > 0))
        {
            canscroll = true;
        }
        else if (_webView.getWebViewType() == IDpsWebViewSetting.WebViewType.ARTICLE)
        {
            // Uses the real magnitudes, not the truncated slope; a tie such as deltaX 3, deltaY -3
            // gives false because the test is strictly greater.
            canscroll = Math.abs(deltaY) > Math.abs(deltaX) ? true : false;
        }
        else
        {
            // Any type other than ARTICLE can scroll only through the offset rule above.
            canscroll = false;
        }

        return canscroll;
    }
}

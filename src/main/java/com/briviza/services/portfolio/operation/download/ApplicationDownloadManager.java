/*
 * Keeps a stack of entity download managers in which only the top one may download: pushing blocks
 * the previous top and moves the pending-download handler to the new one, and popping the top
 * resumes the one below. While the watched manager has pending downloads, low-priority operations
 * are blocked and pin downloads paused. Separately, any registered pending Glide view also blocks
 * low-priority operations. Stack changes must happen on the main thread, while the handler state
 * and the view set are guarded by locks.
 */
package com.briviza.services.portfolio.operation.download;

import android.view.View;

import com.briviza.services.portfolio.collectionview.pinning.PinManager;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.operation.OperationManager;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.concurrent.CalledFromWrongThreadException;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A singleton that blocks low priority operations and pauses pin downloads while the active fragment download manager
 * or pending Glide views have downloads outstanding.
 */
@Singleton
public class ApplicationDownloadManager {

    // Stack of fragment level download managers; only the top one is active
    private final Stack<AbstractEntityDownloadManager> _fragmentDownloadManagers = new Stack<>();

    private final ThreadUtils _threadUtils;
    private final PinManager _pinManager;
    private final OperationManager _operationManager;

    /**
     * Last value seen by the handler, so blocking and unblocking happen only on a change and each
     * register call is paired with one unregister.
     */
    private boolean _cachingWindowHasPendingDownloads = false;

    /**
     * Views with pending image loads; while the set is non-empty this manager stays registered as
     * a blocker.
     */
    private final Set<View> _pendingGlideViews = new HashSet<>();

    @Inject
    public ApplicationDownloadManager(ThreadUtils threadUtils, PinManager pinManager, OperationManager operationManager) {
        _threadUtils = threadUtils;
        _pinManager = pinManager;
        _operationManager = operationManager;
    }

    public void addFragmentDownloadManager(AbstractEntityDownloadManager fragmentDownloadManager) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must add fragment download managers on the main thread. Not thread safe.");
        }

        if (!_fragmentDownloadManagers.empty()) {
            // Pause the current entity
            AbstractEntityDownloadManager currentTopDownloadManager = _fragmentDownloadManagers.peek();

            DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Pausing fragment level download manager for entity %s", currentTopDownloadManager.getEntity().getId());

            // Uses this manager as the blocker key, so the matching removeDownloadBlocker(this) on
            // pop resumes the same entity; true is passed for isAllowedToContributeToProgress.
            currentTopDownloadManager.addDownloadBlocker(this, true);

            // Detaches the handler so that only the top manager's signal drives the caching window
            // state.
            currentTopDownloadManager.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler);
        }

        DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Adding fragment level download manager for entity %s", fragmentDownloadManager.getEntity().getId());
        _fragmentDownloadManagers.push(fragmentDownloadManager);

        fragmentDownloadManager.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler);

        // The signal fires only on changes, so the new top's current state is pushed into the
        // handler by hand; without this, a manager that already had pending downloads would block
        // nothing until its flag flipped.
        boolean hasPendingDownloads = fragmentDownloadManager.hasPendingDownloads();
        _cachingWindowHasDownloadsHandler.onDispatch(hasPendingDownloads);
    }

    public void removeFragmentDownloadManager(AbstractEntityDownloadManager fragmentDownloadManager) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must remove fragment download managers on the main thread. Not thread safe.");
        }

        if (_fragmentDownloadManagers.empty()) {
            DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), "Attempted to remove a download manager when there are none to remove.");
        } else if (_fragmentDownloadManagers.peek() == fragmentDownloadManager) {
            // Pop off the current top
            _fragmentDownloadManagers.pop();

            fragmentDownloadManager.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler);
            DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Removing fragment level download manager for entity %s", fragmentDownloadManager.getEntity().getId());

            if (!_fragmentDownloadManagers.empty()) {
                // Resume the next one up
                AbstractEntityDownloadManager nextDownloadManager = _fragmentDownloadManagers.peek();

                // Re-attaches the handler and syncs its state before the blocker is removed, so
                // the caching window already reflects this manager's pending downloads when they
                // are unblocked.
                nextDownloadManager.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler);

                boolean hasPendingDownloads = nextDownloadManager.hasPendingDownloads();
                _cachingWindowHasDownloadsHandler.onDispatch(hasPendingDownloads);

                DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Resuming fragment level download manager for entity %s", nextDownloadManager.getEntity().getId());

                nextDownloadManager.removeDownloadBlocker(this);
            } else {
                // No fragment level manager remains, so the caching window has nothing pending.
                _cachingWindowHasDownloadsHandler.onDispatch(false);
            }
        } else {
            // A manager below the top is removed without touching the handler or any blocker,
            // because only the top one has the handler attached.
            if (_fragmentDownloadManagers.remove(fragmentDownloadManager)) {
                DpsLog.w(DpsLogCategory.ENTITY_DOWNLOAD, "Removed a download manager that was not at the top of the download manager stack.");
            } else {
                DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), "Attempted to remove a download manager that was not in the download manager stack.");
            }
        }
    }

    /**
     * Listens to the pending downloads signal of the top fragment download manager
     */
    private final Signal.Handler<Boolean> _cachingWindowHasDownloadsHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(Boolean hasPendingDownloads) {
            // Here this is the anonymous handler, not the manager, so the lock serialises
            // concurrent dispatches and direct calls on that object.
            synchronized (this) {
                if (_cachingWindowHasPendingDownloads != hasPendingDownloads) {
                    _cachingWindowHasPendingDownloads = hasPendingDownloads;

                    DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Caching window has pending article downloads: %b", _cachingWindowHasPendingDownloads);

                    if (_cachingWindowHasPendingDownloads) {
                        // The handler is the blocker key here and the manager itself is the key
                        // for Glide views, so the two sources are released independently; for
                        // example, with downloads pending and one Glide view registered there are
                        // two blockers, and finishing the downloads removes only the handler's.
                        _operationManager.registerBlockerOnLowPriorityOperations(_cachingWindowHasDownloadsHandler);
                        _pinManager.pauseDownloads();
                    } else {
                        _operationManager.unregisterBlockerOnLowPriorityOperations(_cachingWindowHasDownloadsHandler);
                        _pinManager.resumeDownloads();
                    }
                }
            }
        }
    };


    public void registerPendingGlideView(View view) {
        synchronized (_pendingGlideViews) {
            // add returns false for a view already present, so a duplicate registration neither
            // grows the set nor registers a second blocker; only the step from 0 to 1 views
            // registers.
            if (_pendingGlideViews.add(view) && _pendingGlideViews.size() == 1) {
                // Signal the change from 0 pending views to 1
                _operationManager.registerBlockerOnLowPriorityOperations(this);
            }
        }
    }

    public void unregisterPendingGlideView(View view) {
        synchronized (_pendingGlideViews) {
            // Removing an unknown view returns false and does nothing; the blocker is released
            // only when the last view leaves.
            if (_pendingGlideViews.remove(view) && _pendingGlideViews.isEmpty()) {
                // Signal the change from greater than 0 pending views to 0
                _operationManager.unregisterBlockerOnLowPriorityOperations(this);
            }
        }
    }
}

/*
 * Tracks whether one entity has pending downloads and publishes each change of that flag through a
 * Boolean signal; subclasses supply the entity and the blocker handling that pauses or resumes its
 * downloads.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.model.Entity;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;

/**
 * An abstract class handle download blockers and indicating when entities have pending downloads
 */
public abstract class AbstractEntityDownloadManager {

    private final SignalFactory.SignalImpl<Boolean> _hasDownloadsSignal;
    private boolean _hasPendingDownloads = false;

    abstract Entity getEntity();

    abstract void addDownloadBlocker(Object blocker, boolean isAllowedToContributeToProgress);

    abstract void removeDownloadBlocker(Object blocker);

    protected AbstractEntityDownloadManager(SignalFactory signalFactory) {
        _hasDownloadsSignal = signalFactory.createSignal();
    }

    public Signal<Boolean> getHasDownloadsSignal() {
        return _hasDownloadsSignal;
    }

    /**
     * Dispatches only on a real change, so repeated calls with the same value notify nobody; the
     * instance lock is held during the dispatch.
     */
    protected synchronized void setHasPendingDownloads(boolean hasPendingDownloads) {
        if (_hasPendingDownloads != hasPendingDownloads) {
            _hasPendingDownloads = hasPendingDownloads;
            _hasDownloadsSignal.dispatch(_hasPendingDownloads);
        }
    }

    synchronized boolean hasPendingDownloads() {
        return _hasPendingDownloads;
    }
}

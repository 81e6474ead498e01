package com.briviza.services.portfolio.collectionview.model;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/** Base class for content view models
 *
 * @param <T> the overlay model type
 */
public abstract class AbstractContentViewModel<T>
{
    /** Initialize an instance of the class
     *
     * @param overlay the overlay model, must not be null
     * @param dynamicContent the dynamic content tied to the model
     */
    public AbstractContentViewModel(T overlay, DynamicContent dynamicContent)
    {
        // Fails fast because model is final and public, and nothing else checks it.
        if (overlay == null)
        {
            throw new IllegalArgumentException("Overlay must not be null");
        }

        this.model = overlay;
        this.dynamicContent = dynamicContent;

        (MainApplication.getApplication()).getApplicationGraph().inject(this);
    }

    /**
     * Passed to setters to choose whether a change signal is dispatched.
     */
    public enum DispatchChange {
        YES,
        NO
    }

    /** The representation (article model) of the overlay.
     */
    public final T model;

    /** The representation of the overlay (dynamic content)
     */
    public final DynamicContent dynamicContent;

    /**
     * Filled by the inject call in the constructor, so subclass constructors can use it right
     * after super().
     */
    @Inject
    SignalFactory _signalFactory;

    /**
     * Shared with subclasses to guard their mutable state. Reads may run together, while writes
     * are exclusive.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _writeLock = _lock.writeLock();
    protected final Lock _readLock = _lock.readLock();
}

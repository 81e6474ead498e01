/*
 * Builds, on demand, the combined update-and-download operation for one dynamic banner in a
 * collection. It keeps a single removed-signal handler attached to whichever operation it built
 * last. Each call to create detaches the handler from the previous operation before building and
 * subscribing the new one, so at most one operation built here notifies the handler at a time.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.DynamicBanner;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationCreator;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.signal.Signal;

public class DynamicBannerDownloadOperationCreator implements OperationCreator
{
    /**
     * Most recent operation returned by create; null until create first runs, which makes
     * unregisterRemovedHandler do nothing before then.
     */
    private Operation                            _operation = null;

    private final Collection                     _collection;
    private final CollectionElement              _collectionElement;
    private final DynamicBanner                  _banner;
    private final String                         _bannerName;
    private final Signal.Handler<Operation>      _removedHandler;
    private final OperationFactory               _operationFactory;

    public DynamicBannerDownloadOperationCreator(final Collection collection,
                                                 final CollectionElement collectionElement,
                                                 final DynamicBanner banner,
                                                 final Signal.Handler<Operation> removedHandler,
                                                 final OperationFactory operationFactory)
    {
        _collection = collection;
        _collectionElement = collectionElement;
        _banner = banner;
        // The name is read once here, so getStringForLogging never touches the banner again; a
        // null banner throws at construction.
        _bannerName = banner.getName();
        _removedHandler = removedHandler;
        _operationFactory = operationFactory;
    }

    /**
     * Only the last operation built is touched; earlier ones already lost the handler when create
     * replaced them.
     */
    public void unregisterRemovedHandler()
    {
        if (_operation != null)
        {
            _operation.getRemovedSignal().remove(_removedHandler);
        }
    }

    public Signal.Handler<Operation> getRemovedHandler()
    {
        return _removedHandler;
    }

    @Override
    public Operation create()
    {
        // Detaching must come before _operation is overwritten, otherwise the old operation would
        // keep calling the handler after this creator has lost its reference to it.
        unregisterRemovedHandler();
        _operation = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(_collection, _collectionElement, _banner, false);
        // The handler is added only after the new operation is stored, so a later unregister or
        // create can find and remove it.
        _operation.getRemovedSignal().add(_removedHandler);
        return _operation;
    }

    @Override
    public String getStringForLogging()
    {
        return _bannerName;
    }

}

/*
 * Builds a card's prefetch work only when create is called. It asks the OperationFactory for a
 * prefetch card operation list only when the card's element is an Article or a Collection. For any
 * other element type, create returns null, so callers must accept a null operation. The card name
 * is read once at construction and reused both in log messages and by getStringForLogging.
 */
package com.briviza.services.portfolio.operation.prefetch;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Card;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationCreator;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationList;

public class PrefetchOperationCreator implements OperationCreator {

    private final Card _card;
    private final OperationFactory _operationFactory;
    private final String _cardName;

    public PrefetchOperationCreator(final OperationFactory operationFactory, final Card card) {

        _operationFactory = operationFactory;
        _card = card;
        // Read eagerly, so the card must already have a content element when the creator is
        // constructed.
        _cardName = _card.getContentElement().getName();

    }

    @Override
    public Operation create() {

        OperationList operationList = null;

        ContentElement<?> element = _card.getContentElement();

        // Any other content element type is only logged and leaves operationList null.
        if (element instanceof Article || element instanceof Collection) {

            DpsLog.v(DpsLogCategory.PREFETCH, "Building operation to prefetch card \"%s\"", _cardName);

            operationList = _operationFactory.createPrefetchCardOperationsList(_card);

        } else {

            DpsLog.v(DpsLogCategory.PREFETCH, "Not prefetching content for %s card \"%s\"", element.getClass().getSimpleName(), _cardName);

        }

        return operationList;

    }

    @Override
    public String getStringForLogging() {

        return _cardName;

    }

}

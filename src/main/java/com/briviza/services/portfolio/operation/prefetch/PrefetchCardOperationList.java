/*
 * Prefetches what a card needs for display as a three-stage operation list. Stage 1 refreshes the
 * card's element when it is a shell Collection. Stage 2 refreshes offers for shell Collections or
 * for Collections that open to content. Stage 3 picks the first visible child; it updates and
 * downloads the child when it is an Article needing it, or refreshes it when it is a non-Article
 * shell. The stages share mutable fields: stage 1's check records the element name and shell flag
 * that stage 2 and the log lines use, and stage 3's check picks the child that its submitOperation
 * acts on. On completion, the list requests a shared resource update check for the relevant
 * collection.
 */
package com.briviza.services.portfolio.operation.prefetch;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Card;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.DynamicContentSharedResource;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationList;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.operation.OperationState;
import com.briviza.services.portfolio.operation.OperationTaskType;
import com.briviza.services.portfolio.operation.exceptions.OperationException;
import com.briviza.services.portfolio.operation.update.CollectionSharedResourceUpdateCheckOperationCreator;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;

import java.io.FileNotFoundException;

public class PrefetchCardOperationList extends OperationList {

    private final Card _card;
    private final OperationFactory _operationFactory;

    /**
     * Written by stage 1's needsToPerformOperation and read by stage 2's. It stays false if stage
     * 1's check never ran or the element was not a Collection.
     */
    private boolean _isShellCollection = false;

    /**
     * Chosen in stage 3's needsToPerformOperation and read by its submitOperation, so that check
     * must run before the submit.
     */
    private CollectionElement _visibleChildCollectionElement = null;
    /**
     * Element name recorded by stage 1's check for log messages; it is null until that check runs.
     */
    private String _cardElementName = null;
    private final int _hashCode;

    /**
     * Create a new prefetch operation container for the specified Card
     * @param card
     * @param operationFactory
     */
    public PrefetchCardOperationList(final Card card, final OperationFactory operationFactory) {

        _card = card;
        _operationFactory = operationFactory;
        // The hash is taken once and prefixed to every log line, which lets lines from different
        // cards' lists be told apart.
        _hashCode = hashCode();

    }

    @Override
    protected OperationListItem[] getItems() {

        // refresh the collection if it is a shell
        OperationListItem refreshShellCollection = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {

                boolean result = false;

                ContentElement element = _card.getContentElement();

                // Recorded before the type test, so the later stages log with the name whatever
                // type the element is.
                _cardElementName = element.getName();

                if (element instanceof Collection) {

                    _isShellCollection = element.isShell();

                    if (!_isShellCollection) {

                        DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 1: Element is not a shell. Not refreshing.", _hashCode, _cardElementName);

                    }

                    // Only a shell Collection is refreshed. For any other element type, result
                    // stays false and _isShellCollection keeps its previous value.
                    result = _isShellCollection;

                } else {

                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 1: Element is not a Collection. Element is a %s. Not refreshing.", _hashCode, _cardElementName, element.getClass().getSimpleName());

                }

                return result;

            }

            @Override
            public Operation<OperationProgress> submitOperation() throws DoubleStartException, FileNotFoundException {

                DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 1: Refreshing shell Collection \"%s\"", _hashCode, _cardElementName, _cardElementName);

                return _card.getContentElement().refresh();

            }

        };

        // refresh the offers of shell Collections or Collections that open to content
        OperationListItem refreshCollectionOffers = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {

                boolean result = true;

                // A shell Collection always gets an offer refresh. Otherwise, a non-shell
                // Collection opening to CONTENT_VIEW yields true, while an Article card or a
                // Collection opening elsewhere yields false.
                if (!_isShellCollection) {

                    ContentElement element = _card.getContentElement();

                    result = element instanceof Collection && ((Collection) element).getOpenTo() == Collection.OpenTo.CONTENT_VIEW ;

                    if (!result) {

                        DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 2: Not refreshing offers. We only refresh offers on shell Collections or Collections that open to content.", _hashCode, _cardElementName);

                    }

                }

                return result;

            }

            @Override
            public Operation<OperationProgress> submitOperation() throws DoubleStartException, FileNotFoundException {

                ContentElement<?> element = _card.getContentElement();

                DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 2: Refreshing shell Collection offers \"%s\"", _hashCode, _cardElementName, element.getName());

                return element.refreshOffers();

            }

        };

        // if there are dynamic contents, download them
        OperationListItem prefetchVisibleChildElement = new OperationListItem() {

        	@Override
        	public boolean needsToPerformOperation() {

        	    boolean result = true;

            	ContentElement cardContentElement = _card.getContentElement();

                if (cardContentElement instanceof Collection) {

                    Collection collection = (Collection) cardContentElement;

                    // A Collection that opens to content shows its own first viewable element from
                    // the leading chunk, which is null when there is no chunk or the chunk is
                    // empty. Any other card uses the card's own collection element.
                    if (collection.getOpenTo() == Collection.OpenTo.CONTENT_VIEW){

                        ISignalingPagedChunk chunk = collection.getLeadingChunk();

                        _visibleChildCollectionElement = (chunk != null && !chunk.isEmpty()) ? chunk.getViewableElement(0) : null;

                    } else {

                        _visibleChildCollectionElement = _card.getCollectionElement();

                    }

                } else {

                    _visibleChildCollectionElement = _card.getCollectionElement();

                }

                if (_visibleChildCollectionElement != null){

                    ContentElement visibleChildContentElement = _visibleChildCollectionElement.getContentElement();

                    if (visibleChildContentElement instanceof Article){

                        result = false;

                        Article article = (Article) visibleChildContentElement;

                        // Any one of these three conditions means the article needs updating and
                        // downloading, so its shared resources are not examined.
                        if (article.isShell() || !article.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML) || article.getManifest() == null) {

                            // article not updated, or manifest not downloaded/retrieved. aka needs update and download
                            result = true;

                        } else {

                            for (DynamicContentSharedResource dynamicContentSharedResource : article.getSharedResources()) {

                                // Each shared resource is checked in its latest version. The first
                                // one missing its parsed manifest or its downloaded JSON is
                                // enough, so the loop stops there.
                                SharedResource sharedResource = dynamicContentSharedResource.getSharedResource().getLatest();

                                // shared resource needs manifest parse. i.e. needs update and download
                                if ( sharedResource.getManifestJson() == null || !sharedResource.isDownloaded(SharedResource.DownloadPart.JSON) ) {

                                    result = true;

                                    break;

                                }

                            }

                            if (!result) {

                                DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Article is updated and the manifest(s) are downloaded and parsed. Doing nothing. \"%s\"", _hashCode, _cardElementName, article.getName());

                            }

                        }

                    } else if (!visibleChildContentElement.isShell()) {

                        // A non-Article child that is a shell skips this branch and keeps result
                        // true, so submitOperation refreshes it. Any other non-Article child needs
                        // nothing.
                        DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Not downloading anything for initial visible %s \"%s\". We only process Articles or shell Collections in this stage.", _hashCode, _cardElementName, visibleChildContentElement.getClass().getSimpleName(), visibleChildContentElement.getName());

                        result = false;

                    }

                } else {

                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: We do not have a visible collection element. Doing nothing.", _hashCode, _cardElementName);

                    result = false;

                }

                return result;

            }

            @Override
            public Operation<OperationProgress> submitOperation() throws DoubleStartException, FileNotFoundException {

                Operation<OperationProgress> op;

                // Uses the child chosen by this item's check. The Article test here matches that
                // check, so any child that reaches the else branch is a shell to refresh.
                ContentElement visibleChildContentElement = _visibleChildCollectionElement.getContentElement();

                if (visibleChildContentElement instanceof Article){

                    Article article = (Article) _visibleChildCollectionElement.getContentElement();

                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Updating, downloading manifest(s), and/or parsing manifest(s) for article \"%s\"", _hashCode, _cardElementName, article.getName());

                    // Built against the child's own collection element and its collection, not
                    // against the card.
                    op = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(_visibleChildCollectionElement.getCollection(), _visibleChildCollectionElement, article, true);

                } else {

                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Refreshing first item in the Collection. It is a shell \"%s\".", _hashCode, _cardElementName, visibleChildContentElement.getName());

                    op = visibleChildContentElement.refresh();

                }

                // Unlike stages 1 and 2, which return their refresh operations as received, this
                // stage calls resume on its operation before returning it.
                op.resume();

                return op;

            }

        };

        // Order matters: stage 2 reads the shell flag that stage 1's check sets, and all three
        // stages log with the name that stage 1 records.
        return new OperationListItem[]{
            refreshShellCollection,
            refreshCollectionOffers,
            prefetchVisibleChildElement
        };

    }

    @Override
    protected void triggerCompletion() throws OperationException {

        // The parent's completion handling runs first and the state is read afterwards. Only a
        // list that ended COMPLETED requests the update check.
        super.triggerCompletion();

        if (getState() == OperationState.COMPLETED) {

            // request a shared resource update check on the collection
            ContentElement element = _card.getContentElement();

            Collection collection;

            // Same choice as stage 3: a Collection opening to content is checked itself, and any
            // other card falls back to the collection of the card's collection element.
            if (element instanceof Collection && ((Collection) element).getOpenTo() == Collection.OpenTo.CONTENT_VIEW){

                collection = (Collection) element;

            } else {

                collection = _card.getCollectionElement().getCollection();

            }

            if (collection != null) {

                // The collection is the request's target, and the creator builds the check
                // operation with the same factory this list uses.
                _operationManager.requestOperation(OperationTaskType.COLLECTION_SHARED_RESOURCE_UPDATE_CHECK, collection, new CollectionSharedResourceUpdateCheckOperationCreator(collection, _operationFactory), false);

            }

        }

    }

}

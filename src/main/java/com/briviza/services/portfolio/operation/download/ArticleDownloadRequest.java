/*
 * Holds what one article download needs: its type, collection position, article and operation, and
 * the same object is shared by every task cloned from it.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.signal.Signal;

class ArticleDownloadRequest {
    public final ArticleDownloadFutureTask.DownloadTaskType type;
    public final CollectionElement collectionElement;
    public final Article article;
    public final Operation<OperationProgress> operation;
    /**
     * The only mutable public field, and volatile, so an update made on one thread is seen by
     * readers on others, such as the task's toString.
     */
    public volatile int viewableIndex;
    private Signal.Handler<Operation<OperationProgress>> stateChangedHandler;

    public ArticleDownloadRequest(ArticleDownloadFutureTask.DownloadTaskType type, CollectionElement collectionElement, Article article, int viewableIndex, Operation<OperationProgress> operation) {
        this.type = type;
        this.collectionElement = collectionElement;
        this.article = article;
        this.viewableIndex = viewableIndex;
        this.operation = operation;
    }
    public void setStateChangedHandler(Signal.Handler<Operation<OperationProgress>> stateChangedHandler) {
        // Set-once guard: a second call throws even with the same handler, but passing null leaves
        // the field unset, so a later call still succeeds.
        if (this.stateChangedHandler != null) {
            throw new IllegalStateException("Only set the state changed handler once");
        }
        this.stateChangedHandler = stateChangedHandler;
    }
}

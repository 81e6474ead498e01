/*
 * Wraps an article download request in a FutureTask whose work resumes the request's operation and
 * waits for it to finish, then yields that operation as the result. Because a FutureTask runs only
 * once, clone builds a fresh task around the same request so it can be scheduled again.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationProgress;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * An extension to FutureTask that includes a copy of the task request so it
 * can be scheduled again.
 */
public class ArticleDownloadFutureTask extends FutureTask<Operation<OperationProgress>> implements Cloneable {

    public enum DownloadTaskType {
        ARTICLE
    }

    public final ArticleDownloadRequest request;

    private ArticleDownloadFutureTask(ArticleDownloadRequest request, Callable<Operation<OperationProgress>> callable) {
        super(callable);
        this.request = request;
    }

    @Override
    public String toString() {
        // Produces a label such as [article:ID, articleIndex:chunk.viewableIndex, type:ARTICLE];
        // viewableIndex is volatile and can differ between calls.
        return "[article:" + request.article.getId() + ", articleIndex:" + request.collectionElement.getChunkId() + "." + request.viewableIndex + ", type:" + request.type + "]";
    }

    public static ArticleDownloadFutureTask create(final ArticleDownloadRequest request) {
        Callable<Operation<OperationProgress>> callable = new Callable<Operation<OperationProgress>>() {
            @Override
            public Operation<OperationProgress> call() throws Exception {
                try {
                    request.operation.resume();
                    // An interrupt while waiting is swallowed, so the callable still returns the
                    // operation, which may not have finished by then.
                    request.operation.waitForCompletion();
                } catch (InterruptedException ignored) {
                }
                return request.operation;
            }
        };
        return new ArticleDownloadFutureTask(request, callable);
    }

    @Override
    public ArticleDownloadFutureTask clone() {
        return ArticleDownloadFutureTask.create(request);
    }
}

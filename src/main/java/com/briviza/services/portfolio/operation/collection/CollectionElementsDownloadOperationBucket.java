/*
 * Describes the download of one collection's elements as three bucket items handed to the
 * OperationBucket base class: the browse page, its dynamic banners and its articles. Each item
 * creates its operation through the injected OperationFactory and starts it before returning it.
 * Only the articles operation reports back: its progress signal feeds _progressHandler, which
 * forwards each update to the bucket's updateProgress. No initial progress is supplied, and the
 * success and failure hooks do nothing here.
 */
package com.briviza.services.portfolio.operation.collection;

import com.briviza.services.portfolio.model.FilteredCollection;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.operation.FileListDownloadOperation;
import com.briviza.services.portfolio.operation.FileListDownloadProgress;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationBucket;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.signal.Signal;

import javax.inject.Inject;

public class CollectionElementsDownloadOperationBucket extends OperationBucket {
	@Inject OperationFactory _operationFactory;
	
	private final CollectionElement _collectionElement; 
	private final FilteredCollection _collection;
	
	/**
	 * Runs on every progress dispatch of the operation it is attached to; the cast assumes that
	 * operation's progress is an OperationProgress.
	 */
	private final Signal.Handler<Operation> _progressHandler = new Signal.Handler<Operation>() {
		@Override
		public void onDispatch(Operation operation) {
			updateProgress((OperationProgress) operation.getProgress());
		}
	};

	public CollectionElementsDownloadOperationBucket(CollectionElement collectionElement, FilteredCollection collection) {
		_collectionElement = collectionElement;
		_collection = collection;
	}
	
	
	@Override
	protected OperationBucketItem[] getItems() {
		OperationBucketItem downloadBrowsePage = new OperationBucketItem() {

			@Override
			public boolean needsToPerformOperation() {
				// Skipped once the browse page part of the collection is already downloaded; the
				// other two items always report that they need to run.
				return !_collection.isDownloaded(FilteredCollection.DownloadPart.BROWSE_PAGE); 
			}

			@Override
			public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
				Operation op = _operationFactory.createPinCollectionBrowsePageOperation(_collection, null);
				// Started before it is returned, so the bucket receives an operation that is
				// already running.
				op.start();
				return op;
			}
		};
		
		// dynamic banners
		OperationBucketItem downloadDynamicBanners = new OperationBucketItem() {
			@Override
			public boolean needsToPerformOperation() {
				return true;
			}

			@Override
			public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener taskProgressListener) throws Exception {
				Operation op = _operationFactory.createPinCollectionDynamicBannersOperationList(_collection);				
				op.start();
				return op;
			}
		};
		
		// articles
		OperationBucketItem downloadArticles = new OperationBucketItem() {
			@Override
			public boolean needsToPerformOperation() {
				return true;
			}

			@Override
			public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
				Operation op = _operationFactory.createPinCollectionArticlesOperation(_collectionElement, _collection);				
				// The handler is added before start so that progress dispatched as soon as the
				// operation begins is not lost.
				op.getProgressSignal().add(_progressHandler);
				op.start();
				return op;
			}
		};		
		
		// The array order is the order the items are given to the base class: browse page, dynamic
		// banners, articles.
		return new OperationBucketItem[] { 
				downloadBrowsePage, 
				downloadDynamicBanners, 
				downloadArticles 
		};		
	}

	
	@Override
	protected FileListDownloadProgress getInitialDownloadProgress() {
		return null;
	}


	@Override
	protected void onOperationSuccess() {
		
	}


	@Override
	protected void onOperationFailure() {
		
	}


	@Override
	public String getThreadDescription() {
		// The collection id labels the work this bucket does.
		return _collection.getId();
	}

}

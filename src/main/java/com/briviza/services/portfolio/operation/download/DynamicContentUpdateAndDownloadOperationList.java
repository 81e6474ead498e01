/*
 * Brings one dynamic content item up to date and then makes sure it and its shared resources are
 * downloaded. The first item runs an update list when the content is a shell, or when it is an
 * Article that ArticleViewUtils says needs an update. The second item starts a
 * DynamicContentDownloadAndParseOperationBucket when the content or any of its shared resources
 * still needs work. The two injected fields are used inside these checks, so injection must happen
 * before the list runs.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.collectionview.controller.ArticleViewUtils;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.DynamicContentSharedResource;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationList;
import com.briviza.services.portfolio.operation.OperationProgress;

import java.io.FileNotFoundException;
import java.util.List;

import javax.inject.Inject;

public class DynamicContentUpdateAndDownloadOperationList extends OperationList {
	
	@Inject ArticleViewUtils _articleViewUtils;
	@Inject OperationFactory _operationFactory;
	
	private final Collection _collection;
	private final CollectionElement _collectionElement;
	private final DynamicContent _dynamicContent;
	private final boolean _isPrefetch;
	
	public DynamicContentUpdateAndDownloadOperationList(Collection pCollection, CollectionElement pCollectionElement, DynamicContent pDynamicContent, boolean pIsPrefetch) {
		super();
		_collection = pCollection;
		_collectionElement = pCollectionElement;
		_dynamicContent = pDynamicContent;
		_isPrefetch = pIsPrefetch;
	}


	@Override
	protected OperationListItem[] getItems() {
		
		OperationListItem update = new OperationListItem() {
			
			@Override
			public boolean needsToPerformOperation() {
				
				//return true iff needs update or shell
				return _dynamicContent.isShell() 
						|| (_dynamicContent instanceof Article && _articleViewUtils.needsUpdateOperation((Article)_dynamicContent, _collection));
			}
			
			@Override
			public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
				Operation op = _operationFactory.createDynamicContentUpdateOperationList(_dynamicContent, _collection);
				op.start();
				return op;
			}
		};
		
		OperationListItem downloadAndParse =  new OperationListItem() {
			
			@Override
			public boolean needsToPerformOperation() {
				// During prefetch, content that is not entitled is skipped even if it is not
				// installed.
				if(_isPrefetch && !_dynamicContent.isEntitled()){
					// prefetch skips content that is not entitled
					return false;
				}
				
				if(!_dynamicContent.isInstalled() || !_dynamicContent.isParsed()){
					return true;
				}
				
				// If it is installed and parsed, we iterate over its shared resources
				// If there are not installed ones, we need to execute a DynamicContentDownloadAndParseOperationBucket
				List<DynamicContentSharedResource> contentSharedResources = _dynamicContent.getSharedResources();
				// Returns true at the first resource that should try auto-update, or whose current
				// version is not installed, and an empty list gives false. For example, with two
				// resources where the first is installed without auto-update and the second should
				// auto-update, the result is true.
				for (DynamicContentSharedResource dynamicContentSharedResource : contentSharedResources){
					if(!dynamicContentSharedResource.getSharedResource().shouldTryAutoUpdate()){
						if( ! dynamicContentSharedResource.getSharedResource().getCurrent().isInstalled() ){
							return true;
						}
					}else{
						return true;
					}
				}
				
				return false;
			}
			
			@Override
			public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
				// The bucket repeats its own per-item checks, so it may start only some of its
				// steps.
				Operation op = _operationFactory.createDynamicContentDownloadAndParseOperationBucket(_dynamicContent, _collectionElement, _isPrefetch);
				op.start();
				return op;
			}
		};

		// The update runs before the download, so the download checks see the updated content.
		return new OperationListItem[]{update,downloadAndParse};
	}
}

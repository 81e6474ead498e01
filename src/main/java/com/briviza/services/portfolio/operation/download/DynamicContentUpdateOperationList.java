/*
 * Builds the ordered steps that refresh a DynamicContent's metadata and entitlement data before
 * use. Each step is an anonymous OperationListItem with a needsToPerformOperation check, backed by
 * the injected ArticleViewUtils, and a submitOperation that starts the refresh. Content that is
 * not an Article gets only the metadata step. An Article also gets steps for collection
 * entitlements, article product ids and article entitlements, returned after the metadata step in
 * that order.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.collectionview.controller.ArticleViewUtils;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationList;
import com.briviza.services.portfolio.operation.OperationProgress;

import java.io.FileNotFoundException;

import javax.inject.Inject;

/** 
 * Updates DynamicContent entitlement related metadata.
 * 
 * If the DynamicContent is an article, the synchronous Collection entitlement update is performed within this operation. 
 */
public class DynamicContentUpdateOperationList extends OperationList
{
	/**
	 * Every needsToPerformOperation check below calls this field, so injection must have filled it
	 * before getItems is called.
	 */
	@Inject
	ArticleViewUtils _articleViewUtils;

	/**
	 * Only the Article steps read this collection; for other content it is held but unused.
	 */
	private final Collection _collection;
	private final DynamicContent _dynamicContent;
	
	public DynamicContentUpdateOperationList(DynamicContent dynamicContent, Collection collection)
	{
		_collection = collection;
		_dynamicContent = dynamicContent;
	}

	@Override
	protected OperationListItem[] getItems()
	{
		// Update DynamicContent metadata
		OperationListItem dynamicContentReferesh = new OperationListItem()
		{			
			@Override
			public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException
			{
				DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Updating article metadata for %s", _dynamicContent.getId());
				// The returned operation is the metadata refresh itself; the step is skipped when
				// needsRefresh reports the content as current.
				return _dynamicContent.refresh();
			}
			
			@Override
			public boolean needsToPerformOperation()
			{
				return _articleViewUtils.needsRefresh(_dynamicContent);
			}
		};
		
		OperationListItem[] result;
		
		// The Article casts in the steps below rely on this check, because they are only created
		// in the else branch.
		if( ! (_dynamicContent instanceof Article))
		{
			result = new OperationListItem[]
			{
				dynamicContentReferesh
			};
		}
		else
		{
			// Update the collection entitlements
			OperationListItem collectionEntitlementRefresh = new OperationListItem()
			{
				@Override
				public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException
				{
					DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating collection entitlements for %s", _collection.getId());
					return _collection.refreshEntitlements();
				}
				
				@Override
				public boolean needsToPerformOperation()
				{
					// Unlike the article steps, this check passes both the collection and the
					// article to one decision method.
					return _articleViewUtils.needsSynchronousEntitlementRefresh(_collection, (Article) _dynamicContent);
				}
			};
		
			// Update the article product Ids
			OperationListItem articleProductIdRefresh = new OperationListItem()
			{
				@Override
				public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException
				{
					DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating article product ids for %s", _dynamicContent.getId());
					return ((Article) _dynamicContent).refreshProductIds();
				}
				
				@Override
				public boolean needsToPerformOperation()
				{
					// This is the same condition as the article entitlement step, so both steps
					// are run or skipped together unless state changes between the two checks.
					return _articleViewUtils.needsEntitlementRefresh(_collection) &&
							_articleViewUtils.needsEntitlementRefresh(_dynamicContent);
				}
				
				@Override
				public boolean isFailureTerminal()
				{
					// Only this step overrides isFailureTerminal, so a product-id refresh failure
					// is marked as not terminal.
					return false;
				}
			};
			
			// Update the article entitlements
			OperationListItem articleEntitlementRefresh = new OperationListItem()
			{
				@Override
				public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException
				{
					DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating article entitlements for %s", _dynamicContent.getId());
					return _dynamicContent.refreshEntitlements();
				}
				
				@Override
				public boolean needsToPerformOperation()
				{
					return _articleViewUtils.needsEntitlementRefresh(_collection) &&
							_articleViewUtils.needsEntitlementRefresh(_dynamicContent);
				}
			};
			
			// The metadata refresh is listed first, then collection entitlements, product ids and
			// article entitlements.
			result = new OperationListItem[] {
				dynamicContentReferesh, 
				collectionEntitlementRefresh,
				articleProductIdRefresh,
				articleEntitlementRefresh
			};
		}

		return result;
	}

	@Override
	public String getThreadDescription() 
	{
		// The content id describes the thread that runs this list.
		return _dynamicContent.getId();
	}
}

package com.briviza.services.portfolio.operation.helpers;

import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.ContentVisibilityResponse;
import com.briviza.services.portfolio.entitlement.EntitlementHelper;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.Entity;
import com.briviza.services.portfolio.model.Layout;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.model.vo.ArticleDescriptor;
import com.briviza.services.portfolio.model.vo.CollectionDescriptor;
import com.briviza.services.portfolio.model.vo.ContentDescriptor;
import com.briviza.services.portfolio.model.vo.ElementsDescriptor;
import com.briviza.services.portfolio.model.vo.LayoutDescriptor;
import com.briviza.services.portfolio.model.vo.LinkDescriptor;
import com.briviza.services.portfolio.operation.OperationState;
import com.briviza.services.portfolio.operation.VersionedEntityMimeTypes;
import com.briviza.services.portfolio.operation.exceptions.DistributionException;
import com.briviza.services.portfolio.operation.exceptions.OperationException;
import com.briviza.services.portfolio.operation.refresh.EntityRefreshOperation;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParserException;
import com.briviza.services.portfolio.utils.HttpUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.ResponseBody;

/**
 * This helper class handles the fetching of dependent elements for a 
 * Collection, i.e. elements + layout and then refreshes the first 
 * viewable entity out of it.
 */
@Singleton
public class CollectionDependencyHelper {
	@Inject EntityDeliveryServiceParser _entityParser;
	@Inject EntityFactory _entityFactory;
	@Inject BackgroundExecutor _executor;
	@Inject SettingsService _settingsService;
	@Inject HttpUtils _httpUtils;
	@Inject EntitlementService _entitlementService;
	@Inject EntitlementHelper _entitlementHelper;
	

	@Inject
	public CollectionDependencyHelper() {
	}
	
	/**
	 * Fill the Collection descriptor with complete information from the dps server.
	 * This includes elements (children content descriptor) and layout.
	 * 
	 * @param desc
	 * @param collection
	 * @throws Exception 
	 */
	public void updateDependencies(final CollectionDescriptor desc, final Collection collection,
			boolean isTopLevelCollection, boolean shouldCheckForContentVisibility) throws Exception {
		// Try to get the elements and layout from the JSON structure we have, if present. 
		boolean shouldCheckForElementsAndLayout = true;
		// The server fetch is skipped only when both elements and layout are already embedded. The
		// descriptor then stops being a shell and the layout is persisted on the calling thread.
		if(desc.elements != null && desc.layout != null) {
			shouldCheckForElementsAndLayout = false;
			desc.isShell = false;
			
			// Copy desc.cardTemplates into desc.layout.cardTemplates
			if(desc.cardTemplates != null) {
				// Card templates arrive beside the layout, so they are moved onto it before the
				// layout entity is built and persisted.
				desc.layout.cardTemplates = desc.cardTemplates;
				desc.layout.isShell = false;
			}
			
			Layout layout = _entityFactory.getOrCreateLayout(desc.layout);
			layout.persist();
		}
		
		// One background job for the content visibility check, two for elements and layout.
		int concurrencyCount = 0;
		if (shouldCheckForContentVisibility)
			concurrencyCount += 1;
		
		if (shouldCheckForElementsAndLayout)
			concurrencyCount += 2;
		
		// The count must equal the number of jobs submitted below, because each job counts down
		// exactly once. With the visibility check and the fetch both needed, the count is 1 + 2 =
		// 3.
		final CountDownLatch latch = new CountDownLatch(concurrencyCount);
		final AtomicReference<ElementsDescriptor> elementsDesc = new AtomicReference<ElementsDescriptor>();
		final AtomicReference<ContentVisibilityResponse> contentVisibilityResponse 
						= new AtomicReference<ContentVisibilityResponse>();
		// All jobs share this reference, so a later failure overwrites an earlier one and only the
		// last one is rethrown.
		final AtomicReference<Exception> exception = new AtomicReference<Exception>();
		
		if (shouldCheckForElementsAndLayout) {

			// The elements and layout were not present in the descriptor,
			// so they must be retrieved from the DPS Server.
			
			if(desc.links == null) throw new Exception("No links in Collection descriptor.");
			
			// A missing link is not an error. That job just counts down and sets nothing.
			final LinkDescriptor elementsLink = desc.links.get("elements");
			final LinkDescriptor layoutLink = desc.links.get("layout");
			
			// Retrieve Elements
			_executor.execute(new Runnable() {
				public void run() {
					DpsLog.i(DpsLogCategory.PERFORMANCE, "Requesting Elements: %s", desc.name);

					try {
						if(elementsLink != null) {
							String url = _settingsService.createDeliveryUrl(elementsLink.href);
							String mimetype = VersionedEntityMimeTypes.VIEW_ELEMENTS;
							
							EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performMetadataHttpRequest(url, collection, mimetype);						
						
							final ResponseBody body = tokenResponse.response.body();
							try {
								DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Response: %s", desc.name);
	
								// A non-success status or an unexpected content type is recorded
								// as a failure. The finally below still closes the body.
								if(!tokenResponse.response.isSuccessful() || !_httpUtils.isContentTypeValid(tokenResponse.response, mimetype)) {
									exception.set(new Exception("Elements update failed", new Exception("Invalid Server Response: " + tokenResponse.response.code())));
									return;
								}
								
								elementsDesc.set(_entityParser.parseElements(body.byteStream()));
								DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Done Parsing: %s", desc.name);
								
							} finally {
								if(body != null) body.close();
							}
						}
					}
					catch (IOException e) {
						exception.set(new Exception("Elements update failed", e));
						return;
					}
					catch (EntityDeliveryServiceParserException e) {
						exception.set(new Exception("Elements update failed", e));
						return;
					}
					catch (DistributionException e) {
						exception.set(new Exception("Elements update failed", e));
						return;
					}
					finally {
						// Runs on every path, including the early returns, so the latch is always
						// released by this job.
						latch.countDown();
					}
				}
			});
			
			
			// Retrieve Layout
			_executor.execute(new Runnable() {
				public void run() {
					try {
						if(layoutLink != null) {
							// This local desc shadows the collection descriptor inside this job.
							LayoutDescriptor desc = _entityParser.linkToLayoutDescriptor(layoutLink);
							Layout layout = _entityFactory.getOrCreateLayout(desc);
						
							try {
								// A persist failure is recorded, but the shell refresh below still
								// runs.
								layout.persist();
							} catch(SQLException e) {
								exception.set(e);
							}
							
							// Refresh this shell
							if(layout.isShell()) {
								try {
									EntityRefreshOperation op = layout.refresh();
									// Blocks this background thread until the layout refresh ends.
									// Any final state other than COMPLETED is recorded as a
									// failure.
									op.waitForCompletion();
									
									if(!op.getState().equals(OperationState.COMPLETED))
										exception.set(new Exception("Failed to update Layout"));								
								} catch (InterruptedException e) {
									exception.set(new Exception("Layout update was interrupted", e));
									return;
								} catch (OperationException e) {
									exception.set(new Exception("Layout update didn't start correctly", e));
									return;
								}
							}
						}
					} finally {
						latch.countDown();
					}
				}
			});
		}
		
		if (shouldCheckForContentVisibility) {
			// Update restricted content visibility if available
			_executor.execute(new Runnable() {
				public void run() {
					DpsLog.i(DpsLogCategory.PERFORMANCE, "Content Visibility Check: %s", desc.name);

					try {
						// A null result, meaning there is no restricted map, leaves the reference
						// unset.
						contentVisibilityResponse.set(checkRestrictedContentVisibility(desc));
					} catch (IOException e) {
						exception.set(new Exception("Check content visibility failed", e));
						return;
					} finally {
						latch.countDown();
					}
				}
			});
		}

		// Wait for all background jobs to complete.
		latch.await();
		
		// Any failure aborts before desc is changed, so fetched elements and visibility results
		// are dropped.
		if(exception.get() != null) throw exception.get();
		// This is null when the elements were embedded or the elements link was absent. In that
		// case the existing desc.elements is kept.
		if (elementsDesc.get() != null)
			desc.elements = elementsDesc.get();
		if (contentVisibilityResponse.get() != null) {
			desc.contentVisibilityResponse = contentVisibilityResponse.get();
			DpsLog.i(DpsLogCategory.PERFORMANCE, "Content Visibility Check Done: %s", desc.name);
		}

		// Must follow the assignment above, because the first viewable entry is taken from
		// desc.elements.
		if(isTopLevelCollection)
			updateTLCDependencies(desc);
	}
	
	/**
	 * Checks restricted content visibility for restricted content. The returned response may be
	 * null, and should be checked before utilizing.
	 * @throws IOException 
	 */
	public ContentVisibilityResponse checkRestrictedContentVisibility(CollectionDescriptor desc) throws IOException {
		// Without a restricted collection map, no request is made and null is returned.
		ContentVisibilityResponse response = null;
		if (desc.restrictedCollectionMap != null) {
			response = _entitlementService.getContentVisibility(desc.restrictedCollectionMap);
		}
		return response;
	}
	
	/**
	 * Fills the first viewable top level entity (the first article or collection in the
	 * elements list) if it is still a shell.
	 * @param desc
	 * @throws Exception 
	 */
	private void updateTLCDependencies(CollectionDescriptor desc) throws Exception {
		// Throws when the elements are null, empty, or contain no article or collection.
		final ContentDescriptor cd = getFirstViewableContentDescriptor(desc.elements);
		if(cd == null) {
			throw new Exception("Top level collection " + desc.title + " does not contain any viewable elements");
		}
		
		Entity firstViewableEntity = _entityFactory.getOrCreateEntity(cd);
		
		// Refresh this shell
		if(firstViewableEntity != null && firstViewableEntity.isShell()) {
			try {
				EntityRefreshOperation op = firstViewableEntity.refresh();
				op.waitForCompletion();
				
				if(!op.getState().equals(OperationState.COMPLETED))
					throw new Exception("Failed to update first top level entity");
			} catch (InterruptedException e) {
				throw new Exception("Entity update was interrupted", e);
			} catch (OperationException e) {
				throw new Exception("Entity update didn't start correctly", e);
			}
		}
	}
	
	/**
	 * Find the first Element of a TLC that is a ArticleDescriptor or a CollectionDescriptor.
	 * 
	 * @param elementsDescriptor
	 */
	private ContentDescriptor getFirstViewableContentDescriptor(ElementsDescriptor elementsDescriptor) {
		if(elementsDescriptor != null) {
			// List order decides: the first article or collection wins, and other descriptor types
			// are skipped.
			for(ContentDescriptor descriptor : elementsDescriptor.elements) {
				if(descriptor instanceof CollectionDescriptor || descriptor instanceof ArticleDescriptor) {
					return descriptor;
				}
			}
		}

		return null; 
	}


}

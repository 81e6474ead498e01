/*
 * Fetches an entity's current metadata from the delivery service and applies it locally. doWork
 * picks the href, builds the delivery URL, asks the entitlement helper for the request with the
 * entity's versioned MIME type, checks the response and parses the JSON body into a descriptor. It
 * then attaches edge-auth token data from the headers and runs the processDependencies hook.
 * Finally it either stores a new entity and points the unversioned reference at it, or updates the
 * existing entity in place. Bad responses are logged to the logging service and thrown as
 * DistributionException.
 */
package com.briviza.services.portfolio.operation.refresh;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.ViewerExceptionCode;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.EntitlementHelper;
import com.briviza.services.portfolio.logging.LoggingService;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.Entity;
import com.briviza.services.portfolio.model.Publication;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.model.vo.DynamicContentDescriptor;
import com.briviza.services.portfolio.model.vo.EntityDescriptor;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.operation.VersionedEntityMimeTypes;
import com.briviza.services.portfolio.operation.exceptions.DistributionException;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;
import com.briviza.services.portfolio.utils.HttpUtils;
import com.briviza.services.portfolio.utils.PerformanceLogger;

import javax.inject.Inject;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class EntityRefreshOperation extends Operation<OperationProgress>
{
	@Inject EntitlementHelper _entitlementHelper;
	@Inject EntityFactory _entityFactory;
	@Inject EntityDeliveryServiceParser _entityParser;
	@Inject HttpUtils _httpUtils;
	@Inject LoggingService _loggingService;
	@Inject SettingsService _settingsService;
	@Inject VersionedEntityMimeTypes _versionedMimeTypes;

	/**
	 * The entity being refreshed; it supplies the href, the MIME type choice and the target for
	 * in-place updates.
	 */
	private final Entity _entity;

	public EntityRefreshOperation(final Entity entity)
	{
		super(true);
		_entity = entity;
	}

	@Override
	protected void doWork() throws Throwable
	{
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Started: %s", DpsLog.getName(_entity));
		DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Started: %s", DpsLog.getName(_entity));

		// The start and end stamps use the same category and key string so they pair up. For
		// example, a publication with entity id E and id 7 uses "Publication Request" + ENTITY_ID
		// + "E" + "7".
		if (MainApplication.isPerformance())
		{
			if (_entity instanceof Publication)
			{
				final String tag = "Publication Request";
				PerformanceLogger.startTimeStamp("PUBLICATION", tag + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
			}
			else
			{
				final String tag = "Entity Request";
				PerformanceLogger.startTimeStamp("ENTITY_REQUEST", tag + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
			}
		}

		String href = _entity.getSelfHref();
		final String latestHref = _entity.getLatestVersionHref();
		// Only collections switch to the latest-version href, and only when one exists; other
		// entities always use their self href.
		if (_entity instanceof Collection && latestHref != null)
		{
			href = latestHref;
		}

		// Request time, used to compute the edge auth token expiration
		final long requestTimestampMillis = System.currentTimeMillis();

		final String requestUrl = _settingsService.createDeliveryUrl(href);
		final String mimeType = _versionedMimeTypes.getMimeType(_entity);

		// The returned TokenResponse carries both the HTTP response and the URL actually
		// requested, which is reported on failure.
		final EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performMetadataHttpRequest(requestUrl, _entity, mimeType);

		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Response: %s", DpsLog.getName(_entity));
		DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Response: %s", DpsLog.getName(_entity));

		if (MainApplication.isPerformance())
		{
			if (_entity instanceof Publication)
			{
				final String tag = "Publication Request";
				PerformanceLogger.endTimeStamp("PUBLICATION", tag + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
			}
			else
			{
				final String tag = "Entity Request";
				PerformanceLogger.endTimeStamp("ENTITY_REQUEST", tag + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
			}
		}

		// The body is taken before the try so that the finally block closes it on every path,
		// including the throws for invalid responses.
		final ResponseBody responseBody = tokenResponse.response.body();
		try
		{
			// A non-success status or a Content-Type that does not match the requested MIME type
			// aborts the refresh before parsing.
			if (!tokenResponse.response.isSuccessful() || !_httpUtils.isContentTypeValid(tokenResponse.response, mimeType))
			{
				throw createDistributionException(tokenResponse.requestUrl, tokenResponse.response);
			}

			final EntityDescriptor desc = _entity.jsonToDescriptor(responseBody.byteStream());

			DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done Parsing: %s", DpsLog.getName(_entity));
			DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Parsed: %s", DpsLog.getName(_entity));

			// A null descriptor skips every update, but the refresh still finishes and logs
			// "Refresh Done".
			if (desc != null)
			{
				// Get the edge auth token info from the headers and update the descriptor with it
				desc.edgeAuthToken = tokenResponse.response.header("x-dps-edgeauth-token");
				final String edgeAuthExpiresAt = tokenResponse.response.header("x-dps-edgeauth-expires-at");
				// If the header is absent, the expiration is left unchanged; a non-numeric value
				// makes Long.valueOf throw NumberFormatException.
				if (edgeAuthExpiresAt != null)
				{
					desc.edgeAuthTokenExpiration = Long.valueOf(edgeAuthExpiresAt);
				}
				desc.edgeAuthTokenScope = tokenResponse.response.header("x-dps-edgeauth-scope");

				// The expiration is converted using the local request time and the server's Date
				// header, so clock skew between them can be taken into account.
				_entityParser.convertEdgeAuthTokenExpirationToTimestampAndDuration(desc, requestTimestampMillis, _httpUtils.getMillisecondsFromDateHeader(tokenResponse.response));

				// Subclass work runs before the isSame check, on both paths. An exception thrown
				// here ends the refresh before anything is persisted.
				processDependencies(desc);

				// A changed descriptor creates a new entity, except for search collections, which
				// are always updated in place.
				if (!_entity.isSame(desc) && (!(_entity instanceof Collection) || !((Collection)_entity).isSearch()))
				{
					// A changed dynamic-content descriptor is treated as a bad response and is not
					// stored as a new entity.
					if (desc instanceof DynamicContentDescriptor)
					{
						throw createDistributionException(tokenResponse.requestUrl, tokenResponse.response);
					}

					final Entity newEntity = _entityFactory.getOrCreateEntity(desc);

					newEntity.persist();

					// The unversioned reference is looked up by entity id. It is created only when
					// missing and the new entity is unversioned; a missing reference with a
					// versioned new entity leaves nothing pointing at it.
					UnversionedReference<Entity> unversionedRef = UnversionedReference.getDao().queryForId(_entity.getEntityId());

					if (unversionedRef == null && !newEntity.isVersioned())
					{
						unversionedRef = _entityFactory.getOrCreateUnversionedReference(_entity.getEntityId(), _entity);
					}

					if (unversionedRef != null)
					{
						unversionedRef.setLatest(newEntity);
					}
				}
				else
				{
					// _key is inherited from Operation and passed along with this operation to the
					// entity's update.
					_entity.updateWith(_key, this, desc, false);
					_entity.persist();
				}
			}
		}
		finally
		{
			if (responseBody != null)
			{
				responseBody.close();
			}
		}

		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done: %s", DpsLog.getName(_entity));
		DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Done: %s", DpsLog.getName(_entity));
	}

	/**
	 * Logs an UpdateError client event with the HTTP status and message, then returns a
	 * BAD_RESPONSE exception carrying the URL and status code; the caller throws it.
	 */
	private DistributionException createDistributionException(String requestUrl, Response response)
	{
		final String errorMsg = "Invalid EDS response: " + response.toString();

		// Report the error to the logging service
		final LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
		payload.httpStatusCode = Integer.toString(response.code());
		payload.message = errorMsg;
		_loggingService.createLogBuilder().setEntityId(_entity.getId()).setClientEvent(LoggingService.ClientEvent.UpdateError)
				.setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse).setPayload(payload).send();

		return new DistributionException(ViewerExceptionCode.BAD_RESPONSE, errorMsg, null, requestUrl, response.code());
	}

	/**
	 * hook to allow for subclasses to recover child dependencies.  Must fetch and update/persist any descriptors for children.
	 */
	protected void processDependencies(EntityDescriptor newDesc) throws Throwable
	{
	}

	@Override
	public String getThreadDescription()
	{
		// The thread description is the refreshed entity's toString.
		return _entity.toString();
	}
}

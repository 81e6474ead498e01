package com.briviza.services.portfolio.operation.update;

import com.briviza.services.portfolio.ViewerExceptionCode;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.EdgeAuthToken;
import com.briviza.services.portfolio.entitlement.EntitlementHelper;
import com.briviza.services.portfolio.model.Entity;
import com.briviza.services.portfolio.model.enums.EntityType;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.model.vo.EntityDescriptor;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.operation.VersionedEntityMimeTypes;
import com.briviza.services.portfolio.operation.exceptions.DistributionException;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParserException;
import com.briviza.services.portfolio.utils.HttpUtils;
import com.google.common.base.Strings;

import java.io.IOException;

import javax.inject.Inject;

import okhttp3.ResponseBody;

/**
 * Checks the delivery service for a newer version of the entity behind an unversioned reference.
 * If one differs, it is created, persisted and set as the reference's latest.
 */
public class EntityUpdateCheckOperation<T extends Entity> extends Operation<OperationProgress>
{
	@Inject
	EntityFactory _entityFactory;

	@Inject
	HttpUtils _httpUtils;

	@Inject
	SettingsService _settingsService;

	@Inject
	VersionedEntityMimeTypes _versionedMimeTypes;

	@Inject
	EntitlementHelper _entitlementHelper;

	@Inject
	EntityDeliveryServiceParser _entityParser;

	private UnversionedReference<T> _reference;

	public EntityUpdateCheckOperation(UnversionedReference<T> entity)
	{
		super(true);
		_reference = entity;
		DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Initialized: %s", DpsLog.getName(_reference.getCurrent()));
	}

	/**
	 * The reference is marked update-completed and persisted even when nothing changed, so each
	 * check always ends in that state.
	 */
	@Override
	protected void doWork() throws Throwable
	{
		T current = _reference.getCurrent();

		DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(current));
		DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Requested: %s", DpsLog.getName(current));

		// A null descriptor skips all entity changes but still completes the update below.
		EntityDescriptor desc = getLatestVersion();

		DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(current));
		DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Response: %s", DpsLog.getName(current));

		if (desc != null)
		{
			// If the latest version of the entity is the same or similar
			// to the current version then ignore the update
			if (current.isSame(desc))
			{
				// Just update the EdgeAuth Token
				current.setEdgeAuthToken(new EdgeAuthToken(desc.edgeAuthToken, desc.edgeAuthTokenTimestamp, desc.edgeAuthTokenDuration, desc.edgeAuthTokenScope));
				// The entity is otherwise unchanged, so only the refreshed token is stored.
				current.backgroundPersist();
			}
			else if (!current.isSimilar(desc))
			{
				// If the entire entity is not similar to the current version
				// then initialize the new entity
				if (!_entityFactory.hasEntity(desc))
					processDependencies(desc);

				// Unchecked cast: the factory is expected to build the same entity type as the
				// reference holds.
				T entity = (T) _entityFactory.getOrCreateEntity(desc);
				entity.persist();

				_reference.setLatest(entity);
			}
		}
		// Runs whether or not a new version was found, including when the versions are only
		// similar.
		_reference.setUpdateCompleted();
		_reference.persist();

		DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(current));
		DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Done: %s", DpsLog.getName(current));
	}

	/**
	 * Returns the latest version descriptor, with edge auth values filled from the response
	 * headers. Throws DistributionException on a non-success status or an unexpected content type.
	 */
	protected EntityDescriptor getLatestVersion() throws IOException, EntityDeliveryServiceParserException, DistributionException
	{
		String latestVersionHref = _reference.getCurrent().getLatestVersionHref();
		// With no stored latest link, the href is built from the entity type, name and configured
		// segment.
		if (Strings.isNullOrEmpty(latestVersionHref))
		{
			latestVersionHref = _httpUtils.createGetEntityHref(EntityType.parse(_reference.getCurrent()), _reference.getCurrent().getName(), _settingsService.getSegmentName());
		}

		// Sync the local request timestamp with the delivery service to account for clock differences
		long requestTimestampMillis = System.currentTimeMillis();

		String url = _settingsService.createDeliveryUrl(latestVersionHref);
		String mimeType = _versionedMimeTypes.getMimeType(_reference.getCurrent());
		EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performMetadataHttpRequest(url, _reference.getCurrent(), mimeType);

		EntityDescriptor desc;
		// The body is taken before the try so the finally block closes it on every path, including
		// the status check throwing.
		ResponseBody body = tokenResponse.response.body();
		try
		{
			if (!tokenResponse.response.isSuccessful() || !_httpUtils.isContentTypeValid(tokenResponse.response, mimeType))
				throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid EDS response", null, tokenResponse.requestUrl, tokenResponse.response.code());

			// Parsing the entity from a stream is better than from a string,
			// since it doesnt make you create and hold a String in memory
			desc = _reference.getCurrent().jsonToDescriptor(body.byteStream());

			// The edge auth values come from the response headers and land directly in the descriptor
			desc.edgeAuthToken = tokenResponse.response.header("x-dps-edgeauth-token");
			// A missing header leaves the expiration null. Long.valueOf throws NumberFormatException
			// if it is not numeric; the body is still closed by the finally block.
			final String expiresAt = tokenResponse.response.header("x-dps-edgeauth-expires-at");
			desc.edgeAuthTokenExpiration = (expiresAt == null) ? null : Long.valueOf(expiresAt);
			desc.edgeAuthTokenScope = tokenResponse.response.header("x-dps-edgeauth-scope");

			// Uses the timestamp taken before the request and the server's Date header to derive
			// the token timestamp and duration.
			_entityParser.convertEdgeAuthTokenExpirationToTimestampAndDuration(desc, requestTimestampMillis, _httpUtils.getMillisecondsFromDateHeader(tokenResponse.response));
		}
		finally
		{
			if (body != null)
				body.close();
		}
		return desc;
	}

	/**
	 * No-op by default. doWork calls it only when the factory does not yet hold the new version,
	 * and before that version is created.
	 */
	protected void processDependencies(EntityDescriptor newDesc) throws Throwable
	{
		// All dependencies must be handled before the actual entity. This must be implemented in the appropriate subclasses
	}

	@Override
	public String getThreadDescription()
	{
		return _reference.toString();
	}
}

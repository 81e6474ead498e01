package com.briviza.services.portfolio.operation.update;

import com.briviza.services.portfolio.ViewerExceptionCode;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.EntitlementHelper;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.exceptions.DistributionException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import okhttp3.ResponseBody;

// Checks whether the latest content is different from the existing shared resource. This does
// not actually download the resource, nor does it create the latest. It just sets the unversioned
// reference's flags to indicate whether or not the shared resource needs to be updated.
public class SharedResourceUpdateCheckOperation extends Operation
{
	private final UnversionedReference<SharedResource> _reference;
	private final Collection _parentCollection;

	@Inject
	SettingsService _settingsService;

	@Inject
	EntitlementHelper _entitlementHelper;

	public SharedResourceUpdateCheckOperation(UnversionedReference<SharedResource> reference, Collection parentCollection)
	{
		super(true);
		_reference = reference;
		_parentCollection = parentCollection;
	}

	/**
	 * Does nothing if an update is already flagged on the reference.
	 */
	@Override
	public void doWork() throws IOException, DistributionException, SQLException
	{
		// We only need to perform the update check if we don't already have an available update
		if (!_reference.shouldTryAutoUpdate())
		{
			// The comparison is made against the latest known version, not the current one.
			SharedResource latest = _reference.getLatest();
			String lastModified = latest.getLastModified();
			if (lastModified == null)
			{
				// Without a last modified date, there is no way for us to check if an update is needed.
				// We just flag that an update is needed.
				DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Shared resource is missing a last modified date. Needs update. %s", _reference.getEntityId());
				// Flagging and persisting here means the next check returns early without a
				// request.
				_reference.setTryAutoUpdate(true);
				_reference.persist();
			}
			else
			{
		        // Shared resources from legacy manifests will not have a latest link
		        String latestVersionHref = latest.getLatestVersionHref();
				// In this branch the flag is left unchanged and nothing is persisted.
				if (latestVersionHref == null)
					DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource is a legacy type that is missing a latest link. No update necessary. %s", _reference.getEntityId());
				else
				{
					// Do an http request on the latest link, including the stored last modified date.
					// The server will only return content if the latest version's last modified date is
					// different. Otherwise, it returns 304 Not Modified. This way we are able to perform
					// the update check without actually downloading the shared resource.
					String url = _settingsService.createDeliveryUrl(latestVersionHref);

					Map<String, String> additionalHeaders = new HashMap<String, String>();
					// The stored date is sent as-is, so its format must be what the server
					// expects.
					additionalHeaders.put("If-Modified-Since", lastModified);
					EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performBasicHttpRequest(url, latest, _parentCollection, additionalHeaders);
					try
					{
						int code = tokenResponse.response.code();
						// Only 200 and 304 are accepted. Any other code throws, leaving the flag
						// and stored state unchanged.
						if (code == 200)
						{
							DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Old version's modified date is %s. Update is available for %s", lastModified, latest.getSelfHref());
							_reference.setTryAutoUpdate(true);
						}
						else if (code == 304)
						{
							DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Most recent version's modified date is %s. Update is not available for %s", lastModified, latest.getSelfHref());
							_reference.setTryAutoUpdate(false);
						}
						else
						{
							throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid response", null, tokenResponse.requestUrl, code);
						}

						// Persist even if there's no update available.
						_reference.persist();
					}
					finally
					{
						// The body is closed for every status, including after a throw. A 200 body
						// is never read.
						ResponseBody body = tokenResponse.response.body();
						if (body != null)
							body.close();
					}
				}
			}
		}
	}
}

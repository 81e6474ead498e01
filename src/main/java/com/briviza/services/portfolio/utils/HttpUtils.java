package com.briviza.services.portfolio.utils;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.Publication;
import com.briviza.services.portfolio.model.enums.EntityType;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Helpers to build DPS http requests and hrefs.
 */
@Singleton
public class HttpUtils
{

	/**
	 * Assigned by HttpUtils$$InjectAdapter.injectMembers.
	 */
	@Inject
	OkHttpClient _httpClient;

	/*
	 * Session id sent with every request of this instance
	 */
	private String _sessionId = null;

	/** Cached preview mode status */
	private Boolean _isPreview = null;

	/**
	 * Pattern to replace the arguments in URI templates.
	 */
	private static final Pattern _templatePattern = Pattern.compile("\\{(.+?)\\}");

	/**
	 * Constructor for HttpUtils
	 */
	@Inject
	public HttpUtils()
	{
		// Injection runs during construction, so the application graph must already exist when an
		// instance is created.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	/**
	 * Create a request builder with the pre-defined EDS headers
	 * 
	 * @see #getDpsHeaders()
	 * @return the request builder with pre-defined EDS headers
	 */
	public Request.Builder createRequestBuilder()
	{
		// Each builder gets a freshly built header set, and so a new request id; use one builder
		// per request.
		return new Request.Builder().headers(getDpsHeaders());
	}

	/**
	 * @return the httpClient
	 */
	public OkHttpClient getHttpClient()
	{
		return _httpClient;
	}

	/**
	 * Creates the {@link Headers} container to be added to all DPS http requests. The preview header is only added
	 * when preview mode is on. This method must be called once for each request, as each call creates a new request id.
	 * 
	 * @see #createRequestBuilder()
	 * @return Headers to include in the request
	 */
	private Headers getDpsHeaders()
	{
		// Created once per instance; every later request reuses this session id, while the request
		// id below is new on each call.
		if (_sessionId == null)
		{
			_sessionId = java.util.UUID.randomUUID().toString();
		}

		String requestId = java.util.UUID.randomUUID().toString();

		Headers.Builder hb = new Headers.Builder().add("x-dps-client-id", "viewer_android_google")
				.add("x-dps-client-version", MainApplication.getViewerVersion())
				.add("x-dps-client-session-id", _sessionId).add("x-dps-client-request-id", requestId)
				.add("x-dps-edgeauth", "true");
		if (MainApplication.isPerformance())
		{
			hb.add("Pragma", "akamai-x-cache-on, akamai-x-cache-remote-on, akamai-x-check-cacheable, akamai-x-get-cache-key, akamai-x-get-extracted-values, akamai-x-get-nonces, akamai-x-get-ssl-client-session-id, akamai-x-get-true-cache-key, akamai-x-serial-no");
		}
		
		// When preview mode is off or was never set, the header is left out rather than sent as
		// "false".
		if (getIsPreview())
		{
			hb.add("x-dps-preview", "true");
		}

		return hb.build();
	}

	/**
	 * Encodes the parameters for a HTTP REQUEST
	 * 
	 * @param params
	 * @return the string with encoded params
	 */
	public String encodeUrlParameters(List<NameValuePair> params)
	{
		// Example: [("a b", "x&y"), ("k", null)] gives "a+b=x%26y&k="; an empty list gives "".
		StringBuilder result = new StringBuilder();

		try
		{
			for (NameValuePair param : params)
			{
				String name = URLEncoder.encode(param.name, "UTF-8");
				// A null value still emits the name, followed by an empty value.
				String value = param.value != null ? URLEncoder.encode(param.value, "UTF-8") : "";

				if (result.length() > 0)
				{
					result.append("&");
				}

				result.append(name);
				result.append("=");
				result.append(value);
			}
		}
		catch (UnsupportedEncodingException ex)
		{
			// Drops any partial output and returns "" instead of a half-encoded string.
			DpsLog.wtf(DpsLogCategory.UTILS, ex);
			return "";
		}

		return result.toString();
	}

	/**
	 * <p>
	 * Checks if the received HTTP status code is in successful range.
	 * 
	 * @param responseCode
	 *            returned response code
	 * @return boolean
	 */
	public static boolean isHttpSuccessful(int responseCode)
	{
		// Only 2xx passes: 200 and 299 are successful, while 199 and 300 are not.
		return ((responseCode >= 200) && (responseCode < 300));
	}

	/**
	 * Set the new preview mode.
	 * 
	 * @param value
	 *            true enabling preview mode
	 */
	public void setIsPreview(boolean value)
	{
		_isPreview = value;
	}

	/**
	 * Sets "Accept" header on the request.
	 * 
	 * @param mimeType
	 *            Fully qualified MIME type.
	 */
	public void addMimeType(Request.Builder requestBuilder, String mimeType)
	{
		if (mimeType != null)
		{
			requestBuilder.addHeader("Accept", mimeType);
		}
	}

	/**
	 * Needs an exact, case-insensitive match of the whole header, so "application/json;
	 * charset=utf-8" fails against "application/json". A null requested type or a missing header
	 * is always invalid.
	 */
	public boolean isContentTypeValid(Response response, String requestedMimeType)
	{
		boolean isValid = true;
		String returnedMimeType = response.header("Content-Type");
		if (requestedMimeType == null || returnedMimeType == null || !returnedMimeType.equalsIgnoreCase(requestedMimeType))
		{
			DpsLog.e(DpsLogCategory.NETWORK, "HttpUtils.validateFromResponseHeader failed, expected=%s, actual=%s",
					requestedMimeType, (returnedMimeType == null) ? "" : returnedMimeType);
			isValid = false;
		}
		return isValid;
	}

	/**
	 * Replaces each {name} with the URL-encoded value from data, and a missing or empty value
	 * removes the placeholder. Example: "/e/{entityName}" with entityName "a b" gives "/e/a+b".
	 */
	public String expandTemplates(String templateUri, Map<String, String> data)
	{
		Matcher matcher = _templatePattern.matcher(templateUri);
		StringBuffer buffer = new StringBuffer();
		while (matcher.find())
		{
			String replacement = data.get(matcher.group(1));
			try
			{
				// URL-encoded text holds no '$' or '\', so appendReplacement cannot read it as a
				// group reference.
				matcher.appendReplacement(buffer,
						Strings.isNullOrEmpty(replacement) ? "" : URLEncoder.encode(replacement, "UTF-8"));
			}
			catch (UnsupportedEncodingException ex)
			{
				// UTF-8 is always supported, so this should never happen.
				DpsLog.wtf(DpsLogCategory.UTILS, ex);
				// Returns "" rather than a partly expanded URI.
				return "";
			}
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}

	/**
	 * Returns null when type or name is null. Without a device segment, {deviceSegment} expands to
	 * empty.
	 */
	public String createGetEntityHref(EntityType type, String name, String deviceSegment)
	{
		String href = null;

		// Validate arguments.
		if ((type == null) || (name == null))
		{
			// Nothing to do without a type and a name.
		}
		else
		{
			Map<String, String> data = new HashMap<String, String>();

			data.put("entityType", type.toEdsIdString().toLowerCase());
			data.put("entityName", name);

			if (deviceSegment != null)
			{
				data.put("deviceSegment", deviceSegment);
			}

			// The current publication must be a Publication; any other type throws
			// ClassCastException.
			String template = MainApplication.getPublication().getCurrent().getGetEntityHref();
			href = expandTemplates(template, data);

			// Only VIEW hrefs get embed=all.
			if (type == EntityType.VIEW)
			{
				href = includeEmbedAllParam(href);
			}
		}

		return href;
	}

	/**
	 * Returns null when any argument is null, but throws when the collection has no
	 * findElementHref template.
	 */
	public String createFindElementHref(Collection collection, EntityType entityType, String elementName)
	{
		String href = null;

		// Validate arguments.
		if ((collection == null) || (entityType == null) || (elementName == null))
		{
			// Nothing to do without a collection, a type and a name.
		}
		else
		{
			String template = collection.getFindElementHref();

			if (template == null)
			{
				throw new IllegalArgumentException("findElementHref is not provided in Collection " + collection.getId());
			}

			Map<String, String> data = new HashMap<String, String>();

			data.put("entityType", entityType.toEdsIdString().toLowerCase());
			data.put("entityName", elementName);

			href = expandTemplates(template, data);
		}

		return href;
	}

	/**
	 * A null or empty query expands {query} to empty. Embed is passed as a template value, not
	 * appended.
	 */
	public String createSearchHref(String query)
	{
		String template = MainApplication.getPublication().getCurrent().getSearchHref();

		// Map the elements into a context map to pass to the URI template.
		Map<String, String> data = new HashMap<String, String>();

		data.put("query", query);
		data.put("embed", "all");

		// Expand the URI template with the data values.
		return expandTemplates(template, data);
	}

	/**
	 * Returns null when the current publication provides no template.
	 */
	public String createGetArticleProductIdsHref(String entityName)
	{
		String template = MainApplication.getPublication().getCurrent().getGetArticleProductIdsHref();
		String href = null;

		// Validate available template.
		if (template == null)
		{
			// No template, so no href.
		}
		else
		{
			// Map the elements into a context map to pass to the URI template.
			Map<String, String> data = new HashMap<String, String>();

			data.put("entityName", entityName);

			// Expand the URI template with the data values.
			href = expandTemplates(template, data);
		}

		return href;
	}

	/**
	 * Appends ?embed=all onto hrefs.
	 * 
	 * @param originalHref
	 * @return href with 'embed=all' parameter included
	 */
	public String includeEmbedAllParam(String originalHref)
	{
		String returnString = "";

		// Example: "a?x=1" becomes "a?embed=all&x=1" and "a" becomes "a?embed=all". A null href
		// throws.
		if (originalHref.contains("?"))
		{
			// Append without duplicating embed=all param.
			if (! originalHref.contains("embed=all"))
			{
				// Insert right after '?' so the existing parameters follow it.
				returnString = originalHref.replace("?", "?embed=all&");
			}
			else
			{
				returnString = originalHref;
			}
		}
		else
		{
			//No existing parameters so just append to the URL. Don't lead with &
			returnString = originalHref + "?embed=all";
		}

		return returnString;
	}

	/**
	 * If Preview mode is on this will return true otherwise false.
	 * 
	 * @return {@code true} if preview mode is true
	 */
	private boolean getIsPreview()
	{
		// Preview mode that was never set counts as off.
		return (_isPreview == null) ? false : _isPreview;
	}
	
	/** 
	 * Adds headers, if any, to request builder
	 * @param builder
	 * @param propertiesList
	 */
	public void addHeaders(Request.Builder builder, List<NameValuePair> propertiesList)
	{
		// A null list does nothing. addHeader keeps existing headers of the same name, so
		// duplicates are all sent.
		if (propertiesList != null)
		{
			for (NameValuePair property : propertiesList)
			{
				builder.addHeader(property.name, property.value);
			}
		}
	}
	
	/** 
	 * Sets headers, if any, on request builder, replacing headers of the same name
	 * @param builder
	 * @param propertiesList
	 */
	public void setHeaders(Request.Builder builder, List<NameValuePair> propertiesList)
	{
		if (propertiesList != null)
		{
			for (NameValuePair property : propertiesList)
			{
				// Replaces earlier values of this name, so the last pair with a repeated name
				// wins.
				builder.header(property.name, property.value);
			}
		}
	}

	/**
	 * Return the Date header as a number of milliseconds since January 1, 1970 GMT.
	 *
	 * @param response
	 * @return -1 if {@code Date} header absent
	 */
	public long getMillisecondsFromDateHeader(Response response)
	{
		Headers headers = response.headers();
		// getDate yields null when the header is missing or unparseable, and the result is then
		// -1.
		Date date = headers.getDate("Date");
		long date1970gmt = (date == null) ? - 1 : date.getTime();
		return date1970gmt;
	}
}

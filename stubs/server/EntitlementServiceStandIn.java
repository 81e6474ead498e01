/*
 * Answers entitlement requests by the operation name that follows /entitlement in the path.
 * Sign-in and the web sign-in page need no project. RegisterDevice needs only a projectId that
 * ServicesServer.Project.load finds. Every other operation also needs a deviceTicket equal to the
 * project's signature of "device:" plus the deviceId. Preview counts per project and device, and
 * web sign-in tokens waiting for the device's next GetProjectInfo, are kept in maps guarded by
 * synchronized blocks. users.json is read again for each credential check and each renewal. Any
 * RuntimeException or IOException is answered with a 500 reply.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The entitlement service of {@link ServicesServer}, for the operations the app's
 * entitlement/EntitlementParser describes: device registration, project information with the project
 * access ticket, sign-in against users.json, auth token renewal, metering (previews) from
 * project.json, content visibility, subscriptions, entitlements and receipts, and the web sign-in
 * page (WebSignIn) of a project whose authentication is "web". It grants no
 * entitlement to any product, whatever the request says: GetEntitlements lists none (but those
 * a test's own call granted, see ServicesServer.grantEntitlement), restricted
 * content stays hidden, and AddReceipt accepts no receipt (the project has no store key to verify
 * one with).
 */
final class EntitlementServiceStandIn implements HttpHandler
{
	private static final long AUTH_TOKEN_SECONDS = 30L * 24 * 3600;
	private static final long VISIBILITY_MILLIS = 3600L * 1000;
	private static final Pattern PRODUCT_ID = Pattern.compile("<productId>(.*?)</productId>", Pattern.DOTALL);
	private static final Pattern RESTRICTED_ENTITY = Pattern.compile("<entity\\s+id=\"([^\"]*)\"", Pattern.DOTALL);
	private static final Pattern EMAIL = Pattern.compile("<emailAddress>(.*?)</emailAddress>", Pattern.DOTALL);
	private static final Pattern PASSWORD = Pattern.compile("<password>(.*?)</password>", Pattern.DOTALL);
	private static final Pattern QUERY_TEMPLATE = Pattern.compile("\\{\\?([^}]*)\\}");

	private final File _dataFolder;
	private final Set<String> _grantedProducts;

	/**
	 * Articles previewed by each device in the current metering period.
	 */
	private final Map<String, Previews> _previews = new HashMap<String, Previews>();

	/**
	 * Tokens of users who signed in on the web sign-in page, by device uuid, until the device's
	 * next GetProjectInfo hands them over.
	 */
	private final Map<String, String> _webSignIns = new HashMap<String, String>();

	/**
	 * The bodies of the AddReceipt requests received, oldest first.
	 */
	private final List<String> _receipts = Collections.synchronizedList(new ArrayList<String>());

	private static final class Previews
	{
		long periodEnd;
		final Set<String> consumed = new TreeSet<String>();
	}

	EntitlementServiceStandIn(File dataFolder, Set<String> grantedProducts)
	{
		_dataFolder = dataFolder;
		_grantedProducts = grantedProducts;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		final String operation = exchange.getRequestURI().getPath().substring("/entitlement".length()).replaceFirst("^/", "");
		final Map<String, String> query = ServicesServer.query(exchange);
		final String body = new String(ServicesServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		try
		{
			if ("SignInWithCredentials".equals(operation))
			{
				signIn(exchange, body);
				return;
			}
			if ("WebSignIn".equals(operation))
			{
				webSignIn(exchange, query, body);
				return;
			}
			final ServicesServer.Project project = ServicesServer.Project.load(_dataFolder, query.get("projectId"));
			if (project == null)
			{
				reply(exchange, 404, "projectNotFound", "");
				return;
			}
			if ("RegisterDevice".equals(operation))
			{
				registerDevice(exchange, project);
				return;
			}
			final String deviceId = query.get("deviceId");
			if (deviceId == null || !ServicesServer.sign(project.signingKey, "device:" + deviceId).equals(query.get("deviceTicket")))
			{
				reply(exchange, 401, "invalidDevice", "");
				return;
			}
			switch (operation)
			{
				case "GetProjectInfo":
					projectInfo(exchange, project, query.get("uuid"));
					break;
				case "GetEntitlements":
					entitlements(exchange, project, body);
					break;
				case "AddReceipt":
					_receipts.add(body);
					addReceipt(exchange, project, body);
					break;
				case "GetSubscriptions":
					// No subscription is ever held.
					reply(exchange, 200, null, "");
					break;
				case "GetContentVisibility":
					contentVisibility(exchange, body);
					break;
				case "GetPreviews":
					previews(exchange, project, deviceId, null);
					break;
				case "RegisterPreview":
					previews(exchange, project, deviceId, query.get("articleName"));
					break;
				case "RenewAuthToken":
					renewAuthToken(exchange, query.get("authToken"));
					break;
				default:
					reply(exchange, 404, "unknownOperation", "");
			}
		}
		catch (RuntimeException | IOException e)
		{
			e.printStackTrace();
			try
			{
				reply(exchange, 500, "serverError", "");
			}
			catch (IOException | RuntimeException ignored)
			{
				exchange.close();
			}
		}
	}

	List<String> getReceipts()
	{
		synchronized (_receipts)
		{
			return new ArrayList<String>(_receipts);
		}
	}

	/**
	 * &lt;result httpResponseCode="code" errorCode="..."&gt;content&lt;/result&gt;, sent with the same HTTP status.
	 */
	private static void reply(HttpExchange exchange, int code, String errorCode, String content) throws IOException
	{
		final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result httpResponseCode=\"").append(code).append('"');
		if (errorCode != null)
		{
			xml.append(" errorCode=\"").append(errorCode).append('"');
		}
		xml.append('>').append(content).append("</result>\n");
		ServicesServer.sendText(exchange, code, "application/xml", xml.toString());
	}

	private static void registerDevice(HttpExchange exchange, ServicesServer.Project project) throws IOException
	{
		final String deviceId = UUID.randomUUID().toString();
		final String ticket = ServicesServer.sign(project.signingKey, "device:" + deviceId);
		reply(exchange, 200, null, "<device id=\"" + deviceId + "\" ticket=\"" + ticket + "\"/>");
	}

	private void projectInfo(HttpExchange exchange, ServicesServer.Project project, String uuid) throws IOException
	{
		final Object authentication = project.settings.get("authentication");
		final StringBuilder xml = new StringBuilder("<project authentication=\"")
				.append(ServicesServer.xmlEscape((authentication == null) ? "none" : String.valueOf(authentication)))
				.append("\" authenticationRequired=\"false\">");
		final String ticket = project.accessTicket();
		xml.append("<accessTicket signature=\"").append(ServicesServer.sign(project.signingKey, ticket)).append("\" signingKeyId=\"")
				.append(ServicesServer.xmlEscape(project.signingKeyId)).append("\">").append(ServicesServer.xmlEscape(ticket)).append("</accessTicket>");
		for (String url : new String[] { "webAuthenticationUrl", "forgotPasswordUrl", "createAccountUrl" })
		{
			final Object value = project.settings.get(url);
			if (value != null)
			{
				// A path is a page of this server.
				final String absolute = String.valueOf(value).startsWith("/") ? ServicesServer.baseUrl(exchange) + value : String.valueOf(value);
				xml.append('<').append(url).append('>').append(ServicesServer.xmlEscape(absolute)).append("</").append(url).append('>');
			}
		}
		final String webToken;
		synchronized (_webSignIns)
		{
			webToken = (uuid == null) ? null : _webSignIns.remove(uuid);
		}
		if (webToken != null)
		{
			xml.append("<authToken>").append(webToken).append("</authToken>");
		}
		xml.append("</project>");
		reply(exchange, 200, null, xml.toString());
	}

	/**
	 * Lists the asked products a test granted, each with the project access ticket, which the
	 * delivery service accepts.
	 */
	private void entitlements(HttpExchange exchange, ServicesServer.Project project, String body) throws IOException
	{
		final List<String> asked = new ArrayList<String>();
		final StringBuilder xml = new StringBuilder("<entitlements>");
		final Matcher matcher = PRODUCT_ID.matcher(body);
		while (matcher.find())
		{
			final String productId = ServicesServer.xmlUnescape(matcher.group(1).trim());
			asked.add(productId);
			if (_grantedProducts.contains(productId))
			{
				final String ticket = project.accessTicket();
				xml.append("<entitlement productId=\"").append(ServicesServer.xmlEscape(productId)).append("\" timeStamp=\"")
						.append(System.currentTimeMillis()).append("\" duration=\"").append(AUTH_TOKEN_SECONDS * 1000)
						.append("\"><accessTicket signature=\"").append(ServicesServer.sign(project.signingKey, ticket))
						.append("\" signingKeyId=\"").append(ServicesServer.xmlEscape(project.signingKeyId)).append("\">")
						.append(ServicesServer.xmlEscape(ticket)).append("</accessTicket></entitlement>");
			}
		}
		System.out.println("[entitlement] GetEntitlements " + asked + ": granted " + _grantedProducts);
		reply(exchange, 200, null, xml.append("</entitlements>").toString());
	}

	/**
	 * A receipt of an unknown product does not verify; one of a known product can't be verified,
	 * as the project holds no store key.
	 */
	private static void addReceipt(HttpExchange exchange, ServicesServer.Project project, String body) throws IOException
	{
		String productId = null;
		try
		{
			final Map<String, Object> receipt = Json.parseObject(body);
			productId = String.valueOf(Json.parseObject(String.valueOf(receipt.get("signedData"))).get("productId"));
		}
		catch (IllegalArgumentException e)
		{
			// Not a receipt: refused below as one that does not verify.
		}
		boolean known = false;
		final Object products = project.settings.get("products");
		if (products instanceof List)
		{
			for (Object product : (List<?>) products)
			{
				known |= (product instanceof Map) && String.valueOf(((Map<?, ?>) product).get("productId")).equals(productId);
			}
		}
		reply(exchange, 400, known ? "projectConfiguration" : "invalidPurchase", "");
	}

	/**
	 * Restricted content is shown only to entitled users: here, to none.
	 */
	private static void contentVisibility(HttpExchange exchange, String body) throws IOException
	{
		final Set<String> ids = new LinkedHashSet<String>();
		final Matcher matcher = RESTRICTED_ENTITY.matcher(body);
		while (matcher.find())
		{
			ids.add(ServicesServer.xmlUnescape(matcher.group(1)));
		}
		final StringBuilder xml = new StringBuilder();
		for (String id : ids)
		{
			xml.append("<entity id=\"").append(ServicesServer.xmlEscape(id)).append("\" visible=\"false\"/>");
		}
		final String hash = ServicesServer.md5Hex(new byte[0]);
		reply(exchange, 200, null, "<contentVisibility hash=\"" + hash + "\" duration=\"" + VISIBILITY_MILLIS + "\">" + xml + "</contentVisibility>");
	}

	/**
	 * The device's previews in this period; with an article name, counts a preview of it first
	 * (refused once none remain).
	 */
	private void previews(HttpExchange exchange, ServicesServer.Project project, String deviceId, String articleName) throws IOException
	{
		final Map<?, ?> metering = (project.settings.get("metering") instanceof Map) ? (Map<?, ?>) project.settings.get("metering") : null;
		if (metering == null || !Boolean.TRUE.equals(metering.get("enabled")))
		{
			reply(exchange, (articleName == null) ? 200 : 400, (articleName == null) ? null : "meteringDisabled", "<previews enabled=\"false\"/>");
			return;
		}
		final String period = String.valueOf(metering.get("period"));
		final int threshold = (metering.get("threshold") instanceof Number) ? ((Number) metering.get("threshold")).intValue() : 0;

		int code = 200;
		String errorCode = null;
		final StringBuilder xml = new StringBuilder();
		synchronized (_previews)
		{
			Previews previews = _previews.get(project.id + "/" + deviceId);
			final long now = System.currentTimeMillis();
			if (previews == null || now >= previews.periodEnd)
			{
				previews = new Previews();
				previews.periodEnd = nextPeriodStart(period);
				_previews.put(project.id + "/" + deviceId, previews);
			}
			if (articleName != null && !previews.consumed.contains(articleName))
			{
				if (!isMeteredArticle(project, articleName))
				{
					code = 400;
					errorCode = "notMetered";
				}
				else if (previews.consumed.size() >= threshold)
				{
					code = 403;
					errorCode = "previewsDepleted";
				}
				else
				{
					previews.consumed.add(articleName);
				}
			}
			xml.append("<previews enabled=\"true\" period=\"").append(ServicesServer.xmlEscape(period)).append("\" threshold=\"")
					.append(threshold).append("\" nextPeriodStart=\"").append(previews.periodEnd).append("\" remaining=\"")
					.append(Math.max(0, threshold - previews.consumed.size())).append("\">");
			for (String consumed : previews.consumed)
			{
				xml.append("<consumed>").append(ServicesServer.xmlEscape(consumed)).append("</consumed>");
			}
			xml.append("</previews>");
		}
		reply(exchange, code, errorCode, xml.toString());
	}

	private boolean isMeteredArticle(ServicesServer.Project project, String name) throws IOException
	{
		final Map<String, Object> article = ServicesServer.isPlainName(name)
				? ServicesServer.readJson(new File(project.folder, "article/" + name + ".json")) : null;
		return article != null && "metered".equalsIgnoreCase(String.valueOf(article.get("accessState")));
	}

	/**
	 * Epoch milliseconds (UTC) when the next day, week (Monday) or month begins.
	 */
	private static long nextPeriodStart(String period)
	{
		final LocalDate today = LocalDate.now(ZoneOffset.UTC);
		final LocalDate next;
		switch (period)
		{
			case "day":
				next = today.plusDays(1);
				break;
			case "week":
				next = today.with(TemporalAdjusters.next(DayOfWeek.MONDAY));
				break;
			default:
				next = today.with(TemporalAdjusters.firstDayOfNextMonth());
		}
		return next.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
	}

	// ************************************************************************
	// Users
	// ************************************************************************

	private void signIn(HttpExchange exchange, String body) throws IOException
	{
		final Matcher email = EMAIL.matcher(body);
		final Matcher password = PASSWORD.matcher(body);
		final Map<String, Object> users = ServicesServer.readJson(new File(_dataFolder, "users.json"));
		if (users != null && email.find() && password.find())
		{
			final Map<?, ?> user = findUser(users, ServicesServer.xmlUnescape(email.group(1).trim()));
			if (user != null && String.valueOf(user.get("password")).equals(ServicesServer.xmlUnescape(password.group(1))))
			{
				reply(exchange, 200, null, "<authToken>" + createAuthToken(users, String.valueOf(user.get("emailAddress"))) + "</authToken>");
				return;
			}
		}
		reply(exchange, 401, "invalidCredentials", "");
	}

	/**
	 * The web sign-in page (the webAuthenticationUrl of project.json, with the parameters uuid and
	 * redirectUrl): GET shows the form; POST of emailAddress and password (or cancel) ends by
	 * redirecting to redirectUrl, a template such as aemm://auth{?errorCode,errorMessage,requestId},
	 * with an empty errorCode once the user is signed in for the device's next GetProjectInfo.
	 */
	private void webSignIn(HttpExchange exchange, Map<String, String> query, String body) throws IOException
	{
		final String uuid = query.get("uuid");
		final String redirectUrl = query.get("redirectUrl");
		if (uuid == null || redirectUrl == null)
		{
			ServicesServer.sendText(exchange, 400, "text/plain", "uuid and redirectUrl are required");
			return;
		}
		if (!"POST".equals(exchange.getRequestMethod()))
		{
			ServicesServer.sendText(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body><form method=\"post\">"
					+ "<p><input name=\"emailAddress\" type=\"email\" placeholder=\"Email\"></p>"
					+ "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>"
					+ "<p><button type=\"submit\">Sign in</button> <button name=\"cancel\" value=\"1\">Cancel</button></p>"
					+ "</form></body></html>");
			return;
		}

		final Map<String, String> form = ServicesServer.parseForm(body);
		final Map<String, Object> users = ServicesServer.readJson(new File(_dataFolder, "users.json"));
		final Map<?, ?> user = (users == null || form.get("emailAddress") == null) ? null : findUser(users, form.get("emailAddress"));
		final Map<String, String> result = new LinkedHashMap<String, String>();
		if (form.containsKey("cancel"))
		{
			result.put("errorCode", "user_cancelled");
		}
		else if (user != null && String.valueOf(user.get("password")).equals(form.get("password")))
		{
			synchronized (_webSignIns)
			{
				_webSignIns.put(uuid, createAuthToken(users, String.valueOf(user.get("emailAddress"))));
			}
			result.put("errorCode", "");
		}
		else
		{
			result.put("errorCode", "invalid_credentials");
			result.put("errorMessage", "Unknown email address or wrong password");
		}
		result.put("requestId", UUID.randomUUID().toString());
		exchange.getResponseHeaders().set("Location", expandQueryTemplate(redirectUrl, result));
		ServicesServer.sendText(exchange, 302, "text/plain", "");
	}

	/**
	 * Expands each {?a,b} of the template to ?a=..&b=.. with the given values (those without one are
	 * left out).
	 */
	private static String expandQueryTemplate(String template, Map<String, String> values)
	{
		final Matcher matcher = QUERY_TEMPLATE.matcher(template);
		final StringBuffer expanded = new StringBuffer();
		while (matcher.find())
		{
			final StringBuilder query = new StringBuilder();
			for (String name : matcher.group(1).split(","))
			{
				if (values.containsKey(name.trim()))
				{
					query.append((query.length() == 0) ? '?' : '&').append(name.trim()).append('=')
							.append(ServicesServer.encode(values.get(name.trim())));
				}
			}
			matcher.appendReplacement(expanded, Matcher.quoteReplacement(query.toString()));
		}
		matcher.appendTail(expanded);
		return expanded.toString();
	}

	/**
	 * A new token for a valid token of a user who still exists.
	 */
	private void renewAuthToken(HttpExchange exchange, String token) throws IOException
	{
		final Map<String, Object> users = ServicesServer.readJson(new File(_dataFolder, "users.json"));
		final String payload = (users == null) ? null : ServicesServer.readToken(String.valueOf(users.get("signingKey")), token);
		final String[] parts = (payload == null) ? null : payload.split("\\|", -1);
		if (parts == null || parts.length != 2 || Long.parseLong(parts[1]) <= System.currentTimeMillis() / 1000
				|| findUser(users, parts[0]) == null)
		{
			reply(exchange, 401, "invalidToken", "");
			return;
		}
		reply(exchange, 200, null, "<authToken>" + createAuthToken(users, parts[0]) + "</authToken>");
	}

	private static Map<?, ?> findUser(Map<String, Object> users, String emailAddress)
	{
		final Object list = users.get("users");
		if (list instanceof List)
		{
			for (Object user : (List<?>) list)
			{
				if (user instanceof Map && String.valueOf(((Map<?, ?>) user).get("emailAddress")).equalsIgnoreCase(emailAddress))
				{
					return (Map<?, ?>) user;
				}
			}
		}
		return null;
	}

	private static String createAuthToken(Map<String, Object> users, String emailAddress)
	{
		final long expiresAt = System.currentTimeMillis() / 1000 + AUTH_TOKEN_SECONDS;
		return ServicesServer.createToken(String.valueOf(users.get("signingKey")), emailAddress.toLowerCase(Locale.US) + "|" + expiresAt);
	}
}

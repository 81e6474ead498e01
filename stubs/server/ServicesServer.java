package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A small working replacement of the app's HTTP services: the configuration, delivery ("edge"),
 * entitlement, logging and accounts ("amas") services, which can't be had here. It serves the data
 * files of a folder on 127.0.0.1; the app reaches it through the ConfigurationService setting of
 * res/raw/application_settings.xml (http://127.0.0.1:18080/config).
 * <p/>
 * Services, below http://HOST (HOST taken from the request, so the endpoints point back here):
 * <ul>
 * <li>/config/1?role=viewer: the configuration reply, whose endpoints are /edge (also preview_edge),
 * /entitlement, /logging and /amas.</li>
 * <li>/edge: the delivery service ({@link DeliveryService}).</li>
 * <li>/entitlement/{Operation}: the entitlement service ({@link EntitlementServiceStandIn}).</li>
 * <li>/logging/logClientEvent?...: records each event (see {@link #getLoggedEvents()}) and prints it.</li>
 * <li>/amas/permissions: the accounts of accounts.json, for a request with a bearer token.</li>
 * <li>/push/devices: the push registration service; records each device (see {@link #getPushRegistrations()}).</li>
 * <li>/privacy.html: the privacy page of the data folder.</li>
 * <li>/articles.json, /&lt;article&gt;/...: the files of devserver/, as the dev server of a preview serves them.</li>
 * </ul>
 * Data folder (stubs/server/data; its README.md has the details):
 * <pre>
 * accounts.json                    accounts service reply ({"masters": [...]}, as AmasParser reads it)
 * users.json                       sign-in users: {"signingKey", "users": [{"emailAddress", "password", "name"}]}
 * &lt;projectId&gt;/project.json         entitlement settings: signingKeyId, signingKey, authentication, metering, products
 * &lt;projectId&gt;/publication.json     the publication; its files (logo) in &lt;projectId&gt;/publication/
 * &lt;projectId&gt;/&lt;type&gt;/&lt;name&gt;.json   one entity (type: view, article, banner, dynamicBanner, layout,
 * &lt;projectId&gt;/&lt;type&gt;/&lt;name&gt;/       cardTemplate, sharedResource); the folder holds its files
 * </pre>
 * An entity's JSON is its delivery reply without what the server adds (entityType, entityName,
 * entityId, publicationId and the links it owns); image links name a file of the folder ("thumbnail.png").
 * Every other file of the folder is content, listed with length and MD5 in the manifests the server
 * builds. Hrefs, relative to the edge endpoint:
 * <pre>
 * /publication/&lt;p&gt;                                     publication
 * /publication/&lt;p&gt;/&lt;type&gt;/&lt;name&gt;;version=&lt;v&gt;          entity (without ;version: the current one)
 * /publication/&lt;p&gt;/&lt;type&gt;/&lt;name&gt;/contents/&lt;v&gt;/        manifest.json; .../manifest.xml; .../&lt;file&gt;
 * /publication/&lt;p&gt;/&lt;type&gt;/&lt;name&gt;/images/&lt;file&gt;       image (?size=&lt;px&gt;: a down-sample)
 * /publication/&lt;p&gt;/view/&lt;name&gt;/elements?page=&lt;n&gt;      elements (also ?entityType=..&amp;entityName=..)
 * /publication/&lt;p&gt;/article/&lt;name&gt;/productIds          product ids
 * /publication/&lt;p&gt;/search?query=..                       search (pages at /search/elements)
 * /publication/&lt;p&gt;/sharedResource/&lt;name&gt;              shared resource symbolic link
 * </pre>
 * Run from the project root: {@code javac -d /tmp/services stubs/server/*.java && java -cp /tmp/services
 * server.ServicesServer [port] [data folder]} (defaults 18080 and stubs/server/data).
 */
public class ServicesServer
{
	public static final int DEFAULT_PORT = 18080;
	public static final String DEFAULT_DATA_FOLDER = "stubs/server/data";

	private final File _dataFolder;
	private final List<Map<String, String>> _loggedEvents = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final List<Map<String, String>> _pushRegistrations = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final Set<String> _grantedProducts = Collections.synchronizedSet(new LinkedHashSet<String>());
	private HttpServer _server;
	private EntitlementServiceStandIn _entitlementService;
	private ExecutorService _executor;

	public ServicesServer(File dataFolder)
	{
		_dataFolder = dataFolder;
	}

	public static void main(String[] args) throws IOException
	{
		final int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		final File data = new File((args.length > 1) ? args[1] : DEFAULT_DATA_FOLDER);
		if (!data.isDirectory())
		{
			System.err.println("No data folder " + data.getAbsolutePath());
			System.exit(1);
		}
		final ServicesServer server = new ServicesServer(data);
		server.start(port);
		System.out.println("Services on http://127.0.0.1:" + server.getPort() + " serving " + data.getAbsolutePath());
	}

	/**
	 * Starts listening on 127.0.0.1; port 0 takes any free port (see {@link #getPort()}).
	 */
	public synchronized void start(int port) throws IOException
	{
		if (_server != null)
		{
			throw new IllegalStateException("Already started");
		}
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/config", this::handleConfiguration);
		server.createContext("/edge", new DeliveryService(_dataFolder, _grantedProducts));
		_entitlementService = new EntitlementServiceStandIn(_dataFolder, _grantedProducts);
		server.createContext("/entitlement", _entitlementService);
		server.createContext("/logging", this::handleLogging);
		server.createContext("/amas", this::handleAccounts);
		server.createContext("/push", this::handlePushRegistration);
		server.createContext("/", this::handleSite);
		_executor = Executors.newCachedThreadPool(runnable -> {
			final Thread thread = new Thread(runnable, "services-server");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(_executor);
		server.start();
		_server = server;
	}

	public synchronized int getPort()
	{
		return (_server == null) ? -1 : _server.getAddress().getPort();
	}

	public synchronized void stop()
	{
		if (_server != null)
		{
			_server.stop(0);
			_executor.shutdownNow();
			_server = null;
		}
	}

	/**
	 * Entitles every device to the product from now on, as a purchase recorded elsewhere would. Only a test's own
	 * call grants one: the entitlement service grants none by itself.
	 */
	public void grantEntitlement(String productId)
	{
		_grantedProducts.add(productId);
	}

	/**
	 * The query parameters of every logClientEvent received, oldest first.
	 */
	public List<Map<String, String>> getLoggedEvents()
	{
		synchronized (_loggedEvents)
		{
			return new ArrayList<Map<String, String>>(_loggedEvents);
		}
	}

	/**
	 * The bodies of the AddReceipt requests (store receipts) received since the start, oldest first.
	 */
	public synchronized List<String> getReceivedReceipts()
	{
		return (_entitlementService == null) ? new ArrayList<String>() : _entitlementService.getReceipts();
	}

	/**
	 * The form fields of every device registered with the push registration service, oldest first, with its
	 * x-tenant-id and x-notification-client-id headers under those names.
	 */
	public List<Map<String, String>> getPushRegistrations()
	{
		synchronized (_pushRegistrations)
		{
			return new ArrayList<Map<String, String>>(_pushRegistrations);
		}
	}

	// ************************************************************************
	// Configuration, logging, accounts
	// ************************************************************************

	private void handleConfiguration(HttpExchange exchange) throws IOException
	{
		final Map<String, String> query = query(exchange);
		if (!"/config/1".equals(exchange.getRequestURI().getPath()))
		{
			sendText(exchange, 404, "application/xml", "<result httpResponseCode=\"404\" errorCode=\"notFound\"/>");
			return;
		}
		if (!"viewer".equals(query.get("role")))
		{
			sendText(exchange, 400, "application/xml", "<result httpResponseCode=\"400\" errorCode=\"unknownRole\"/>");
			return;
		}
		final String base = baseUrl(exchange);
		final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result><apis/><endpoints>");
		final String[][] endpoints = { { "edge", "/edge" }, { "preview_edge", "/edge" }, { "entitlement", "/entitlement" },
				{ "logging", "/logging" }, { "amas", "/amas" } };
		for (String[] endpoint : endpoints)
		{
			xml.append('<').append(endpoint[0]).append('>').append(xmlEscape(base + endpoint[1])).append("</").append(endpoint[0]).append('>');
		}
		xml.append("</endpoints></result>\n");
		sendText(exchange, 200, "application/xml", xml.toString());
	}

	private void handleLogging(HttpExchange exchange) throws IOException
	{
		if (!"/logging/logClientEvent".equals(exchange.getRequestURI().getPath()))
		{
			sendText(exchange, 404, "text/plain", "Unknown logging operation");
			return;
		}
		final Map<String, String> event = query(exchange);
		if (event.get("clientId") == null || event.get("appId") == null)
		{
			sendText(exchange, 400, "text/plain", "clientId and appId are required");
			return;
		}
		_loggedEvents.add(event);
		System.out.println("[logging] " + event);
		sendText(exchange, 200, "text/plain", "");
	}

	/**
	 * The push registration service (the publication's registerDeviceForPushNotifications link): a POSTed form with
	 * the device's token, for a project named by x-tenant-id.
	 */
	private void handlePushRegistration(HttpExchange exchange) throws IOException
	{
		if (!"/push/devices".equals(exchange.getRequestURI().getPath()) || !"POST".equals(exchange.getRequestMethod()))
		{
			sendText(exchange, 404, "application/json", "{\"error\":\"notFound\"}");
			return;
		}
		final Map<String, String> device = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
		final String tenant = exchange.getRequestHeaders().getFirst("x-tenant-id");
		if (device.get("deviceToken") == null || tenant == null || !new File(_dataFolder, tenant).isDirectory())
		{
			sendText(exchange, 400, "application/json", "{\"error\":\"badRequest\"}");
			return;
		}
		device.put("x-tenant-id", tenant);
		device.put("x-notification-client-id", exchange.getRequestHeaders().getFirst("x-notification-client-id"));
		_pushRegistrations.add(device);
		System.out.println("[push] " + device);
		sendText(exchange, 201, "application/json", "{}");
	}

	private void handleAccounts(HttpExchange exchange) throws IOException
	{
		if (!"/amas/permissions".equals(exchange.getRequestURI().getPath()))
		{
			sendText(exchange, 404, "application/json", "{\"error\":\"notFound\"}");
			return;
		}
		final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		final String token = (authorization != null && authorization.startsWith("Bearer ")) ? authorization.substring(7).trim() : "";
		if (token.isEmpty() || "null".equals(token))
		{
			sendText(exchange, 401, "application/json", "{\"error\":\"unauthorized\"}");
			return;
		}
		final File accounts = new File(_dataFolder, "accounts.json");
		// Read and written again, so a malformed file fails here rather than in the app.
		sendText(exchange, 200, "application/json", Json.write(Json.parse(readText(accounts))));
	}

	private void handleSite(HttpExchange exchange) throws IOException
	{
		final String path = exchange.getRequestURI().getPath();
		final File page = new File(_dataFolder, "privacy.html");
		// The dev server of a preview (the app's phonegapServer extra): articles.json and each article's folder.
		final File devServerFile = new File(new File(_dataFolder, "devserver"), path.endsWith("/") ? path + "index.html" : path);
		if ("/privacy.html".equals(path) && page.isFile())
		{
			sendText(exchange, 200, "text/html; charset=utf-8", readText(page));
		}
		else if (!path.contains("..") && devServerFile.isFile())
		{
			send(exchange, 200, path.endsWith(".json") ? "application/json" : "text/html; charset=utf-8", Files.readAllBytes(devServerFile.toPath()));
		}
		else
		{
			sendText(exchange, 404, "text/plain", "Not found");
		}
	}

	// ************************************************************************
	// Helpers shared by the services
	// ************************************************************************

	/**
	 * "http://host:port" as the client addressed this server.
	 */
	static String baseUrl(HttpExchange exchange)
	{
		final String host = exchange.getRequestHeaders().getFirst("Host");
		return "http://" + ((host != null) ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
	}

	static Map<String, String> query(HttpExchange exchange)
	{
		return parseForm(exchange.getRequestURI().getRawQuery());
	}

	static Map<String, String> parseForm(String raw)
	{
		final Map<String, String> values = new LinkedHashMap<String, String>();
		if (raw == null || raw.isEmpty())
		{
			return values;
		}
		for (String pair : raw.split("&"))
		{
			final int eq = pair.indexOf('=');
			final String name = decode((eq < 0) ? pair : pair.substring(0, eq));
			final String value = (eq < 0) ? "" : decode(pair.substring(eq + 1));
			if (!values.containsKey(name))
			{
				values.put(name, value);
			}
		}
		return values;
	}

	static String decode(String s)
	{
		try
		{
			return URLDecoder.decode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException | IllegalArgumentException e)
		{
			return s;
		}
	}

	/**
	 * Encodes one path segment or query value (spaces as %20).
	 */
	static String encode(String s)
	{
		try
		{
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static byte[] readAll(InputStream in) throws IOException
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static String readText(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * The JSON object of a data file, or null when there is no such file.
	 */
	static Map<String, Object> readJson(File file) throws IOException
	{
		return file.isFile() ? Json.parseObject(readText(file)) : null;
	}

	static void sendText(HttpExchange exchange, int code, String contentType, String body) throws IOException
	{
		send(exchange, code, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Sends the reply; a HEAD request gets the headers only.
	 */
	static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException
	{
		if (contentType != null)
		{
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		final boolean noBody = "HEAD".equals(exchange.getRequestMethod()) || code == 304 || body.length == 0;
		exchange.sendResponseHeaders(code, noBody ? -1 : body.length);
		if (!noBody)
		{
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		}
		exchange.close();
	}

	static String xmlEscape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String xmlUnescape(String s)
	{
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	/**
	 * HMAC-SHA256 of the text, Base64 (URL-safe, unpadded).
	 */
	static String sign(String key, String text)
	{
		try
		{
			final Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A signed token: the payload (Base64, URL-safe) and its signature, joined by a dot.
	 */
	static String createToken(String key, String payload)
	{
		return Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + sign(key, payload);
	}

	/**
	 * The payload of a token signed with the key, or null for a malformed or forged token.
	 */
	static String readToken(String key, String token)
	{
		if (token == null)
		{
			return null;
		}
		final int dot = token.indexOf('.');
		if (dot < 0)
		{
			return null;
		}
		try
		{
			final String payload = new String(Base64.getUrlDecoder().decode(token.substring(0, dot)), StandardCharsets.UTF_8);
			return MessageDigest.isEqual(sign(key, payload).getBytes(StandardCharsets.UTF_8),
					token.substring(dot + 1).getBytes(StandardCharsets.UTF_8)) ? payload : null;
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	static String md5Hex(byte[] data)
	{
		try
		{
			final StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
			{
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A name usable as one folder or file name of the data folder.
	 */
	static boolean isPlainName(String name)
	{
		return name != null && !name.isEmpty() && !name.startsWith(".") && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
	}

	/**
	 * The settings of a project of the data folder: &lt;projectId&gt;/project.json.
	 */
	static final class Project
	{
		final String id;
		final File folder;
		final Map<String, Object> settings;
		final String signingKeyId;
		final String signingKey;

		private Project(String id, File folder, Map<String, Object> settings)
		{
			this.id = id;
			this.folder = folder;
			this.settings = settings;
			this.signingKeyId = String.valueOf(settings.get("signingKeyId"));
			this.signingKey = String.valueOf(settings.get("signingKey"));
		}

		/**
		 * Null when the data folder has no such project.
		 */
		static Project load(File dataFolder, String id) throws IOException
		{
			if (!isPlainName(id))
			{
				return null;
			}
			final File folder = new File(dataFolder, id);
			final Map<String, Object> settings = readJson(new File(folder, "project.json"));
			return (settings == null) ? null : new Project(id, folder, settings);
		}

		/**
		 * The project access ticket, sent back by the app (Base64) with its signature.
		 */
		String accessTicket()
		{
			return "project=" + id;
		}

		boolean isValidTicket(String signature, String keyId, String base64Ticket)
		{
			if (signature == null || keyId == null || base64Ticket == null || !signingKeyId.equals(keyId))
			{
				return false;
			}
			final String ticket;
			try
			{
				ticket = new String(Base64.getMimeDecoder().decode(base64Ticket), StandardCharsets.UTF_8);
			}
			catch (IllegalArgumentException e)
			{
				return false;
			}
			return ticket.equals(accessTicket()) && MessageDigest.isEqual(sign(signingKey, ticket).getBytes(StandardCharsets.UTF_8),
					signature.getBytes(StandardCharsets.UTF_8));
		}
	}
}

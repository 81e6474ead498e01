/*
 * Answers GET and HEAD requests under /edge by splitting the decoded path into segments, loading
 * the named project and its publication.json, and dispatching on the remaining segments. Those
 * segments lead to metadata (the publication, entities, paged view elements, product ids, search)
 * or to files (contents, generated or stored manifests, images and their scaled copies, a logo
 * redirect), all read from the entity's JSON and folder on each request. Metadata calls accept an
 * edge auth token or valid ticket headers, while file calls accept only a token. Replies built by
 * sendMetadata also carry a fresh token that expires an hour later. The device segment last seen
 * in any query is kept in a shared static field and appended to versioned hrefs. Each refusal or
 * error is sent as a JSON body holding its code and message.
 */
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * The delivery ("edge") service of {@link ServicesServer}: the entities of the data folder as
 * utils/EntityDeliveryServiceParser reads them, their elements pages, search, product ids, and their
 * files (manifests built from the entity's folder, content files, images and their down-samples).
 * Metadata needs the project access ticket or an edge auth token, and every metadata reply carries a
 * new token; files need a token. The data layout is described in data/README.md.
 */
final class DeliveryService implements HttpHandler
{
	static final String PUBLICATION = "application/vnd.adobe.publication+json; version=1";
	static final String VIEW = "application/vnd.adobe.view+json; version=2";
	static final String VIEW_ELEMENTS = "application/vnd.adobe.viewelements+json; version=2";
	static final String LAYOUT = "application/vnd.adobe.layout+json; version=1";
	static final String ARTICLE = "application/vnd.adobe.article+json; version=2";
	static final String PRODUCT_IDS = "application/vnd.adobe.productids+json; version=1";
	static final String BANNER = "application/vnd.adobe.banner+json; version=1";
	static final String DYNAMIC_BANNER = "application/vnd.adobe.dynamicbanner+json; version=1";
	static final String CARD_TEMPLATE = "application/vnd.adobe.cardtemplate+json; version=1";
	static final String SEARCH = "application/vnd.adobe.search+json; version=2";
	static final String SEARCH_ELEMENTS = "application/vnd.adobe.searchelements+json; version=2";
	static final String SYMBOLIC_LINK = "application/vnd.adobe.symboliclink+json";

	private static final List<String> TYPES = Arrays.asList("view", "article", "banner", "dynamicBanner", "layout", "cardTemplate", "sharedResource");
	/**
	 * Keys of the data files that only the server reads.
	 */
	private static final List<String> SERVER_KEYS = Arrays.asList("topLevelContent", "elements", "layout", "pageSize", "cardTemplates",
			"sharedResources", "index", "indexType", "overlays", "_links");
	private static final int[] DOWN_SAMPLES = { 256, 512, 1024, 2048 };
	private static final long TOKEN_SECONDS = 3600;
	private static final int DEFAULT_PAGE_SIZE = 10;
	private static final DateTimeFormatter MANIFEST_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final File _dataFolder;
	/**
	 * The products the entitlement service holds as granted.
	 */
	private final Set<String> _grantedProducts;

	DeliveryService(File dataFolder, Set<String> grantedProducts)
	{
		_dataFolder = dataFolder;
		_grantedProducts = grantedProducts;
	}

	/**
	 * A refused request: its HTTP status and reason.
	 */
	private static final class Failure extends Exception
	{
		private static final long serialVersionUID = 1L;
		final int code;

		Failure(int code, String message)
		{
			super(message);
			this.code = code;
		}
	}

	/**
	 * An entity of the data folder: &lt;project&gt;/&lt;type&gt;/&lt;name&gt;.json and its folder.
	 */
	private final class Entity
	{
		final String projectId;
		final String type;
		final String name;
		final String version;
		final Map<String, Object> data;
		final File folder;

		Entity(String projectId, String type, String name, Map<String, Object> data, File folder)
		{
			this.projectId = projectId;
			this.type = type;
			this.name = name;
			this.data = data;
			this.folder = folder;
			final Object version = data.get("version");
			this.version = (version == null) ? "1" : String.valueOf(version);
		}

		boolean isPublication()
		{
			return "publication".equals(type);
		}

		/**
		 * Unversioned href: answers the current version (latestVersion).
		 */
		String href()
		{
			return isPublication() ? "/publication/" + ServicesServer.encode(projectId)
					: "/publication/" + ServicesServer.encode(projectId) + "/" + type + "/" + ServicesServer.encode(name);
		}

		/**
		 * Versioned href, with the device's segment as the app builds it for an entity id (views add
		 * embed=all).
		 */
		String selfHref()
		{
			final String segment = _segment;
			return href() + ";version=" + ServicesServer.encode(version)
					+ ((segment == null || isPublication()) ? "" : ("view".equals(type) ? "?embed=all&" : "?") + "deviceSegment=" + segment);
		}

		String contentsHref()
		{
			return href() + "/contents/" + ServicesServer.encode(version) + "/";
		}

		String tokenKey()
		{
			return type + "/" + name;
		}

		/**
		 * A protected article's contents are served only to a token of that article with the
		 * "contents" scope, which it gets once one of its products is granted.
		 */
		String scope()
		{
			final Object productIds = data.get("productIds");
			final boolean granted = productIds instanceof List && !Collections.disjoint((List<?>) productIds, _grantedProducts);
			return "article".equals(type) && "protected".equalsIgnoreCase(String.valueOf(data.get("accessState"))) && !granted ? "thumbnails" : "contents";
		}
	}

	/**
	 * What a request presented: the payload of its edge auth token, or a valid project ticket
	 * (tokenKey and scope null).
	 */
	private static final class Access
	{
		final String tokenKey;
		final String scope;

		Access(String tokenKey, String scope)
		{
			this.tokenKey = tokenKey;
			this.scope = scope;
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		final String segment = ServicesServer.query(exchange).get("deviceSegment");
		if (segment != null)
		{
			_segment = segment;
		}
		try
		{
			if (!"GET".equals(exchange.getRequestMethod()) && !"HEAD".equals(exchange.getRequestMethod()))
			{
				throw new Failure(405, "Only GET and HEAD");
			}
			route(exchange);
		}
		catch (Failure failure)
		{
			sendError(exchange, failure.code, failure.getMessage());
		}
		catch (RuntimeException | IOException e)
		{
			// Unreadable data files among others; a reply already under way just ends.
			e.printStackTrace();
			try
			{
				sendError(exchange, 500, String.valueOf(e));
			}
			catch (IOException | RuntimeException ignored)
			{
				exchange.close();
			}
		}
	}

	/** The device segment that the app's last request named (the publication's request always does). */
	private static volatile String _segment;

	private static void sendError(HttpExchange exchange, int code, String message) throws IOException
	{
		final Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("code", code);
		body.put("message", message);
		ServicesServer.sendText(exchange, code, "application/json", Json.write(body));
	}

	private void route(HttpExchange exchange) throws IOException, Failure
	{
		final String rawPath = exchange.getRequestURI().getRawPath().substring("/edge".length());
		final List<String> segments = new ArrayList<String>();
		for (String segment : rawPath.split("/"))
		{
			if (!segment.isEmpty())
			{
				segments.add(ServicesServer.decode(segment));
			}
		}
		if (segments.size() < 2 || !"publication".equals(segments.get(0)))
		{
			throw new Failure(404, "Not a publication href");
		}

		final String[] projectAndVersion = splitVersion(segments.get(1));
		final ServicesServer.Project project = ServicesServer.Project.load(_dataFolder, projectAndVersion[0]);
		if (project == null)
		{
			throw new Failure(404, "No project " + projectAndVersion[0]);
		}
		final Entity publication = loadPublication(project);
		if (segments.size() == 2)
		{
			checkVersion(publication, projectAndVersion[1]);
			sendPublication(exchange, project, publication);
			return;
		}

		final String kind = segments.get(2);
		if (segments.size() == 3 && "logo".equals(kind))
		{
			sendLogoRedirect(exchange, project, publication);
			return;
		}
		if (segments.size() == 4 && "images".equals(kind))
		{
			sendImage(exchange, project, publication, segments.get(3));
			return;
		}
		if ("search".equals(kind) && segments.size() <= 4)
		{
			if (segments.size() == 3)
			{
				sendSearch(exchange, project, publication);
			}
			else if ("elements".equals(segments.get(3)))
			{
				sendSearchElements(exchange, project, publication);
			}
			else
			{
				throw new Failure(404, "Unknown search href");
			}
			return;
		}

		final String type = canonicalType(kind);
		if (type == null || segments.size() < 4)
		{
			throw new Failure(404, "Unknown entity type " + kind);
		}
		final String[] nameAndVersion = splitVersion(segments.get(3));
		final Entity entity = loadEntity(project, type, nameAndVersion[0]);
		checkVersion(entity, nameAndVersion[1]);

		if (segments.size() == 4)
		{
			if ("sharedResource".equals(type))
			{
				sendSymbolicLink(exchange, project, entity);
			}
			else
			{
				sendEntity(exchange, project, entity);
			}
			return;
		}
		final String sub = segments.get(4);
		if ("elements".equals(sub) && "view".equals(type) && segments.size() == 5)
		{
			sendViewElements(exchange, project, entity);
		}
		else if ("productIds".equals(sub) && "article".equals(type) && segments.size() == 5)
		{
			sendProductIds(exchange, project, publication, entity);
		}
		else if ("contents".equals(sub))
		{
			sendContents(exchange, project, entity, segments.subList(5, segments.size()));
		}
		else if ("images".equals(sub) && segments.size() == 6)
		{
			sendImage(exchange, project, entity, segments.get(5));
		}
		else
		{
			throw new Failure(404, "Unknown href");
		}
	}

	// ************************************************************************
	// Metadata
	// ************************************************************************

	private void sendPublication(HttpExchange exchange, ServicesServer.Project project, Entity publication) throws IOException, Failure
	{
		checkMetadataAccess(exchange, project);
		final Map<String, Object> reply = baseReply(publication);
		final Map<String, Object> links = new LinkedHashMap<String, Object>();
		// The publication is addressed as the app asked for it (with its device segment).
		final String rawQuery = exchange.getRequestURI().getRawQuery();
		final String self = publication.href() + ((rawQuery == null) ? "" : "?" + rawQuery);
		links.put("self", link(self));
		links.put("latestVersion", link(self));
		final String base = publication.href();
		links.put("getEntity", link(base + "/{entityType}/{entityName}?deviceSegment={deviceSegment}"));
		links.put("getArticleProductIds", link(base + "/article/{entityName}/productIds"));
		if (Boolean.TRUE.equals(publication.data.get("searchEnabled")))
		{
			links.put("search", link(base + "/search?query={query}&embed={embed}"));
		}
		addDataLinks(links, publication);
		// The push registration service of this server (an absolute URL: the app posts to it as it is).
		links.put("registerDeviceForPushNotifications", link(ServicesServer.baseUrl(exchange) + "/push/devices"));

		final Entity top = topLevelView(project, publication);
		final Map<String, Object> topLink = link(top.selfHref());
		topLink.put("entityId", entityId(top));
		topLink.put("entityName", top.name);
		links.put("topLevelContentBrowsePage", topLink);
		reply.put("_links", links);

		sendMetadata(exchange, project, reply, publication.tokenKey(), publication.scope(), PUBLICATION);
	}

	private void sendEntity(HttpExchange exchange, ServicesServer.Project project, Entity entity) throws IOException, Failure
	{
		checkMetadataAccess(exchange, project);
		// A view is a browse page: its reply always carries its first elements page and its layout,
		// asked for with embed=all or not.
		sendMetadata(exchange, project, entityReply(project, entity, true), entity.tokenKey(), entity.scope(), mimeType(entity.type));
	}

	private void sendViewElements(HttpExchange exchange, ServicesServer.Project project, Entity view) throws IOException, Failure
	{
		checkMetadataAccess(exchange, project);
		final Map<String, String> query = ServicesServer.query(exchange);
		final List<Entity[]> elements = viewElements(project, view);
		final int pageSize = pageSize(view);

		final int page;
		if (query.containsKey("entityName"))
		{
			// findElement: the page that holds the element.
			page = findElementPage(elements, query.get("entityType"), query.get("entityName"), pageSize);
		}
		else
		{
			page = parsePage(query.get("page"));
		}
		final Map<String, Object> reply = elementsPage(project, elements, page, pageSize, view.href() + "/elements?page=");
		sendMetadata(exchange, project, reply, view.tokenKey(), view.scope(), VIEW_ELEMENTS, SEARCH_ELEMENTS);
	}

	private void sendProductIds(HttpExchange exchange, ServicesServer.Project project, Entity publication, Entity article)
			throws IOException, Failure
	{
		checkMetadataAccess(exchange, project);
		final Map<String, Object> reply = new LinkedHashMap<String, Object>();
		final Object productIds = article.data.get("productIds");
		reply.put("productIds", (productIds instanceof List) ? productIds : Collections.emptyList());
		sendMetadata(exchange, project, reply, publication.tokenKey(), publication.scope(), PRODUCT_IDS);
	}

	private void sendSearch(HttpExchange exchange, ServicesServer.Project project, Entity publication) throws IOException, Failure
	{
		checkMetadataAccess(exchange, project);
		if (!Boolean.TRUE.equals(publication.data.get("searchEnabled")))
		{
			throw new Failure(404, "Search is not enabled");
		}
		final Map<String, String> query = ServicesServer.query(exchange);
		final String keywords = query.get("query");
		if (keywords == null)
		{
			throw new Failure(400, "No query");
		}
		final Entity layout = layoutOf(project, topLevelView(project, publication));
		final String name = "search-" + ServicesServer.md5Hex(keywords.toLowerCase(Locale.US).getBytes(StandardCharsets.UTF_8)).substring(0, 8);

		final Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("entityType", "view");
		reply.put("entityName", name);
		reply.put("entityId", "urn:" + project.id + ":view:" + name);
		reply.put("publicationId", "urn:" + project.id);
		reply.put("version", "1");
		reply.put("title", keywords);
		reply.put("isSearch", true);
		reply.put("searchKeyword", keywords);

		final String elementsPrefix = publication.href() + "/search/elements?query=" + ServicesServer.encode(keywords) + "&page=";
		final Map<String, Object> links = new LinkedHashMap<String, Object>();
		links.put("self", link(exchange.getRequestURI().getRawPath().substring("/edge".length()) + "?" + exchange.getRequestURI().getRawQuery()));
		links.put("elements", link(elementsPrefix + "1"));
		if (layout != null)
		{
			links.put("layout", namedLink(layout));
		}
		reply.put("_links", links);

		if ("all".equals(query.get("embed")))
		{
			final Map<String, Object> embedded = new LinkedHashMap<String, Object>();
			embedded.put("elements", elementsPage(project, searchResults(project, layout, keywords), 1, DEFAULT_PAGE_SIZE, elementsPrefix));
			addEmbeddedLayout(embedded, project, layout);
			reply.put("_embedded", embedded);
		}
		sendMetadata(exchange, project, reply, publication.tokenKey(), publication.scope(), SEARCH, VIEW);
	}

	private void sendSearchElements(HttpExchange exchange, ServicesServer.Project project, Entity publication) throws IOException, Failure
	{
		checkMetadataAccess(exchange, project);
		final Map<String, String> query = ServicesServer.query(exchange);
		final String keywords = query.get("query");
		if (keywords == null)
		{
			throw new Failure(400, "No query");
		}
		final Entity layout = layoutOf(project, topLevelView(project, publication));
		final String prefix = publication.href() + "/search/elements?query=" + ServicesServer.encode(keywords) + "&page=";
		final Map<String, Object> reply = elementsPage(project, searchResults(project, layout, keywords), parsePage(query.get("page")),
				DEFAULT_PAGE_SIZE, prefix);
		sendMetadata(exchange, project, reply, publication.tokenKey(), publication.scope(), SEARCH_ELEMENTS, VIEW_ELEMENTS);
	}

	/**
	 * The shared resource's symbolic link: its href and the unversioned folder of its current version.
	 */
	private void sendSymbolicLink(HttpExchange exchange, ServicesServer.Project project, Entity resource) throws IOException, Failure
	{
		checkMetadataAccess(exchange, project);
		final Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("href", resource.href());
		reply.put("latest", resource.href() + "/contents/");
		ServicesServer.sendText(exchange, 200, SYMBOLIC_LINK, Json.write(reply));
	}

	/**
	 * The reply of an entity as the parser reads it; embed adds a view's first elements page, layout
	 * and card templates (entity requests always embed; nested card templates do not).
	 */
	private Map<String, Object> entityReply(ServicesServer.Project project, Entity entity, boolean embed) throws IOException, Failure
	{
		final Map<String, Object> reply = baseReply(entity);
		final Map<String, Object> links = new LinkedHashMap<String, Object>();
		links.put("self", link(entity.selfHref()));
		links.put("latestVersion", link(entity.href()));
		addDataLinks(links, entity);
		final Map<String, Object> embedded = new LinkedHashMap<String, Object>();

		switch (entity.type)
		{
			case "view":
			{
				links.put("browsePage", link(entity.href()));
				links.put("elements", link(entity.href() + "/elements?page=1"));
				links.put("findElement", link(entity.href() + "/elements?entityType={entityType}&entityName={entityName}"));
				final Entity layout = layoutOf(project, entity);
				if (layout != null)
				{
					links.put("layout", namedLink(layout));
				}
				if (embed)
				{
					embedded.put("elements", elementsPage(project, viewElements(project, entity), 1, pageSize(entity),
							entity.href() + "/elements?page="));
					addEmbeddedLayout(embedded, project, layout);
				}
				break;
			}
			case "article":
				links.put("articleFolio", link(entity.contentsHref() + "manifest.xml"));
				links.put("contentUrl", link(entity.contentsHref()));
				links.put("productIds", link(entity.href() + "/productIds"));
				break;
			case "dynamicBanner":
				links.put("folio", link(entity.contentsHref() + "manifest.xml"));
				links.put("contentUrl", link(entity.contentsHref()));
				break;
			case "layout":
			{
				// The card templates go as links and, in full, embedded (they replace the shells).
				final List<Object> templateLinks = new ArrayList<Object>();
				final List<Object> templates = new ArrayList<Object>();
				for (Entity template : cardTemplates(project, entity))
				{
					templateLinks.add(namedLink(template));
					templates.add(entityReply(project, template, false));
				}
				links.put("cardTemplates", templateLinks);
				embedded.put("cardTemplates", templates);
				break;
			}
			default:
				break;
		}
		reply.put("_links", links);
		if (!embedded.isEmpty())
		{
			reply.put("_embedded", embedded);
		}
		return reply;
	}

	private static Map<String, Object> baseReply(Entity entity)
	{
		final Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("entityType", entity.type);
		reply.put("entityName", entity.name);
		reply.put("entityId", entityId(entity));
		reply.put("publicationId", "urn:" + entity.projectId);
		reply.put("version", entity.version);
		for (Map.Entry<String, Object> entry : entity.data.entrySet())
		{
			if (!SERVER_KEYS.contains(entry.getKey()) && !reply.containsKey(entry.getKey()))
			{
				reply.put(entry.getKey(), entry.getValue());
			}
		}
		return reply;
	}

	private static String entityId(Entity entity)
	{
		return entity.isPublication() ? "urn:" + entity.projectId
				: "urn:" + entity.projectId + ":" + entity.type.toLowerCase(Locale.US) + ":" + entity.name;
	}

	private void addEmbeddedLayout(Map<String, Object> embedded, ServicesServer.Project project, Entity layout) throws IOException, Failure
	{
		if (layout != null)
		{
			final Map<String, Object> layoutReply = entityReply(project, layout, true);
			embedded.put("layout", layoutReply);
			@SuppressWarnings("unchecked")
			final Map<String, Object> layoutEmbedded = (Map<String, Object>) layoutReply.get("_embedded");
			if (layoutEmbedded != null)
			{
				embedded.put("cardTemplates", layoutEmbedded.get("cardTemplates"));
			}
		}
	}

	/**
	 * One page of elements (pages count from 1), with next and prev links.
	 */
	private Map<String, Object> elementsPage(ServicesServer.Project project, List<Entity[]> elements, int page, int pageSize,
			String pagePrefix) throws IOException, Failure
	{
		final int from = (page - 1) * pageSize;
		if (page < 1 || (from >= elements.size() && page > 1))
		{
			throw new Failure(404, "No page " + page);
		}
		final int to = Math.min(from + pageSize, elements.size());

		final List<Object> items = new ArrayList<Object>();
		for (int i = from; i < to; i++)
		{
			final Entity element = elements.get(i)[0];
			final Entity template = elements.get(i)[1];
			final Map<String, Object> item = entityReply(project, element, false);
			item.put("sortValue", String.format(Locale.US, "%06d", i + 1));
			@SuppressWarnings("unchecked")
			final Map<String, Object> links = (Map<String, Object>) item.get("_links");
			if (template != null)
			{
				links.put("cardTemplate", namedLink(template));
			}
			items.add(item);
		}

		final Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("totalNumberOfItems", elements.size());
		reply.put("elements", items);
		final Map<String, Object> links = new LinkedHashMap<String, Object>();
		links.put("self", link(pagePrefix + page));
		if (to < elements.size())
		{
			links.put("next", link(pagePrefix + (page + 1)));
		}
		if (page > 1)
		{
			links.put("prev", link(pagePrefix + (page - 1)));
		}
		reply.put("_links", links);
		return reply;
	}

	private static int findElementPage(List<Entity[]> elements, String type, String name, int pageSize) throws Failure
	{
		for (int i = 0; i < elements.size(); i++)
		{
			final Entity element = elements.get(i)[0];
			if (element.name.equals(name) && (type == null || type.isEmpty() || element.type.equalsIgnoreCase(type)))
			{
				return i / pageSize + 1;
			}
		}
		throw new Failure(404, "No element " + type + "/" + name + " in this view");
	}

	private static int parsePage(String page) throws Failure
	{
		try
		{
			return (page == null) ? 1 : Integer.parseInt(page);
		}
		catch (NumberFormatException e)
		{
			throw new Failure(400, "Bad page " + page);
		}
	}

	private void sendMetadata(HttpExchange exchange, ServicesServer.Project project, Map<String, Object> reply, String tokenKey, String scope,
			String... mimeTypes) throws IOException
	{
		// The reply's type is the one asked for among those this reply can be read as.
		String mimeType = mimeTypes[0];
		final String accept = exchange.getRequestHeaders().getFirst("Accept");
		for (String candidate : mimeTypes)
		{
			if (candidate.equalsIgnoreCase(accept))
			{
				mimeType = candidate;
			}
		}
		final long expiresAt = System.currentTimeMillis() / 1000 + TOKEN_SECONDS;
		final Headers headers = exchange.getResponseHeaders();
		headers.set("x-dps-edgeauth-token", createEdgeToken(project, tokenKey, scope, expiresAt));
		headers.set("x-dps-edgeauth-expires-at", Long.toString(expiresAt));
		headers.set("x-dps-edgeauth-scope", scope);
		ServicesServer.sendText(exchange, 200, mimeType, Json.write(reply));
	}

	// ************************************************************************
	// Access
	// ************************************************************************

	private static String createEdgeToken(ServicesServer.Project project, String tokenKey, String scope, long expiresAt)
	{
		return ServicesServer.createToken(project.signingKey, project.id + "|" + tokenKey + "|" + scope + "|" + expiresAt);
	}

	/**
	 * The edge auth token of the request (header, or the edgeAuthToken parameter of a logo URL),
	 * or null when it has none; a forged, expired or other project's token is refused.
	 */
	private static Access tokenAccess(HttpExchange exchange, ServicesServer.Project project) throws Failure
	{
		String token = exchange.getRequestHeaders().getFirst("x-dps-edgeauth-token");
		if (token == null)
		{
			token = ServicesServer.query(exchange).get("edgeAuthToken");
		}
		if (token == null)
		{
			return null;
		}
		final String payload = ServicesServer.readToken(project.signingKey, token);
		final String[] parts = (payload == null) ? null : payload.split("\\|", -1);
		if (parts == null || parts.length != 4 || !parts[0].equals(project.id))
		{
			throw new Failure(403, "Invalid edge auth token");
		}
		if (Long.parseLong(parts[3]) <= System.currentTimeMillis() / 1000)
		{
			throw new Failure(403, "Expired edge auth token");
		}
		return new Access(parts[1], parts[2]);
	}

	/**
	 * Metadata needs an edge auth token or the project access ticket headers.
	 */
	private static Access checkMetadataAccess(HttpExchange exchange, ServicesServer.Project project) throws Failure
	{
		final Access access = tokenAccess(exchange, project);
		if (access != null)
		{
			return access;
		}
		final Headers headers = exchange.getRequestHeaders();
		final String signature = headers.getFirst("x-dps-signature");
		final String keyId = headers.getFirst("x-dps-signing-key-id");
		final String ticket = headers.getFirst("x-dps-access-ticket");
		if (signature == null && keyId == null && ticket == null)
		{
			throw new Failure(401, "No access ticket");
		}
		if (!project.isValidTicket(signature, keyId, ticket))
		{
			throw new Failure(403, "Invalid access ticket");
		}
		return new Access(null, null);
	}

	private static Access checkFileAccess(HttpExchange exchange, ServicesServer.Project project) throws Failure
	{
		final Access access = tokenAccess(exchange, project);
		if (access == null)
		{
			throw new Failure(401, "No edge auth token");
		}
		return access;
	}

	// ************************************************************************
	// Files
	// ************************************************************************

	private void sendContents(HttpExchange exchange, ServicesServer.Project project, Entity entity, List<String> rest)
			throws IOException, Failure
	{
		if (!"article".equals(entity.type) && !"dynamicBanner".equals(entity.type) && !"sharedResource".equals(entity.type))
		{
			throw new Failure(404, "A " + entity.type + " has no contents");
		}
		final Access access = checkFileAccess(exchange, project);
		if ("thumbnails".equals(entity.scope()) && !(entity.tokenKey().equals(access.tokenKey) && "contents".equals(access.scope)))
		{
			throw new Failure(403, "Not entitled to the contents of " + entity.name);
		}

		if (rest.isEmpty())
		{
			// The unversioned folder: the current version's manifest.json, which names its own folder.
			exchange.getResponseHeaders().set("Link", "<" + entity.contentsHref() + "manifest.json>");
			sendManifestJson(exchange, project, entity);
			return;
		}
		if (!rest.get(0).equals(entity.version))
		{
			throw new Failure(404, "No version " + rest.get(0) + " of " + entity.name);
		}
		final String path = String.join("/", rest.subList(1, rest.size()));
		if (path.isEmpty() || "manifest.json".equals(path))
		{
			sendManifestJson(exchange, project, entity);
		}
		else if ("manifest.xml".equals(path))
		{
			sendManifestXml(exchange, entity);
		}
		else
		{
			final File file = contentFiles(entity).get(path);
			if (file == null)
			{
				throw new Failure(404, "No file " + path);
			}
			sendFile(exchange, file, Files.readAllBytes(file.toPath()), contentType(file.getName()));
		}
	}

	private void sendManifestXml(HttpExchange exchange, Entity entity) throws IOException
	{
		final File own = new File(entity.folder, "manifest.xml");
		if (own.isFile())
		{
			sendFile(exchange, own, Files.readAllBytes(own.toPath()), "application/xml");
			return;
		}
		final Map<String, File> files = contentFiles(entity);
		String index = (String) entity.data.get("index");
		if (index == null)
		{
			index = files.containsKey("index.html") ? "index.html" : files.containsKey("Article.xml") ? "Article.xml" : null;
		}
		String indexType = (String) entity.data.get("indexType");
		if (indexType == null && index != null)
		{
			indexType = index.endsWith(".html") ? "text/html" : "application/xml";
		}
		final String overlays = (String) entity.data.get("overlays");

		final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<manifest version=\"2.0\" dateModified=\"").append(manifestDate(lastModified(entity))).append("\">\n");
		if (index != null)
		{
			xml.append("  <index type=\"").append(ServicesServer.xmlEscape(indexType)).append("\" href=\"")
					.append(ServicesServer.xmlEscape(index)).append("\"/>\n");
		}
		if (overlays != null)
		{
			xml.append("  <overlays href=\"").append(ServicesServer.xmlEscape(overlays)).append("\"/>\n");
		}
		xml.append("  <resources>\n");
		for (Map.Entry<String, File> file : files.entrySet())
		{
			final byte[] data = Files.readAllBytes(file.getValue().toPath());
			xml.append("    <resource href=\"").append(ServicesServer.xmlEscape(file.getKey())).append("\" type=\"")
					.append(contentType(file.getKey())).append("\" length=\"").append(data.length).append("\" md5=\"")
					.append(ServicesServer.md5Hex(data)).append("\"/>\n");
		}
		xml.append("  </resources>\n</manifest>\n");
		final byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
		sendFile(exchange, null, body, "application/xml");
	}

	/**
	 * Lists the files and the shared resources (as symbolic links); a shared resource's own files
	 * are listed by their full href.
	 */
	private void sendManifestJson(HttpExchange exchange, ServicesServer.Project project, Entity entity) throws IOException, Failure
	{
		final long lastModified = lastModified(entity);
		exchange.getResponseHeaders().set("Last-Modified", httpDate(lastModified));
		final String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
		if (since != null && lastModified / 1000 <= parseHttpDate(since) / 1000)
		{
			ServicesServer.send(exchange, 304, null, new byte[0]);
			return;
		}
		final File own = new File(entity.folder, "manifest.json");
		if (own.isFile())
		{
			sendFile(exchange, own, Files.readAllBytes(own.toPath()), "application/json");
			return;
		}

		final boolean isSharedResource = "sharedResource".equals(entity.type);
		final List<Object> resources = new ArrayList<Object>();
		for (Map.Entry<String, File> file : contentFiles(entity).entrySet())
		{
			final byte[] data = Files.readAllBytes(file.getValue().toPath());
			final Map<String, Object> resource = new LinkedHashMap<String, Object>();
			resource.put("href", isSharedResource ? entity.contentsHref() + encodePath(file.getKey()) : file.getKey());
			resource.put("type", contentType(file.getKey()));
			resource.put("length", data.length);
			resource.put("md5", ServicesServer.md5Hex(data));
			resources.add(resource);
		}
		final Object shared = entity.data.get("sharedResources");
		if (shared instanceof List)
		{
			for (Object name : (List<?>) shared)
			{
				final Entity resource = loadEntity(project, "sharedResource", String.valueOf(name));
				final Map<String, Object> link = new LinkedHashMap<String, Object>();
				link.put("href", resource.href());
				link.put("type", SYMBOLIC_LINK);
				resources.add(link);
			}
		}
		final Map<String, Object> links = new LinkedHashMap<String, Object>();
		links.put("resources", resources);
		final Map<String, Object> manifest = new LinkedHashMap<String, Object>();
		manifest.put("version", "2.0");
		manifest.put("dateModified", manifestDate(lastModified));
		manifest.put("_links", links);
		sendFile(exchange, null, Json.write(manifest).getBytes(StandardCharsets.UTF_8), "application/json");
	}

	private void sendImage(HttpExchange exchange, ServicesServer.Project project, Entity entity, String fileName) throws IOException, Failure
	{
		checkFileAccess(exchange, project);
		// Only the files the entity's image links name: the others are content.
		if (!imageFiles(entity).contains(fileName))
		{
			throw new Failure(404, "No image " + fileName);
		}
		final File file = new File(entity.folder, fileName);
		final String size = ServicesServer.query(exchange).get("size");
		if (size == null)
		{
			sendFile(exchange, file, Files.readAllBytes(file.toPath()), contentType(fileName));
			return;
		}
		final int longEdge;
		try
		{
			longEdge = Integer.parseInt(size);
		}
		catch (NumberFormatException e)
		{
			throw new Failure(400, "Bad size " + size);
		}
		final int[] dimensions = imageSize(file);
		if (dimensions == null || longEdge <= 0 || longEdge >= Math.max(dimensions[0], dimensions[1]))
		{
			throw new Failure(404, "No down-sample of " + size);
		}
		sendFile(exchange, file, downSample(file, longEdge), contentType(fileName));
	}

	/**
	 * Redirects to the logo image, its edge auth token in the URL (as preflight reads it).
	 */
	private void sendLogoRedirect(HttpExchange exchange, ServicesServer.Project project, Entity publication) throws IOException, Failure
	{
		final String logo = imageHref(publication, "logo");
		if (logo == null)
		{
			throw new Failure(404, "The publication has no logo");
		}
		final long expiresAt = System.currentTimeMillis() / 1000 + TOKEN_SECONDS;
		final String url = ServicesServer.baseUrl(exchange) + "/edge" + logo + "?edgeAuthToken="
				+ ServicesServer.encode(createEdgeToken(project, publication.tokenKey(), "thumbnails", expiresAt));
		exchange.getResponseHeaders().set("Location", url);
		ServicesServer.send(exchange, 302, null, new byte[0]);
	}

	/**
	 * Sends a file, or a part of it for a Range request (resumed downloads).
	 */
	private static void sendFile(HttpExchange exchange, File file, byte[] data, String contentType) throws IOException
	{
		final Headers headers = exchange.getResponseHeaders();
		headers.set("Accept-Ranges", "bytes");
		if (file != null)
		{
			headers.set("Last-Modified", httpDate(file.lastModified()));
		}
		final String range = exchange.getRequestHeaders().getFirst("Range");
		final Matcher matcher = (range == null) ? null : RANGE.matcher(range.trim());
		if (matcher == null || !matcher.matches())
		{
			ServicesServer.send(exchange, 200, contentType, data);
			return;
		}
		final long start = Long.parseLong(matcher.group(1));
		final long end = matcher.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(matcher.group(2)), data.length - 1);
		if (start >= data.length || end < start)
		{
			headers.set("Content-Range", "bytes */" + data.length);
			ServicesServer.send(exchange, 416, contentType, new byte[0]);
			return;
		}
		headers.set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
		ServicesServer.send(exchange, 206, contentType, Arrays.copyOfRange(data, (int) start, (int) end + 1));
	}

	// ************************************************************************
	// Data folder
	// ************************************************************************

	private Entity loadPublication(ServicesServer.Project project) throws IOException, Failure
	{
		final Map<String, Object> data = ServicesServer.readJson(new File(project.folder, "publication.json"));
		if (data == null)
		{
			throw new Failure(404, "No publication " + project.id);
		}
		return new Entity(project.id, "publication", project.id, data, new File(project.folder, "publication"));
	}

	private Entity loadEntity(ServicesServer.Project project, String type, String name) throws IOException, Failure
	{
		final File typeFolder = new File(project.folder, type);
		final Map<String, Object> data = ServicesServer.isPlainName(name) ? ServicesServer.readJson(new File(typeFolder, name + ".json")) : null;
		if (data == null)
		{
			throw new Failure(404, "No " + type + " " + name);
		}
		return new Entity(project.id, type, name, data, new File(typeFolder, name));
	}

	private Entity topLevelView(ServicesServer.Project project, Entity publication) throws IOException, Failure
	{
		return loadEntity(project, "view", String.valueOf(publication.data.get("topLevelContent")));
	}

	private Entity layoutOf(ServicesServer.Project project, Entity view) throws IOException, Failure
	{
		final Object name = view.data.get("layout");
		return (name == null) ? null : loadEntity(project, "layout", String.valueOf(name));
	}

	private List<Entity> cardTemplates(ServicesServer.Project project, Entity layout) throws IOException, Failure
	{
		final List<Entity> templates = new ArrayList<Entity>();
		final Object names = layout.data.get("cardTemplates");
		if (names instanceof List)
		{
			for (Object name : (List<?>) names)
			{
				templates.add(loadEntity(project, "cardTemplate", String.valueOf(name)));
			}
		}
		return templates;
	}

	/**
	 * The view's elements in order, each with its card template (or null).
	 */
	private List<Entity[]> viewElements(ServicesServer.Project project, Entity view) throws IOException, Failure
	{
		final List<Entity[]> elements = new ArrayList<Entity[]>();
		final Object list = view.data.get("elements");
		if (list instanceof List)
		{
			for (Object item : (List<?>) list)
			{
				final Map<?, ?> ref = (Map<?, ?>) item;
				final String type = canonicalType(String.valueOf(ref.get("entityType")));
				if (type == null)
				{
					throw new Failure(500, "Unknown element type in view " + view.name + ": " + ref.get("entityType"));
				}
				final Entity element = loadEntity(project, type, String.valueOf(ref.get("entityName")));
				final Object template = ref.get("cardTemplate");
				elements.add(new Entity[] { element, (template == null) ? null : loadEntity(project, "cardTemplate", String.valueOf(template)) });
			}
		}
		return elements;
	}

	private static int pageSize(Entity view)
	{
		final Object pageSize = view.data.get("pageSize");
		return (pageSize instanceof Number && ((Number) pageSize).intValue() > 0) ? ((Number) pageSize).intValue() : DEFAULT_PAGE_SIZE;
	}

	/**
	 * The articles whose title or keywords hold every word of the query (case ignored), by name;
	 * each gets the layout's first card template.
	 */
	private List<Entity[]> searchResults(ServicesServer.Project project, Entity layout, String query) throws IOException, Failure
	{
		final List<Entity> templates = (layout == null) ? Collections.<Entity>emptyList() : cardTemplates(project, layout);
		final Entity template = templates.isEmpty() ? null : templates.get(0);
		final String[] words = query.toLowerCase(Locale.US).trim().split("\\s+");
		final List<Entity[]> results = new ArrayList<Entity[]>();
		final File[] files = new File(project.folder, "article").listFiles();
		if (files == null || query.trim().isEmpty())
		{
			return results;
		}
		Arrays.sort(files);
		for (File file : files)
		{
			if (!file.getName().endsWith(".json"))
			{
				continue;
			}
			final Entity article = loadEntity(project, "article", file.getName().substring(0, file.getName().length() - 5));
			final StringBuilder text = new StringBuilder(String.valueOf(article.data.get("title")));
			final Object keywords = article.data.get("keywords");
			if (keywords instanceof List)
			{
				for (Object keyword : (List<?>) keywords)
				{
					text.append(' ').append(keyword);
				}
			}
			final String haystack = text.toString().toLowerCase(Locale.US);
			boolean matches = true;
			for (String word : words)
			{
				matches &= haystack.contains(word);
			}
			if (matches)
			{
				results.add(new Entity[] { article, template });
			}
		}
		return results;
	}

	/**
	 * The files named by the entity's image links (relative hrefs in its data "_links").
	 */
	private static Set<String> imageFiles(Entity entity)
	{
		final Set<String> files = new TreeSet<String>();
		final Object links = entity.data.get("_links");
		if (links instanceof Map)
		{
			for (Object value : ((Map<?, ?>) links).values())
			{
				if (value instanceof Map && isRelative(((Map<?, ?>) value).get("href")))
				{
					files.add(String.valueOf(((Map<?, ?>) value).get("href")));
				}
			}
		}
		return files;
	}

	private static String imageHref(Entity entity, String rel)
	{
		final Object links = entity.data.get("_links");
		final Object link = (links instanceof Map) ? ((Map<?, ?>) links).get(rel) : null;
		if (link instanceof Map && isRelative(((Map<?, ?>) link).get("href")))
		{
			return entity.href() + "/images/" + ServicesServer.encode(String.valueOf(((Map<?, ?>) link).get("href")));
		}
		return null;
	}

	/**
	 * Copies the links of the data file; image links get their URL, size and down-samples.
	 */
	private static void addDataLinks(Map<String, Object> links, Entity entity) throws IOException
	{
		final Object dataLinks = entity.data.get("_links");
		if (!(dataLinks instanceof Map))
		{
			return;
		}
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) dataLinks).entrySet())
		{
			final String rel = String.valueOf(entry.getKey());
			final Object value = entry.getValue();
			if (!(value instanceof Map) || !isRelative(((Map<?, ?>) value).get("href")))
			{
				links.put(rel, value);
				continue;
			}
			final String fileName = String.valueOf(((Map<?, ?>) value).get("href"));
			final File file = new File(entity.folder, fileName);
			final int[] dimensions = ServicesServer.isPlainName(fileName) && file.isFile() ? imageSize(file) : null;
			if (dimensions == null)
			{
				System.err.println("[edge] " + entity.tokenKey() + ": no image " + fileName);
				continue;
			}
			final Map<String, Object> link = new LinkedHashMap<String, Object>();
			for (Map.Entry<?, ?> field : ((Map<?, ?>) value).entrySet())
			{
				link.put(String.valueOf(field.getKey()), field.getValue());
			}
			final String href = imageHref(entity, rel);
			link.put("href", href);
			link.put("width", dimensions[0]);
			link.put("height", dimensions[1]);
			final Map<String, Object> downSamples = new LinkedHashMap<String, Object>();
			for (int size : DOWN_SAMPLES)
			{
				if (size < Math.max(dimensions[0], dimensions[1]))
				{
					downSamples.put(Integer.toString(size), href + "?size=" + size);
				}
			}
			if (!downSamples.isEmpty())
			{
				link.put("downSamples", downSamples);
			}
			links.put(rel, link);
		}
	}

	/**
	 * The content files of the entity's folder by relative path: all but the image-link files and
	 * the folder's own manifests.
	 */
	private static Map<String, File> contentFiles(Entity entity)
	{
		final Map<String, File> files = new TreeMap<String, File>();
		collectFiles(entity.folder, "", files);
		files.keySet().removeAll(imageFiles(entity));
		files.remove("manifest.xml");
		files.remove("manifest.json");
		return files;
	}

	private static void collectFiles(File folder, String prefix, Map<String, File> files)
	{
		final File[] children = folder.listFiles();
		if (children == null)
		{
			return;
		}
		for (File child : children)
		{
			if (child.getName().startsWith("."))
			{
				continue;
			}
			if (child.isDirectory())
			{
				collectFiles(child, prefix + child.getName() + "/", files);
			}
			else
			{
				files.put(prefix + child.getName(), child);
			}
		}
	}

	private static long lastModified(Entity entity)
	{
		long newest = new File(entity.folder.getParentFile(), entity.name + ".json").lastModified();
		for (File file : contentFiles(entity).values())
		{
			newest = Math.max(newest, file.lastModified());
		}
		return newest;
	}

	// ************************************************************************
	// Values
	// ************************************************************************

	private static Map<String, Object> link(String href)
	{
		final Map<String, Object> link = new LinkedHashMap<String, Object>();
		link.put("href", href);
		return link;
	}

	private static Map<String, Object> namedLink(Entity entity)
	{
		final Map<String, Object> link = link(entity.selfHref());
		link.put("entityName", entity.name);
		return link;
	}

	private static boolean isRelative(Object href)
	{
		return href instanceof String && !((String) href).startsWith("/") && !((String) href).contains(":");
	}

	private static String[] splitVersion(String segment)
	{
		final int at = segment.indexOf(";version=");
		return (at < 0) ? new String[] { segment, null } : new String[] { segment.substring(0, at), segment.substring(at + 9) };
	}

	private static void checkVersion(Entity entity, String version) throws Failure
	{
		if (version != null && !version.equals(entity.version))
		{
			throw new Failure(404, "No version " + version + " of " + entity.name);
		}
	}

	/**
	 * The wire type of an href segment, in any case ("dynamicbanner"); "collection" is a view.
	 */
	private static String canonicalType(String segment)
	{
		if ("collection".equalsIgnoreCase(segment))
		{
			return "view";
		}
		for (String type : TYPES)
		{
			if (type.equalsIgnoreCase(segment))
			{
				return type;
			}
		}
		return null;
	}

	private static String mimeType(String type)
	{
		switch (type)
		{
			case "view":
				return VIEW;
			case "article":
				return ARTICLE;
			case "banner":
				return BANNER;
			case "dynamicBanner":
				return DYNAMIC_BANNER;
			case "layout":
				return LAYOUT;
			default:
				return CARD_TEMPLATE;
		}
	}

	private static String contentType(String name)
	{
		final String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		switch (extension)
		{
			case "html":
			case "htm":
				return "text/html";
			case "css":
				return "text/css";
			case "js":
				return "application/javascript";
			case "json":
				return "application/json";
			case "xml":
				return "application/xml";
			case "png":
				return "image/png";
			case "jpg":
			case "jpeg":
				return "image/jpeg";
			case "gif":
				return "image/gif";
			case "svg":
				return "image/svg+xml";
			case "pdf":
				return "application/pdf";
			case "mp4":
				return "video/mp4";
			default:
				return "application/octet-stream";
		}
	}

	private static String encodePath(String path)
	{
		final StringBuilder encoded = new StringBuilder();
		for (String segment : path.split("/"))
		{
			if (encoded.length() > 0)
			{
				encoded.append('/');
			}
			encoded.append(ServicesServer.encode(segment));
		}
		return encoded.toString();
	}

	private static String manifestDate(long millis)
	{
		return MANIFEST_DATE.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC));
	}

	private static String httpDate(long millis)
	{
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC));
	}

	private static long parseHttpDate(String date)
	{
		try
		{
			return ZonedDateTime.parse(date.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
		}
		catch (DateTimeParseException e)
		{
			return Long.MIN_VALUE;
		}
	}

	/**
	 * Width and height from the image's header, or null for a file no image reader takes.
	 */
	private static int[] imageSize(File file) throws IOException
	{
		try (ImageInputStream in = ImageIO.createImageInputStream(file))
		{
			final Iterator<ImageReader> readers = (in == null) ? null : ImageIO.getImageReaders(in);
			if (readers == null || !readers.hasNext())
			{
				return null;
			}
			final ImageReader reader = readers.next();
			try
			{
				reader.setInput(in);
				return new int[] { reader.getWidth(0), reader.getHeight(0) };
			}
			finally
			{
				reader.dispose();
			}
		}
	}

	/**
	 * The image scaled so that its long edge is the given size, in its own format.
	 */
	private static byte[] downSample(File file, int longEdge) throws IOException
	{
		final BufferedImage source = ImageIO.read(file);
		final double scale = (double) longEdge / Math.max(source.getWidth(), source.getHeight());
		final int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
		final int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
		final boolean isJpeg = "image/jpeg".equals(contentType(file.getName()));
		final BufferedImage target = new BufferedImage(width, height, isJpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		final Graphics2D graphics = target.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(source, 0, 0, width, height, null);
		graphics.dispose();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(target, isJpeg ? "jpeg" : "png", out);
		return out.toByteArray();
	}
}

package com.briviza.services.portfolio.utils;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.CardTemplate;
import com.briviza.services.portfolio.model.enums.EntityType;
import com.briviza.services.portfolio.model.vo.ArticleDescriptor;
import com.briviza.services.portfolio.model.vo.BannerDescriptor;
import com.briviza.services.portfolio.model.vo.CardTemplateDescriptor;
import com.briviza.services.portfolio.model.vo.CollectionDescriptor;
import com.briviza.services.portfolio.model.vo.ContentDescriptor;
import com.briviza.services.portfolio.model.vo.DownSamplesLinkDescriptor;
import com.briviza.services.portfolio.model.vo.DynamicBannerDescriptor;
import com.briviza.services.portfolio.model.vo.DynamicContentDescriptor;
import com.briviza.services.portfolio.model.vo.ElementsDescriptor;
import com.briviza.services.portfolio.model.vo.EntityDescriptor;
import com.briviza.services.portfolio.model.vo.IslandDescriptor;
import com.briviza.services.portfolio.model.vo.LayoutDescriptor;
import com.briviza.services.portfolio.model.vo.LinkDescriptor;
import com.briviza.services.portfolio.model.vo.PublicationDescriptor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Parses the HAL-style JSON replies of the delivery service ("edge") into the model/vo descriptors.
 * Unknown keys are ignored. Every reply is one JSON object.
 * <p/>
 * <b>Entity fields</b> (any reply, and any entity listed or embedded in one):
 * <code>"entityType"</code> ("publication", "view" (or "collection"), "article", "banner", "dynamicBanner", "layout",
 * "cardTemplate"; needed only for the items of an "elements" list), <code>"entityName"</code> (name),
 * <code>"entityId"</code> ("urn:&lt;project&gt;:&lt;type lower-case&gt;:&lt;name&gt;", "urn:&lt;project&gt;" for a
 * publication), <code>"version"</code>, <code>"publicationId"</code> ("urn:&lt;project&gt;"), <code>"url"</code>,
 * <code>"published"</code>, <code>"created"</code>, <code>"modified"</code> (dates "yyyy-MM-dd'T'HH:mm:ssZ", e.g.
 * "2016-05-01T12:00:00Z", no milliseconds), <code>"isShell"</code> (boolean; if absent: false for the reply itself and
 * for "_embedded" entities, true for the items of an "elements" list), <code>"_links"</code>, <code>"_embedded"</code>.
 * selfHref is <code>_links.self.href</code>. Missing name, entityId and version are taken from a self href of the form
 * "/publication/&lt;project&gt;/&lt;type&gt;/&lt;name&gt;;version=&lt;v&gt;?..."; a missing publicationId from entityId.
 * <p/>
 * <b>Links</b>: <code>"_links": {"&lt;rel&gt;": {"href": "...", "downSamples": {"&lt;long edge px&gt;": "&lt;href&gt;", ...},
 * "&lt;key&gt;": scalar, ...}, ...}</code>. LinkDescriptor.name is the rel; every other scalar of the link goes into
 * otherData as a String (e.g. "entityName", "entityId", "version", image "width"/"height"). A rel may hold an array
 * of such objects: the LinkDescriptor then carries the first item's href and otherData, plus otherData["&lt;rel&gt;"]
 * = the list (for "cardTemplates" a List of shell CardTemplateDescriptors, even for a single object; for other
 * rels a List of LinkDescriptors).
 * <p/>
 * <b>Content fields</b> (article, view, banner, dynamicBanner): "title", "shortTitle", "abstract", "shortAbstract",
 * "keywords" [strings], "productIds" [strings], "department", "category", "author", "authorUrl", "isAd", "adType",
 * "adCategory", "advertiser", "importance", "socialShareUrl", "sortValue", "availabilityDate" (date).
 * <ul>
 * <li>publication: "title", "productIds" [strings], "socialSharingEnabled", "searchEnabled", "searchPreflightEnabled",
 * "searchProductionEnabled"; _links self, latestVersion, getEntity, findElement, search, getArticleProductIds,
 * registerDeviceForPushNotifications, logo, topLevelContentBrowsePage / topLevelTabletContentBrowsePage /
 * topLevelPhoneContentBrowsePage (each {"href", "entityId", "entityName"}); _embedded topLevelContent /
 * topLevelTabletContent / topLevelPhoneContent (view objects).</li>
 * <li>view: content fields + "isSearch", "searchKeyword", "openTo", "allowDownload", "isIssue", "maxSize",
 * "horizontalNavigation", "readingPosition", "restrictedCollectionMap" {string: string}; _links self, latestVersion,
 * browsePage, elements, layout, findElement (template with {entityType}, {entityName}), background (image link),
 * thumbnail, socialSharing; _embedded "elements" (an elements object), "layout" (a layout object), "cardTemplates"
 * [cardTemplate objects].</li>
 * <li>elements (view and search elements): "totalNumberOfItems", "elements" [items], _links self, next, prev. Each item:
 * entity + content fields with "entityType", "sortValue" and _links self and cardTemplate {"href", "entityName"}.</li>
 * <li>article: content fields + "accessState", "hideFromBrowsePage", "includeInHome", "isFitToScreen", "isMigrated",
 * "articleText", "isTrustedContent"; _links self, latestVersion, articleFolio, contentUrl, productIds, thumbnail,
 * socialSharing.</li>
 * <li>dynamicBanner: content fields + "isTrustedContent"; _links self, latestVersion, folio, contentUrl, thumbnail.</li>
 * <li>banner: content fields + "tapAction"; _links self, latestVersion, thumbnail and its web link.</li>
 * <li>layout: "layoutType", "cellsPerLine", "cellAspectRatio", "lateralMargin", "topMargin", "gutter" (dimension strings
 * such as "10dip"), "backgroundColor", "useBackgroundImage", "islands" [{"top", "left", "cardType"}]; _links self,
 * cardTemplates [{"href", "entityName"}, ...]; _embedded "cardTemplates" [cardTemplate objects] (these replace the
 * matching shells of the link list).</li>
 * <li>cardTemplate: "blueprint" ("no-image", "full-image", "image-top", "image-left", "image-right"), "width", "height"
 * (cells, -1 = whole row), "backgroundColor", "borders" {"left"|"right"|"top"|"bottom": {"stroke": "1dip", "color"}},
 * "margins" and "padding" {side: "4dip"}, "image" {"margins", "aspectRatio", "backgroundColor", "overlayColor",
 * "source"}, "metadataGroup" {"margins", "padding", "align" ("top", "middle", "bottom"), "backgroundColor", "field1",
 * "field2", "field3"}; a field is {"margins", "padding", "align" ("left", "center", "right"), "fontFace", "fontSize"
 * ("12dip"), "fontColor", "backgroundColor", "leading", "letterSpacing" ("auto" or a dimension), "text"}.</li>
 * <li>product ids: {"productIds": ["id", ...]} (a bare array is also read).</li>
 * </ul>
 * Colours are "#RRGGBB" (made opaque), "#AARRGGBB" or a number. Booleans and numbers may also come as strings.
 */
@Singleton
public class EntityDeliveryServiceParser
{
	@Inject
	JsonFactory _jsonFactory;

	/**
	 * Only builds trees from the parsers of _jsonFactory; thread-safe once created.
	 */
	private final ObjectMapper _objectMapper;

	/**
	 * Groups: project, entity type, entity name, version; the last three are optional.
	 */
	private static final Pattern HREF_PATTERN =
			Pattern.compile("/publication/([^/;?#]+)(?:/([^/;?#]+)/([^/;?#]+))?(?:;version=([^/;?#&]+))?");

	private static final String CARD_TEMPLATES = "cardTemplates";
	private static final String[] TOP_LEVEL_CONTENT_KEYS = { "topLevelContent", "topLevelTabletContent", "topLevelPhoneContent" };

	@Inject
	public EntityDeliveryServiceParser()
	{
		_objectMapper = new ObjectMapper();
	}

	public PublicationDescriptor parsePublication(InputStream in) throws EntityDeliveryServiceParserException
	{
		return (PublicationDescriptor) parse(in, EntityType.PUBLICATION);
	}

	public CollectionDescriptor parseCollection(InputStream in) throws EntityDeliveryServiceParserException
	{
		return (CollectionDescriptor) parse(in, EntityType.VIEW);
	}

	public ElementsDescriptor parseElements(InputStream in) throws EntityDeliveryServiceParserException
	{
		// A null type stands for an elements reply, which has no entity type of its own.
		return (ElementsDescriptor) parse(in, null);
	}

	public ArticleDescriptor parseArticle(InputStream in) throws EntityDeliveryServiceParserException
	{
		return (ArticleDescriptor) parse(in, EntityType.ARTICLE);
	}

	public BannerDescriptor parseBanner(InputStream in) throws EntityDeliveryServiceParserException
	{
		return (BannerDescriptor) parse(in, EntityType.BANNER);
	}

	public DynamicBannerDescriptor parseDynamicBanner(InputStream in) throws EntityDeliveryServiceParserException
	{
		return (DynamicBannerDescriptor) parse(in, EntityType.DYNAMIC_BANNER);
	}

	public LayoutDescriptor parseLayout(InputStream in) throws EntityDeliveryServiceParserException
	{
		return (LayoutDescriptor) parse(in, EntityType.LAYOUT);
	}

	public CardTemplateDescriptor parseCardTemplate(InputStream in) throws EntityDeliveryServiceParserException
	{
		return (CardTemplateDescriptor) parse(in, EntityType.CARD_TEMPLATE);
	}

	/**
	 * Reads a product ids reply. Never returns null; a reply without ids gives an empty list.
	 */
	public List<String> parseProductIds(InputStream in) throws IOException
	{
		JsonNode root = readTree(in);
		if (root != null && root.isObject())
		{
			root = root.get("productIds");
		}
		List<String> productIds = toStringList(root);
		return (productIds == null) ? new ArrayList<String>() : productIds;
	}

	/**
	 * Builds a shell layout descriptor from a layout link: selfHref is the link's href, and name, entityId and version
	 * come from the link's otherData, else from the href. Returns null for a null link.
	 */
	public LayoutDescriptor linkToLayoutDescriptor(LinkDescriptor link)
	{
		if (link == null)
		{
			return null;
		}
		return linkToShell(new LayoutDescriptor(), link);
	}

	/**
	 * Turns the edge auth expiration (epoch seconds, from the x-dps-edgeauth-expires-at header) into the token's start
	 * timestamp and duration, both in seconds. The duration is measured against the server's Date, or against the
	 * request time when the reply had no Date (serverDateMillis &lt;= 0), so a skewed device clock does not shorten
	 * it. Does nothing for a null descriptor or a missing expiration.
	 */
	public void convertEdgeAuthTokenExpirationToTimestampAndDuration(EntityDescriptor desc, long requestTimestampMillis,
			long serverDateMillis)
	{
		if (desc == null || desc.edgeAuthTokenExpiration == null)
		{
			return;
		}
		final long requestSeconds = requestTimestampMillis / 1000;
		final long serverSeconds = (serverDateMillis > 0) ? serverDateMillis / 1000 : requestSeconds;

		desc.edgeAuthTokenTimestamp = requestSeconds;
		desc.edgeAuthTokenDuration = desc.edgeAuthTokenExpiration - serverSeconds;
	}

	// ************************************************************************
	// Reply level
	// ************************************************************************

	private EntityDescriptor parse(InputStream in, EntityType type) throws EntityDeliveryServiceParserException
	{
		final JsonNode root;
		try
		{
			root = readTree(in);
		}
		catch (IOException e)
		{
			throw new EntityDeliveryServiceParserException(e);
		}

		if (root == null || !root.isObject())
		{
			throw new EntityDeliveryServiceParserException("Delivery service reply is not a JSON object");
		}

		try
		{
			return (type == null) ? toElements(root) : toEntity(root, type, false);
		}
		catch (ParseException e)
		{
			throw new EntityDeliveryServiceParserException(e);
		}
		catch (RuntimeException e)
		{
			// Wrong value types, such as a number that is not one, fail the reply as a whole.
			throw new EntityDeliveryServiceParserException(e);
		}
	}

	private JsonNode readTree(InputStream in) throws IOException
	{
		JsonParser jp = null;
		try
		{
			jp = _jsonFactory.createParser(in);
			return _objectMapper.readTree(jp);
		}
		finally
		{
			if (jp != null)
			{
				try
				{
					jp.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}

	/**
	 * Builds the descriptor of the given type; null for a type the delivery service does not describe this way.
	 */
	private EntityDescriptor toEntity(JsonNode node, EntityType type, boolean defaultShell) throws ParseException
	{
		switch (type)
		{
			case PUBLICATION:
				return toPublication(node, defaultShell);
			case VIEW:
			case FILTERED_COLLECTION:
				return toCollection(node, defaultShell);
			case ARTICLE:
				return toArticle(node, defaultShell);
			case BANNER:
				return toBanner(node, defaultShell);
			case DYNAMIC_BANNER:
				return toDynamicBanner(node, defaultShell);
			case LAYOUT:
				return toLayout(node, defaultShell);
			case CARD_TEMPLATE:
				return toCardTemplate(node, defaultShell);
			default:
				return null;
		}
	}

	// ************************************************************************
	// Entity kinds
	// ************************************************************************

	private PublicationDescriptor toPublication(JsonNode node, boolean defaultShell) throws ParseException
	{
		final PublicationDescriptor desc = new PublicationDescriptor();
		fillEntity(desc, node, defaultShell);

		desc.title = text(node, "title");
		desc.productIds = toStringList(node.get("productIds"));
		desc.socialSharingEnabled = bool(node, "socialSharingEnabled");
		desc.searchEnabled = bool(node, "searchEnabled");
		desc.searchPreflightEnabled = bool(node, "searchPreflightEnabled");
		desc.searchProductionEnabled = bool(node, "searchProductionEnabled");

		final JsonNode embedded = node.get("_embedded");
		if (embedded != null && embedded.isObject())
		{
			for (String key : TOP_LEVEL_CONTENT_KEYS)
			{
				final JsonNode content = embedded.get(key);
				if (content != null && content.isObject())
				{
					desc.topLevelContent.put(key, toCollection(content, false));
				}
			}
		}
		return desc;
	}

	private CollectionDescriptor toCollection(JsonNode node, boolean defaultShell) throws ParseException
	{
		final CollectionDescriptor desc = new CollectionDescriptor();
		fillContent(desc, node, defaultShell);

		final Boolean isSearch = bool(node, "isSearch");
		if (isSearch != null)
		{
			desc.isSearch = isSearch;
		}
		desc.searchKeyword = text(node, "searchKeyword");
		desc.openTo = text(node, "openTo");
		desc.allowDownload = bool(node, "allowDownload");
		desc.isIssue = bool(node, "isIssue");
		desc.maxSize = integer(node, "maxSize");
		desc.horizontalNavigation = bool(node, "horizontalNavigation");
		desc.readingPosition = text(node, "readingPosition");

		final JsonNode restricted = node.get("restrictedCollectionMap");
		if (restricted != null && restricted.isObject())
		{
			desc.restrictedCollectionMap = new HashMap<String, String>();
			final Iterator<Map.Entry<String, JsonNode>> it = restricted.fields();
			while (it.hasNext())
			{
				final Map.Entry<String, JsonNode> entry = it.next();
				desc.restrictedCollectionMap.put(entry.getKey(), valueText(entry.getValue()));
			}
		}

		final JsonNode embedded = node.get("_embedded");
		if (embedded != null && embedded.isObject())
		{
			final JsonNode elements = embedded.get("elements");
			if (elements != null && elements.isObject())
			{
				desc.elements = toElements(elements);
			}
			final JsonNode layout = embedded.get("layout");
			if (layout != null && layout.isObject())
			{
				desc.layout = toLayout(layout, false);
			}
			desc.cardTemplates = toCardTemplates(embedded.get(CARD_TEMPLATES));
		}
		return desc;
	}

	private ElementsDescriptor toElements(JsonNode node) throws ParseException
	{
		final ElementsDescriptor desc = new ElementsDescriptor();
		fillEntity(desc, node, false);

		desc.totalNumberOfItems = integer(node, "totalNumberOfItems");
		// Never null, so an empty page reads as zero elements.
		desc.elements = new ArrayList<ContentDescriptor>();

		final JsonNode items = node.get("elements");
		if (items != null && items.isArray())
		{
			for (JsonNode item : items)
			{
				if (!item.isObject())
				{
					continue;
				}
				// Without an entityType the type segment of the self href decides.
				EntityType type = parseEntityType(text(item, "entityType"));
				if (type == null)
				{
					final Matcher matcher = matchHref(selfHref(item));
					type = (matcher == null) ? null : parseEntityType(matcher.group(2));
				}

				final EntityDescriptor element = (type == null) ? null : toEntity(item, type, true);
				if (element instanceof ContentDescriptor)
				{
					desc.elements.add((ContentDescriptor) element);
				}
				else
				{
					DpsLog.w(DpsLogCategory.PARSING, "Skipping element of unsupported type '%s' (%s)", text(item, "entityType"),
							text(item, "entityName"));
				}
			}
		}
		return desc;
	}

	private ArticleDescriptor toArticle(JsonNode node, boolean defaultShell) throws ParseException
	{
		final ArticleDescriptor desc = new ArticleDescriptor();
		fillDynamicContent(desc, node, defaultShell);

		desc.accessState = text(node, "accessState");
		desc.hideFromBrowsePage = bool(node, "hideFromBrowsePage");
		desc.includeInHome = bool(node, "includeInHome");
		desc.isFitToScreen = bool(node, "isFitToScreen");
		desc.isMigrated = bool(node, "isMigrated");
		desc.articleText = text(node, "articleText");
		return desc;
	}

	private DynamicBannerDescriptor toDynamicBanner(JsonNode node, boolean defaultShell) throws ParseException
	{
		final DynamicBannerDescriptor desc = new DynamicBannerDescriptor();
		fillDynamicContent(desc, node, defaultShell);
		return desc;
	}

	private BannerDescriptor toBanner(JsonNode node, boolean defaultShell) throws ParseException
	{
		final BannerDescriptor desc = new BannerDescriptor();
		fillContent(desc, node, defaultShell);

		desc.tapAction = text(node, "tapAction");
		return desc;
	}

	private LayoutDescriptor toLayout(JsonNode node, boolean defaultShell) throws ParseException
	{
		final LayoutDescriptor desc = new LayoutDescriptor();
		fillEntity(desc, node, defaultShell);

		desc.layoutType = text(node, "layoutType");
		desc.cellsPerLine = integer(node, "cellsPerLine");
		final JsonNode ratio = value(node, "cellAspectRatio");
		desc.cellAspectRatio = (ratio == null) ? null : Float.valueOf(ratio.isNumber() ? ratio.floatValue() : Float.parseFloat(ratio.asText().trim()));
		desc.lateralMargin = text(node, "lateralMargin");
		desc.topMargin = text(node, "topMargin");
		desc.gutter = text(node, "gutter");
		desc.backgroundColor = color(node, "backgroundColor");
		desc.useBackgroundImage = bool(node, "useBackgroundImage");

		final JsonNode islands = node.get("islands");
		if (islands != null && islands.isArray())
		{
			desc.islands = new ArrayList<IslandDescriptor>();
			for (JsonNode item : islands)
			{
				final IslandDescriptor island = new IslandDescriptor();
				island.top = integer(item, "top");
				island.left = integer(item, "left");
				island.cardType = text(item, "cardType");
				desc.islands.add(island);
			}
		}

		final JsonNode embedded = node.get("_embedded");
		if (embedded != null && embedded.isObject())
		{
			desc.cardTemplates = toCardTemplates(embedded.get(CARD_TEMPLATES));
		}

		// Full templates sent along stand in for the shells of the cardTemplates link, so they need no refresh.
		final LinkDescriptor templatesLink = desc.links.get(CARD_TEMPLATES);
		if (desc.cardTemplates != null && templatesLink != null)
		{
			@SuppressWarnings("unchecked")
			final List<CardTemplateDescriptor> shells = (List<CardTemplateDescriptor>) templatesLink.otherData.get(CARD_TEMPLATES);
			for (int i = 0; i < shells.size(); i++)
			{
				for (CardTemplateDescriptor full : desc.cardTemplates)
				{
					if (full.selfHref != null && full.selfHref.equals(shells.get(i).selfHref))
					{
						shells.set(i, full);
						break;
					}
				}
			}
		}
		return desc;
	}

	private List<CardTemplateDescriptor> toCardTemplates(JsonNode array) throws ParseException
	{
		if (array == null || !array.isArray())
		{
			return null;
		}
		final List<CardTemplateDescriptor> templates = new ArrayList<CardTemplateDescriptor>();
		for (JsonNode item : array)
		{
			if (item.isObject())
			{
				templates.add(toCardTemplate(item, false));
			}
		}
		return templates;
	}

	private CardTemplateDescriptor toCardTemplate(JsonNode node, boolean defaultShell) throws ParseException
	{
		final CardTemplateDescriptor desc = new CardTemplateDescriptor();
		fillEntity(desc, node, defaultShell);

		final String blueprint = text(node, "blueprint");
		if (blueprint != null)
		{
			desc.blueprint = CardTemplate.CardBlueprint.parse(blueprint);
		}
		desc.width = integer(node, "width");
		desc.height = integer(node, "height");
		final Integer backgroundColor = color(node, "backgroundColor");
		if (backgroundColor != null)
		{
			desc.backgroundColor = backgroundColor;
		}

		final JsonNode borders = node.get("borders");
		if (borders != null && borders.isObject())
		{
			final Iterator<Map.Entry<String, JsonNode>> it = borders.fields();
			while (it.hasNext())
			{
				final Map.Entry<String, JsonNode> entry = it.next();
				final CardTemplate.Layout side = parseSide(entry.getKey());
				if (side != null && entry.getValue().isObject())
				{
					final CardTemplateDescriptor.Border border = new CardTemplateDescriptor.Border();
					final String stroke = text(entry.getValue(), "stroke");
					if (stroke != null)
					{
						border.stroke = stroke;
					}
					final Integer borderColor = color(entry.getValue(), "color");
					if (borderColor != null)
					{
						border.color = borderColor;
					}
					desc.borders.put(side, border);
				}
			}
		}
		fillSides(desc.margins, node.get("margins"));
		fillSides(desc.padding, node.get("padding"));

		final JsonNode image = node.get("image");
		if (image != null && image.isObject())
		{
			final CardTemplateDescriptor.TemplateImage templateImage = new CardTemplateDescriptor.TemplateImage();
			fillSides(templateImage.margins, image.get("margins"));
			final JsonNode aspectRatio = value(image, "aspectRatio");
			if (aspectRatio != null)
			{
				templateImage.aspectRatio = aspectRatio.isNumber() ? aspectRatio.doubleValue() : Double.parseDouble(aspectRatio.asText().trim());
			}
			final Integer imageBackground = color(image, "backgroundColor");
			if (imageBackground != null)
			{
				templateImage.backgroundColor = imageBackground;
			}
			final Integer overlay = color(image, "overlayColor");
			if (overlay != null)
			{
				templateImage.overlayColor = overlay;
			}
			templateImage.source = text(image, "source");
			desc.image = templateImage;
		}

		final JsonNode group = node.get("metadataGroup");
		if (group != null && group.isObject())
		{
			final CardTemplateDescriptor.MetadataGroup metadataGroup = desc.metadataGroup;
			fillSides(metadataGroup.margins, group.get("margins"));
			fillSides(metadataGroup.padding, group.get("padding"));
			final String align = text(group, "align");
			if (align != null && CardTemplate.GroupAlignment.parse(align) != null)
			{
				metadataGroup.align = CardTemplate.GroupAlignment.parse(align);
			}
			final Integer groupBackground = color(group, "backgroundColor");
			if (groupBackground != null)
			{
				metadataGroup.backgroundColor = groupBackground;
			}
			metadataGroup.field1 = toTextField(group.get("field1"));
			metadataGroup.field2 = toTextField(group.get("field2"));
			metadataGroup.field3 = toTextField(group.get("field3"));
		}
		return desc;
	}

	/**
	 * Null when the field is absent; values not given keep the TextField defaults.
	 */
	private CardTemplateDescriptor.TextField toTextField(JsonNode node)
	{
		if (node == null || !node.isObject())
		{
			return null;
		}
		final CardTemplateDescriptor.TextField field = new CardTemplateDescriptor.TextField();
		fillSides(field.margins, node.get("margins"));
		fillSides(field.padding, node.get("padding"));

		final String align = text(node, "align");
		if (align != null && CardTemplate.TextAlignment.parse(align) != null)
		{
			field.align = CardTemplate.TextAlignment.parse(align);
		}
		field.fontFace = text(node, "fontFace");
		final String fontSize = text(node, "fontSize");
		if (fontSize != null)
		{
			field.fontSize = fontSize;
		}
		final Integer fontColor = color(node, "fontColor");
		if (fontColor != null)
		{
			field.fontColor = fontColor;
		}
		final Integer backgroundColor = color(node, "backgroundColor");
		if (backgroundColor != null)
		{
			field.backgroundColor = backgroundColor;
		}
		final String leading = text(node, "leading");
		if (leading != null)
		{
			field.leading = leading;
		}
		final String letterSpacing = text(node, "letterSpacing");
		if (letterSpacing != null)
		{
			field.letterSpacing = letterSpacing;
		}
		final String text = text(node, "text");
		if (text != null)
		{
			field.text = text;
		}
		return field;
	}

	// ************************************************************************
	// Shared fields
	// ************************************************************************

	private void fillEntity(EntityDescriptor desc, JsonNode node, boolean defaultShell) throws ParseException
	{
		final Boolean isShell = bool(node, "isShell");
		desc.isShell = (isShell != null) ? isShell : defaultShell;
		desc.entityId = text(node, "entityId");
		desc.name = text(node, "entityName");
		desc.version = text(node, "version");
		desc.publicationId = text(node, "publicationId");
		desc.url = text(node, "url");
		desc.published = date(node, "published");
		desc.created = date(node, "created");
		desc.modified = date(node, "modified");

		// Never null: the model reads desc.links without checking.
		desc.links = parseLinks(node.get("_links"));
		final LinkDescriptor self = desc.links.get("self");
		if (self != null)
		{
			desc.selfHref = self.href;
		}
		completeFromHref(desc, desc.selfHref);
	}

	private void fillContent(ContentDescriptor desc, JsonNode node, boolean defaultShell) throws ParseException
	{
		fillEntity(desc, node, defaultShell);

		desc.title = text(node, "title");
		desc.shortTitle = text(node, "shortTitle");
		desc.longAbstract = text(node, "abstract");
		desc.shortAbstract = text(node, "shortAbstract");
		final List<String> keywords = toStringList(node.get("keywords"));
		desc.keywords = (keywords == null) ? null : new ArrayList<String>(keywords);
		desc.productIds = toStringList(node.get("productIds"));
		desc.department = text(node, "department");
		desc.category = text(node, "category");
		desc.author = text(node, "author");
		desc.authorUrl = text(node, "authorUrl");
		desc.isAd = bool(node, "isAd");
		desc.adType = text(node, "adType");
		desc.adCategory = text(node, "adCategory");
		desc.advertiser = text(node, "advertiser");
		desc.importance = text(node, "importance");
		desc.socialShareUrl = text(node, "socialShareUrl");
		desc.sortValue = text(node, "sortValue");
		desc.availabilityDate = date(node, "availabilityDate");
	}

	private void fillDynamicContent(DynamicContentDescriptor desc, JsonNode node, boolean defaultShell) throws ParseException
	{
		fillContent(desc, node, defaultShell);
		desc.isTrustedContent = bool(node, "isTrustedContent");
	}

	/**
	 * Fills name, entityId, version and publicationId where the reply left them out, from an href of the form
	 * "/publication/&lt;project&gt;[/&lt;type&gt;/&lt;name&gt;][;version=&lt;v&gt;]".
	 */
	private void completeFromHref(EntityDescriptor desc, String href)
	{
		final Matcher matcher = matchHref(href);
		if (matcher != null)
		{
			final String project = decode(matcher.group(1));
			final String type = matcher.group(2);
			final String name = (type == null) ? project : decode(matcher.group(3));

			if (desc.name == null)
			{
				desc.name = name;
			}
			if (desc.entityId == null)
			{
				desc.entityId = (type == null) ? "urn:" + project : "urn:" + project + ":" + type.toLowerCase(Locale.US) + ":" + name;
			}
			if (desc.version == null && matcher.group(4) != null)
			{
				desc.version = decode(matcher.group(4));
			}
		}
		if (desc.publicationId == null && desc.entityId != null && desc.entityId.startsWith("urn:"))
		{
			final String[] parts = desc.entityId.split(":");
			if (parts.length > 1)
			{
				desc.publicationId = "urn:" + parts[1];
			}
		}
	}

	/**
	 * A shell entity built from a link to it: only the identity fields and a self link.
	 */
	private <T extends EntityDescriptor> T linkToShell(T desc, LinkDescriptor link)
	{
		desc.isShell = true;
		desc.selfHref = link.href;
		if (link.otherData != null)
		{
			desc.entityId = (String) link.otherData.get("entityId");
			desc.name = (String) link.otherData.get("entityName");
			desc.version = (String) link.otherData.get("version");
		}
		completeFromHref(desc, link.href);

		final LinkDescriptor self = new LinkDescriptor();
		self.name = "self";
		self.href = link.href;
		desc.links = new HashMap<String, LinkDescriptor>();
		desc.links.put(self.name, self);
		return desc;
	}

	private Map<String, LinkDescriptor> parseLinks(JsonNode node)
	{
		final Map<String, LinkDescriptor> links = new HashMap<String, LinkDescriptor>();
		if (node == null || !node.isObject())
		{
			return links;
		}

		final Iterator<Map.Entry<String, JsonNode>> it = node.fields();
		while (it.hasNext())
		{
			final Map.Entry<String, JsonNode> entry = it.next();
			final String rel = entry.getKey();
			final JsonNode value = entry.getValue();

			final List<LinkDescriptor> items = new ArrayList<LinkDescriptor>();
			if (value.isArray())
			{
				for (JsonNode item : value)
				{
					if (item.isObject())
					{
						items.add(toLink(rel, item));
					}
				}
			}
			else if (value.isObject())
			{
				items.add(toLink(rel, value));
			}
			else if (value.isTextual())
			{
				final LinkDescriptor link = new LinkDescriptor();
				link.name = rel;
				link.href = value.asText();
				link.otherData = new HashMap<String, Object>();
				items.add(link);
			}
			else
			{
				continue;
			}

			final LinkDescriptor link;
			if (value.isArray() || CARD_TEMPLATES.equals(rel))
			{
				// The rel's own link carries the first item's values and the whole list.
				link = new LinkDescriptor();
				link.name = rel;
				link.otherData = new HashMap<String, Object>();
				if (!items.isEmpty())
				{
					link.href = items.get(0).href;
					link.downSamplesDescriptor = items.get(0).downSamplesDescriptor;
					link.otherData.putAll(items.get(0).otherData);
				}
				if (CARD_TEMPLATES.equals(rel))
				{
					final List<CardTemplateDescriptor> shells = new ArrayList<CardTemplateDescriptor>();
					for (LinkDescriptor item : items)
					{
						shells.add(linkToShell(new CardTemplateDescriptor(), item));
					}
					link.otherData.put(rel, shells);
				}
				else
				{
					link.otherData.put(rel, items);
				}
			}
			else
			{
				link = items.get(0);
			}
			links.put(rel, link);
		}
		return links;
	}

	private LinkDescriptor toLink(String rel, JsonNode node)
	{
		final LinkDescriptor link = new LinkDescriptor();
		link.name = rel;
		link.otherData = new HashMap<String, Object>();

		final Iterator<Map.Entry<String, JsonNode>> it = node.fields();
		while (it.hasNext())
		{
			final Map.Entry<String, JsonNode> entry = it.next();
			final String key = entry.getKey();
			final JsonNode value = entry.getValue();

			if ("href".equals(key))
			{
				link.href = valueText(value);
			}
			else if ("downSamples".equals(key) && value.isObject())
			{
				link.downSamplesDescriptor = new DownSamplesLinkDescriptor();
				link.downSamplesDescriptor.downSamples = new TreeMap<Integer, String>();
				final Iterator<Map.Entry<String, JsonNode>> samples = value.fields();
				while (samples.hasNext())
				{
					final Map.Entry<String, JsonNode> sample = samples.next();
					try
					{
						link.downSamplesDescriptor.downSamples.put(Integer.valueOf(sample.getKey().trim()), valueText(sample.getValue()));
					}
					catch (NumberFormatException e)
					{
						DpsLog.w(DpsLogCategory.PARSING, "Skipping down-sample with a size of '%s' in link '%s'", sample.getKey(), rel);
					}
				}
			}
			else if (value.isValueNode() && !value.isNull())
			{
				// Kept as text: readers cast these values to String (image width/height included).
				link.otherData.put(key, value.asText());
			}
		}
		return link;
	}

	// ************************************************************************
	// Values
	// ************************************************************************

	private static JsonNode value(JsonNode node, String key)
	{
		final JsonNode value = node.get(key);
		return (value == null || value.isNull() || value.isContainerNode()) ? null : value;
	}

	private static String valueText(JsonNode value)
	{
		return (value == null || value.isNull() || value.isContainerNode()) ? null : value.asText();
	}

	private static String text(JsonNode node, String key)
	{
		return valueText(node.get(key));
	}

	private static Boolean bool(JsonNode node, String key)
	{
		final JsonNode value = value(node, key);
		if (value == null)
		{
			return null;
		}
		return value.isBoolean() ? value.booleanValue() : Boolean.valueOf(value.asText().trim());
	}

	private static Integer integer(JsonNode node, String key)
	{
		final JsonNode value = value(node, key);
		if (value == null)
		{
			return null;
		}
		return value.isNumber() ? value.intValue() : Integer.valueOf(value.asText().trim());
	}

	private static Date date(JsonNode node, String key) throws ParseException
	{
		return BaseXmlParser.parseDateString(text(node, key));
	}

	/**
	 * "#RRGGBB" is made opaque (alpha FF); "#AARRGGBB", "0x..." and plain numbers are taken as they are.
	 */
	private static Integer color(JsonNode node, String key)
	{
		final JsonNode value = value(node, key);
		if (value == null)
		{
			return null;
		}
		if (value.isNumber())
		{
			return (int) value.longValue();
		}
		final String s = value.asText().trim();
		if (s.startsWith("#"))
		{
			final String hex = s.substring(1);
			long argb = Long.parseLong(hex, 16);
			if (hex.length() <= 6)
			{
				argb |= 0xFF000000L;
			}
			return (int) argb;
		}
		return (int) Long.decode(s).longValue();
	}

	private static List<String> toStringList(JsonNode array)
	{
		if (array == null || !array.isArray())
		{
			return null;
		}
		final List<String> list = new ArrayList<String>();
		for (JsonNode item : array)
		{
			final String value = valueText(item);
			if (value != null)
			{
				list.add(value);
			}
		}
		return list;
	}

	/**
	 * Puts the given sides ("left", "right", "top", "bottom") into the map, keeping the defaults of the others.
	 */
	private static void fillSides(HashMap<CardTemplate.Layout, String> sides, JsonNode node)
	{
		if (node == null || !node.isObject())
		{
			return;
		}
		final Iterator<Map.Entry<String, JsonNode>> it = node.fields();
		while (it.hasNext())
		{
			final Map.Entry<String, JsonNode> entry = it.next();
			final CardTemplate.Layout side = parseSide(entry.getKey());
			final String value = valueText(entry.getValue());
			if (side != null && value != null)
			{
				sides.put(side, value);
			}
		}
	}

	private static CardTemplate.Layout parseSide(String key)
	{
		try
		{
			return CardTemplate.Layout.valueOf(key.toUpperCase(Locale.US));
		}
		catch (IllegalArgumentException e)
		{
			DpsLog.w(DpsLogCategory.PARSING, "Unknown card template side '%s'", key);
			return null;
		}
	}

	/**
	 * Takes the wire names ("view", "dynamicBanner", also "collection") in any case, so the lower-case href forms
	 * ("dynamicbanner") match too. VIEW comes before FILTERED_COLLECTION, so "view" gives VIEW.
	 */
	private static EntityType parseEntityType(String value)
	{
		if (value == null)
		{
			return null;
		}
		if ("collection".equalsIgnoreCase(value))
		{
			return EntityType.VIEW;
		}
		for (EntityType candidate : EntityType.values())
		{
			if (candidate.toEdsIdString().equalsIgnoreCase(value))
			{
				return candidate;
			}
		}
		return null;
	}

	private static String selfHref(JsonNode node)
	{
		final JsonNode links = node.get("_links");
		final JsonNode self = (links == null) ? null : links.get("self");
		if (self == null)
		{
			return null;
		}
		return self.isTextual() ? self.asText() : text(self, "href");
	}

	private static Matcher matchHref(String href)
	{
		if (href == null)
		{
			return null;
		}
		final Matcher matcher = HREF_PATTERN.matcher(href);
		return matcher.find() ? matcher : null;
	}

	private static String decode(String value)
	{
		try
		{
			return URLDecoder.decode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException | IllegalArgumentException e)
		{
			return value;
		}
	}
}

/*
 * Fetches delivery-service replies for each entity kind over HTTP, built as the app builds its
 * requests, and feeds them to the EntityDeliveryServiceParser taken from the application graph.
 * Links are followed from the publication to its top view, from a view page to the next page, and
 * from an article to its product ids. The checks cover titles, links, paging order, layout and
 * card template fields, and the edge-auth time conversion. Malformed replies must raise
 * EntityDeliveryServiceParserException.
 */
package com.briviza.services.portfolio.utils;

import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.entitlement.EntitlementHelper;
import com.briviza.services.portfolio.model.CardTemplate;
import com.briviza.services.portfolio.model.vo.ArticleDescriptor;
import com.briviza.services.portfolio.model.vo.BannerDescriptor;
import com.briviza.services.portfolio.model.vo.CardTemplateDescriptor;
import com.briviza.services.portfolio.model.vo.CollectionDescriptor;
import com.briviza.services.portfolio.model.vo.ContentDescriptor;
import com.briviza.services.portfolio.model.vo.DynamicBannerDescriptor;
import com.briviza.services.portfolio.model.vo.ElementsDescriptor;
import com.briviza.services.portfolio.model.vo.LayoutDescriptor;
import com.briviza.services.portfolio.model.vo.LinkDescriptor;
import com.briviza.services.portfolio.model.vo.PublicationDescriptor;
import com.briviza.services.portfolio.operation.VersionedEntityMimeTypes;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The delivery service's replies for each kind of entity of the sample publication, fetched from the replacement
 * with the project access ticket and read by the app's EntityDeliveryServiceParser; and replies it must refuse.
 */
public class EntityDeliveryServiceParserTest extends AppTest {

    /**
     * The project id appears both in entity ids such as "urn:" + PROJECT and in the delivery
     * paths.
     */
    private static final String PROJECT = "5a1e0c3b-7d2f-4c8e-9b61-0f3d2a4c5e71";
    /**
     * Path prefix for entity hrefs. For example, ENTITIES + "view/home" gives "/publication/" +
     * PROJECT + "/view/home".
     */
    private static final String ENTITIES = "/publication/" + PROJECT + "/";

    /**
     * Taken from the graph before each test by getParser.
     */
    private EntityDeliveryServiceParser _parser;

    @Before
    public void getParser() {
        _parser = MainApplication.getApplication().getApplicationGraph().get(EntityDeliveryServiceParser.class);
    }

    /** The reply to a GetEntity of the href, with the headers the app sends. */
    private InputStream fetch(String href, String mimeType) throws Exception {
        HttpUtils httpUtils = MainApplication.getApplication().getApplicationGraph().get(HttpUtils.class);
        SettingsService settings = MainApplication.getApplication().getApplicationGraph().get(SettingsService.class);
        // The href is turned into a full delivery URL by SettingsService. The mime type and the
        // GetEntity headers, with an empty list, are then added as the app adds them.
        Request.Builder builder = httpUtils.createRequestBuilder().url(settings.createDeliveryUrl(href));
        httpUtils.addMimeType(builder, mimeType);
        MainApplication.getApplication().getApplicationGraph().get(EntitlementHelper.class)
                .addGetEntityHeaders(builder, Collections.<String>emptyList());
        // The call runs synchronously, and a non-200 reply fails with the href as its message.
        try (Response response = httpUtils.getHttpClient().newCall(builder.build()).execute()) {
            assertEquals(href, 200, response.code());
            // The body is copied into memory before try-with-resources closes the response, so the
            // returned stream stays readable afterwards.
            return new ByteArrayInputStream(response.body().bytes());
        }
    }

    /**
     * Renders each element as "class:name:cardTemplate entityName", e.g.
     * "ArticleDescriptor:welcome:large". Every element must carry a cardTemplate link.
     */
    private static List<String> names(List<ContentDescriptor> elements) {
        List<String> names = new ArrayList<String>();
        for (ContentDescriptor element : elements) {
            names.add(element.getClass().getSimpleName() + ":" + element.name + ":" + element.links.get("cardTemplate").otherData.get("entityName"));
        }
        return names;
    }

    @Test
    public void publicationLeadsToItsTopLevelView() throws Exception {
        SettingsService settings = MainApplication.getApplication().getApplicationGraph().get(SettingsService.class);
        // The publication href comes from the settings, and the reply is parsed with the
        // PUBLICATION mime type.
        PublicationDescriptor publication = _parser.parsePublication(fetch(settings.getPublicationHref(), VersionedEntityMimeTypes.PUBLICATION));
        assertEquals("Briviza Portfolio", publication.title);
        assertEquals("urn:" + PROJECT, publication.entityId);
        assertEquals(Boolean.TRUE, publication.searchEnabled);
        assertFalse(publication.isShell);
        // The top-level browse link carries the view's entityName and its urn entityId in
        // otherData.
        LinkDescriptor top = publication.links.get("topLevelContentBrowsePage");
        assertEquals("top", top.otherData.get("entityName"));
        assertEquals("urn:" + PROJECT + ":view:top", top.otherData.get("entityId"));

        // Following that link's href gives the top view.
        CollectionDescriptor view = _parser.parseCollection(fetch(top.href, VersionedEntityMimeTypes.VIEW));
        assertEquals("top", view.name);
        assertEquals("1", view.version);
        assertEquals("Portfolio", view.title);
        // Only the first two elements are compared, so more elements may follow.
        assertEquals(Arrays.asList("CollectionDescriptor:home:large", "CollectionDescriptor:more:small"),
                names(view.elements.elements).subList(0, 2));
        // Elements listed inside a view come as shells.
        assertTrue(view.elements.elements.get(0).isShell);
        // The findElement href is a template that still holds the {entityName} placeholder.
        assertTrue(view.links.get("findElement").href.contains("{entityName}"));
        assertEquals(Integer.valueOf(2), view.layout.cellsPerLine);
    }

    @Test
    public void viewElementsComeInPages() throws Exception {
        // The home view's reply holds only the first page of its elements.
        CollectionDescriptor home = _parser.parseCollection(fetch(ENTITIES + "view/home", VersionedEntityMimeTypes.VIEW));
        ElementsDescriptor first = home.elements;
        assertEquals(Arrays.asList("ArticleDescriptor:welcome:large", "BannerDescriptor:visit-site:banner", "CollectionDescriptor:more:small"),
                names(first.elements));
        // The first page has no prev link.
        assertNull(first.links.get("prev"));

        // The next page is fetched from the next href and parsed on its own as VIEW_ELEMENTS.
        ElementsDescriptor second = _parser.parseElements(fetch(first.links.get("next").href, VersionedEntityMimeTypes.VIEW_ELEMENTS));
        assertEquals(Arrays.asList("DynamicBannerDescriptor:live-banner:banner", "ArticleDescriptor:overlay-gallery:small",
                "ArticleDescriptor:pdf-document:small"), names(second.elements));
        // Pages follow sortValue order, so the last element of page one sorts before the first
        // element of page two.
        assertTrue(first.elements.get(2).sortValue.compareTo(second.elements.get(0).sortValue) < 0);
        // Page two's prev href points back to page one's self href.
        assertEquals(first.links.get("self").href, second.links.get("prev").href);
        // At least the six elements seen across the two pages.
        assertTrue(first.totalNumberOfItems >= 6);
    }

    @Test
    public void articlesBannersAndProductIds() throws Exception {
        ArticleDescriptor welcome = _parser.parseArticle(fetch(ENTITIES + "article/welcome", VersionedEntityMimeTypes.ARTICLE));
        assertEquals("Welcome to the Portfolio", welcome.title);
        assertEquals("A short HTML article with a photo and shared styles.", welcome.longAbstract);
        assertEquals(Arrays.asList("welcome", "introduction", "html"), welcome.keywords);
        assertEquals("free", welcome.accessState);
        assertTrue(welcome.links.get("contentUrl").href.endsWith("/article/welcome/contents/1/"));
        // Fails, through the cast or through NumberFormatException, unless the thumbnail width is
        // a numeric string.
        Integer.parseInt((String) welcome.links.get("thumbnail").otherData.get("width"));

        // A protected article lists its product ids inline, and fetching its productIds link must
        // give the same list.
        ArticleDescriptor members = _parser.parseArticle(fetch(ENTITIES + "article/members-only", VersionedEntityMimeTypes.ARTICLE));
        assertEquals("protected", members.accessState);
        assertEquals(Collections.singletonList("com.briviza.portfolio.members"), members.productIds);
        assertEquals(members.productIds, _parser.parseProductIds(
                fetch(members.links.get("productIds").href, VersionedEntityMimeTypes.PRODUCT_IDS)));

        // A banner whose tap action is webLink carries the target URL as a webLink link.
        BannerDescriptor banner = _parser.parseBanner(fetch(ENTITIES + "banner/visit-site", VersionedEntityMimeTypes.BANNER));
        assertEquals("webLink", banner.tapAction);
        assertEquals("https://www.example.com/", banner.links.get("webLink").href);

        DynamicBannerDescriptor dynamicBanner = _parser.parseDynamicBanner(
                fetch(ENTITIES + "dynamicBanner/live-banner", VersionedEntityMimeTypes.DYNAMIC_BANNER));
        assertEquals("Live banner", dynamicBanner.title);
        // The dynamic banner's folio link points at the manifest of its contents.
        assertTrue(dynamicBanner.links.get("folio").href.endsWith("/dynamicBanner/live-banner/contents/1/manifest.xml"));
    }

    @Test
    public void layoutAndCardTemplate() throws Exception {
        LayoutDescriptor layout = _parser.parseLayout(fetch(ENTITIES + "layout/grid", VersionedEntityMimeTypes.LAYOUT));
        assertEquals(Integer.valueOf(2), layout.cellsPerLine);
        // The aspect ratio is a float, compared within 0.001.
        assertEquals(1.33f, layout.cellAspectRatio, 0.001f);
        // The background color is an ARGB int, and the gutter stays a string with its unit.
        assertEquals(Integer.valueOf(0xFFEEEEEE), layout.backgroundColor);
        assertEquals("8dip", layout.gutter);
        @SuppressWarnings("unchecked")
        List<CardTemplateDescriptor> templates = (List<CardTemplateDescriptor>) layout.links.get("cardTemplates").otherData.get("cardTemplates");
        assertEquals(3, templates.size());
        // The full templates sent along replace the shells of the link list.
        assertFalse(templates.get(1).isShell);
        assertEquals(CardTemplate.CardBlueprint.IMAGE_ON_TOP, templates.get(1).blueprint);

        // Parsing a single template reply directly must give the same blueprint as the embedded
        // one.
        CardTemplateDescriptor small = _parser.parseCardTemplate(fetch(ENTITIES + "cardTemplate/small", VersionedEntityMimeTypes.CARD_TEMPLATE));
        assertEquals("small", small.name);
        assertEquals(CardTemplate.CardBlueprint.IMAGE_ON_TOP, small.blueprint);
        assertEquals(Integer.valueOf(1), small.width);
        // Padding is keyed by the Layout side enum and kept as a unit string.
        assertEquals("4dip", small.padding.get(CardTemplate.Layout.LEFT));
        assertEquals(1.33, small.image.aspectRatio, 0.001);
        assertEquals(CardTemplate.GroupAlignment.BOTTOM, small.metadataGroup.align);
        assertEquals("14dip", small.metadataGroup.field1.fontSize);
        // Font color is compared as an ARGB int, and field2 keeps its {{department}} template text
        // unexpanded.
        assertEquals(0xFF202020, small.metadataGroup.field1.fontColor);
        assertEquals("{{department}}", small.metadataGroup.field2.text);
    }

    @Test
    public void edgeAuthExpirationBecomesSecondsFromTheServerDate() {
        ArticleDescriptor article = new ArticleDescriptor();
        article.edgeAuthTokenExpiration = 1600L;
        // Request time 1000900 ms, server date 1000000 ms. The timestamp is 1000000/1000 = 1000 s,
        // and the duration is 1600 − 1000 = 600 s.
        _parser.convertEdgeAuthTokenExpirationToTimestampAndDuration(article, 1000900L, 1000000L);
        assertEquals(Long.valueOf(1000), article.edgeAuthTokenTimestamp);
        assertEquals(Long.valueOf(600), article.edgeAuthTokenDuration);

        // Without a Date the device's request time stands in for the server's.
        _parser.convertEdgeAuthTokenExpirationToTimestampAndDuration(article, 1100000L, -1);
        assertEquals(Long.valueOf(500), article.edgeAuthTokenDuration);

        // No expiration: no token times.
        ArticleDescriptor noToken = new ArticleDescriptor();
        // A null expiration leaves the duration null.
        _parser.convertEdgeAuthTokenExpirationToTimestampAndDuration(noToken, 1000900L, 1000000L);
        assertNull(noToken.edgeAuthTokenDuration);
    }

    @Test
    public void malformedRepliesAreRefused() {
        // The three replies are cut-off JSON, an array instead of an object, and a non-numeric
        // cellsPerLine.
        for (String reply : new String[] { "{\"entityName\": \"grid\", \"_links\": {\"self\": ", "[{\"entityName\": \"grid\"}]",
                "{\"entityName\": \"grid\", \"cellsPerLine\": \"many\"}" }) {
            try {
                _parser.parseLayout(new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)));
                // fail throws AssertionError, which the catch below does not take, so a reply that
                // parses fails the test.
                fail("Read " + reply);
            } catch (EntityDeliveryServiceParserException expected) {
                // refused
            }
        }
    }
}

/*
 * Runs the article readers from the application graph against sample article folders in the
 * server's default data, and against short XML strings built in the test. The fit-to-screen and
 * PDF tests read files from disk and inspect the returned ArticleDescriptor: its tiles and their
 * bounds, overlays by ID, the button's bindings, and which tile each overlay belongs to. The
 * failure tests require each reader to throw ArticleReaderException, to close the streams it was
 * given, and to refuse content below the minimum format version with a cause saying it is no
 * longer supported.
 */
package com.briviza.services.portfolio.articlemodel.parser;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.articlemodel.AudioOverlay;
import com.briviza.services.portfolio.articlemodel.ButtonOverlay;
import com.briviza.services.portfolio.articlemodel.ImageOverlay;
import com.briviza.services.portfolio.articlemodel.ImagePanOverlay;
import com.briviza.services.portfolio.articlemodel.ImageSequenceOverlay;
import com.briviza.services.portfolio.articlemodel.MatchOverlayBinding;
import com.briviza.services.portfolio.articlemodel.MultiStateOverlay;
import com.briviza.services.portfolio.articlemodel.NextStateOverlayAction;
import com.briviza.services.portfolio.articlemodel.OnEventOverlayBinding;
import com.briviza.services.portfolio.articlemodel.Overlay;
import com.briviza.services.portfolio.articlemodel.PdfAsset;
import com.briviza.services.portfolio.articlemodel.RasterAsset;
import com.briviza.services.portfolio.articlemodel.ScrollableFrameOverlay;
import com.briviza.services.portfolio.articlemodel.VideoOverlay;
import com.briviza.services.portfolio.articlemodel.WebviewOverlay;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Tile;
import com.briviza.services.portfolio.model.vo.ArticleDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import server.ServicesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The article readers, as the download-and-parse operation calls them, on the sample articles the services
 * replacement serves: a fit-to-screen article with one overlay of each kind, a PDF article, a malformed article.xml
 * and content older than the oldest format the app reads.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleXmlReaderTest {
    /**
     * Folder that holds the sample article folders; each test picks one by name.
     */
    private static final File ARTICLES = new File(ServicesServer.DEFAULT_DATA_FOLDER, "5a1e0c3b-7d2f-4c8e-9b61-0f3d2a4c5e71/article");

    private ArticleXmlReader _articleXmlReader;
    private FolioXmlReader _folioXmlReader;

    /**
     * The readers come from the application graph, so they are built with the same dependencies
     * the app injects.
     */
    @Before
    public void getReaders() {
        _articleXmlReader = MainApplication.getApplication().getApplicationGraph().get(ArticleXmlReader.class);
        _folioXmlReader = MainApplication.getApplication().getApplicationGraph().get(FolioXmlReader.class);
    }

    @Test
    public void fitToScreenArticleParsesIntoPagesAndEveryOverlayKind() throws Exception {
        File root = new File(ARTICLES, "overlay-gallery");
        // The Article model sets only isFitToScreen. Everything asserted below comes from the two
        // XML files read from the article's folder.
        ArticleDescriptor descriptor = _articleXmlReader.readArticleXml(article(true), open(root, "Article.xml"), open(root, "Overlays.xml"), root, true);

        assertEquals(2, descriptor.pages.intValue());
        Tile first = descriptor.tiles.get(0);
        Tile second = descriptor.tiles.get(1);
        assertTrue(first.content instanceof RasterAsset);
        assertEquals("pages/page2.png", second.content.source);
        assertEquals("pages/thumb1.png", first.browseThumbnail.source);
        // Pages stack vertically, so the second tile starts 1024 units down, below the first page.
        assertEquals(1024, second.bounds.top);

        ImageOverlay image = overlay(descriptor, "image1", ImageOverlay.class);
        assertEquals("image/red.png", image.asset.source);
        ButtonOverlay button = overlay(descriptor, "button1", ButtonOverlay.class);
        assertEquals("button/down.png", button.downAsset.source);
        MultiStateOverlay states = overlay(descriptor, "states1", MultiStateOverlay.class);
        // The assertion requires the states map to iterate in document order: green first, then
        // yellow.
        assertEquals(List.of("green", "yellow"), new ArrayList<String>(states.states.keySet()));
        assertEquals("green", states.defaultState.id);
        assertEquals(MultiStateOverlay.SwipeBehavior.HORIZONTAL, states.swipeBehavior);
        // Each state holds its own child overlays; the yellow state's first child is an image.
        assertEquals("states/yellow.png", ((ImageOverlay) states.states.get("yellow").children.get(0)).asset.source);
        assertNotNull(overlay(descriptor, "web1", WebviewOverlay.class).uri);
        assertEquals("media/video.mp4", overlay(descriptor, "video1", VideoOverlay.class).source);
        AudioOverlay audio = overlay(descriptor, "audio1", AudioOverlay.class);
        assertEquals("audio/pause.png", audio.pauseAssets.get(0).source);
        assertEquals(3, overlay(descriptor, "sequence1", ImageSequenceOverlay.class).assets.size());
        assertEquals(640, overlay(descriptor, "pan1", ImagePanOverlay.class).asset.size.width);
        ScrollableFrameOverlay frame = overlay(descriptor, "frame1", ScrollableFrameOverlay.class);
        assertEquals(2, frame.children.size());
        // overlayChunkGrid is indexed three levels deep. The overlay at [0][1][0] must be the one
        // with ID frameBottom.
        assertEquals("frameBottom", frame.overlayChunkGrid[0][1][0].id);

        // The button's click moves the multi-state overlay on; its match follows that overlay's state.
        OnEventOverlayBinding click = binding(button, OnEventOverlayBinding.class);
        assertEquals(OnEventOverlayBinding.Type.CLICK, click.type);
        assertEquals("states1", ((NextStateOverlayAction) click.action).target);
        MatchOverlayBinding match = binding(button, MatchOverlayBinding.class);
        assertEquals("states1", match.target);
        assertEquals("yellow", match.valueToMatch);

        // Overlays belong to the pages they lie on.
        assertTrue(first.overlays.contains(states));
        assertTrue(second.overlays.contains(frame));
        // A frame's child points back to the tile it lies on. That tile is the same object as the
        // descriptor's second tile, not an equal copy.
        assertSame(second, frame.children.get(0).tiles.get(0));
    }

    @Test
    public void pdfArticleParsesIntoItsPages() throws Exception {
        File root = new File(ARTICLES, "pdf-document");
        // A PDF article has no Overlays.xml, so null is passed for that stream.
        ArticleDescriptor descriptor = _articleXmlReader.readArticleXml(article(false), open(root, "Article.xml"), null, root, true);

        assertEquals(2, descriptor.pages.intValue());
        for (int i = 0; i < 2; i++) {
            PdfAsset page = (PdfAsset) descriptor.tiles.get(i).content;
            // pageIndex counts from 1 while tiles count from 0, so tile 0 holds page 1. Both tiles
            // point at the same document.pdf.
            assertEquals(i + 1, page.pageIndex);
            assertEquals(new File(root, "document.pdf").getAbsolutePath(), page.uri.getPath());
            // Pages stack in steps of 792: tile 0 starts at 0 and tile 1 at 792.
            assertEquals(792 * i, descriptor.tiles.get(i).bounds.top);
        }
        assertTrue(descriptor.overlays.isEmpty());
    }

    @Test
    public void malformedXmlFailsWithAnArticleReaderExceptionAndClosesTheStreams() throws Exception {
        File root = new File(ARTICLES, "overlay-gallery");
        // The Article.xml string ends right after the opening tags, so parsing runs out of input
        // inside page. The Overlays.xml string is well-formed, yet it too must be closed when the
        // failure comes from the other stream.
        TrackedStream articleXml = new TrackedStream("<article version=\"1.7\" width=\"768\" height=\"1024\"><content><page>");
        TrackedStream overlaysXml = new TrackedStream("<overlays version=\"1.7\"/>");
        try {
            _articleXmlReader.readArticleXml(article(true), articleXml, overlaysXml, root, false);
            fail("A truncated article.xml was read");
        } catch (ArticleReaderException expected) {
            // as DynamicContentDownloadAndParseOperation expects
        }
        assertTrue(articleXml.closed && overlaysXml.closed);

        // The page element is still open when </folio> arrives, so the document is not
        // well-formed.
        TrackedStream folioXml = new TrackedStream("<folio version=\"1.7\"><page href=\"page1.png\"></folio>");
        try {
            _folioXmlReader.readArticleFolioXml(folioXml, root, false);
            fail("A malformed Folio.xml was read");
        } catch (ArticleReaderException expected) {
            // the only failure the legacy parse passes on besides FileNotFoundException
        }
        assertTrue(folioXml.closed);
    }

    /**
     * The timeout fails the test if reading the empty stream never returns.
     */
    @Test(timeout = 60000)
    public void emptyManifestJsonFailsWithAnArticleReaderException() throws Exception {
        try {
            // An empty stream holds no JSON at all. Any exception other than
            // ArticleReaderException escapes the catch and fails the test.
            MainApplication.getApplication().getApplicationGraph().get(ManifestJsonReader.class).readManifestJson(stream(""));
            fail("An empty manifest.json was read");
        } catch (ArticleReaderException expected) {
            // as SharedResourceDownloadOperation expects
        }
    }

    @Test
    public void contentBelowTheMinimumFormatVersionIsRefused() throws Exception {
        File root = new File(ARTICLES, "overlay-gallery");
        String page = "<content><page><rendition type=\"raster\" href=\"pages/page1.png\"/></page></content>";
        // Each reader gets content at version 1.6. The second call pairs a 1.7 Article.xml with a
        // 1.6 Overlays.xml, so the overlays version must be checked on its own.
        assertRefused(() -> _articleXmlReader.readArticleXml(article(true), stream("<article version=\"1.6\">" + page + "</article>"), null, root, false));
        assertRefused(() -> _articleXmlReader.readArticleXml(article(true), stream("<article version=\"1.7\">" + page + "</article>"),
                stream("<overlays version=\"1.6\"/>"), root, false));
        assertRefused(() -> _folioXmlReader.readArticleFolioXml(stream("<folio version=\"1.6\"><page href=\"pages/page1.png\"/></folio>"), root, false));
        assertRefused(() -> MainApplication.getApplication().getApplicationGraph().get(DynamicContentManifestXmlReader.class)
                .readManifestXml(stream("<manifest version=\"1.6\"/>")));
    }

    /**
     * Declaring only ArticleReaderException lets assertRefused catch exactly that type; a lambda
     * that throws any other checked exception would not compile.
     */
    private interface Read {
        Object run() throws ArticleReaderException;
    }

    /**
     * Fails if the read returns. Only ArticleReaderException is caught, and its cause's text must
     * contain "no longer supported". String.valueOf turns a missing cause into "null", so that
     * case fails the assertion rather than throwing NullPointerException.
     */
    private static void assertRefused(Read read) {
        try {
            read.run();
            fail("Content below " + MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION + " was read");
        } catch (ArticleReaderException expected) {
            assertTrue(String.valueOf(expected.getCause()), String.valueOf(expected.getCause()).contains("no longer supported"));
        }
    }

    /**
     * Builds an Article from a descriptor on which only isFitToScreen is set.
     */
    private static Article article(boolean isFitToScreen) {
        ArticleDescriptor descriptor = new ArticleDescriptor();
        descriptor.isFitToScreen = isFitToScreen;
        return new Article(descriptor);
    }

    private static InputStream open(File root, String name) throws IOException {
        return new FileInputStream(new File(root, name));
    }

    private static InputStream stream(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Searches only the top-level descriptor.overlays, by ID. If the overlay has another type,
     * type.cast throws ClassCastException and the test fails.
     */
    private static <T extends Overlay> T overlay(ArticleDescriptor descriptor, String id, Class<T> type) {
        for (Overlay overlay : descriptor.overlays) {
            if (overlay.id.equals(id)) {
                return type.cast(overlay);
            }
        }
        throw new AssertionError("No overlay " + id);
    }

    /**
     * Returns the first binding of the requested type in the button's binding order.
     */
    private static <T> T binding(ButtonOverlay button, Class<T> type) {
        for (Object binding : button.bindings) {
            if (type.isInstance(binding)) {
                return type.cast(binding);
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " on " + button.id);
    }

    /**
     * Records whether the reader closed it. The test reads closed after the reader has returned or
     * thrown.
     */
    private static final class TrackedStream extends ByteArrayInputStream {
        boolean closed = false;

        TrackedStream(String xml) {
            super(xml.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void close() throws IOException {
            closed = true;
            super.close();
        }
    }
}

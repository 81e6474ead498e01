package com.briviza.services.portfolio.operation.purge;

import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.ContentLoader;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationList;
import com.briviza.services.portfolio.operation.OperationState;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import dagger.ObjectGraph;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Downloaded content is purged once it takes more room than the CachePurgeThreshold setting allows: the least
 * recently used articles go first, until the CachePurgeAmount is freed, and pinned content is never purged.
 */
public class PurgeManagerTest extends AppTest {

    private static final int ARTICLE_BYTES = 20000;

    private final ObjectGraph _graph = MainApplication.getApplication().getApplicationGraph();

    /**
     * Sets a purge threshold of 30000 and amount of 5000 bytes, and serves a "downloads" view of the named
     * articles, each about 21 KB.
     */
    private void serveDownloads(String... names) throws Exception {
        // A device build sets these in its settings file; here an article is about 21 KB.
        SettingsService settingsService = _graph.get(SettingsService.class);
        Field settings = SettingsService.class.getDeclaredField("_settings");
        settings.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, Object> values = (Map<String, Object>) settings.get(settingsService);
        values.put("CachePurgeThreshold", "30000");
        values.put("CachePurgeAmount", "5000");

        File project = new File(serveDataCopy(), settingsService.getProjectId());
        ContentLoader.writeArticleView(project, "downloads", names);
        for (String name : names) {
            Files.write(new File(new File(project, "article"), name + "/data.bin").toPath(), new byte[ARTICLE_BYTES]);
        }
    }

    /** Downloads the article of the "downloads" view as the article view does; returns it once installed. */
    private Article download(String name) throws Exception {
        return callInBackground(() -> {
            Collection downloads = ContentLoader.loadView("downloads").getCurrent();
            CollectionElement element = ContentLoader.element(downloads, name);
            Article article = (Article) element.getContentElement();
            OperationList list = _graph.get(OperationFactory.class).createDynamicContentUpdateAndDownloadOperationList(
                    downloads, element, article, false);
            list.start();
            ContentLoader.waitForState(list, OperationState.COMPLETED);
            return (Article) ContentLoader.element(ContentLoader.loadView("downloads").getCurrent(), name).getContentElement();
        });
    }

    @Test
    public void leastRecentlyUsedUnpinnedArticleIsPurgedAboveTheThreshold() throws Exception {
        serveDownloads("pinned", "older", "newer");
        PurgeManager purgeManager = _graph.get(PurgeManager.class);

        // The oldest article is pinned, so its room is not counted and it is not purged.
        Article pinned = download("pinned");
        purgeManager.registerPurgeBlocker(pinned, this, true);
        Article older = download("older");
        Article newer = download("newer");

        // Two unpinned articles are above the threshold; purging the older one is enough.
        waitFor("the older article to be purged", () -> !older.getRoot().exists() && !older.isInstalled());
        idle(500);
        assertTrue(new File(pinned.getRoot(), "data.bin").isFile());
        assertTrue(pinned.isInstalled());
        assertTrue(new File(newer.getRoot(), "data.bin").isFile());
        assertTrue(newer.isInstalled());
        assertFalse(older.isDownloaded(Article.DownloadPart.PRE_DOWNLOADED_ASSETS));
    }

    @Test
    public void articleUnpinnedWhileOpenCountsAgainTowardTheThreshold() throws Exception {
        serveDownloads("open", "other");
        PurgeManager purgeManager = _graph.get(PurgeManager.class);

        // The first article is open in a viewer and pinned; the second alone stays below the threshold.
        Article open = download("open");
        Object viewer = new Object();
        purgeManager.registerPurgeBlocker(open, viewer, false);
        purgeManager.registerPurgeBlocker(open, this, true);
        Article other = download("other");

        // Unpinned while still open, the first counts again, so the second is purged.
        purgeManager.unregisterPurgeBlocker(open, this, true, false);
        waitFor("the other article to be purged", () -> !other.getRoot().exists() && !other.isInstalled());
        assertTrue(open.isInstalled());
    }
}

/*
 * Builds model objects with the EntityFactory, writes them through their ORMLite DAOs, empties the
 * DAO object caches and reads the rows back, so each value must survive its column mapping. The
 * first test's steps are ordered: persist, wait for the reference's background write to finish,
 * then clear the caches, so the later queries read rows rather than cached instances. The last
 * test builds an older schema by hand on its own SQLite file and runs
 * ApplicationOpenHelper.onUpgrade on it, then reads the result both with raw SQL and through the
 * current DAOs.
 */
package com.briviza.services.portfolio.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.model.vo.ArticleDescriptor;
import com.briviza.services.portfolio.model.vo.CardTemplateDescriptor;
import com.briviza.services.portfolio.model.vo.DownSamplesLinkDescriptor;
import com.briviza.services.portfolio.model.vo.LinkDescriptor;
import com.briviza.services.portfolio.persistence.ApplicationOpenHelper;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.TableUtils;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

import dagger.ObjectGraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * Model objects live in SQLite through the app's ApplicationOpenHelper and PersistenceManager: what the factory makes
 * comes back from its table with its values (a card template's serialized styling too), and an older database is
 * brought up to the current schema. (AppTest only for its fresh database per test.)
 */
public class EntityPersistenceTest extends AppTest {

    private final ObjectGraph _graph = MainApplication.getApplication().getApplicationGraph();

    @Test
    public void factoryArticlePersistsAndReloadsWithItsValuesAndType() throws Exception {
        ArticleDescriptor desc = new ArticleDescriptor();
        desc.isShell = false;
        // The self href carries the version, and the stored id is this href with the type prefix
        // added, as the query below shows.
        desc.selfHref = "/publication/p1/article/stored;version=3";
        desc.entityId = "urn:p1:article:stored";
        desc.publicationId = "urn:p1";
        desc.name = "stored";
        desc.version = "3";
        desc.published = new Date(1500000000000L);
        desc.title = "Stored story";
        desc.keywords = new ArrayList<String>(Arrays.asList("one", "two"));
        desc.productIds = Arrays.asList("com.example.issue1");
        LinkDescriptor thumbnail = new LinkDescriptor();
        thumbnail.href = "images/thumb.png";
        thumbnail.otherData = new HashMap<String, Object>();
        // A 400x300 image with one down-sample whose long edge is 256; its href is what the
        // reloaded thumbnail must choose below.
        thumbnail.otherData.put("width", "400");
        thumbnail.otherData.put("height", "300");
        thumbnail.downSamplesDescriptor = new DownSamplesLinkDescriptor();
        thumbnail.downSamplesDescriptor.downSamples = new TreeMap<Integer, String>();
        thumbnail.downSamplesDescriptor.downSamples.put(256, "images/thumb.png?size=256");
        desc.links = new HashMap<String, LinkDescriptor>();
        desc.links.put("thumbnail", thumbnail);

        EntityFactory factory = _graph.get(EntityFactory.class);
        Article article = factory.getOrCreateArticle(desc);
        article.persist();
        UnversionedReference<Article> reference = factory.getOrCreateUnversionedReference(desc.entityId, article);
        reference.persist();
        // A new reference also writes itself in the background, and that write caches it again: let it end first.
        waitFor("the reference's row", () -> UnversionedReference.getDao().idExists(desc.entityId));
        // The row can already exist while the background write is still caching the reference, so
        // a short idle lets that finish before the caches are cleared.
        idle(200);

        // Forget the objects in memory, so both come back from their rows.
        Article.getDao().clearObjectCache();
        UnversionedReference.getDao().clearObjectCache();

        // Querying by the prefixed id together with the type name reads from the Article table;
        // assertNotSame proves the object came from its row and not from memory.
        Entity<?> loaded = Entity.queryForId("Article::::" + desc.selfHref, "Article");
        assertNotSame(article, loaded);
        Article reloaded = (Article) loaded;
        assertEquals("Article", reloaded.getType());
        assertEquals("urn:p1:article:stored", reloaded.getEntityId());
        assertEquals("3", reloaded.getVersion());
        assertEquals(desc.published, reloaded.getPublished());
        assertEquals("Stored story", reloaded.getTitle());
        assertEquals(Arrays.asList("one", "two"), reloaded.getKeywords());
        assertEquals(Arrays.asList("com.example.issue1"), reloaded.getProductIds());
        // Scaled by the image's own 400x300 ratio, the 256 sample is 256x192, which covers
        // 200x150, so the sample is chosen over the original.
        assertEquals("images/thumb.png?size=256", reloaded.getDynamicThumbnailHref().getHrefForSize(200, 150, 1f));
        // Both instances of the row are one entity, also as a key.
        assertEquals(1, new HashSet<Entity<?>>(Arrays.asList(article, reloaded)).size());

        // The reference's stored column names the version by id only; its type comes from that id.
        UnversionedReference<?> reloadedReference = UnversionedReference.getDao().queryForId(desc.entityId);
        assertNotSame(reference, reloadedReference);
        Entity<?> current = reloadedReference.getCurrent();
        assertTrue(String.valueOf(current), current instanceof Article);
        // The version the reference points to loads as the same row the article query returned.
        assertEquals(reloaded.getId(), current.getId());
    }

    @Test
    public void cardTemplateKeepsTheBackgroundsOfItsImageAndTextThroughItsRow() throws Exception {
        CardTemplateDescriptor desc = new CardTemplateDescriptor();
        desc.selfHref = "/publication/p1/cardTemplate/styled;version=1";
        desc.entityId = "urn:p1:cardTemplate:styled";
        desc.publicationId = "urn:p1";
        desc.name = "styled";
        desc.version = "1";
        desc.image = new CardTemplateDescriptor.TemplateImage();
        desc.image.backgroundColor = 0xFF336699;
        // metadataGroup is not assigned here, so this line relies on the descriptor creating it;
        // only field1 is set.
        desc.metadataGroup.field1 = new CardTemplateDescriptor.TextField();
        desc.metadataGroup.field1.backgroundColor = 0xFF996633;
        _graph.get(EntityFactory.class).getOrCreateCardTemplate(desc).persist();
        // Without clearing the cache, the query could return the persisted object itself, and the
        // serialized styling would never be read back.
        CardTemplate.getDao().clearObjectCache();

        CardTemplate reloaded = CardTemplate.getDao().queryForId("CardTemplate::::" + desc.selfHref);
        // Both background values must come back unchanged from the template's single row.
        assertEquals(0xFF336699, reloaded.getImage().backgroundColor);
        assertEquals(0xFF996633, reloaded.getMetadataGroup().field1.backgroundColor);
    }

    @Test
    public void databaseOfAnOlderVersionIsUpgradedToTheCurrentSchema() throws Exception {
        // An older database: ids without their type prefix, no unversioned references, no shared resource entityId.
        File file = new File(MainApplication.getAppContext().getCacheDir(), "older.db");
        // A separate file in the cache folder, so the upgrade runs on this hand-built database and
        // not on the one AppTest provides.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        AndroidConnectionSource source = new AndroidConnectionSource(db);
        TableUtils.createTable(source, Publication.class);
        TableUtils.createTable(source, Collection.class);
        for (String statement : TableUtils.getCreateTableStatements(source, SharedResource.class)) {
            // Removes the entityId column from each generated statement by a text replace; this
            // depends on the statement spelling the column exactly as "`entityId` VARCHAR ,".
            db.execSQL(statement.replace("`entityId` VARCHAR ,", ""));
        }
        db.execSQL("INSERT INTO publication (id, entityId, publicationId, published) VALUES ('/publication/old', 'urn:old', 'old', '2015-01-01 00:00:00.000000')");
        // Two rows for the same view, with version 2 published later; the upgrade must point the
        // view's reference at that row.
        db.execSQL("INSERT INTO collection (id, entityId, publicationId, layoutId, published) VALUES "
                + "('/publication/old/view/news;version=1', 'urn:old:view:news', 'old', 'L1', '2015-01-01 00:00:00.000000'), "
                + "('/publication/old/view/news;version=2', 'urn:old:view:news', 'old', 'L1', '2015-06-01 00:00:00.000000')");
        db.execSQL("INSERT INTO sharedresource (id, publicationId) VALUES ('/publication/old/sharedResource/css;version=1', 'old')");

        ApplicationOpenHelper helper = _graph.get(ApplicationOpenHelper.class);
        // Runs the upgrade steps from schema version 30 to 33 directly on this database and
        // connection source.
        helper.onUpgrade(db, source, 30, 33);

        // Every reference follows the newest published version of its entity, under the typed id.
        Cursor cursor = db.rawQuery("SELECT currentVersion, latestVersion FROM unversionedreference WHERE entityId = ?",
                new String[]{"urn:old:view:news"});
        assertTrue(cursor.moveToFirst());
        // Both versions point to the newer row, named by its id with the "Collection::::" prefix
        // added.
        assertEquals("Collection::::/publication/old/view/news;version=2", cursor.getString(0));
        assertEquals("Collection::::/publication/old/view/news;version=2", cursor.getString(1));
        cursor.close();
        cursor = db.rawQuery("SELECT currentVersion FROM unversionedreference WHERE entityId = ?", new String[]{"urn:old"});
        assertTrue(cursor.moveToFirst());
        assertEquals("Publication::::/publication/old", cursor.getString(0));
        cursor.close();

        // The tables now read as the current model classes map them.
        Dao<UnversionedReference, String> references = DaoManager.createDao(source, UnversionedReference.class);
        assertEquals("urn:old", references.queryForId("urn:old").getEntityId());
        Dao<Collection, String> collections = DaoManager.createDao(source, Collection.class);
        // The collection row was inserted with publicationId "old" and reads back as "urn:old",
        // and its id now carries the type prefix.
        assertEquals("urn:old", collections.queryForId("Collection::::/publication/old/view/news;version=1").getPublicationId());
        Dao<SharedResource, String> resources = DaoManager.createDao(source, SharedResource.class);
        assertNotNull(resources.queryForId("SharedResource::::/publication/old/sharedResource/css;version=1"));
        // Closes the connection source opened over the hand-built database.
        source.close();
    }
}

/*
 * Rewrites stored identifiers so each one carries a type hint: id and reference columns get a
 * prefix such as 'Article::::', and the publicationId columns of the publication, collection,
 * layout, cardtemplate, article, banner and sharedresource tables get 'urn:'. A table is touched
 * only when UpgradeHelper.tableExists reports it. Each statement has no WHERE clause, so it
 * rewrites every row of its table. A reference column gets the same prefix as the id column of the
 * table it points to, so after the method finishes a reference still equals the id it names.
 */
package com.briviza.services.portfolio.persistence.upgrades;

import android.database.sqlite.SQLiteDatabase;

import com.briviza.services.portfolio.persistence.UpgradeHelper;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

/**
 * Upgrades content records by updating zero or more text or text list fields with an added type hint.
 */
public class TypedIdsUpgrade {

    /**
     * Must run only once on a given database: no statement checks for an existing prefix, so a
     * second run turns 'Layout::::abc' into 'Layout::::Layout::::abc'. A NULL column stays NULL,
     * since SQLite's || yields NULL when either operand is NULL.
     */
    public static void execute(SQLiteDatabase db) {
        // Only layoutId is prefixed here; the collection's own id and publicationId are rewritten
        // by the later collection step, which is why this table is checked twice.
        if (UpgradeHelper.tableExists(db, "collection")) {
            // Both branches run identical SQL; the first sends it through
            // SQLiteInstrumentation.execSQL, the second calls the database directly. Every step
            // below follows the same pattern.
            if (db instanceof SQLiteDatabase) {
                SQLiteInstrumentation.execSQL(db, "UPDATE `collection` SET `layoutId` = 'Layout::::' || `layoutId`;");
            } else {
                db.execSQL("UPDATE `collection` SET `layoutId` = 'Layout::::' || `layoutId`;");
            }
        }
        // collectionId and cardTemplateId get the prefixes that the collection and cardtemplate
        // steps below give those tables' id columns, e.g. 'c1' becomes 'Collection::::c1' on both
        // sides.
        if (UpgradeHelper.tableExists(db, "collectionelement")) {
            if (db instanceof SQLiteDatabase) {
                SQLiteInstrumentation.execSQL(db, "UPDATE `collectionelement` SET `collectionId` = 'Collection::::' || `collectionId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
            } else {
                db.execSQL("UPDATE `collectionelement` SET `collectionId` = 'Collection::::' || `collectionId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
            }
        }
        if (UpgradeHelper.tableExists(db, "layoutcardtemplate")) {
            if (db instanceof SQLiteDatabase) {
                SQLiteInstrumentation.execSQL(db, "UPDATE `layoutcardtemplate` SET `layoutId` = 'Layout::::' || `layoutId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
            } else {
                db.execSQL("UPDATE `layoutcardtemplate` SET `layoutId` = 'Layout::::' || `layoutId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
            }
        }
        if (UpgradeHelper.tableExists(db, "pagedchunk")) {
            if (db instanceof SQLiteDatabase) {
                SQLiteInstrumentation.execSQL(db, "UPDATE `pagedchunk` SET `collectionId` = 'Collection::::' || `collectionId`;");
            } else {
                db.execSQL("UPDATE `pagedchunk` SET `collectionId` = 'Collection::::' || `collectionId`;");
            }
        }
        // articleId gets 'Article::::', matching the prefix the article step gives article ids.
        if (UpgradeHelper.tableExists(db, "tile")) {
            if (db instanceof SQLiteDatabase) {
                SQLiteInstrumentation.execSQL(db, "UPDATE `tile` SET `articleId` = 'Article::::' || `articleId`;");
            } else {
                db.execSQL("UPDATE `tile` SET `articleId` = 'Article::::' || `articleId`;");
            }
        }
        // The columns here are named article and sharedResource rather than ending in Id, but they
        // get the same prefixes as the article and sharedresource ids.
        if (UpgradeHelper.tableExists(db, "articlesharedresource")) {
            if (db instanceof SQLiteDatabase) {
                SQLiteInstrumentation.execSQL(db, "UPDATE `articlesharedresource` SET `article` = 'Article::::' || `article`, `sharedResource` = 'SharedResource::::' || `sharedResource`;");
            } else {
                db.execSQL("UPDATE `articlesharedresource` SET `article` = 'Article::::' || `article`, `sharedResource` = 'SharedResource::::' || `sharedResource`;");
            }
        }
        // From here on each table gets its own id prefixed with its type name, and its
        // publicationId prefixed with 'urn:' instead of a '::::' hint, e.g. publicationId 'p1'
        // becomes 'urn:p1'.
        if (UpgradeHelper.tableExists(db, "publication")) {
            if (db instanceof SQLiteDatabase) {
                SQLiteInstrumentation.execSQL(db, "UPDATE `publication` SET `id` = 'Publication::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            } else {
                db.execSQL("UPDATE `publication` SET `id` = 'Publication::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            }
        }
        if (UpgradeHelper.tableExists(db, "collection")) {
            if (db instanceof SQLiteDatabase) {
                SQLiteInstrumentation.execSQL(db, "UPDATE `collection` SET `id` = 'Collection::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            } else {
                db.execSQL("UPDATE `collection` SET `id` = 'Collection::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            }
        }
        if (UpgradeHelper.tableExists(db, "layout")) {
            if (db instanceof SQLiteDatabase) {
                SQLiteInstrumentation.execSQL(db, "UPDATE `layout` SET `id` = 'Layout::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            } else {
                db.execSQL("UPDATE `layout` SET `id` = 'Layout::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            }
        }
        if (UpgradeHelper.tableExists(db, "cardtemplate")) {
            if (db instanceof SQLiteDatabase) {
                SQLiteInstrumentation.execSQL(db, "UPDATE `cardtemplate` SET `id` = 'CardTemplate::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            } else {
                db.execSQL("UPDATE `cardtemplate` SET `id` = 'CardTemplate::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            }
        }
        if (UpgradeHelper.tableExists(db, "article")) {
            if (db instanceof SQLiteDatabase) {
                SQLiteInstrumentation.execSQL(db, "UPDATE `article` SET `id` = 'Article::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            } else {
                db.execSQL("UPDATE `article` SET `id` = 'Article::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            }
        }
        if (UpgradeHelper.tableExists(db, "banner")) {
            if (db instanceof SQLiteDatabase) {
                SQLiteInstrumentation.execSQL(db, "UPDATE `banner` SET `id` = 'Banner::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            } else {
                db.execSQL("UPDATE `banner` SET `id` = 'Banner::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            }
        }
        if (UpgradeHelper.tableExists(db, "sharedresource")) {
            if (db instanceof SQLiteDatabase) {
                SQLiteInstrumentation.execSQL(db, "UPDATE `sharedresource` SET `id` = 'SharedResource::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            } else {
                db.execSQL("UPDATE `sharedresource` SET `id` = 'SharedResource::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            }
        }
    }
}

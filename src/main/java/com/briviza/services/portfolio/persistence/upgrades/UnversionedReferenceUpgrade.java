/*
 * Creates the unversionedreference table and fills it with one row per distinct entityId found in
 * the publication and collection tables. For each entityId, upgradeTable reads that entity's rows
 * ordered by published descending and stores the id of the first row as both currentVersion and
 * latestVersion. execute creates the table before it calls upgradeTable, because the inserts
 * target it.
 */
package com.briviza.services.portfolio.persistence.upgrades;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.briviza.services.portfolio.persistence.UpgradeHelper;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

public class UnversionedReferenceUpgrade {

    public static void execute(SQLiteDatabase db) {
        // Create the new table
        if (db instanceof SQLiteDatabase) {
            SQLiteInstrumentation.execSQL(db, "CREATE TABLE IF NOT EXISTS `unversionedreference` (`entityId` VARCHAR , `currentVersion` VARCHAR , `latestVersion` VARCHAR , PRIMARY KEY (`entityId`) );");
        } else {
            db.execSQL("CREATE TABLE IF NOT EXISTS `unversionedreference` (`entityId` VARCHAR , `currentVersion` VARCHAR , `latestVersion` VARCHAR , PRIMARY KEY (`entityId`) );");
        }

        // Migrate the existing data to the new table
        upgradeTable(db, "publication");
        upgradeTable(db, "collection");
    }

    private static void upgradeTable(SQLiteDatabase db, String tableName) {
        // A missing table is skipped, so it adds no rows.
        if (UpgradeHelper.tableExists(db, tableName)) {
            Cursor uniqueIds = null;
            try {
                if (db instanceof SQLiteDatabase) {
                    // distinct=true returns each entityId once, so the loop inserts at most one
                    // row per entity from this table.
                    uniqueIds = SQLiteInstrumentation.query(db, true, tableName, new String[]{"entityId"}, null, null, null, null, null, null);
                } else {
                    uniqueIds = db.query(true, tableName, new String[]{"entityId"}, null, null, null, null, null, null);
                }

                while (uniqueIds.moveToNext()) {
                    String uniqueId = uniqueIds.getString(0);

                    Cursor latestMatchingEntities = null;
                    try {
                        String[] selectArgs = {uniqueId};
                        if (db instanceof SQLiteDatabase) {
                            // Ordering by published DESC puts the most recently published version
                            // first, and only that first row is read.
                            latestMatchingEntities = SQLiteInstrumentation.query(db, false, tableName, new String[]{"id", "published"}, "`entityId` = ?", selectArgs, null, null, "published DESC", null);
                        } else {
                            latestMatchingEntities = db.query(false, tableName, new String[]{"id", "published"}, "`entityId` = ?", selectArgs, null, null, "published DESC", null);
                        }

                        latestMatchingEntities.moveToFirst();
                        String id = latestMatchingEntities.getString(0);

                        String insertEntity = "INSERT INTO  `unversionedreference` (`entityId`, `currentVersion`, `latestVersion`) VALUES (?, ?, ?);";
                        // Both version columns start equal, e.g. entity 'e1' with rows 'v1'
                        // (older) and 'v2' (newer) yields ('e1', 'v2', 'v2').
                        Object[] insertArgs = {uniqueId, id, id};
                        if (db instanceof SQLiteDatabase) {
                            SQLiteInstrumentation.execSQL(db, insertEntity, insertArgs);
                        } else {
                            db.execSQL(insertEntity, insertArgs);
                        }
                    } finally {
                        // The inner cursor is closed once per entity, so at most two cursors are
                        // open at any time.
                        if (latestMatchingEntities != null) {
                            latestMatchingEntities.close();
                        }
                    }
                }
            } finally {
                if (uniqueIds != null) {
                    uniqueIds.close();
                }
            }
        }
    }
}

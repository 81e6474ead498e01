package com.briviza.services.portfolio.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.analytics.AnalyticsAppEvents;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.persistence.upgrades.TypedIdsUpgrade;
import com.briviza.services.portfolio.persistence.upgrades.UnversionedReferenceUpgrade;
import com.briviza.services.portfolio.utils.FileUtils;
import com.briviza.services.portfolio.utils.SharedPreferencesFactory;
import com.briviza.services.portfolio.utils.StorageUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Brings the database and the viewer's stored state up to date: upgradeDatabase runs when the
 * database version rises, upgradeViewer at every start.
 */
@Singleton
public class UpgradeHelper
{
	/**
	 * Databases older than this predate the typed ids, the unversionedreference table and the
	 * entityId column of sharedresource.
	 */
	private static final int ENTITY_ID_VERSION = 31;

	private static final String PREFERENCES_NAME = "UpgradePrefs";
	private static final String VIEWER_VERSION_KEY = "viewerVersion";

	@Inject
	SharedPreferencesFactory _sharedPreferencesFactory;
	@Inject
	EntitlementService _entitlementService;
	@Inject
	FileUtils _fileUtils;
	@Inject
	BackgroundExecutor _backgroundExecutor;
	@Inject
	StorageUtils _storageUtils;
	@Inject
	SettingsService _settingsService;
	@Inject
	AnalyticsAppEvents _appEvents;

	/**
	 * Built by Dagger; the fields are injected after the constructor returns.
	 */
	@Inject
	public UpgradeHelper()
	{
	}

	public static boolean tableExists(SQLiteDatabase db, String tableName)
	{
		Cursor cursor = null;
		try
		{
			cursor = SQLiteInstrumentation.rawQuery(db, "SELECT `name` FROM `sqlite_master` WHERE `type` = 'table' AND `name` = ?;", new String[]{tableName});
			return cursor.moveToFirst();
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	/**
	 * Runs the upgrade steps the stored version has not had yet, in order. The type prefixes must
	 * be in place before the unversioned references copy the ids. If a step fails, every table is
	 * dropped so that the model recreates them empty.
	 */
	public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		DpsLog.i(DpsLogCategory.UPGRADE, "Upgrading database from version %d to %d", oldVersion, newVersion);
		try
		{
			if (oldVersion < ENTITY_ID_VERSION)
			{
				TypedIdsUpgrade.execute(db);
				UnversionedReferenceUpgrade.execute(db);
				// That upgrade makes the table with its first three columns only.
				for (String column : new String[]{"tryAutoUpdate", "forceAutoUpdate"})
				{
					if (!columnExists(db, "unversionedreference", column))
					{
						SQLiteInstrumentation.execSQL(db, "ALTER TABLE `unversionedreference` ADD COLUMN `" + column + "` SMALLINT;");
					}
				}
				// The table is created with every column only when it does not exist yet.
				if (tableExists(db, "sharedresource") && !columnExists(db, "sharedresource", "entityId"))
				{
					SQLiteInstrumentation.execSQL(db, "ALTER TABLE `sharedresource` ADD COLUMN `entityId` VARCHAR;");
				}
			}
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.UPGRADE, e, "Database upgrade from version %d failed. Dropping all tables.", oldVersion);
			dropAllTables(db);
		}
	}

	/**
	 * Compares the viewer version with the one stored at the previous start. The first start
	 * reports an install; any change deletes the image caches older viewers left behind.
	 */
	public void upgradeViewer()
	{
		final SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		final String previousVersion = preferences.getString(VIEWER_VERSION_KEY, null);
		final String currentVersion = MainApplication.getViewerVersion();

		if (currentVersion.equals(previousVersion))
		{
			return;
		}

		if (previousVersion == null)
		{
			DpsLog.i(DpsLogCategory.UPGRADE, "First start of viewer %s", currentVersion);
			_appEvents.trackInstall();
		}
		else
		{
			DpsLog.i(DpsLogCategory.UPGRADE, "Viewer upgraded from %s to %s", previousVersion, currentVersion);
		}

		_backgroundExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				for (File cacheDirectory : _storageUtils.getAndroidUniversalImageLoaderCacheDirectories())
				{
					if (cacheDirectory.exists())
					{
						DpsLog.d(DpsLogCategory.UPGRADE, "Deleting old image cache %s", cacheDirectory);
						_fileUtils.recursiveDelete(cacheDirectory, null);
					}
				}
			}
		});

		preferences.edit().putString(VIEWER_VERSION_KEY, currentVersion).apply();
	}

	private static boolean columnExists(SQLiteDatabase db, String tableName, String columnName)
	{
		Cursor cursor = null;
		try
		{
			cursor = SQLiteInstrumentation.rawQuery(db, "PRAGMA table_info(`" + tableName + "`);", null);
			final int nameIndex = cursor.getColumnIndex("name");
			while (cursor.moveToNext())
			{
				if (columnName.equals(cursor.getString(nameIndex)))
				{
					return true;
				}
			}
			return false;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	private static void dropAllTables(SQLiteDatabase db)
	{
		final List<String> tables = new ArrayList<String>();
		Cursor cursor = null;
		try
		{
			cursor = SQLiteInstrumentation.rawQuery(db, "SELECT `name` FROM `sqlite_master` WHERE `type` = 'table' AND `name` NOT LIKE 'sqlite_%' AND `name` != 'android_metadata';", null);
			while (cursor.moveToNext())
			{
				tables.add(cursor.getString(0));
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		for (String table : tables)
		{
			// Table names cannot be parameters; these come from the database itself.
			SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS `" + table.replace("`", "``") + "`;");
		}
	}
}

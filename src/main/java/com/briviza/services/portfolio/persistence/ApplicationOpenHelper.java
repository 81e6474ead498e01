/*
 * Opens the app's SQLite database through OrmLite with the raw config resource and hands schema
 * upgrades to an injected UpgradeHelper. The constructor refuses any second instance, so the
 * helper must come from injection as a singleton.
 */
package com.briviza.services.portfolio.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.briviza.services.portfolio.R;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper
{
	private final static int DATABASE_VERSION = 33;
	private final static String DATABASE_NAME = "com.briviza.services.portfolio.db";

	static final private AtomicInteger _instanceCount = new AtomicInteger(0);

	@Inject
	UpgradeHelper _upgradeHelper;

	@Inject
	public ApplicationOpenHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
		if (_instanceCount.incrementAndGet() != 1)
		{
			// Undo the increment so the count still shows the one live instance after this
			// constructor throws.
			_instanceCount.decrementAndGet();
			throw new IllegalStateException("Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
		}
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
	{
		// Create tables here if required.
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
	{
		// _upgradeHelper is set by field injection after the constructor returns, so the database
		// must not be opened before then.
		_upgradeHelper.upgradeDatabase(database, oldVersion, newVersion);
	}

}

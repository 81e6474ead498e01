package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.vo.BannerDescriptor;
import com.briviza.services.portfolio.model.vo.EntityDescriptor;
import com.briviza.services.portfolio.model.vo.LinkDescriptor;
import com.briviza.services.portfolio.persistence.ModelObjectCache;
import com.briviza.services.portfolio.persistence.PersistenceManager;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParserException;
import com.briviza.services.portfolio.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

/**
 * A static banner card: an image with metadata and an optional tap action. With the WEB_LINK tap
 * action a tap opens the banner's web link, which may be a navto:, goto: or http(s): URL.
 */
@DatabaseTable
public class Banner extends ContentElement<Banner>
{
	/**
	 * The link key of the URL a WEB_LINK banner opens.
	 */
	public static final String WEB_LINK_KEY = "webLink";

	@Inject
	static PersistenceManager _persistenceManager;
	@Inject
	EntityDeliveryServiceParser _entityParser;

	// Lazily created DAO for the Banner table
	static Dao<Banner, String> _dao = null;

	public final static Object DATABASE_LOCK = new Object();

	/**
	 * Needs the static _persistenceManager to be set first. Later calls return the same DAO.
	 */
	public static Dao<Banner, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(Banner.class, "Banner");
		}

		return _dao;
	}

	/**
	 * What a tap on the banner does, parsed from the descriptor's tapAction.
	 */
	public enum TapAction
	{
		NONE("none"), WEB_LINK("webLink");

		public final String parseValue;

		private TapAction(final String parseValue)
		{
			this.parseValue = parseValue;
		}

		/**
		 * Matches the wire string, such as "webLink". Null gives NONE; unknown values are logged and
		 * give NONE.
		 */
		public static TapAction parse(final String parseValue)
		{
			if (parseValue == null)
			{
				return NONE;
			}

			for (final TapAction tapAction : TapAction.values())
			{
				if (tapAction.parseValue.equals(parseValue))
				{
					return tapAction;
				}
			}

			DpsLog.w(DpsLogCategory.PARSING, "Found invalid TapAction value on Banner: %s", parseValue);
			return NONE;
		}

		@Override
		public String toString()
		{
			return parseValue;
		}
	}

	@DatabaseField(columnName = "tapAction")
	private TapAction _tapAction = TapAction.NONE;

	@DatabaseField(columnName = "webLinkUrl")
	private String _webLinkUrl;

	Banner()
	{
		// No-arg constructor for ORMLite and the injection
	}

	public Banner(BannerDescriptor bannerDescriptor)
	{
		super(bannerDescriptor);

		_tapAction = TapAction.parse(bannerDescriptor.tapAction);

		if (bannerDescriptor.links != null)
		{
			final LinkDescriptor link = bannerDescriptor.links.get(WEB_LINK_KEY);
			if (link != null)
			{
				_webLinkUrl = link.href;
			}
		}
	}

	@Override
	public void postConstruct()
	{
		super.postConstruct();

		// Registers this instance so that later lookups by ID get the same object. A failure is
		// only logged.
		try
		{
			ModelObjectCache objectCache = (ModelObjectCache) getInternalDao().getObjectCache();
			objectCache.silentPut(Banner.class, getId(), this);
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Banner to the ModelObjectCache");
		}
	}

	@Override
	public String getType()
	{
		return "Banner";
	}

	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException
	{
		return _entityParser.parseBanner(json);
	}

	@Override
	public List<PropertyChange<Banner>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal)
	{
		if (!(desc instanceof BannerDescriptor))
			throw new IllegalArgumentException("You must provide a BannerDescriptor to update a Banner");
		final BannerDescriptor bannerDescriptor = (BannerDescriptor) desc;

		_writeLock.lock();
		// Passes true so the superclass never dispatches; its changes are sent once below.
		List<PropertyChange<Banner>> changeList = null;
		try
		{
			changeList = super.updateWith(key, caller, desc, true);
			if (bannerDescriptor.tapAction != null)
			{
				final TapAction tapAction = TapAction.parse(bannerDescriptor.tapAction);
				if (tapAction != _tapAction)
				{
					changeList.add(new PropertyChange<Banner>(this, "tapAction", _tapAction, tapAction, caller));
					_tapAction = tapAction;
				}
			}

			if (bannerDescriptor.links != null && bannerDescriptor.links.get(WEB_LINK_KEY) != null)
			{
				final String href = bannerDescriptor.links.get(WEB_LINK_KEY).href;
				if (href != null && !href.equals(_webLinkUrl))
				{
					changeList.add(new PropertyChange<Banner>(this, "webLinkUrl", _webLinkUrl, href, caller));
					_webLinkUrl = href;
				}
			}

			if (!changeList.isEmpty())
				_persisted.set(false);
		}
		finally
		{
			_writeLock.unlock();

			// Dispatches after the write lock is released, so listeners run without holding it.
			if (changeList != null && !changeList.isEmpty() && !suppressChangeSignal)
				_changedSignal.dispatch(changeList);
		}

		return changeList;
	}

	public TapAction getTapAction()
	{
		_readLock.lock();
		try
		{
			return _tapAction;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * @return the URL a tap opens, or null if the banner has none
	 */
	public String getWebLinkUrl()
	{
		_readLock.lock();
		try
		{
			return _webLinkUrl;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * A banner can be shown once it is no longer a shell; with the WEB_LINK tap action it also
	 * needs the URL to open.
	 */
	public boolean isFunctional()
	{
		_readLock.lock();
		try
		{
			return !_isShell && (_tapAction != TapAction.WEB_LINK || _webLinkUrl != null);
		}
		finally
		{
			_readLock.unlock();
		}
	}

	// Override toString and don't do a database query in it
	@Override
	public String toString()
	{
		return "[Banner " + getId() + " -- " + hashCode() + "]";
	}

	@Override
	protected Dao<Banner, String> getInternalDao() throws SQLException
	{
		return getDao();
	}

	@Override
	protected Object getDatabaseLock()
	{
		return DATABASE_LOCK;
	}
}

/*
 * Builds ORMLite DAOs over the database exposed by the injected ApplicationOpenHelper and wraps
 * them in a delegating DAO. Every createDao overload funnels into the two-class version, which
 * creates the table if needed and attaches the injected ModelObjectCache, so all DAOs built by one
 * PersistenceManager share that cache. CacheDao forwards each Dao call to the wrapped DAO after
 * calling DpsUIThreadCatcher.catchMeIfYouCan, and its queryForId looks in the cache before asking
 * the database. EntityDao narrows CacheDao to Entity types with String IDs. Both injected fields
 * must be set before any method here runs.
 */
package com.briviza.services.portfolio.persistence;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Entity;
import com.briviza.services.portfolio.utils.performance.DpsUIThreadCatcher;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.dao.RawRowObjectMapper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.GenericRowMapper;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.support.DatabaseResults;
import com.j256.ormlite.table.ObjectFactory;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Manages persistence
 *  
 */
@Singleton
public class PersistenceManager {
	
	/**
	 * Supplies the ConnectionSource for every DAO and for clearTable; it is set by injection after
	 * the empty constructor, so an instance made with plain new has it null and createDao would
	 * throw NullPointerException.
	 */
	@Inject
	ApplicationOpenHelper _helper;
	/**
	 * Set on every DAO that createDao builds, so lookups by ID in any of them go through this one
	 * cache.
	 */
	@Inject 
	ModelObjectCache _modelObjectCache;

	/**
	 * Constructor
	 * invoked by DI
	 */
	@Inject
	public PersistenceManager() {
	}
	
	/**
	 * The table is created if absent before the DAO is made, so a DAO for a new entity class can
	 * be used at once. Returns the raw ORMLite DAO without the CacheDao wrapper, and any
	 * SQLException from these steps goes to the caller.
	 */
	public <T,ID> Dao<T, ID> createDao(Class<T> clazz, Class<ID> idClass) throws SQLException {
		ConnectionSource connectionSource = _helper.getConnectionSource();
		TableUtils.createTableIfNotExists(connectionSource, clazz);
		Dao<T,ID> dao = DaoManager.createDao(connectionSource, clazz);
		// Must follow DAO creation; CacheDao.queryForId reads this cache back through
		// getObjectCache on the wrapped DAO.
		dao.setObjectCache(_modelObjectCache);
		return dao;
	}
	
	/**
	 * Clear table
	 */
	public void clearTable(Class<?> clazz) {
		// Deletes every row but keeps the table; a failure is logged and swallowed, so the caller
		// gets no sign that rows remain.
		try {
			TableUtils.clearTable(_helper.getConnectionSource(), clazz);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to clear table");
		}
	}
	
	/**
	 * Create Dao adapter
	 */
	public <T> Dao<T, String> createDao(Class<T> clazz) 
			throws SQLException {
		// String.class is a Class, not a String, so this resolves to the two-class overload rather
		// than the Entity overload below; table creation and cache setup happen there.
		Dao<T, String> stringDao = createDao(clazz, String.class);
		return new CacheDao<T, String>(stringDao, clazz);
	}
	
	/**
	 * Create Dao adapter
	 */
	public <T extends Entity> Dao<T, String> createDao(Class<T> clazz, String className) 
			throws SQLException {
		// Same delegation as the overload above; the result is an EntityDao with String IDs, which
		// behaves as a CacheDao for every call shown.
		final Dao<T, String> stringDao = createDao(clazz, String.class);
		return new EntityDao<T>(stringDao, clazz, className);
	}
	
	/**
	 * Entity dao
	 */
	public static class EntityDao<T extends Entity> extends CacheDao<T, String> {
		private static final String DELIMITER = "::::";
		private String _className;

		/**
		 * Constructor
		 */
		public EntityDao(Dao<T, String> dao, Class<T> clazz, String className) {
			// The wrapped DAO and class go to CacheDao, which uses the class as the type key for
			// cache lookups.
			super(dao,clazz);
			_className = className;
		}
		
		/**
		 * Resolves through CacheDao.queryForId, so the cache is still checked first.
		 */
		@Override
		public T queryForId(String id) throws SQLException {
			return super.queryForId(id);
		}
	}
	
	/**
	 * Dao adapter
	 */
	public static class CacheDao<T,ID> implements com.j256.ormlite.dao.Dao<T,ID> {

		/**
		 * The DAO every call is forwarded to; any object cache it holds is the one queryForId
		 * consults.
		 */
		private Dao<T, ID> _dao;
		/**
		 * Passed as the first argument of ObjectCache.get, so it must match the class the wrapped
		 * DAO stores.
		 */
		private Class<T> _clazz;
		
		public CacheDao(Dao<T,ID> dao, Class<T> clazz) {
			_dao = dao;
			_clazz = clazz;
		}
		
		/**
		 * Example: for id "a1", a cache hit returns the cached object without touching the
		 * database; a miss, or no cache at all, falls through to the wrapped DAO, whose result,
		 * including null when no row matches, is returned as is.
		 */
		@Override
		public T queryForId(ID id) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			// getObjectCache also calls catchMeIfYouCan, so this method triggers it twice.
			ObjectCache cache = getObjectCache();
			// A null cache is allowed; the ternary turns it into a miss instead of a
			// NullPointerException.
			T ret = cache == null ? null : cache.get(_clazz, id);
			if(ret == null) { 
				ret = _dao.queryForId(id);
			}
			return ret;
		}

		/**
		 * From here on, each method calls catchMeIfYouCan and then hands its arguments to the
		 * wrapped DAO unchanged, returning its result and letting its SQLException through; only
		 * queryForId adds behaviour.
		 */
		@Override
		public T queryForFirst(PreparedQuery<T> preparedQuery) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryForFirst(preparedQuery);
		}

		@Override
		public List<T> queryForAll() throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryForAll();
		}

		@Override
		public List<T> queryForEq(String fieldName, Object value) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryForEq(fieldName, value);
		}

		@Override
		public List<T> queryForMatching(T matchObj) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryForMatching(matchObj);
		}

		@Override
		public List<T> queryForMatchingArgs(T matchObj) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryForMatchingArgs(matchObj);
		}

		@Override
		public List<T> queryForFieldValues(Map<String, Object> fieldValues) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryForFieldValues(fieldValues);
		}

		@Override
		public List<T> queryForFieldValuesArgs(Map<String, Object> fieldValues) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryForFieldValuesArgs(fieldValues);
		}

		@Override
		public T queryForSameId(T data) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryForSameId(data);
		}

		/**
		 * The builder belongs to the wrapped DAO; handing its prepared query back to query,
		 * queryForFirst, iterator or countOf here is what routes it through this class's check.
		 */
		@Override
		public QueryBuilder<T, ID> queryBuilder() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryBuilder();
		}

		@Override
		public UpdateBuilder<T, ID> updateBuilder() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.updateBuilder();
		}

		@Override
		public DeleteBuilder<T, ID> deleteBuilder() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.deleteBuilder();
		}

		@Override
		public List<T> query(PreparedQuery<T> preparedQuery) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.query(preparedQuery);
		}

		/**
		 * Writes skip the cache code in this class; whether the cache sees the new object is up to
		 * the wrapped DAO.
		 */
		@Override
		public int create(T data) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.create(data);
		}

		@Override
		public T createIfNotExists(T data) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.createIfNotExists(data);
		}

		@Override
		public com.j256.ormlite.dao.Dao.CreateOrUpdateStatus createOrUpdate(T data) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.createOrUpdate(data);
		}

		@Override
		public int update(T data) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.update(data);
		}

		@Override
		public int updateId(T data, ID newId) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.updateId(data, newId);
		}

		@Override
		public int update(PreparedUpdate<T> preparedUpdate) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.update(preparedUpdate);
		}

		@Override
		public int refresh(T data) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.refresh(data);
		}

		@Override
		public int delete(T data) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.delete(data);
		}

		/**
		 * Deletes by ID go straight to the wrapped DAO; queryForId here only reads the cache, so
		 * it never removes entries itself.
		 */
		@Override
		public int deleteById(ID id) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.deleteById(id);
		}

		@Override
		public int delete(Collection<T> datas) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.delete(datas);
		}

		@Override
		public int deleteIds(Collection<ID> ids) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.deleteIds(ids);
		}

		@Override
		public int delete(PreparedDelete<T> preparedDelete) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.delete(preparedDelete);
		}

		/**
		 * Iterators come from the wrapped DAO and must be closed by the caller; closeLastIterator
		 * below acts on the wrapped DAO's last one.
		 */
		@Override
		public CloseableIterator<T> iterator() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.iterator();
		}

		@Override
		public CloseableIterator<T> iterator(int resultFlags) {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.iterator(resultFlags);
		}

		@Override
		public CloseableIterator<T> iterator(PreparedQuery<T> preparedQuery) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.iterator(preparedQuery);
		}

		@Override
		public CloseableIterator<T> iterator(PreparedQuery<T> preparedQuery, int resultFlags) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.iterator(preparedQuery, resultFlags);
		}

		@SuppressWarnings("deprecation")
		@Override
		public CloseableWrappedIterable<T> getWrappedIterable() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.getWrappedIterable();
		}

		@SuppressWarnings("deprecation")
		@Override
		public CloseableWrappedIterable<T> getWrappedIterable(PreparedQuery<T> preparedQuery) {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.getWrappedIterable(preparedQuery);
		}

		@Override
		public void closeLastIterator() throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.closeLastIterator();
		}

		@Override
		public GenericRawResults<String[]> queryRaw(String query, String... arguments) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryRaw(query, arguments);
		}

		@Override
		public <UO> GenericRawResults<UO> queryRaw(String query, RawRowMapper<UO> mapper, String... arguments)
				throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryRaw(query, mapper, arguments);
		}

		@Override
		public <UO> GenericRawResults<UO> queryRaw(String query, DataType[] columnTypes, RawRowObjectMapper<UO> mapper,
				String... arguments) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryRaw(query, columnTypes, mapper, arguments);
		}

		@Override
		public GenericRawResults<Object[]> queryRaw(String query, DataType[] columnTypes, String... arguments)
				throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryRaw(query, columnTypes, arguments);
		}

		@Override
		public long queryRawValue(String query, String... arguments) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryRawValue(query, arguments);
		}

		@Override
		public int executeRaw(String statement, String... arguments) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.executeRaw(statement, arguments);
		}

		@Override
		public int executeRawNoArgs(String statement) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.executeRawNoArgs(statement);
		}

		@Override
		public int updateRaw(String statement, String... arguments) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.updateRaw(statement, arguments);
		}

		/**
		 * Only the outer call is checked here; DAO calls made inside the callable through this
		 * wrapper are checked again one by one.
		 */
		@Override
		public <CT> CT callBatchTasks(Callable<CT> callable) throws Exception {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.callBatchTasks(callable);
		}

		@Override
		public String objectToString(T data) {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.objectToString(data);
		}

		@Override
		public boolean objectsEqual(T data1, T data2) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.objectsEqual(data1, data2);
		}

		@Override
		public ID extractId(T data) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.extractId(data);
		}

		/**
		 * Reads the class from the wrapped DAO rather than from _clazz; createDao passes the same
		 * class to both, so they agree.
		 */
		@Override
		public Class<T> getDataClass() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.getDataClass();
		}

		@Override
		public FieldType findForeignFieldType(Class<?> clazz) {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.findForeignFieldType(clazz);
		}

		@Override
		public boolean isUpdatable() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.isUpdatable();
		}

		@Override
		public boolean isTableExists() throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.isTableExists();
		}

		@Override
		public long countOf() throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.countOf();
		}

		@Override
		public long countOf(PreparedQuery<T> preparedQuery) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.countOf(preparedQuery);
		}

		@Override
		public void assignEmptyForeignCollection(T parent, String fieldName) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.assignEmptyForeignCollection(parent, fieldName);
		}

		@Override
		public <FT> ForeignCollection<FT> getEmptyForeignCollection(String fieldName) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.getEmptyForeignCollection(fieldName);
		}

		/**
		 * Changes the cache of the wrapped DAO, which is the one queryForId reads, so turning it
		 * off makes every queryForId go to the database.
		 */
		@Override
		public void setObjectCache(boolean enabled) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.setObjectCache(enabled);
		}

		/**
		 * Replaces the cache that createDao installed on the wrapped DAO, which changes what
		 * queryForId here consults.
		 */
		@Override
		public void setObjectCache(ObjectCache objectCache) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.setObjectCache(objectCache);
		}

		@Override
		public ObjectCache getObjectCache() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.getObjectCache();
		}

		/**
		 * Clears through the wrapped DAO's cache, which createDao set to the instance shared with
		 * the other DAOs it built.
		 */
		@Override
		public void clearObjectCache() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.clearObjectCache();
		}

		@Override
		public T mapSelectStarRow(DatabaseResults results) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.mapSelectStarRow(results);
		}

		@Override
		public GenericRowMapper<T> getSelectStarRowMapper() throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.getSelectStarRowMapper();
		}

		@Override
		public RawRowMapper<T> getRawRowMapper() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.getRawRowMapper();
		}

		@Override
		public boolean idExists(ID id) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.idExists(id);
		}

		/**
		 * A connection from startThreadConnection should be handed back to endThreadConnection on
		 * the same wrapped DAO; both calls forward to it.
		 */
		@Override
		public DatabaseConnection startThreadConnection() throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.startThreadConnection();
		}

		@Override
		public void endThreadConnection(DatabaseConnection connection) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.endThreadConnection(connection);
		}

		@Override
		public void setAutoCommit(boolean autoCommit) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.setAutoCommit(autoCommit);
		}

		@Override
		public void setAutoCommit(DatabaseConnection connection, boolean autoCommit) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.setAutoCommit(connection, autoCommit);
		}

		@Override
		public boolean isAutoCommit() throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.isAutoCommit();
		}

		@Override
		public boolean isAutoCommit(DatabaseConnection connection) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.isAutoCommit(connection);
		}

		@Override
		public void commit(DatabaseConnection connection) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.commit(connection);
		}

		@Override
		public void rollBack(DatabaseConnection connection) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.rollBack(connection);
		}
		
		/**
		 * Returns the wrapped DAO's source, which for DAOs made by createDao is the helper's
		 * ConnectionSource.
		 */
		@Override
		public ConnectionSource getConnectionSource() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.getConnectionSource();
		}

		@Override
		public void setObjectFactory(ObjectFactory<T> objectFactory) {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.setObjectFactory(objectFactory);
		}

		/**
		 * Last forwarding method; like the others it adds nothing beyond the check call.
		 */
		@Override
		public CloseableIterator<T> closeableIterator() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.closeableIterator();
		}
		
	}
}

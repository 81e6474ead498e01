/*
 * Persistent layout entity holding grid settings (type, cells per row, margins, gutter, aspect
 * ratio, background) and the card templates it joins to. A Layout is built in one of two ways:
 * from a LayoutDescriptor, which copies the settings and template descriptors, or through the
 * empty ORMLite constructor, whose templates are read lazily from the database. postConstruct must
 * run before the signals are used. It registers the object in the model cache and, for unsaved
 * layouts, turns the descriptors into LayoutCardTemplate joins and persists them on the executor.
 * updateWith merges later descriptors under the entity write lock, and getters read under the read
 * lock.
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.model.joins.LayoutCardTemplate;
import com.briviza.services.portfolio.model.vo.CardTemplateDescriptor;
import com.briviza.services.portfolio.model.vo.EntityDescriptor;
import com.briviza.services.portfolio.model.vo.LayoutDescriptor;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.refresh.EntityRefreshOperation;
import com.briviza.services.portfolio.operation.refresh.LayoutRefreshOperation;
import com.briviza.services.portfolio.persistence.ModelObjectCache;
import com.briviza.services.portfolio.persistence.PersistenceManager;
import com.briviza.services.portfolio.persistence.Persistent;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParserException;
import com.briviza.services.portfolio.utils.ModificationKey;
import com.briviza.services.portfolio.utils.PrimitiveUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Layout extends Entity<Layout> implements Persistent {

	/**
	 * Shared by every Layout and created on the first getDao call; it needs the static
	 * _persistenceManager to be injected first.
	 */
	static Dao<Layout, String> _dao = null;
	public static Dao<Layout, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Layout.class, "Layout");
		}
		
		return _dao;
	}
	
	/**
	 * Set once for the class by Layout$$StaticInjection.inject, not per instance.
	 */
	@Inject static PersistenceManager _persistenceManager;
	/**
	 * Handed to the Entity base through getDatabaseLock.
	 */
	public static final Object DATABASE_LOCK = new Object();

	@Inject EntityFactory _entityFactory;
	@Inject EntityDeliveryServiceParser _entityParser;
	@Inject SignalFactory _signalFactory;

	/**
	 * Stays null until postConstruct, so getInvalidateSignal and invalidate need postConstruct to
	 * have run.
	 */
	private SignalFactory.SignalImpl<Void> _invalidateSignal;
	
	// Contents
	private final List<LayoutCardTemplate> _templates = new ArrayList<LayoutCardTemplate>();
	/**
	 * Kept from the constructor only so postConstruct can turn the descriptors into joins; it is
	 * null for layouts loaded from the database.
	 */
	private List<CardTemplateDescriptor> _cardTemplateDescriptors = null;
	
	
	private final AtomicBoolean _hasLoadedPublication = new AtomicBoolean(false);
	/**
	 * Stays false for layouts built by ORMLite, so the first getCardTemplates call loads their
	 * joins from the database; descriptor-built layouts set it to true.
	 */
	private final AtomicBoolean _hasLoadedTemplates = new AtomicBoolean(false);
	
	@DatabaseField(columnName="layoutType") private String _layoutType;
	@DatabaseField(columnName="cellsPerRow") private int _cellsPerRow;
	
	@DatabaseField(columnName="lateralMargin") private String _lateralMargin;
	@DatabaseField(columnName="topMargin") private String _topMargin;
	@DatabaseField(columnName="gutter") private String _gutter;
	@DatabaseField(columnName="cellAspectRatio") private float _cellAspectRatio;
	@DatabaseField(columnName="backgroundColor") private int _backgroundColor;
	@DatabaseField(columnName="useBackgroundImage") private boolean _useBackgroundImage;


	/**
	 * Necessary constructor required by ORMLite
	 */
	public Layout() {}
	
	/**
	 * Fields missing from the descriptor are passed through PrimitiveUtils.safeAssign, and a null
	 * backgroundColor becomes 0.
	 */
	public Layout(final LayoutDescriptor desc) {
		super(desc);
		
		_layoutType = desc.layoutType;
		_cellsPerRow = PrimitiveUtils.safeAssign(desc.cellsPerLine);
		_lateralMargin = desc.lateralMargin;
		_topMargin = desc.topMargin;
		_gutter = desc.gutter;
		_cellAspectRatio = PrimitiveUtils.safeAssign(desc.cellAspectRatio);
		_backgroundColor = desc.backgroundColor != null ? desc.backgroundColor : 0;
		_useBackgroundImage = PrimitiveUtils.safeAssign(desc.useBackgroundImage);
		
		// An inline template list wins; otherwise the list is taken from the otherData of the
		// "cardTemplates" link, and without either the field stays null and no joins are made.
		if (desc.cardTemplates != null) {
			_cardTemplateDescriptors = desc.cardTemplates;
		} else if (desc.links.get("cardTemplates") != null) {
			_cardTemplateDescriptors = (List<CardTemplateDescriptor>) desc.links.get("cardTemplates").otherData.get("cardTemplates");
		}
		
		// The in-memory template list is treated as authoritative, so getCardTemplates will not
		// replace it with a database query.
		_hasLoadedTemplates.set(true);
		_hasLoadedPublication.set(true);
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		
		_invalidateSignal = _signalFactory.createSignal();
		
		// Registers this object under its id without signalling; a failure is only logged and
		// construction goes on.
		try {
			((ModelObjectCache) Layout.getDao().getObjectCache()).silentPut(Layout.class, getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Layout to the ModelObjectCache");
		}
		
		// Only an unsaved layout with descriptors builds joins here; the joins are added at once
		// so getCardTemplates sees them before they are stored.
		if (!_persisted.get() && (_cardTemplateDescriptors != null)) {
			for (final CardTemplateDescriptor ctd : _cardTemplateDescriptors) {
				final CardTemplate template = _entityFactory.getOrCreateCardTemplate(ctd);
				final LayoutCardTemplate join = _entityFactory.getOrCreateLayoutCardTemplate(this, template); 

				_templates.add(join);
			}
			
			_executor.execute(new Runnable() { public void run() {
				// The list is copied under the read lock so a concurrent updateWith that clears
				// _templates cannot disturb this loop; each join is stored before its template,
				// and one failure is logged and the next join is still tried.
				final List<LayoutCardTemplate> templates;
				_readLock.lock();
				try {
					templates = new ArrayList<LayoutCardTemplate>(_templates);
				} finally {
					_readLock.unlock();
				}
				for (final LayoutCardTemplate join : templates) {
					try {
						join.persist();
						join.getCardTemplate().persist();
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add CardTemplate and Layout join!");
					}
				}
			}});
		}
	}
	
	@Override
	public String getType() {
		return "Layout";
	}
	
	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
		return _entityParser.parseLayout(json);
	}

	@Override
	public List<PropertyChange<Layout>> updateWith(ModificationKey key, Object caller,
			EntityDescriptor desc, boolean suppressChangeSignal) {
		
		// Any other descriptor type gets an IllegalArgumentException before a lock is taken.
		if (!(desc instanceof LayoutDescriptor)) {
			throw new IllegalArgumentException("You must provide a LayoutDescriptor to update a Layout");
		}
		
		final LayoutDescriptor layoutDescriptor = (LayoutDescriptor) desc;
		
		_writeLock.lock();
		
		List<PropertyChange<Layout>> changeList = null;
		try {
			// Call super with suppress signal
			changeList = super.updateWith(key, caller, desc, true);

			// Do our parsing here
			if (layoutDescriptor.layoutType != null && !layoutDescriptor.layoutType.equals(_layoutType)) {
				changeList.add(new PropertyChange<Layout>(this, "layoutType", _layoutType, layoutDescriptor.layoutType, caller));
				_layoutType = layoutDescriptor.layoutType;
			}

			// A null descriptor field means unchanged; for example cellsPerLine 3 against a stored
			// 4 compares Integer 3 with boxed 4, records old 4 and new 3, then stores 3.
			if (layoutDescriptor.cellsPerLine != null && !layoutDescriptor.cellsPerLine.equals(_cellsPerRow)) {
				changeList.add(new PropertyChange<Layout>(this, "cellsPerRow", _cellsPerRow, layoutDescriptor.cellsPerLine, caller));
				_cellsPerRow = layoutDescriptor.cellsPerLine;
			}
			
			if (layoutDescriptor.lateralMargin != null && !layoutDescriptor.lateralMargin.equals(_lateralMargin)) {
				changeList.add(new PropertyChange<Layout>(this, "lateralMargin", _lateralMargin, layoutDescriptor.lateralMargin, caller));
				_lateralMargin = layoutDescriptor.lateralMargin;
			}
			
			if (layoutDescriptor.topMargin != null && !layoutDescriptor.topMargin.equals(_topMargin)) {
				changeList.add(new PropertyChange<Layout>(this, "topMargin", _topMargin, layoutDescriptor.topMargin, caller));
				_topMargin = layoutDescriptor.topMargin;
			}
			
			if (layoutDescriptor.gutter != null && !layoutDescriptor.gutter.equals(_gutter)) {
				changeList.add(new PropertyChange<Layout>(this, "gutter", _gutter, layoutDescriptor.gutter, caller));
				_gutter = layoutDescriptor.gutter;
			}
			
			if (layoutDescriptor.cellAspectRatio != null && !layoutDescriptor.cellAspectRatio.equals(_cellAspectRatio)) {
				changeList.add(new PropertyChange<Layout>(this, "cellAspectRatio", _cellAspectRatio, layoutDescriptor.cellAspectRatio, caller));
				_cellAspectRatio = layoutDescriptor.cellAspectRatio;
			}
			
			if (layoutDescriptor.backgroundColor != null && !layoutDescriptor.backgroundColor.equals(_backgroundColor)) {
				changeList.add(new PropertyChange<Layout>(this, "backgroundColor", _backgroundColor, layoutDescriptor.backgroundColor, caller));
				_backgroundColor = layoutDescriptor.backgroundColor;
			}
			
			if (layoutDescriptor.useBackgroundImage != null && !layoutDescriptor.useBackgroundImage.equals(_useBackgroundImage)) {
				changeList.add(new PropertyChange<Layout>(this, "useBackgroundImage", _useBackgroundImage, layoutDescriptor.useBackgroundImage, caller));
				_useBackgroundImage = layoutDescriptor.useBackgroundImage;
			}
			
			// The whole template list is replaced and each pair is persisted at once; a template
			// whose persist throws is logged and left out of the new list, and a template change
			// adds no PropertyChange.
			if (desc.links.get("cardTemplates") != null) {
				final List<CardTemplateDescriptor> cardTemplateDescriptors = (List<CardTemplateDescriptor>) desc.links.get("cardTemplates").otherData.get("cardTemplates");

				_templates.clear();
				for (final CardTemplateDescriptor ctd : cardTemplateDescriptors) {
					try {
						final CardTemplate template = _entityFactory.getOrCreateCardTemplate(ctd);
						final LayoutCardTemplate join = _entityFactory.getOrCreateLayoutCardTemplate(this, template); 
	
						template.persist();
						join.persist();
						
						_templates.add(join);
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add CardTemplate and Layout join!");
					}
				}
			}			
			
			// Marks the entity as needing a save only when a property changed.
			if (changeList.isEmpty() == false) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
			
			// Dispatched after the write lock is released, so listeners can call the locking
			// getters; if super.updateWith threw, changeList is still null and nothing is sent.
			if (changeList != null && changeList.isEmpty() == false && !suppressChangeSignal) {
				_changedSignal.dispatch(changeList);
			}
		}
		
		return changeList;
	}

	@Override
	public EntityRefreshOperation refresh() {
		// Under _refreshLock, concurrent callers share a running LayoutRefreshOperation instead of
		// starting a second one.
		synchronized (_refreshLock) {
			final Operation<?> op = getCurrentStateChangingOperation();
			
			if (op instanceof LayoutRefreshOperation) {
				return (LayoutRefreshOperation) op;
			} else {
				// Create the refresh operation
				final EntityRefreshOperation operation = (EntityRefreshOperation) _operationFactory.createLayoutRefreshOperation(this);
				
				// Start the operation
				try {
					// A DoubleStartException is only logged and the operation is still returned.
					operation.start(_executor);
				} catch (Operation.DoubleStartException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
				}
				
				return operation;
			}
		}
	}
	
	/**
	 * @return the _backgroundColor
	 */
	public int getBackgroundColor() {
		_readLock.lock();
		try {
			return _backgroundColor;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * @return the _useBackgroundImage
	 */
	public boolean useBackgroundImage() {
		_readLock.lock();
		try {
			return _useBackgroundImage;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * @return the _cellsPerRow
	 */
	public int getCellsPerRow() {
		_readLock.lock();
		try {
			return _cellsPerRow;
		} finally {
			_readLock.unlock();
		}
	}
	
	public String getLateralMargin() {
		_readLock.lock();
		try {
			return _lateralMargin;
		} finally {
			_readLock.unlock();
		}
	}

	public String getTopMargin() {
		_readLock.lock();
		try {
			return _topMargin;
		} finally {
			_readLock.unlock();
		}
	}
	
	public String getGutter() {
		_readLock.lock();
		try {
			return _gutter;
		} finally {
			_readLock.unlock();
		}
	}
	
	public float getCellAspectRatio() {
		_readLock.lock();
		try {
			return _cellAspectRatio;
		} finally {
			_readLock.unlock();
		}
	}

	public List<LayoutCardTemplate> getCardTemplates() {
		// Synchronizing on the flag lets only one thread run the query; getAndSet flips it before
		// loading, so a failed query is logged and not retried.
		synchronized (_hasLoadedTemplates) {
			if (_hasLoadedTemplates.getAndSet(true) == false) {
				// The list is refilled under the write lock, so the copies below and in the
				// background persist never see it half filled.
				_writeLock.lock();
				try {
					synchronized (CardTemplate.DATABASE_LOCK) {
						try {
							_templates.clear();
							// Loads the joins whose layoutId column refers to this layout, under
							// the card template database lock.
							_templates.addAll(LayoutCardTemplate.getDao().queryForEq("layoutId", this));
						} catch (SQLException e) {
							DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load LayoutCardTemplates from Database for: " + this);
						}
					}
				} finally {
					_writeLock.unlock();
				}
			}
		}
		
		// A caller may change the returned copy without affecting this layout.
		_readLock.lock();
		try {
			// Returns a copy, not the internal list itself.
			return new ArrayList<LayoutCardTemplate>(_templates);
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Compares with equals against each join's template; the first call may trigger the database
	 * load in getCardTemplates.
	 */
	public boolean hasTemplate(final CardTemplate template) {
		for (final LayoutCardTemplate lct : getCardTemplates()) {
			if (lct.getCardTemplate().equals(template)) {
				return true;
			}
		}
		
		return false;
	}
	
	public Signal<Void> getInvalidateSignal() {
		return _invalidateSignal;
	}

	/**
	 * Sends a null payload; listeners get only the fact that an invalidation happened.
	 */
	public void invalidate() {
		_invalidateSignal.dispatch(null);
	}
	
	@Override
	protected Dao<Layout, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	protected Object getDatabaseLock() {
		return DATABASE_LOCK;
	}

}

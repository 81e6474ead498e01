/*
 * Holds one card template as an OrmLite-mapped row. Its columns are filled either from a parsed
 * CardTemplateDescriptor or, through the no-argument constructor, by OrmLite when it loads a row.
 * All instances share one static DAO, created lazily through the statically injected
 * PersistenceManager, and one static lock that also guards the row count seeding the index
 * counter. updateWith merges a descriptor into the fields under the write lock, collects
 * PropertyChange records and dispatches them after unlocking. Distilled layouts for a card matrix
 * and dimension are kept in a per-instance cache that is not persisted.
 */
package com.briviza.services.portfolio.model;

import android.util.DisplayMetrics;

import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.browseview.utils.CardTemplateDistiller;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.vo.CardTemplateDescriptor;
import com.briviza.services.portfolio.model.vo.EntityDescriptor;
import com.briviza.services.portfolio.persistence.ModelObjectCache;
import com.briviza.services.portfolio.persistence.PersistenceManager;
import com.briviza.services.portfolio.persistence.Persistent;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParserException;
import com.briviza.services.portfolio.utils.ModificationKey;
import com.briviza.services.portfolio.utils.PrimitiveUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Model object for card templates. This model maps directly to the schema of the card template
 * endpoints.
 */
@DatabaseTable
public class CardTemplate extends Entity<CardTemplate> implements Persistent {
	/* STATIC IMPLEMENTATION ---------------------------------------------------------------------------
	 * --------------------------------------------------------------------------------------------------- */
	@Inject
	static PersistenceManager _persistenceManager;
	/**
	 * Created on the first getDao call and then shared by every instance and by getInternalDao.
	 */
	static Dao<CardTemplate, String> _dao = null;
	// -1 until the number of stored templates has been read from the database
	private static int _count = -1;
	/**
	 * Returned by getDatabaseLock for all instances and held by getNextIndex while it counts rows.
	 */
	public static final Object DATABASE_LOCK = new Object();
	
	/**
	 * Needs the static injection of _persistenceManager to have run first; otherwise the first
	 * call throws a NullPointerException.
	 */
	public static Dao<CardTemplate, String> getDao() throws SQLException {
		if(_dao == null) {
			_dao = _persistenceManager.createDao(CardTemplate.class, "CardTemplate");
		}
		return _dao;
	}
	
	// Must keep track of indexes
	public static synchronized int getNextIndex() throws SQLException {
		// The counter is seeded once from the stored row count, then each call returns the old
		// value and increments it: with 3 rows saved, the calls return 3, 4, 5. If countOf throws,
		// _count stays -1 and the next call tries again. Because the method is synchronized on the
		// class, two constructors never receive the same value.
		if(_count == -1) {
			synchronized (DATABASE_LOCK) {
				_count = (int) getDao().countOf();
			}
		}
		return _count++;
	}
	
	/**
	 * _persisted starts true here because the fields come from a stored row, and
	 * _hasLoadedPublication stays false.
	 */
	public CardTemplate() {
		// Called when loaded from the database by OrmLite
		_persisted.set(true);
	}
	
	public CardTemplate(final CardTemplateDescriptor desc) {
		super(desc);
		
		try {
			// On failure the error is only logged and _index keeps its default of 0.
			_index = CardTemplate.getNextIndex();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to generate new unique CardTemplate index");
		}
		_width = PrimitiveUtils.safeAssign(desc.width);
		_height = PrimitiveUtils.safeAssign(desc.height);
		_blueprint = desc.blueprint;
		_backgroundColor = PrimitiveUtils.safeAssign(desc.backgroundColor);
		_borders = desc.borders;
		_margins = desc.margins;
		_padding = desc.padding;
		_image = desc.image;;			
		_metadataGroup = desc.metadataGroup;
		
		// Now we've been loaded from a publication
		_hasLoadedPublication.set(true);
	}
	
	@Override
	public void postConstruct() {
		// Registers this instance in the DAO's object cache under CardTemplate.class and its id.
		// The cast requires that cache to be a ModelObjectCache, and a SQLException from getDao is
		// only logged.
		super.postConstruct();
		
		try {
			((ModelObjectCache) getDao().getObjectCache()).silentPut(CardTemplate.class, getId(), this);
		} catch(SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a CardTemplate to the ModelObjectCache");
		}
	}

	/** 
	 * @see com.briviza.services.portfolio.model.Entity#getType()
	 */
	@Override
	public String getType() {
		return "CardTemplate";
	}

	/**
	 * @see com.briviza.services.portfolio.model.Entity#jsonToDescriptor(java.io.InputStream)
	 */
	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
		// Uses the injected parser, so injectMembers must already have run on this instance.
		return _entityParser.parseCardTemplate(json);
	}

	/**
	 * @see com.briviza.services.portfolio.model.Entity#updateWith(com.briviza.services.portfolio.utils.ModificationKey, java.lang.Object, com.briviza.services.portfolio.model.vo.EntityDescriptor, boolean)
	 */
	@Override
	public List<PropertyChange<CardTemplate>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
		// A null descriptor also fails this check and gets the IllegalArgumentException.
		if(!(desc instanceof CardTemplateDescriptor)) {
			throw new IllegalArgumentException("You must provide a CardTemplateDescriptor to update a CardTemplate");
		}
		
		final CardTemplateDescriptor ctd = (CardTemplateDescriptor) desc;
		
		// Fields change only while the write lock is held; the finally block releases it before
		// dispatching, so listeners run without the lock.
		_writeLock.lock();
		List<PropertyChange<CardTemplate>> changeList = null;
		try {
			// The base class merges its own fields with its signal suppressed and returns the list
			// that the checks below append to; the whole list is dispatched once, in the finally
			// block.
			changeList = super.updateWith(key, caller, desc, true);
			// Scalar fields change only when the descriptor has a value that differs. With _width
			// 300, a width of 300 or null adds nothing, while 320 records 300 -> 320 and assigns
			// it.
			if(ctd.width != null && !ctd.width.equals(_width)) {
				changeList.add(new PropertyChange(this, "width", _width, ctd.width, caller));
				_width = ctd.width;
			}
			
			if(ctd.height != null && !ctd.height.equals(_height)) {
				changeList.add(new PropertyChange(this, "height", _height, ctd.height, caller));
				_height = ctd.height;
			}
			
			if(ctd.blueprint != null && !ctd.blueprint.equals(_blueprint)) {
				changeList.add(new PropertyChange(this, "cardBlueprint", _blueprint, ctd.blueprint, caller));
				_blueprint = ctd.blueprint;
			}
			
			if(ctd.backgroundColor != null && !ctd.backgroundColor.equals(_backgroundColor)) {
				changeList.add(new PropertyChange(this, "backgroundColor", _backgroundColor, ctd.backgroundColor, caller));
				_backgroundColor = ctd.backgroundColor;
			}
			
			// Borders, margins, padding, image and metadata group are replaced whenever the
			// descriptor has them, with no equality test, so an identical value still records a
			// change and clears _persisted.
			if(ctd.borders != null) {
				changeList.add(new PropertyChange<CardTemplate>(this, "borders", _borders, ctd.borders, caller));
				_borders = ctd.borders;
			}
			
			if(ctd.margins != null) {
				changeList.add(new PropertyChange<CardTemplate>(this, "margins", _margins, ctd.margins, caller));
				_margins = ctd.margins;
			}
			
			if(ctd.padding != null) {
				changeList.add(new PropertyChange<CardTemplate>(this, "padding", _padding, ctd.padding, caller));
				_padding = ctd.padding;
			}
			
			if(ctd.image != null) {
				changeList.add(new PropertyChange<CardTemplate>(this, "image", _image, ctd.image, caller));
				_image = ctd.image;
			}
			
			if(ctd.metadataGroup != null) {
				changeList.add(new PropertyChange<CardTemplate>(this, "metadataGroup", _metadataGroup, ctd.metadataGroup, caller));
				_metadataGroup = ctd.metadataGroup;
			}
			
			// Any change marks the object as no longer matching its stored row.
			if(!changeList.isEmpty()) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
			// changeList is null if the base call threw; then nothing is dispatched and the
			// exception propagates after the lock is released.
			if(changeList != null && !changeList.isEmpty() && !suppressChangeSignal) {
				_changedSignal.dispatch(changeList);
			}
		}
		
		// The list is returned whether or not it was dispatched.
		return changeList;
	}
	
	/* INSTANCE IMPLEMENTATION -----------------------------------------------------------------------
	 * --------------------------------------------------------------------------------------------------- */
	@Inject
	EntityDeliveryServiceParser _entityParser;
	
	// DATABASE COLUMN DECLARATIONS
	@DatabaseField(columnName = "index", unique = true)
	private int _index;
	
	@DatabaseField(columnName = "width")
	private int _width;
	
	@DatabaseField(columnName = "height")
	private int _height;
	
	@DatabaseField(columnName = "cardBlueprint")
	private CardBlueprint _blueprint;
	
	@DatabaseField(columnName = "backgroundColor")
	private int _backgroundColor;
	
	/**
	 * These maps and value objects are stored as serialized blobs, and each map is keyed by a side
	 * of the card.
	 */
	@DatabaseField(columnName = "borders", dataType = DataType.SERIALIZABLE)
	private HashMap<Layout, CardTemplateDescriptor.Border> _borders;
	
	@DatabaseField(columnName = "margins", dataType = DataType.SERIALIZABLE)
	private HashMap<Layout, String> _margins;
	
	@DatabaseField(columnName = "padding", dataType = DataType.SERIALIZABLE)
	private HashMap<Layout, String> _padding;
	
	@DatabaseField(columnName = "image", dataType = DataType.SERIALIZABLE)
	private CardTemplateDescriptor.TemplateImage _image;
	
	@DatabaseField(columnName = "metadataGroup", dataType = DataType.SERIALIZABLE)
	private CardTemplateDescriptor.MetadataGroup _metadataGroup;
		
	/**
	 * Not a database column, so it is false for objects OrmLite loads and true only for those
	 * built from a descriptor.
	 */
	private AtomicBoolean _hasLoadedPublication = new AtomicBoolean(false);
	
	/**
	 * Template index. The index attribute is set to the total number of templates previously
	 * created (e.g. the first template will have an index of zero).
	 */
	public int getIndex() {
		return _index;
	}
	
	public int getWidth() {
		return _width;
	}
	
	public int getHeight() {
		return _height;
	}
	
	/**
	 * Returns null for a side with no entry, and a null _margins map throws a
	 * NullPointerException; getPadding and getBorder behave the same on their maps.
	 */
	public String getMargin(Layout margin) {
		return _margins.get(margin);
	}
	
	public String getPadding(Layout padding) {
		return _padding.get(padding);
	}
	
	public CardBlueprint getBlueprint() {
		return _blueprint;
	}
	
	public int getBackgroundColor() {
		return _backgroundColor;
	}
	
	public CardTemplateDescriptor.Border getBorder(Layout side) {
		return _borders.get(side);
	}
	
	public CardTemplateDescriptor.TemplateImage getImage() {
		return _image;
	}
	
	public CardTemplateDescriptor.MetadataGroup getMetadataGroup() {
		return _metadataGroup;
	}
	
	@Override
	protected Dao<CardTemplate, String> getInternalDao() throws SQLException {
		return CardTemplate.getDao();
	}
	
	public static enum CardBlueprint {
		/** The card blueprint variant that draws images on top of the card. */
		IMAGE_ON_TOP,
		
		/** The card blueprint variant that draws images on the left of the card. */
		IMAGE_ON_LEFT,
		
		/** The card blueprint variant that draws images on the right of the card. */
		IMAGE_ON_RIGHT,

		/** The card blueprint variant that draws images as the background of the entire card. */
		FULL_IMAGE,

		/** The card blueprint variant that does not draw images. */
		METADATA_ONLY;
		
		/**
		 * Maps the layout string from the template data; for example "image-left" gives
		 * IMAGE_ON_LEFT and "no-image" gives METADATA_ONLY. An unknown value is logged and yields
		 * null, and a null string throws a NullPointerException.
		 */
		public static CardBlueprint parse(String layout) {
			CardBlueprint blueprint = null;
			
			if(layout.equals("no-image")) {
				blueprint = CardBlueprint.METADATA_ONLY;
			} else if(layout.equals("full-image")) {
				blueprint = CardBlueprint.FULL_IMAGE;
			} else if(layout.equals("image-top")) {
				blueprint = CardBlueprint.IMAGE_ON_TOP;
			} else if(layout.equals("image-left")) {
				blueprint = CardBlueprint.IMAGE_ON_LEFT;
			} else if(layout.equals("image-right")) {
				blueprint = CardBlueprint.IMAGE_ON_RIGHT;
			} else {
				DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Layout Specified: " + layout);
			}
			
			return blueprint;
		}
	}
	
	public static enum TextAlignment {
		/** Text should be left aligned. */
		LEFT,
		
		/** Text should be center aligned. */
		CENTER,
		
		/** Text should be right aligned. */
		RIGHT;
		
		/**
		 * Accepts only lower-case "left", "center" and "right"; anything else is logged and gives
		 * null.
		 */
		public static TextAlignment parse(String align) {
			TextAlignment alignment = null;
			
			if(align.equals("left")) {
				alignment = TextAlignment.LEFT;
			} else if(align.equals("center")) {
				alignment = TextAlignment.CENTER;
			} else if(align.equals("right")) {
				alignment = TextAlignment.RIGHT;
			} else {
				DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Text Alignment: " + align);
			}
			
			return alignment;
		}
	}
	
	public static enum GroupAlignment {
		TOP,
		CENTER,
		BOTTOM;
		
		/**
		 * "middle" maps to CENTER; any string other than "top", "middle" or "bottom" is logged and
		 * gives null.
		 */
		public static GroupAlignment parse(String align) {
			GroupAlignment alignment = null;
			
			if(align.equals("top")) {
				alignment = GroupAlignment.TOP;
			} else if(align.equals("middle")) {
				alignment = GroupAlignment.CENTER;
			} else if(align.equals("bottom")) {
				alignment = GroupAlignment.BOTTOM;
			} else {
				DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Metadata Alignment: " + align);
			}
			
			return alignment;
		}
	}
	
	/**
	 * Keys of the borders, margins and padding maps.
	 */
	public static enum Layout {
		LEFT,
		RIGHT,
		TOP,
		BOTTOM
	}

	@Override
	protected Object getDatabaseLock() {
		return DATABASE_LOCK;
	}		
	
	/**
	 * Keyed by the matrix hash code, an underscore and the dimension's string form, so a matrix
	 * hashing to 42 gives "42_" followed by the dimension. Only the hash of the matrix enters the
	 * key, so two matrices with equal hash codes and the same dimension find the same entry.
	 */
	private Map<String, DistilledCardTemplate> _distilledCache = new HashMap<String, DistilledCardTemplate>();
	
	public boolean hasDistilled(CardMatrix matrix, Dimension dimension) {
		return _distilledCache.containsKey(matrix.hashCode() + "_" + dimension);
	}
	
	public DistilledCardTemplate getDistilled(CardMatrix matrix, Dimension dimension) {
		return _distilledCache.get(matrix.hashCode() + "_" + dimension);
	}
	
	public void distill(DistilledCardTemplate distilled, int cellWidth, int cellHeight, int margin, int gutter, int numColumns, DisplayMetrics displayMetrics, CardMatrix matrix, Dimension dimension) {
		// For a shell template the attempt is only logged, so nothing is cached and getDistilled
		// keeps returning null for that key.
		if(isShell()) {
			DpsLog.e(DpsLogCategory.BROWSE_VIEW, getName() + " [" + getId() + "] Attempting to distill shell template!");
		} else {
			// The caller's object is passed to the distiller and then cached as is under the
			// matrix and dimension key, replacing any earlier entry.
			CardTemplateDistiller.distill(distilled, this, cellWidth, cellHeight, margin, gutter, numColumns, displayMetrics);
			_distilledCache.put(matrix.hashCode() + "_" + dimension, distilled);
		}
	}
}

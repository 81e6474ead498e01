/*
 * Holds the descriptive metadata of content that can sit in a collection and keeps it current from
 * server descriptors. The descriptor constructor copies every value, and updateWith later merges a
 * newer descriptor under the inherited write lock. Each real difference becomes a PropertyChange,
 * the object is marked unpersisted, and all changes, including those from the superclass, go out
 * in one dispatch after the lock is released. Getters read under the inherited read lock. The
 * entitlement methods pass getProductIds() to the EntitlementService, and the refresh methods
 * reuse a running operation or start a new one on the inherited executor.
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.Entitlement;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.model.vo.ContentDescriptor;
import com.briviza.services.portfolio.model.vo.EntityDescriptor;
import com.briviza.services.portfolio.model.vo.LinkDescriptor;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.RefreshEntitlementsOperation;
import com.briviza.services.portfolio.operation.RefreshOffersOperation;
import com.briviza.services.portfolio.persistence.PersistenceManager;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.utils.ModificationKey;
import com.google.common.base.Objects;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * An entity that can be shown as an element of a collection: articles, banners, dynamic banners and
 * collections. Holds the descriptive metadata of the content and answers entitlement questions
 * through the EntitlementService, by the content's product ids.
 */
public class ContentElement<T extends ContentElement> extends Entity<T> {

	/**
	 * The link keys of the two images of a content element.
	 */
	public static final String THUMBNAIL_LINK = "thumbnail";
	public static final String SOCIAL_SHARING_IMAGE_LINK = "socialSharing";

	/**
	 * Set by static injection (ApplicationModule lists this class there).
	 */
	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Instance-injected, unlike the static _persistenceManager; every entitlement method below
	 * dereferences it.
	 */
	@Inject
	EntitlementService _entitlementService;

	// /////////////
	// Columns
	// /////////////
	@DatabaseField(columnName = "title")
	protected String _title;

	@DatabaseField(columnName = "shortTitle")
	protected String _shortTitle;

	@DatabaseField(columnName = "abstract")
	protected String _abstract;

	@DatabaseField(columnName = "shortAbstract")
	protected String _shortAbstract;

	/**
	 * The whole list is stored serialized in one column, which is why the field is the concrete
	 * ArrayList type.
	 */
	@DatabaseField(columnName = "keywords", dataType = DataType.SERIALIZABLE)
	protected ArrayList<String> _keywords;

	/**
	 * The key for every entitlement lookup. Null means the content has no product ids;
	 * getProductIds() turns that into an empty list.
	 */
	@DatabaseField(columnName = "productIds", dataType = DataType.SERIALIZABLE)
	protected ArrayList<String> _productIds;

	@DatabaseField(columnName = "department")
	protected String _department;

	@DatabaseField(columnName = "category")
	protected String _category;

	@DatabaseField(columnName = "author")
	protected String _author;

	@DatabaseField(columnName = "authorUrl")
	protected String _authorUrl;

	/**
	 * A primitive, so content whose descriptor has no isAd value reads as false.
	 */
	@DatabaseField(columnName = "isAd")
	protected boolean _isAd;

	@DatabaseField(columnName = "advertiser")
	protected String _advertiser;

	@DatabaseField(columnName = "importance")
	protected String _importance;

	@DatabaseField(columnName = "socialShareUrl")
	protected String _socialShareUrl;

	@DatabaseField(columnName = "availabilityDate")
	protected Date _availabilityDate;

	/**
	 * Stored serialized as one column; null while the content has no thumbnail link.
	 */
	@DatabaseField(columnName = "thumbnail", dataType = DataType.SERIALIZABLE)
	protected DynamicSizedImageHref _thumbnailHref;

	@DatabaseField(columnName = "socialSharingImage", dataType = DataType.SERIALIZABLE)
	protected DynamicSizedImageHref _socialSharingImageHref;

	/**
	 * Serializes refreshEntitlements and refreshOffers, so each starts at most one operation.
	 */
	private final Object _entitlementOperationLock = new Object();

	// /////////////
	// Constructors
	// /////////////

	/**
	 * Used by ORMLite and the injection adapters.
	 */
	public ContentElement() {
	}

	/**
	 * Copies each value from the descriptor. Lists are copied into new ArrayLists, so later
	 * changes to the descriptor's lists do not reach this object.
	 */
	public ContentElement(ContentDescriptor desc) {
		super(desc);

		_title = desc.title;
		_shortTitle = desc.shortTitle;
		_abstract = desc.longAbstract;
		_shortAbstract = desc.shortAbstract;
		_keywords = (desc.keywords != null) ? new ArrayList<String>(desc.keywords) : null;
		_productIds = (desc.productIds != null) ? new ArrayList<String>(desc.productIds) : null;
		_department = desc.department;
		_category = desc.category;
		_author = desc.author;
		_authorUrl = desc.authorUrl;
		// The descriptor's Boolean may be null, and null reads as false instead of throwing on
		// unboxing.
		_isAd = (desc.isAd != null) && desc.isAd;
		_advertiser = desc.advertiser;
		_importance = desc.importance;
		_socialShareUrl = desc.socialShareUrl;
		_availabilityDate = desc.availabilityDate;

		// An image is created only for a link key that is present. Without a links map, or without
		// the key, the image field stays null.
		if (desc.links != null) {
			final Map<String, LinkDescriptor> links = desc.links;
			if (links.containsKey(THUMBNAIL_LINK)) {
				_thumbnailHref = new DynamicSizedImageHref(links.get(THUMBNAIL_LINK));
			}
			if (links.containsKey(SOCIAL_SHARING_IMAGE_LINK)) {
				_socialSharingImageHref = new DynamicSizedImageHref(links.get(SOCIAL_SHARING_IMAGE_LINK));
			}
		}
	}

	/**
	 * Loads a content element by the id and type a CollectionElement stores (the type is an
	 * EntityType's toString()). Ids of other entities give null.
	 */
	public static ContentElement queryById(String id, String type) throws SQLException {
		// instanceof is false for null, so both an id that is not found and an entity of another
		// kind give null.
		final Entity entity = Entity.queryForId(id, type);
		return (entity instanceof ContentElement) ? (ContentElement) entity : null;
	}

	// /////////////
	// Updates
	// /////////////

	/**
	 * Applies the content metadata of the descriptor on top of the shared entity values. Null
	 * values in the descriptor leave the current ones.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<PropertyChange<T>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
		// Checked before locking, so nothing is held when the exception is thrown.
		if (!(desc instanceof ContentDescriptor)) {
			throw new IllegalArgumentException("You must provide a ContentDescriptor to update a ContentElement");
		}

		final ContentDescriptor contentDescriptor = (ContentDescriptor) desc;
		// T is the concrete subclass, as in Banner extends ContentElement<Banner>, so each
		// PropertyChange carries the subclass as its source.
		final T self = (T) this;

		// Locked before the try, so finally never unlocks a lock this thread did not acquire.
		_writeLock.lock();
		// Stays null if super.updateWith throws, which lets finally skip the dispatch.
		List<PropertyChange<T>> changes = null;
		try {
			// The base changes go out together with these, in one dispatch below.
			changes = super.updateWith(key, caller, desc, true);
			// A null descriptor value means "keep the current one", so an update can never clear a
			// field. For example, a title of "A" with a descriptor title of null stays "A", while
			// a descriptor title of "B" records A to B.
			if (contentDescriptor.title != null && !contentDescriptor.title.equals(_title)) {
				changes.add(new PropertyChange<T>(self, "title", _title, contentDescriptor.title, caller));
				_title = contentDescriptor.title;
			}

			if (contentDescriptor.shortTitle != null && !contentDescriptor.shortTitle.equals(_shortTitle)) {
				changes.add(new PropertyChange<T>(self, "shortTitle", _shortTitle, contentDescriptor.shortTitle, caller));
				_shortTitle = contentDescriptor.shortTitle;
			}

			if (contentDescriptor.longAbstract != null && !contentDescriptor.longAbstract.equals(_abstract)) {
				changes.add(new PropertyChange<T>(self, "abstract", _abstract, contentDescriptor.longAbstract, caller));
				_abstract = contentDescriptor.longAbstract;
			}

			if (contentDescriptor.shortAbstract != null && !contentDescriptor.shortAbstract.equals(_shortAbstract)) {
				changes.add(new PropertyChange<T>(self, "shortAbstract", _shortAbstract, contentDescriptor.shortAbstract, caller));
				_shortAbstract = contentDescriptor.shortAbstract;
			}

			// List.equals compares elements in order, so ["a","b"] against ["b","a"] counts as a
			// change. The change carries the descriptor's list, but the field keeps its own copy.
			if (contentDescriptor.keywords != null && !contentDescriptor.keywords.equals(_keywords)) {
				changes.add(new PropertyChange<T>(self, "keywords", _keywords, contentDescriptor.keywords, caller));
				_keywords = new ArrayList<String>(contentDescriptor.keywords);
			}

			if (contentDescriptor.productIds != null && !contentDescriptor.productIds.equals(_productIds)) {
				changes.add(new PropertyChange<T>(self, "productIds", _productIds, contentDescriptor.productIds, caller));
				_productIds = new ArrayList<String>(contentDescriptor.productIds);
			}

			if (contentDescriptor.department != null && !contentDescriptor.department.equals(_department)) {
				changes.add(new PropertyChange<T>(self, "department", _department, contentDescriptor.department, caller));
				_department = contentDescriptor.department;
			}

			if (contentDescriptor.category != null && !contentDescriptor.category.equals(_category)) {
				changes.add(new PropertyChange<T>(self, "category", _category, contentDescriptor.category, caller));
				_category = contentDescriptor.category;
			}

			if (contentDescriptor.author != null && !contentDescriptor.author.equals(_author)) {
				changes.add(new PropertyChange<T>(self, "author", _author, contentDescriptor.author, caller));
				_author = contentDescriptor.author;
			}

			if (contentDescriptor.authorUrl != null && !contentDescriptor.authorUrl.equals(_authorUrl)) {
				changes.add(new PropertyChange<T>(self, "authorUrl", _authorUrl, contentDescriptor.authorUrl, caller));
				_authorUrl = contentDescriptor.authorUrl;
			}

			// Compared as primitives. The old value is autoboxed and the new value is the
			// descriptor's Boolean.
			if (contentDescriptor.isAd != null && contentDescriptor.isAd.booleanValue() != _isAd) {
				changes.add(new PropertyChange<T>(self, "isAd", _isAd, contentDescriptor.isAd, caller));
				_isAd = contentDescriptor.isAd;
			}

			if (contentDescriptor.advertiser != null && !contentDescriptor.advertiser.equals(_advertiser)) {
				changes.add(new PropertyChange<T>(self, "advertiser", _advertiser, contentDescriptor.advertiser, caller));
				_advertiser = contentDescriptor.advertiser;
			}

			if (contentDescriptor.importance != null && !contentDescriptor.importance.equals(_importance)) {
				changes.add(new PropertyChange<T>(self, "importance", _importance, contentDescriptor.importance, caller));
				_importance = contentDescriptor.importance;
			}

			if (contentDescriptor.socialShareUrl != null && !contentDescriptor.socialShareUrl.equals(_socialShareUrl)) {
				changes.add(new PropertyChange<T>(self, "socialShareUrl", _socialShareUrl, contentDescriptor.socialShareUrl, caller));
				_socialShareUrl = contentDescriptor.socialShareUrl;
			}

			if (contentDescriptor.availabilityDate != null && !contentDescriptor.availabilityDate.equals(_availabilityDate)) {
				changes.add(new PropertyChange<T>(self, "availabilityDate", _availabilityDate, contentDescriptor.availabilityDate, caller));
				_availabilityDate = contentDescriptor.availabilityDate;
			}

			if (contentDescriptor.links != null) {
				final Map<String, LinkDescriptor> links = contentDescriptor.links;

				// Images count as changed when their default href differs.
				if (links.containsKey(THUMBNAIL_LINK)) {
					final DynamicSizedImageHref newValue = new DynamicSizedImageHref(links.get(THUMBNAIL_LINK));
					// Only getDefaultHref() is compared, so when both default hrefs are equal the
					// stored image is kept and no change is recorded. When no image is stored yet,
					// any link in the descriptor counts as a change.
					if (_thumbnailHref == null || !Objects.equal(newValue.getDefaultHref(), _thumbnailHref.getDefaultHref())) {
						changes.add(new PropertyChange<T>(self, "thumbnail", _thumbnailHref, newValue, caller));
						_thumbnailHref = newValue;
					}
				}

				if (links.containsKey(SOCIAL_SHARING_IMAGE_LINK)) {
					final DynamicSizedImageHref newValue = new DynamicSizedImageHref(links.get(SOCIAL_SHARING_IMAGE_LINK));
					if (_socialSharingImageHref == null || !Objects.equal(newValue.getDefaultHref(), _socialSharingImageHref.getDefaultHref())) {
						changes.add(new PropertyChange<T>(self, "socialSharingImage", _socialSharingImageHref, newValue, caller));
						_socialSharingImageHref = newValue;
					}
				}
			}

			// Set only when at least one change was recorded, counting the superclass changes as
			// well.
			if (!changes.isEmpty()) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();

			// Dispatched after unlocking, so listeners run without the write lock held.
			if (changes != null && !changes.isEmpty() && !suppressChangeSignal) {
				// Subclasses such as Banner pass true here and dispatch their own combined list,
				// so each update sends exactly one signal.
				_changedSignal.dispatch(changes);
			}
		}

		// Returned even when dispatch was suppressed, so the caller can send it. The list may be
		// empty.
		return changes;
	}

	// /////////////
	// Entitlements
	// /////////////

	/**
	 * Entitled when the EntitlementService holds an entitlement (not a non-entitlement) for the
	 * product ids of this content.
	 */
	public boolean isEntitled() {
		// False means the check is not limited to the persisted entitlements.
		return isEntitled(false);
	}

	/**
	 * @param isPersistedTest true to consult only the persisted entitlements (callers pass true
	 *            while offline)
	 */
	public boolean isEntitled(boolean isPersistedTest) {
		// The product ids are read under the read lock, but the service lookup runs outside it.
		// Both a missing entitlement and a non-entitlement give false.
		final Entitlement entitlement = _entitlementService.getExistingEntitlement(getProductIds(), isPersistedTest);
		return entitlement != null && entitlement.isEntitlement();
	}

	/**
	 * True when the entitlement state of this content is known, entitled or not.
	 */
	public boolean hasEntitlement() {
		// Always asks without the persisted-only restriction, whatever the caller's connectivity.
		return _entitlementService.getExistingEntitlement(getProductIds(), false) != null;
	}

	/**
	 * Starts a refresh of the entitlements of this content, or returns the one already running.
	 */
	public RefreshEntitlementsOperation refreshEntitlements() {
		synchronized (_entitlementOperationLock) {
			// Only the single state-changing operation is checked. If another kind of
			// state-changing operation is running, a new refresh is started.
			final Operation<?> current = getCurrentStateChangingOperation();
			if (current instanceof RefreshEntitlementsOperation) {
				return (RefreshEntitlementsOperation) current;
			}

			// _operationFactory and _executor are inherited. The new operation is built for this
			// element.
			final RefreshEntitlementsOperation operation = _operationFactory.createRefreshEntitlementsOperation(this);
			try {
				// A DoubleStartException is only logged, and the operation is returned to the
				// caller anyway.
				operation.start(_executor);
			} catch (Operation.DoubleStartException e) {
				DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
			}
			return operation;
		}
	}

	/**
	 * Starts a refresh of the offers for this content, or returns the one already running.
	 */
	public RefreshOffersOperation refreshOffers() {
		synchronized (_entitlementOperationLock) {
			// Unlike refreshEntitlements, this scans every current operation, so an offers refresh
			// is reused even while another operation is the state-changing one.
			for (final Operation<?> operation : getCurrentOperations().values()) {
				if (operation instanceof RefreshOffersOperation) {
					return (RefreshOffersOperation) operation;
				}
			}

			final RefreshOffersOperation operation = _operationFactory.createRefreshOffersOperation(this);
			try {
				operation.start(_executor);
			} catch (Operation.DoubleStartException e) {
				DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
			}
			return operation;
		}
	}

	// /////////////
	// Accessors
	// /////////////

	public String getTitle() {
		_readLock.lock();
		try {
			return _title;
		} finally {
			_readLock.unlock();
		}
	}

	public String getShortTitle() {
		_readLock.lock();
		try {
			return _shortTitle;
		} finally {
			_readLock.unlock();
		}
	}

	public String getAbstract() {
		_readLock.lock();
		try {
			return _abstract;
		} finally {
			_readLock.unlock();
		}
	}

	public String getShortAbstract() {
		_readLock.lock();
		try {
			return _shortAbstract;
		} finally {
			_readLock.unlock();
		}
	}

	public List<String> getKeywords() {
		_readLock.lock();
		try {
			// Unlike getProductIds, this can return null when the content has no keywords.
			return _keywords;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Never null: content without product ids gives an empty list.
	 */
	public List<String> getProductIds() {
		_readLock.lock();
		try {
			// Returns the field's own list. updateWith replaces the list rather than changing it,
			// so a list already returned is not altered by later updates.
			return (_productIds != null) ? _productIds : Collections.<String>emptyList();
		} finally {
			_readLock.unlock();
		}
	}

	public String getDepartment() {
		_readLock.lock();
		try {
			return _department;
		} finally {
			_readLock.unlock();
		}
	}

	public String getCategory() {
		_readLock.lock();
		try {
			return _category;
		} finally {
			_readLock.unlock();
		}
	}

	public String getAuthor() {
		_readLock.lock();
		try {
			return _author;
		} finally {
			_readLock.unlock();
		}
	}

	public String getAuthorUrl() {
		_readLock.lock();
		try {
			return _authorUrl;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isAd() {
		_readLock.lock();
		try {
			return _isAd;
		} finally {
			_readLock.unlock();
		}
	}

	public String getAdvertiser() {
		_readLock.lock();
		try {
			return _advertiser;
		} finally {
			_readLock.unlock();
		}
	}

	public String getImportance() {
		_readLock.lock();
		try {
			return _importance;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Returns the socialShareUrl column, which updateWith sets from the descriptor's
	 * socialShareUrl.
	 */
	public String getSocialSharingUrl() {
		_readLock.lock();
		try {
			return _socialShareUrl;
		} finally {
			_readLock.unlock();
		}
	}

	public Date getAvailabilityDate() {
		_readLock.lock();
		try {
			return _availabilityDate;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Null until a descriptor supplies a thumbnail link.
	 */
	public DynamicSizedImageHref getDynamicThumbnailHref() {
		_readLock.lock();
		try {
			return _thumbnailHref;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Null until a descriptor supplies a social sharing image link. Once set, an update without
	 * that link keeps it.
	 */
	public DynamicSizedImageHref getDynamicSocialSharingImageHref() {
		_readLock.lock();
		try {
			return _socialSharingImageHref;
		} finally {
			_readLock.unlock();
		}
	}
}

package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.enums.AccessState;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.DynamicContentSharedResource;
import com.briviza.services.portfolio.model.vo.DynamicContentDescriptor;
import com.briviza.services.portfolio.model.vo.DynamicContentManifestDescriptor;
import com.briviza.services.portfolio.model.vo.EntityDescriptor;
import com.briviza.services.portfolio.model.vo.LinkDescriptor;
import com.briviza.services.portfolio.model.vo.ManifestJsonDescriptor;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.download.ManifestJsonParseOperation;
import com.briviza.services.portfolio.signal.ChangeSignalMessage;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.ModificationKey;
import com.briviza.services.portfolio.utils.PrimitiveUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * The Class DynamicContent.
 * 
 * Represents tablet content that uses a .zip and .xml structure to present content
 */
public class DynamicContent<T extends DynamicContent> extends ContentElement<T> implements Purgeable {

	// /////////////
	// Constants
	// /////////////
	public enum DownloadPart {NOTHING(0), DOWNLOAD_INITIATED(1), MANIFEST_XML(2), ARTICLE_AND_OVERLAYS_XML(4), PRE_DOWNLOADED_ASSETS(8), PURGE_IN_PROGRESS(16), SHARED_RESOURCE_OBJECTS(
			32);

		// The mask we apply to select this bit
		public final int mask;

		/**
		 * Constructs a DownloadPart with the specified mask.
		 * 
		 * @param mask
		 *            the bitmask to use with this bit
		 */
		DownloadPart(int mask) {
			// Each mask is a distinct power of two, so parts can be OR'd into _downloadFlags
			// independently. NOTHING is 0, so OR-ing it changes nothing.
			this.mask = mask;
		}
	}

	// /////////////
	// Members
	// /////////////

	// A unique ID that identifies the files for this content on disk, when not using DAO specific ID keys
	@DatabaseField(columnName = "localStorageId")
	protected String _localStorageId;

	// A class representing the access state for this content element
	@DatabaseField(columnName = "accessState")
	protected AccessState _accessState;

	// The type of dynamic content this is
	@DatabaseField(columnName = "adType")
	protected String _adType;

	// The category of dynamic content this is
	@DatabaseField(columnName = "adCategory")
	protected String _adCategory;

	// The timestamp of when this was last accessed.
	@DatabaseField(columnName = "lastAccessedTime")
	protected long _lastAccessedTime;

	// The temporary root of where the files are downloaded to.
	@DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
	protected File _tempRoot;

	// The root of where the files are located
	@DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
	protected File _root;

	// The URL of the file we'll download to the local content directory
	@DatabaseField(columnName = "contentHref")
	protected String _contentHref;

	// The URL of the manifest we'll parse when complete
	@DatabaseField(columnName = "manifestHref")
	protected String _manifestHref;

	// A bitflag set of what download parts we have downloaded. See enum DownloadPart
	@DatabaseField(columnName = "downloadFlags")
	protected int _downloadFlags;

	// Whether this is trusted content
	@DatabaseField(columnName = "isTrustedContent")
	protected boolean _isTrustedContent;

	// Used to create the named anchor signal
	@Inject
	SignalFactory _signalFactory;

	// Non-persisted
	// /////////////////////////
	// All the shared resources for this ad
	protected final List<DynamicContentSharedResource> _sharedResources;

	// All the parsed _manifest information for this ad
	protected DynamicContentManifestDescriptor _manifest;

	// The json version of the manifest
	private ManifestJsonDescriptor _manifestJson;

	// The named anchor to link to
	private final AtomicReference<String> _namedAnchor;

	// The signal we dispatch to listeners when our named anchor changes
	private SignalFactory.SignalImpl<ChangeSignalMessage<String>> _namedAnchorChangedSignal;

	/**
	 * One-time-default flags for _root and _tempRoot; each flag also serves as the monitor its
	 * getter synchronizes on.
	 */
	private final AtomicBoolean _haveLoadedRoot;
	private final AtomicBoolean _haveLoadedTempRoot;

	/**
	 * Set only by setSharedResources; subclasses read it to tell whether resources were loaded.
	 */
	protected final AtomicBoolean _haveLoadedSharedResources;

	private final Object _operationLock;

	// /////////////
	// Constructor
	// /////////////
	/**
	 * Instantiates a new dynamic asset
	 */
	DynamicContent() {
		// Used by the ORM through the injection adapter: persisted fields, including
		// _localStorageId, come from the database, so no ID is generated here.
		super();
		// Create all the things that can't be injected
		_root = null;
		_tempRoot = null;
		_contentHref = null;
		_manifestHref = null;
		_downloadFlags = DownloadPart.NOTHING.mask;
		_isTrustedContent = false;
		// Create some non-persisted things
		_sharedResources = new ArrayList<DynamicContentSharedResource>();
		_manifest = null;
		_manifestJson = null;
		_namedAnchor = new AtomicReference<String>(null);
		_haveLoadedRoot = new AtomicBoolean(false);
		_haveLoadedTempRoot = new AtomicBoolean(false);
		_haveLoadedSharedResources = new AtomicBoolean(false);
		_operationLock = new Object();
	}


	/**
	 * Instantiates a new dynamic asset from a DynamicContentDescriptor
	 */
	public DynamicContent(DynamicContentDescriptor dynamicContentDescriptor) {
		super(dynamicContentDescriptor);

		// Create all the things that can't be injected
		_root = null;
		_tempRoot = null;
		_contentHref = null;
		_manifestHref = null;
		_downloadFlags = DownloadPart.NOTHING.mask;
		_isTrustedContent = false;
		// Create some non-persisted things
		_sharedResources = new ArrayList<DynamicContentSharedResource>();
		_manifest = null;
		_manifestJson = null;
		_namedAnchor = new AtomicReference<String>(null);
		_haveLoadedRoot = new AtomicBoolean(false);
		_haveLoadedTempRoot = new AtomicBoolean(false);
		_haveLoadedSharedResources = new AtomicBoolean(false);
		_operationLock = new Object();

		// Create an initial local storage ID
		_localStorageId = UUID.randomUUID().toString();

		// If this is sideloaded, then set some preliminaries.
		if (this.isSideloaded())
		{
			// Set all pending download states to complete
			for (DownloadPart part : DownloadPart.values())
			{
				// OR-ing every mask gives 63 (1+2+4+8+16+32), so sideloaded content reports every
				// part, PURGE_IN_PROGRESS included, as reached.
				this._downloadFlags |= part.mask;
			}

			// Set the access state to free so it is visible
			this._accessState = AccessState.FREE;
		}

		// Populate any available values from the descriptor
		_root = dynamicContentDescriptor.root;
		// May be null; getRoot then supplies a default under the local storage ID.
		_adType = dynamicContentDescriptor.adType;
		_adCategory = dynamicContentDescriptor.adCategory;

		// Content is untrusted unless it is sideloaded or the descriptor says otherwise
		_isTrustedContent = this.isSideloaded() || PrimitiveUtils.safeAssign(dynamicContentDescriptor.isTrustedContent);

		// Read the link we should get the content from, if present
		if(dynamicContentDescriptor.links != null)
		{
			Map<String, LinkDescriptor> links = dynamicContentDescriptor.links;
			if(links.containsKey("contentUrl"))
			{
				// Without a contentUrl link, _contentHref stays null.
				this._contentHref = links.get("contentUrl").href;
			}
		}
	}


	// //////////////
	// Public API
	// //////////////

	@Override
	/**
	 * Delay the initialization of the named anchor signal until we have access to the SignalFactory
	 */
	public void postConstruct() {
		super.postConstruct();

		// The signal factory is injected after construction, so the signal cannot be made in a
		// constructor. Until this runs, getNamedAnchorChangedSignal returns null and
		// setNamedAnchor cannot dispatch.
		_namedAnchorChangedSignal = _signalFactory.createSignal();
	}


	/**
	 * Finds out if this element is completely downloaded, or has progressed to the specified checkpoint
	 * 
	 * @param parts
	 *            the progress points to check against
	 * @return whether this bit is currently downloaded
	 */
	public boolean isDownloaded(DownloadPart... parts) {
		_readLock.lock();
		try {
			// An empty argument list is rejected rather than treated as vacuously true.
			if (parts.length == 0)
				throw new IllegalArgumentException("Must specify at least one part");

			// Every listed part must be set for a true result. For example, with flags 3
			// (DOWNLOAD_INITIATED | MANIFEST_XML), isDownloaded(MANIFEST_XML) is true but
			// isDownloaded(MANIFEST_XML, PRE_DOWNLOADED_ASSETS) is false.
			for (DownloadPart part : parts) {
				switch (part) {
				// No bits are set yet, install hasn't started
					case NOTHING:
						// With NOTHING, a zero flag set returns true at once without checking any
						// later parts. A non-zero set returns false.
						if (_downloadFlags == 0)
							return true;
						return false;

						// These are detailed markers of exactly what was completed
					case DOWNLOAD_INITIATED:
					case MANIFEST_XML:
					case SHARED_RESOURCE_OBJECTS:
					case ARTICLE_AND_OVERLAYS_XML:
					case PRE_DOWNLOADED_ASSETS:
					case PURGE_IN_PROGRESS:
						if ((_downloadFlags & part.mask) == 0)
							return false;
						break;

					// Only reached if a new DownloadPart is added without a matching case.
					default:
						throw new IllegalArgumentException("Unhandled download part: " + part);
				}
			}
			return true;
		}
		finally {
			_readLock.unlock();
		}
	} // end 'isDownloaded'


	/**
	 * Signify that a specific part of download for this asset has completed (for example, signify that the manifest is downloaded)
	 * 
	 * @param modificationKey
	 *            the key used to modify this item
	 * @param modifier
	 *            the source object that made this change
	 * @param parts
	 *            the checkpoint we've successfully passed
	 */
	public void setDownloaded(ModificationKey modificationKey, Object modifier, DownloadPart... parts) {
		if (!this.validateKey(modificationKey))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

		_writeLock.lock();
		try {

			// Snapshot used to mark the entity dirty only on a real change.
			int preUpdate = _downloadFlags;

			for (DownloadPart part : parts) {
				switch (part) {

				// The exact representation of no install in-progress
					case NOTHING:
						// The download has just been queued up, so we need to wipe out any old progress
					case DOWNLOAD_INITIATED:
						// Kicking off a purge in progress resets all other bits
					case PURGE_IN_PROGRESS:
						// These parts replace the whole flag set instead of adding to it. For
						// example, flags 15 followed by setDownloaded(PURGE_IN_PROGRESS) gives 16.
						_downloadFlags = part.mask;
						break;

						// Custom manifest/content files.

						// If the previous state was purge in progress, we need to completely reset the downloadFlags now that the
						// purge is done
						//
					case MANIFEST_XML:
					case SHARED_RESOURCE_OBJECTS:
					case ARTICLE_AND_OVERLAYS_XML:
					case PRE_DOWNLOADED_ASSETS:
						// The first completion part after a purge wipes the purge bit and all
						// stale progress. For example, flags 16 followed by MANIFEST_XML gives 2.
						// Parts are applied in argument order, so (DOWNLOAD_INITIATED,
						// MANIFEST_XML) ends at 3 while (MANIFEST_XML, DOWNLOAD_INITIATED) ends at
						// 1.
						if ((_downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) > 0)
							_downloadFlags = DownloadPart.NOTHING.mask;

						_downloadFlags |= part.mask;
						break;
					default:
						throw new IllegalArgumentException("Unhandled install part: " + part);
				}
			}

			// Repeated calls with the same parts leave _persisted untouched. This method fires no
			// change signal.
			if (preUpdate != _downloadFlags)
				_persisted.set(false);
		}
		finally {
			_writeLock.unlock();
		}
	} // end 'setDownloaded'


	/**
	 * We're installed once the pre-downloaded assets are in place
	 * 
	 * @return true if we're installed
	 */
	public boolean isInstalled() {
		_readLock.lock();
		try {
			// Only the PRE_DOWNLOADED_ASSETS bit is consulted; other parts are not checked.
			return (_downloadFlags & DownloadPart.PRE_DOWNLOADED_ASSETS.mask) == 0 ? false : true;
		}
		finally {
			_readLock.unlock();
		}
	}


	/**
	 * Force the return value to not be null if it hasn't ever been set. We do this so the user can check if it's been set /
	 * reliably.
	 * 
	 * @return the temporary rooted directory where files are downloaded.
	 */
	public File getTempRoot() {
		_readLock.lock();
		try {
			// Callers here hold only the shared read lock, so this monitor is what keeps two
			// readers from both computing and writing _tempRoot.
			synchronized (this._haveLoadedTempRoot) {
				// Force the default root to be assigned if one wasn't provided
				if (!_haveLoadedTempRoot.getAndSet(true) && _tempRoot == null) {
					File externalCacheDir = MainApplication.getAppContext().getExternalCacheDir();

					// External storage can be unavailable, in which case getExternalCacheDir
					// returns null; fall back to the internal cache directory.
					if (externalCacheDir == null) {
						DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
						externalCacheDir = MainApplication.getAppContext().getCacheDir();
					}

					_tempRoot = new File(externalCacheDir, getLocalStorageId());
					// Although this is a getter, it assigns a persisted field, so the entity must
					// be marked for saving.
					this._persisted.set(false);
				}

				return _tempRoot;
			} // end synchronized
		}
		finally {
			_readLock.unlock();
		}
	} // end 'getTempRoot'


	/**
	 * Force the return value to not be null if it hasn't ever been set. We do this so the user can check if it's been set /
	 * reliably.
	 * 
	 * @return the local directory where we download files to. Smart enough to resolve itself for external storage
	 */
	@Override
	public File getRoot() {
		_readLock.lock();
		try {
			// Same one-time default as getTempRoot, guarded by its own flag and monitor.
			synchronized (this._haveLoadedRoot) {
				// Force the default root to be assigned if one wasn't provided
				if (!_haveLoadedRoot.getAndSet(true) && _root == null) {
					File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);

					// External storage can be unavailable, in which case getExternalFilesDir
					// returns null; fall back to the internal files directory.
					if (externalFilesDir == null) {
						DpsLog.w(DpsLogCategory.DATABASE, "getExternalFilesDir returns null");
						externalFilesDir = MainApplication.getAppContext().getFilesDir();
					}

					_root = new File(externalFilesDir, getLocalStorageId());
					this._persisted.set(false);
				}

				return _root;
			} // end synchronized
		}
		finally {
			_readLock.unlock();
		}
	} // end 'getRoot'


	/**
	 * @return the contentUrl
	 */
	public String getContentHref() {
		_readLock.lock();
		try {
			return _contentHref;
		}
		finally {
			_readLock.unlock();
		}
	}


	/**
	 * @return the manifestHref
	 */
	public String getManifestHref() {
		_readLock.lock();
		try {
			return _manifestHref;
		}
		finally {
			_readLock.unlock();
		}
	}


	/**
	 * @return the localStorageId
	 */
	@Override
	public String getLocalStorageId() {
		_readLock.lock();
		try {
			return _localStorageId;
		}
		finally {
			_readLock.unlock();
		}
	}


	/**
	 * @return the adType
	 */
	public String getAdType() {
		_readLock.lock();
		try {
			return _adType;
		}
		finally {
			_readLock.unlock();
		}
	}


	/**
	 * @return the adCategory
	 */
	public String getAdCategory() {
		_readLock.lock();
		try {
			return _adCategory;
		}
		finally {
			_readLock.unlock();
		}
	}


	/**
	 * Update this content with the new descriptor
	 * 
	 * @param modificationKey
	 *            the key used to modify this item
	 * @param modifier
	 *            the source object that made this change
	 * @param elementDescriptor
	 *            the descriptor to update with
	 * @param suppressChangeSignal
	 *            true to force the change signal on this object to not fire
	 * @return the list of changes to the entity
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public List<PropertyChange<T>> updateWith(ModificationKey modificationKey, Object modifier, EntityDescriptor elementDescriptor, boolean suppressChangeSignal) {
		// assert for typing
		if (!(elementDescriptor instanceof DynamicContentDescriptor)) {
			throw new IllegalArgumentException("You must provide a DynamicContentDescriptor to update a DynamicContent");
		}

		// Cast it so we can access it
		DynamicContentDescriptor dynamicContentDescriptor = (DynamicContentDescriptor) elementDescriptor;

		List<PropertyChange<T>> changeList = new ArrayList<PropertyChange<T>>();
		_writeLock.lock();
		try {
			// The base update is told to suppress its signal so that base and subclass changes go out
			// together in a single dispatch below.
			changeList.addAll(super.updateWith(modificationKey, modifier, elementDescriptor, true));

			// Get our queue of calculated values get get
			Queue<Object> oldCalculatedValues = getCalculatedPropertyValues();
			
			// Check our links that could contain other URLs
			if(dynamicContentDescriptor.links != null)
			{
				Map<String, LinkDescriptor> links = dynamicContentDescriptor.links;
				if(links.containsKey("contentUrl"))
				{
					String newContentHref = dynamicContentDescriptor.links.get("contentUrl").href;
					if (!newContentHref.equals(this._contentHref)) {
						changeList.add(new PropertyChange(this, "contentHref", this._contentHref, newContentHref, modifier));
						this._contentHref = newContentHref;
					}
				}
			}

			// A null isTrustedContent in the descriptor means leave the current value alone.
			if ((dynamicContentDescriptor.isTrustedContent != null) && (this._isTrustedContent != dynamicContentDescriptor.isTrustedContent)) {
				changeList.add(new PropertyChange(this, "isTrustedContent", this._isTrustedContent, dynamicContentDescriptor.isTrustedContent, modifier));
				this._isTrustedContent = PrimitiveUtils.safeAssign(dynamicContentDescriptor.isTrustedContent);
			}

			// Loop through the queue of calculated properties to get changes based on the original values and any changes
			// to other values
			changeList.addAll(getCalculatedChanges(oldCalculatedValues, modifier));
			
			// Force our values to persist if any value was changed
			if (!changeList.isEmpty()) {
				this._persisted.set(false);
			}
		}
		finally {
			_writeLock.unlock();

			// Dispatched after the write lock is released, so listeners never run while it is
			// held.
			if (!changeList.isEmpty() && !suppressChangeSignal) {
				_changedSignal.dispatch(changeList);
			}
		}

		return changeList;
	} // end 'updateWith'
	
	
	/**
	 * Method to get any values that will be calculated as part of the updateWith function.
	 * 
	 * @return the queue of current calculated values, empty by default
	 */
	protected Queue<Object> getCalculatedPropertyValues() {
		// Subclasses override this together with getCalculatedChanges; the queue is FIFO, so both
		// must use the same value order.
		Queue<Object> oldCalculatedValues = new LinkedList<Object>();
		
		return oldCalculatedValues;
	} // end 'getCalculatedPropertyValues'
	
	
	/**
	 * Method to get any property changes from calculated values. Subclasses should implement this to provide any
	 * values that can change during updateWith that would cause a change on the content.
	 * 
	 * @param oldCalculatedValues
	 *            the calculated values taken before the update
	 * @param modifier
	 *            the source object that made this change
	 * @return the list of changes, empty by default
	 */
	protected List<PropertyChange<T>> getCalculatedChanges(Queue<Object> oldCalculatedValues,
			Object modifier) {
		List<PropertyChange<T>> changeList = new ArrayList<PropertyChange<T>>();
		
		return changeList;
	} // end 'getCalculatedChanges'
	

	/**
	 * Sets the parsed _manifest property
	 * 
	 * @param modificationKey
	 *            the key used to modify this item
	 * @param modifier
	 *            the source object that made this change
	 * @param manifest
	 *            the manifest
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setManifest(ModificationKey modificationKey, Object modifier, DynamicContentManifestDescriptor manifest) {
		if (!this.validateKey(modificationKey))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

		List<PropertyChange<T>> changeList = new ArrayList<PropertyChange<T>>();

		_writeLock.lock();
		try {
			// Track that we changed so we can signal after the write lock is up
			if (manifest != _manifest) {
				changeList.add(new PropertyChange(this, "manifest", this._manifest, manifest, modifier));
				this._manifest = manifest;
			}
		}
		finally {
			_writeLock.unlock();
		}

		// Let people know about the change
		if (!changeList.isEmpty()) {
			this._changedSignal.dispatch(changeList);
		}
	}


	/**
	 * Gets the parsed _manifest property.
	 * 
	 * @return the manifest
	 */
	public DynamicContentManifestDescriptor getManifest() {
		_readLock.lock();
		try {
			return _manifest;
		}
		finally {
			_readLock.unlock();
		}
	}


	/**
	 * @return the isParsed
	 */
	public boolean isParsed() {
		_readLock.lock();
		try {
			// Setting a null manifest makes the content unparsed again.
			return _manifest != null;
		}
		finally {
			_readLock.unlock();
		}
	}


	/**
	 * Sets the json _manifest property.
	 * 
	 * @param contentObject
	 *            the _manifestJson
	 */
	public void setManifestJson(ManifestJsonDescriptor contentObject) {
		// Unlike the other setters, this needs no modification key and fires no signal.
		_writeLock.lock();
		try {
			this._manifestJson = contentObject;
		}
		finally {
			_writeLock.unlock();
		}
	}


	/**
	 * Gets the json _manifest property
	 * 
	 * @return the contentObject
	 */
	public ManifestJsonDescriptor getManifestJson() {
		_readLock.lock();
		try {
			return _manifestJson;
		}
		finally {
			_readLock.unlock();
		}
	}


	/**
	 * Set the shared resources for this component
	 * 
	 * @param modificationKey
	 *            the key used to modify this item
	 * @param sharedResources
	 *            the shared resources to store
	 */
	public void setSharedResources(ModificationKey modificationKey, List<DynamicContentSharedResource> sharedResources) {
		if (!this.validateKey(modificationKey))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

		_writeLock.lock();
		try {
			// The final list is cleared and refilled rather than replaced.
			this._sharedResources.clear();
			this._sharedResources.addAll(sharedResources);
			// Set even for an empty list, which distinguishes "no resources" from "never loaded".
			this._haveLoadedSharedResources.set(true);
		}
		finally {
			_writeLock.unlock();
		}
	}


	/**
	 * Get the shared resources for this component
	 * 
	 * @return sharedResources
	 */
	public List<DynamicContentSharedResource> getSharedResources() {
		// The base class has no loading logic; each subclass must supply its own.
		throw new IllegalStateException("Method must be overridden by subclass.");
	}


	/**
	 * @return the trustedContent
	 */
	public boolean isTrusted() {
		_readLock.lock();
		try {
			return _isTrustedContent;
		}
		finally {
			_readLock.unlock();
		}
	}


	/**
	 * @return the namedAnchorChangedSignal
	 */
	public Signal<ChangeSignalMessage<String>> getNamedAnchorChangedSignal() {
		return this._namedAnchorChangedSignal;
	}


	/**
	 * @return the accessState
	 */
	public AccessState getAccessState() {
		_readLock.lock();
		try {
			return _accessState;
		}
		finally {
			_readLock.unlock();
		}
	}


	/**
	 * @param namedAnchor
	 *            the namedAnchor to set
	 */
	public void setNamedAnchor(String namedAnchor) {
		// Fire the before/after properly
		String oldNamedAnchor = this._namedAnchor.getAndSet(namedAnchor);
		// getAndSet yields the previous value atomically. The signal fires on every call, even
		// when old and new values are equal.
		this._namedAnchorChangedSignal.dispatch(new ChangeSignalMessage<String>(oldNamedAnchor, namedAnchor, this));
	}


	/**
	 * Atomically read and clear the named anchor
	 * 
	 * @return the named anchor
	 */
	public String getAndResetNamedAnchor() {
		// Consumes the anchor: a second call returns null, and no signal is fired.
		return this._namedAnchor.getAndSet(null);
	}


	/**
	 * Get an existing _manifestJson operation, or create a new one
	 * 
	 * @param parentEdition
	 *            the associated parent edition for the asset, used if we need to create a new parse operation
	 * @return the existing or newly created _manifestJson parse operation
	 */
	public ManifestJsonParseOperation getOrCreateManifestJsonParseOperation(CollectionElement parentEdition) {
		// Holding the lock makes the find-or-create step atomic among callers of this method. The
		// first matching operation found is returned.
		synchronized (_operationLock) {
			Map<String, Operation<?>> operations = getCurrentOperations();
			// Find and return an existing operation, if it exists
			for (Operation<?> operation : operations.values()) {
				if (operation instanceof ManifestJsonParseOperation) {
					ManifestJsonParseOperation existingManifestParseOp = (ManifestJsonParseOperation) operation;
					return existingManifestParseOp;
				}
			}

			// If we get here, it's time to create a NEW manifest parse operation
			ManifestJsonParseOperation manifestParseOp = _operationFactory.createManifestJsonParseOperation(parentEdition, this);
			return manifestParseOp;
		}
	}


	/**
	 * Sets the last accessed timestamp.
	 */
	@Override
	public void setLastAccessedTime(ModificationKey modificationKey, long accessedTimestamp) {
		if (!this.validateKey(modificationKey))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

		_writeLock.lock();
		try {
			// Marked dirty only when the value actually changes.
			if (this._lastAccessedTime != accessedTimestamp) {
				this._lastAccessedTime = accessedTimestamp;
				this._persisted.set(false);
			}
		}
		finally {
			_writeLock.unlock();
		}
	}


	/**
	 * Gets the last accessed timestamp.
	 */
	@Override
	public long getLastAccessedTime() {
		_readLock.lock();
		try {
			return _lastAccessedTime;
		}
		finally {
			_readLock.unlock();
		}
	}

} // end 'DynamicContent' Class def

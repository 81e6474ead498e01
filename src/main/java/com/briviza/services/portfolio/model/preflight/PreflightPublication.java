package com.briviza.services.portfolio.model.preflight;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Publication;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.HttpUtils;
import com.briviza.services.portfolio.utils.concurrent.NetworkExecutor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stored inside MasterAccount's serialized publication column. Only id, title, name, href,
 * permissions and logo fields are written; everything else is rebuilt by init().
 */
public class PreflightPublication implements Serializable, Comparable<PreflightPublication> {

	private static final long serialVersionUID = 1L;

	@Inject
	static SignalFactory _signalFactory;

	@Inject
	HttpUtils _httpUtils;
	
	@Inject
	NetworkExecutor _netExecutor;

	@Inject
	SettingsService _settingsService;

	@Inject
	EntityFactory _entityFactory;

	private String _id;
	private String _title;
	private String _name;
	private String _href;
	private String _logoUrl;
	private String _logoEdgeAuthToken;
	private Runnable _updateLogoUrlRunnable;
	private ArrayList<String> _permissions = null;
	private SignalFactory.SignalImpl<String> _logoChanged = null;
	private AtomicBoolean _isRecent = new AtomicBoolean(false);
	private AtomicBoolean _hasLoadedEdsPublication = new AtomicBoolean(false);
	private AtomicBoolean _isLogoUrlUpdating = new AtomicBoolean(false);
	private UnversionedReference<Publication> _edsPublication = null;

	/**
	 * Creates an instance of PreflightPublication
	 * @param id - the publication id
	 * @param title - the publication title
	 * @param name - the publication name
	 * @param href - the publication URI, or null to use the default one
	 * @param permissions - the publication permissions
	 */
	public PreflightPublication(String id, String title, String name, String href, ArrayList<String> permissions) {
		_id = id;
		_title = title;
		_name = name;
		if (href != null) {
			// Use href from content publication entity
			_href = href;
		}
		else {
			// Fall-back to deliverable schedule specific URI
			_href = "/publication/" + id;
		}
		_permissions = permissions;
		// Must run before the href is extended, because _settingsService is set only by the
		// injection inside init(). Example: id "42", null href, segment "phone" gives
		// "/publication/42?deviceSegment=phone".
		init();
		
		// extend the href with the device segment name
		_href = _href + "?deviceSegment="+_settingsService.getSegmentName();
	}

	private void init() {
		// Injection and signal creation come from the application graph, so both construction and
		// deserialization need the application to be running.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_logoChanged = _signalFactory.createSignal();
		// Recreated here because deserialization does not run field initializers, which would
		// leave these fields null.
		_isRecent =  new AtomicBoolean(false);
		_hasLoadedEdsPublication = new AtomicBoolean(false);
		_isLogoUrlUpdating = new AtomicBoolean(false);
		_updateLogoUrlRunnable = new Runnable() {
			@Override
			public void run() {
				Response response = null;
				try {
					// craft a GET request where we don't follow the redirect in order to find the logo url redirect
					// if we follow, then the returning stream is for the logo itself.
					// we're basically after the location + edgetauthtoken
					Request request = _httpUtils.createRequestBuilder().url(_settingsService.getDeliveryEndpoint() + "/publication/" + _id + "/logo").build();
					// Redirects are disabled on a copy of the shared client so the 3xx Location
					// header can be read.
					response = _httpUtils.getHttpClient().newBuilder().followRedirects(false).build().newCall(request).execute();
					if (response.isRedirect()) {
						String fullUrl = response.header("Location");
						HttpUrl location = fullUrl != null ? response.request().url().resolve(fullUrl) : null;
						if (location != null) {
							String urlWithoutQueryParams = location.newBuilder().query(null).build().toString();
							String edgeAuthToken = location.queryParameter("edgeAuthToken");
							setLogo(urlWithoutQueryParams, edgeAuthToken);
						}
					}
				} catch (IOException e) {
					DpsLog.d(DpsLogCategory.PREFLIGHT, "Logo check failed for %s", _id);
				} finally {
					// Clearing the updating flag lets a later refreshLogo() start again. The
					// publication counts as recent even after a failed or non-redirect check.
					if (response != null && response.body() != null) {
						response.body().close();
					}
					_isLogoUrlUpdating.set(false);
					_isRecent.set(true);
				}
			}
		};
	}

	/* (non-Javadoc)
	 * serializable custom implementation to avoid volunteering all the toxic internals to serialization.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The write order must match readObject. The version is written but never checked on read.
		out.writeLong(1L); // version
		out.writeObject(_id);
		out.writeObject(_title);
		out.writeObject(_name);
		out.writeObject(_href);
		out.writeObject(_permissions);
		out.writeObject(_logoUrl);
		out.writeObject(_logoEdgeAuthToken);
	}

	/* (non-Javadoc)
	 * serializable custom implementation to avoid volunteering all the toxic internals to serialization.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.readLong(); // version ignored
		_id = (String) in.readObject();
		_title = (String) in.readObject();
		_name = (String) in.readObject();
		_href = (String) in.readObject();
		_permissions = (ArrayList<String>) in.readObject();
		try { // backwards compatibility block, older pubs were serialized without logo url.
			_logoUrl = (String) in.readObject();
			_logoEdgeAuthToken = (String)in.readObject();
		} catch (Exception e) {}
		// Reinject transient fields
		init();
	}

	@Override
	public int compareTo(PreflightPublication another) {
		return _title.compareToIgnoreCase(another._title);
	}

	public String getId() {
		return _id;
	}

	public String getTitle() {
		return _title;
	}

	public String getLogoUrl() {
		return _logoUrl;
	}

	public void setLogo(String url, String edgeAuthToken) {
		// Dispatches only on a real change of url or token, so listeners fire once per new value.
		if (!Objects.equals(_logoUrl, url) || !Objects.equals(_logoEdgeAuthToken, edgeAuthToken)) {
			_logoUrl = url;
			_logoEdgeAuthToken = edgeAuthToken;
			_logoChanged.dispatch(_logoUrl);
		}
	}

	public String getLogoEdgeAuthToken() {
		return _logoEdgeAuthToken;
	}

	public ArrayList<String> getPermissions() {
		return _permissions;
	}

	public Signal<String> getLogoChangedSignal() {
		return _logoChanged;
	}

	public boolean isRecent() {
		return _isRecent.get();
	}

	public UnversionedReference<Publication> getEdsPublication() {
		// Locking on the flag makes concurrent callers wait for the first lookup to finish instead
		// of getting null.
		synchronized(_hasLoadedEdsPublication) {
			if (_hasLoadedEdsPublication.compareAndSet(false, true)) {
				// Try and find it in the database
				String projectId = "urn:" + _id;
				synchronized(UnversionedReference.DATABASE_LOCK) {
					try {
						_edsPublication = UnversionedReference.getDao().queryForId(projectId);
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load unversioned Publication reference from database");
					}
				}
				// If still not populated from the database; populate it
				if(_edsPublication == null) {
					// Not in the database, so a publication is created from id and href. It is
					// persisted in the background, and the reference is returned without waiting
					// for that write.
					Publication publication = _entityFactory.createPublication(_id, _href);
					publication.backgroundPersist();
					_edsPublication = publication.getPublication();
				}
			}
		}
		return _edsPublication;
	}

	public void refreshLogo() {
		// compareAndSet keeps at most one logo request in flight per publication.
		if(_isLogoUrlUpdating.compareAndSet(false, true)) {
			_netExecutor.execute(_updateLogoUrlRunnable);
		}
	}
}

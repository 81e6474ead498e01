/*
 * Keeps process-wide state in statics: the context, the application instance, the services taken
 * from the graph, the current activity and the cached publication reference. onCreate stores the
 * context and instance before anything else, because init and the resource helpers such as
 * isPerformance read resources through the static context. init builds the Dagger graph from
 * getModules and injects statics. It then takes the entity factory and settings service from the
 * graph, warms the delivery endpoint on a background executor, and runs the upgrade, analytics,
 * authentication, font and NewRelic setup. getPublication lazily loads or creates the publication
 * reference, using the settings service and entity factory that init stored.
 */
package com.briviza.services.portfolio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIMSEnvironment;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;
import com.briviza.services.portfolio.analytics.AnalyticsAppEvents;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Publication;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.persistence.UpgradeHelper;
import com.briviza.services.portfolio.utils.PerformanceLogger;
import com.briviza.services.portfolio.utils.Version;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.newrelic.agent.android.NewRelic;

import dagger.ObjectGraph;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Main android application.
 */
public class MainApplication extends Application implements IAdobeAuthClientCredentials {
    /**
     * Lowest folio format version treated as parseable; FOLIO_FORMAT_VERSION_NOT_SUPPORTED refers
     * to it.
     */
    public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);

    /**
     * Assigned in onCreate; the static getters return null before that point.
     */
    private static MainApplication _application;
    private ObjectGraph _graph;
    private static Context _context;
    /**
     * Changed only through setCurrentActivity.
     */
    private static Activity _currentActivity;
    private static EntityFactory _entityFactory;
    private static SettingsService _settingsService;
    /**
     * Cached by getPublication and replaced by setPublication; both are synchronized on the class.
     */
    private static UnversionedReference<Publication> _publication;

    @Override
    public void onCreate() {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "App launched");

        /* Keep the application context and instance statically available */
        _context = getApplicationContext();
        _application = this;
        // isPerformance reads resources through _context, so this check must come after the
        // assignment above.
        if (isPerformance()) {
            PerformanceLogger.init(_context);
            PerformanceLogger.timeStamp("APP_LAUNCH", "App launched");
        }

        /* Main initialization of dependency injection */
        init();

        /* Continue normal creation of the application object */
        super.onCreate();
    }

    /**
     * Subclasses can override getModules to change which modules build the graph.
     */
    protected void init(){
        final MainApplication application = this;

        /* Inject dependencies */
        _graph = ObjectGraph.create(getModules().toArray());
        // injectStatics fills the static @Inject fields of classes that the modules list for
        // static injection.
        _graph.injectStatics();
        // These statics are read by the warm-up task and by getPublication, so they are fetched
        // before the task is submitted.
        _entityFactory = getApplicationGraph().get(EntityFactory.class);
        _settingsService = getApplicationGraph().get(SettingsService.class);

        /* Warm up the 'deliveryEndpoint' calculation in a background thread */
        getApplicationGraph().get(BackgroundExecutor.class).execute(new Runnable() {
            @Override
            public void run() {
                try{
                    // The returned value is dropped, and an IOException is caught, so a failure
                    // just ends the background task.
                    _settingsService.getDeliveryEndpoint();
                }
                catch(IOException ex){ /* Ignored */ }
            }
        });

        /* Perform viewer upgrade procedure */
        getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();

        /* Register to Analytics */
        getApplicationGraph().get(AnalyticsAppEvents.class).activityCreated(application);

        /* Enable Adobe Authentication */
        if (MainApplication.isPreflight()) {
            // In a non-production configuration, the stage US identity environment is selected
            // before initializeCSDKFoundation runs below.
            if (!_settingsService.isProduction()) {
                AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder()
                        .setApplicationContext(this.getApplicationContext());
                AdobeAuthIdentityManagementService.getSharedInstance().setEnvironment(
                        AdobeAuthIMSEnvironment.AdobeAuthIMSEnvironmentStageUS);
            }

            AdobeCSDKFoundation.initializeCSDKFoundation(this.getApplicationContext());
        }

        /* Init Calligraphy API */
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setFontAttrId(R.attr.fontPath)
                .build());

        /* Init NewRelic */
        if (!getNewRelicToken().isEmpty()) {
            // Reached only when the newRelicToken resource is non-empty; an empty token skips
            // NewRelic entirely.
            DpsLog.i(DpsLogCategory.SETTINGS, "Starting NewRelic");

            // Starts a timing span that endTimeStamp closes under the same "NEW_RELIC" key.
            if (isPerformance()){
                PerformanceLogger.startTimeStamp("NEW_RELIC", "NewRelic init");
            }

            // Interaction tracing and agent logging are turned off; the reported version comes
            // from the viewerVersion resource.
            NewRelic.withApplicationToken(getNewRelicToken())
                    .withApplicationVersion(getViewerVersion())
                    .withInteractionTracing(false)
                    .withLoggingEnabled(false)
                    .start(this);


            if (isPerformance()){
                PerformanceLogger.endTimeStamp("NEW_RELIC", "NewRelic init");
            }
        }
    }

    protected List<Object> getModules(){
        // Supplies the single ApplicationModule, built with this application.
        return Arrays.asList((Object)new ApplicationModule(this));
    }

    public static Context getAppContext() {
        return _context;
    }

    public static Activity getCurrentActivity() {
        return _currentActivity;
    }

    /**
     * Logs every change at debug level and stores the value as given, including null.
     */
    public static void setCurrentActivity(final Activity currentActivity) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", currentActivity);
        _currentActivity = currentActivity;
    }

    /**
     * @return reference to the fixed 'unversioned' magazine publication instance
     */
    public synchronized static UnversionedReference<Publication> getPublication() {
        // The cache is filled on the first call; for example, a project id "abc" gives the lookup
        // key "urn:abc".
        if( _publication == null ) {
            final String unversionNSS = "urn:" + _settingsService.getProjectId();

            // Search local database
            synchronized( UnversionedReference.DATABASE_LOCK ) {
                // The lookup holds the shared DATABASE_LOCK; a SQLException is logged and treated
                // as not found, so creation follows.
                try {
                    _publication = UnversionedReference.getDao().queryForId(unversionNSS);
                }
                catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load unversioned Publication reference from database");
                }
            }

            // Not found in database, then create one
            if( _publication == null ) {
                // Creates the publication from the project id and publication href, persists it in
                // the background, then wraps it in a reference keyed by its entity id.
                Publication publication = _entityFactory.createPublication(_settingsService.getProjectId(), _settingsService.getPublicationHref());
                publication.backgroundPersist();
                _publication = _entityFactory.getOrCreateUnversionedReference(publication.getEntityId(), publication);
            }
        }

        return _publication;
    }

    public synchronized static void setPublication(final UnversionedReference<Publication> publication) {
        // Turns on auto-update and persists the reference before it is cached.
        publication.setTryAutoUpdate(true);
        publication.backgroundPersist();
        _publication = publication;
    }

    public static MainApplication getApplication() {
        return _application;
    }

    public static String getResourceString(final int resourceId) {
        return getAppContext().getResources().getString(resourceId);
    }

    public ObjectGraph getApplicationGraph() {
        return _graph;
    }

    /**
     * True when the class loads; it changes only through the setter.
     */
    private static boolean _isFirstActivityLaunch = true;
    public static boolean getIsFirstActivityLaunch() { return _isFirstActivityLaunch; }
    public static void setIsFirstActivityLaunch(final boolean value) { _isFirstActivityLaunch = value; }

    @Override
    public String getClientID() {
        return "YOUR_CLIENT_ID";
    }

    @Override
    public String getClientSecret() {
        return _settingsService.isProduction() ? "YOUR_PRODUCTION_CLIENT_SECRET" : "YOUR_STAGE_CLIENT_SECRET";
    }

    /**
     * Each of these helpers reads a resource through the static context on every call, so they
     * need onCreate to have run.
     */
    public static boolean isPreflight() {
        return getAppContext().getResources().getBoolean(R.bool.isPreflight);
    }

    public static boolean isPerformance() {
        return getAppContext().getResources().getBoolean(R.bool.isPerformance);
    }

    public static String getViewerVersion() {
        return getAppContext().getResources().getString(R.string.viewerVersion);
    }

    /**
     * Package-private; init treats an empty value as NewRelic being disabled.
     */
    static String getNewRelicToken() {
        return getAppContext().getResources().getString(R.string.newRelicToken);
    }

    public static String getGitHash() {
        return getAppContext().getResources().getString(R.string.gitHash);
    }

    public static boolean isTablet() {
        return getAppContext().getResources().getBoolean(R.bool.isTablet);
    }
}

/*
 * Keeps the list of storage locations the app can write to, and remembers which volume the user
 * selected and its capacity. The selection is cached in fields and persisted in the "StoragePrefs"
 * preferences file, and any change to the stored id fires the storage-changed signal. When an
 * activity resumes, a receiver is registered for media mount and removal broadcasts and the list
 * is rebuilt; when an activity pauses, the receiver is unregistered. Each rebuild collects the
 * app's external files directory and any writable secondary-storage directories. If the selected
 * volume is not among them, a placeholder for it is added, and then the signal is dispatched. The
 * class also lists directories where an image loader may have left cached images.
 */
package com.briviza.services.portfolio.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageUtils implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Built lazily on the first getLocations call. refreshLocations clears and refills this same
     * list object, so a list returned earlier changes under the caller.
     */
    private List<StorageLocation> _locations = null;
    /**
     * In-memory copy of the persisted id; null means it has not been read from preferences yet.
     */
    private String _selectedId = null;
    private Long _selectedCapacity = null;
    private SharedPreferences _sharedPreferences = null;
    
    /**
     * Any matching media broadcast triggers a full rebuild of the location list.
     */
    private BroadcastReceiver _storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DpsLog.d(DpsLogCategory.UTILS, "Storage intent: %s for %s", intent.getAction(), intent.getData());
            refreshLocations();
        }
    };
    
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity data) {
            monitorStorage(data);
        }
    };
    
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity data) {
            stopMonitoringStorage(data);
        }
    };
    
    /**
     * Dispatched with null after every refresh, and whenever the "selectedStorageId" preference
     * changes.
     */
    private final SignalFactory.SignalImpl<Void> _storageChangedSignal;

    /**
     * Set by the injector after the constructor has run, so none of these three fields is usable
     * inside the constructor.
     */
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    FileUtils _fileUtils;
    @Inject
    StorageLocationFactory _storageLocationFactory;
    
    @Inject
    public StorageUtils(SharedPreferencesFactory sharedPreferencesFactory, BackgroundExecutor executor, SignalFactory signalFactory, ActivityLifecycleService activityLifecycleService) {
        // The handlers keep a reference to this instance, so as a singleton it stays subscribed to
        // activity resume and pause for as long as it exists.
        activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
        activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        
        _sharedPreferences = sharedPreferencesFactory.getSharedPreferences("StoragePrefs", Context.MODE_PRIVATE);
        // The listener fires for any edit to "StoragePrefs", including the writes made by
        // setSelectedLocationVolumeId.
        _sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        
        _storageChangedSignal = signalFactory.createSignal();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the selected id raises the signal; changes to the stored capacity do not.
        if (key.equals("selectedStorageId")) {
            _storageChangedSignal.dispatch(null);
        }
    }
    
    public Signal<Void> getStorageChangedSignal() {
        return _storageChangedSignal;
    }
    
    public void setSelectedLocationVolumeId(String value) {
        // Compares against the cache to skip redundant writes. While the cache is still unread
        // (null), it always writes. Passing null removes the key and leaves the cache null, so the
        // next getSelectedLocationVolumeId rereads preferences and returns "internal".
        if (_selectedId == null || !_selectedId.equals(value)) {
            _selectedId = value;
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            if (value != null) {
                editor.putString("selectedStorageId", value);
            } else {
                editor.remove("selectedStorageId");
            }
            // apply writes in the background, but the cache is already updated, so reads in this
            // process see the new value at once.
            editor.apply();
        }
    }
    
    public String getSelectedLocationVolumeId() {
        if (_selectedId == null) {
            // Falls back to "internal" when no id has been stored.
            _selectedId = _sharedPreferences.getString("selectedStorageId", "internal");
        }
        return _selectedId;
    }
    
    public void setSelectedLocationCapacity(Long newValue) {
        // Works the same way as the id setter; passing null removes the key, so the next read
        // yields 0.
        if (_selectedCapacity == null || !_selectedCapacity.equals(newValue)) {
            _selectedCapacity = newValue;
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            if (newValue != null) {
                editor.putLong("selectedStorageCapacity", newValue);
            } else {
                editor.remove("selectedStorageCapacity");
            }
            editor.apply();
        }
    }
    
    public long getSelectedLocationCapacity() {
        if (_selectedCapacity == null) {
            // Returns 0 when no capacity is stored; the cached Long is unboxed on return.
            _selectedCapacity = _sharedPreferences.getLong("selectedStorageCapacity", 0);
        }
        return _selectedCapacity;
    }
    
    /**
     * Shares this object's lock with refreshLocations, so a caller never sees the list while it is
     * half rebuilt.
     */
    public synchronized List<StorageLocation> getLocations() {
        if (_locations == null) {
            refreshLocations();
        }
        return _locations;
    }
    
    /**
     * Objects.equal also matches a null id against a null volume id. The method returns null when
     * nothing matches, and on first use it triggers a refresh through getLocations.
     */
    public synchronized StorageLocation getLocation(String volumeId) {
        for (StorageLocation location : getLocations()) {
            if (Objects.equal(location.getVolumeId(), volumeId)) {
                return location;
            }
        }
        return null;
    }

    /**
     * Produces one entry per candidate root, in order: each path in SECONDARY_STORAGE split on the
     * path separator, then EXTERNAL_STORAGE2. An unusable entry is kept as null, not dropped. For
     * example, SECONDARY_STORAGE "/a:/b" with EXTERNAL_STORAGE2 unset gives two entries, for
     * /a/Android/data/<applicationId>/files and /b/Android/data/<applicationId>/files.
     */
    public List<File> getExternalStorageDirs(String folderName) {
        if (folderName == null) {
            folderName = "files";
        }
        List<String> storageStrs = new ArrayList<>();
        List<File> dirs = new ArrayList<>();
        String secondaryStoragesStr = _deviceUtils.getEnv("SECONDARY_STORAGE");
        if (!Strings.isNullOrEmpty(secondaryStoragesStr)) {
            storageStrs.addAll(Arrays.asList(secondaryStoragesStr.split(File.pathSeparator)));
        }
        
        String externalStorage2Str = _deviceUtils.getEnv("EXTERNAL_STORAGE2");
        if (!Strings.isNullOrEmpty(externalStorage2Str)) {
            storageStrs.add(externalStorage2Str);
        }
        
        for (String storageStr : storageStrs) {
            File dir = _fileUtils.createFile(storageStr);
            // Builds the path <root>/Android/data/<applicationId>/<folderName>.
            dir = _fileUtils.buildPath(dir, "Android", "data", _deviceUtils.getApplicationId(), folderName);
            dir = _fileUtils.ensureDirExists(dir, FileUtils.DirectoryLocation.DATA);
            // Entries for a non-primary user, or for a directory that cannot be written, become
            // null so that positions still line up with the candidate roots.
            if (_deviceUtils.isPrimaryUser() && _fileUtils.canWriteCompat(dir)) {
                dirs.add(dir);
            } else {
                dirs.add(null);
            }
        }
        return dirs;
    }
    
    /**
     * Android Universal Image Loader historically has written cached images to various directories,
     * with no way to adjust them. In order to ensure that any upgraded devices can still load
     * previously cached images properly, we need to know everywhere UIL might save the images.
     * @return A list of File objects of directories where UIL *may* have old cached images.
     */
    public List<File> getAndroidUniversalImageLoaderCacheDirectories() {
        // Candidates are checked in order: the internal cache, the external cache, each
        // secondary-storage cache, then the /data/data fallback. Each result is the "uil-images"
        // child, and that child itself may not exist.
        List<File> dirs = new ArrayList<File>();
        File appCacheDir;
        
        appCacheDir = MainApplication.getAppContext().getCacheDir();
        if (appCacheDir != null)
        {
            DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] internal cache directory: %s", appCacheDir.toString());
            dirs.add(new File(appCacheDir, "uil-images"));
        }
        
        appCacheDir = MainApplication.getAppContext().getExternalCacheDir();
        if (appCacheDir != null)
        {
            DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] internal storage cache directory: %s", appCacheDir.toString());
            dirs.add(new File(appCacheDir, "uil-images"));
        }
            
        List<File> externalCacheDirectories = getExternalStorageDirs("cache");
        for (File extCacheDir : externalCacheDirectories)
        {
            // Null entries from getExternalStorageDirs are skipped, and only the parent cache
            // directory is checked for existence.
            if (extCacheDir != null && extCacheDir.exists() && extCacheDir.isDirectory())
            {
                DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] external cache directory: %s", extCacheDir.toString());
                dirs.add(new File(extCacheDir, "uil-images"));
            }
        }
            
        // Worse-case scenario: the app's cache directory under /data/data
        File fallbackCacheDir = new File("/data/data/" + _deviceUtils.getApplicationId() + "/cache/");
        if (fallbackCacheDir != null && fallbackCacheDir.exists() && fallbackCacheDir.isDirectory())
        {
            DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] worse-case-scenario directory: %s", fallbackCacheDir.toString());
            dirs.add(new File(fallbackCacheDir, "uil-images"));
        }
        
        return dirs;
    }
    
    /**
     * Runs on every activity resume. The refresh at the end picks up volume changes that happened
     * while no receiver was registered.
     */
    private void monitorStorage(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        // Media broadcasts carry a file: data URI, and a filter with no data scheme would not
        // match them.
        filter.addDataScheme("file");
        context.registerReceiver(_storageReceiver, filter);
        refreshLocations();
    }
    
    private void stopMonitoringStorage(Context context) {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered with this context, for example on a pause with no matching resume.
            context.unregisterReceiver(_storageReceiver);
        } catch (IllegalArgumentException ex) {
            // OK, may be unregistered.
        }
    }
    
    /**
     * Called from the media receiver, from activity resume, and on the first getLocations call. It
     * reuses and clears the existing list instead of creating a new one.
     */
    private synchronized void refreshLocations() {
        if (_locations == null) {
            _locations = new ArrayList<>();
        }
        _locations.clear();
        
        // getExternalFilesDir returns null when shared storage is unavailable, and in that case no
        // internal entry is added.
        File internalStorageDir = MainApplication.getAppContext().getExternalFilesDir(null);
        if (internalStorageDir != null) {
            _locations.add(_storageLocationFactory.createStorageLocation(internalStorageDir));
        }
        
        List<File> externalStorageDirs = getExternalStorageDirs(null);
        for (File dir : externalStorageDirs) {
            if (dir != null) {
                // The factory may return null for a directory, and such directories are left out.
                StorageLocation location = _storageLocationFactory.createStorageLocation(dir);
                if (location != null) {
                    _locations.add(location);
                }
            }
        }

        String id = getSelectedLocationVolumeId();
        // getLocation reenters getLocations while holding the same lock, and since _locations is
        // already non-null this does not recurse. If the selected id, for example "internal",
        // matches no collected volume, a placeholder is built from that id and the stored
        // capacity.
        if (getLocation(id) == null) {
            _locations.add(_storageLocationFactory.createStorageLocation(id, getSelectedLocationCapacity()));
        }
        
        // Dispatched while the lock is held, after every rebuild, even when the list did not
        // change.
        _storageChangedSignal.dispatch(null);
    }
}

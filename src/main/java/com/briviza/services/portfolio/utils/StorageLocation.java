package com.briviza.services.portfolio.utils;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Represent a storage location available to DPS, and its considered a place where all DPS files will be written.
 * In order to ensure the API will still work if the volume is unmounted/remounted, a uuid will be stored in a special
 * file
 *
 */
public class StorageLocation {

    /**
     * Both fields are filled by the graph at the start of each constructor, so they can be used in
     * the constructor body.
     */
    @Inject
    StorageUtils _storageUtils;
    @Inject
    FileUtils _fileUtils;

    private final File _file;
    private String _volumeId = null;
    private Long _totalBytes = null;
    private final boolean _isInternal;

    /**
     * Build a StorageLocation.
     *
     * @param base must not be null.
     * @throws java.io.IOException if the volume id file or the .nomedia file cannot be created in the volume, as it
     * means there's a problem with the volume itself.
     */
    StorageLocation(File base) throws IOException {
        // Must run before any _fileUtils call below, or those calls would hit an unset field.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        if (base == null)
            throw new NullPointerException("file must not be null");

        _file = base;
        // The location is internal only when the base equals the app's external files directory.
        // Internal storage gets the fixed id "internal" and no marker files.
        _isInternal = _file.equals(MainApplication.getAppContext().getExternalFilesDir(null));

        _fileUtils.ensureDirExists(_file, FileUtils.DirectoryLocation.DATA);

        // internal storage always have the same volume id
        if (!_isInternal) {
            // The id file keeps a stable identity across unmount and remount. A missing, empty or
            // unreadable file gets a fresh random UUID. If writing it fails, the IOException
            // propagates and construction fails.
            File volumeIdFile = _fileUtils.createFile(_file, ".volumeid");
            boolean ok = volumeIdFile.exists();
            if (ok) {
                try {
                    String line = _fileUtils.readFirstLine(volumeIdFile, Charsets.UTF_8);
                    if (line == null)
                        ok = false;
                    else
                        _volumeId = line;
                } catch (IOException e1) {
                    ok = false;
                    DpsLog.e(DpsLogCategory.UTILS, "Can't read volume id file");
                }
            }
            if (!ok) {
                String newId = UUID.randomUUID().toString();
                try {
                    _fileUtils.write(newId.getBytes(Charsets.UTF_8), volumeIdFile);
                    _volumeId = newId;
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .volumeid file");
                    throw e;
                }
            }

            // .nomedia keeps the platform media scanner from indexing files on this volume.
            // Failing to create it also fails construction.
            File nomedia = _fileUtils.createFile(_file, ".nomedia");
            if (!nomedia.exists()) {
                try {
                    _fileUtils.touch(nomedia);
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .nomedia file");
                    throw e;
                }
            }
        } else
            _volumeId = "internal";
    }

    /**
     * A volume without a directory: free space always reads 0, and total space is the given
     * capacity.
     */
    StorageLocation(String volumeId, long capacity) {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _volumeId = volumeId;
        _totalBytes = capacity;
        _isInternal = false;
        _file = null;
    }

    /**
     * Returns whether the application cache can be written to in this media
     *
     * @return whether the application cache can be written to in this media.
     */
    public boolean canWrite() {
        return _fileUtils.canWriteCompat(_file);
    }

    /**
     * @return a unique identifier of this volume.
     */
    public String getVolumeId() {
        return _volumeId;
    }

    /**
     * @return the capacity of the volume, including reserved space.
     */
    public long getTotalBytes() {

        // Computed once on the first call and cached, so later calls return that same value.
        if (_totalBytes == null)
            _totalBytes = _file == null ? 0 : _file.getTotalSpace();

        return _totalBytes;
    }

    public long getFreeBytes() {
        return _file == null ? 0 :_file.getUsableSpace();
    }

    /**
     * Check if the storage location is internal storage or not
     *
     * @return true if this storage location is internal storage, otherwise false.
     */
    public boolean isInternal() {
        return _isInternal;
    }

    @Override
    public int hashCode() {
        // Equality and hash use only the directory and the volume id, either of which may be null.
        // Internal flag and sizes are ignored.
        return Objects.hashCode(_file, _volumeId);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof StorageLocation) {
            StorageLocation other = (StorageLocation) obj;
            return Objects.equal(_file, other._file) && Objects.equal(_volumeId, other._volumeId);
        }
        return false;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("file", _file).add("volumedId", _volumeId).toString();
    }

}

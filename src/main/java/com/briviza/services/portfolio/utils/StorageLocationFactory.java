package com.briviza.services.portfolio.utils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageLocationFactory {

    @Inject
    public StorageLocationFactory() {
        // Nothing
    }

    /**
     * Creates a StorageLocation object based on the directory.
     *
     * @param directory the base directory of the storage location.
     * @return the StorageLocation, or null if the volume files could not be created in the directory.
     */
    StorageLocation createStorageLocation(File directory) {
        // Null when the volume id or .nomedia file cannot be written. A null directory still
        // throws NullPointerException, which is not caught here.
        StorageLocation storageLocation = null;

        try {
            storageLocation = new StorageLocation(directory);
        } catch (IOException e) {
            // Nothing
        }

        return storageLocation;
    }

    /**
     * Creates a StorageLocation object with the given volume id and capacity, not backed by a directory.
     *
     * @param volumeId the volume id of the storage location.
     * @param capacity the total capacity in bytes.
     * @return the StorageLocation.
     */
    StorageLocation createStorageLocation(String volumeId, long capacity) {
        // Never null, and no files are touched for this location.
        return new StorageLocation(volumeId, capacity);
    }
}

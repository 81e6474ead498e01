/*
 * Describes objects that can be persisted, keep a last-access time set under a ModificationKey,
 * and expose a local root directory and storage id; each is also an OperationOwner.
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.operation.OperationOwner;
import com.briviza.services.portfolio.utils.ModificationKey;

import java.io.File;
import java.sql.SQLException;

public interface Purgeable extends OperationOwner {
    public String getId();
    public void persist() throws SQLException;
    public long getLastAccessedTime();
    public void setLastAccessedTime(ModificationKey key, long currentTimeMillis);
    public File getRoot();
    public String getLocalStorageId();
}

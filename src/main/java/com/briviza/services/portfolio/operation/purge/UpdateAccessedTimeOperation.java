package com.briviza.services.portfolio.operation.purge;

import com.briviza.services.portfolio.model.Purgeable;
import com.briviza.services.portfolio.operation.Operation;

/**
 * Writes a purgeable's last accessed time and persists it. PurgeManager runs it synchronously, as
 * the purge order follows that time.
 */
public class UpdateAccessedTimeOperation extends Operation<Void> {

    private final Purgeable _purgeable;
    private final long _accessedTime;

    /**
     * @param accessedTime milliseconds since 1970
     */
    public UpdateAccessedTimeOperation(Purgeable purgeable, long accessedTime) {
        // State-changing, so the owner hands over the key its setter requires
        super(true);
        _purgeable = purgeable;
        _accessedTime = accessedTime;
    }

    @Override
    protected void doWork() throws Throwable {
        _purgeable.setLastAccessedTime(_key, _accessedTime);
        _purgeable.persist();
    }

    @Override
    protected String getThreadDescription() {
        return _purgeable.getId();
    }
}

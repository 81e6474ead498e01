package com.briviza.services.portfolio.entitlement;

import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.model.factory.EntityFactory;

import org.junit.Before;
import org.junit.Test;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * The EntitlementService against the entitlement service of the replacement, which entitles no product: the
 * answer is kept as a non-entitlement, and an entitlement whose time ran out counts as none.
 */
public class EntitlementServiceTest extends AppTest {

    private static final String MEMBERS = "com.briviza.portfolio.members";
    private static final long HOUR = 3600 * 1000L;

    private final List<String> _productIds = Collections.singletonList(MEMBERS);
    private EntitlementService _service;

    @Before
    public void getService() {
        _service = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
    }

    @Test
    public void unentitledProductIsKeptAsNonEntitlement() throws Exception {
        // Not asked yet: unknown.
        assertNull(_service.getExistingEntitlement(_productIds));

        _service.refreshEntitlements(_productIds);

        assertFalse(_service.getExistingEntitlement(_productIds).isEntitlement());
        // Kept in memory only: nothing persisted to pass an offline check.
        assertNull(_service.getExistingEntitlement(_productIds, true));
        assertEquals(0, Entitlement.getDao().countOf());

        // A sign-in or a purchase forgets it, so the product is asked for again.
        _service.clearNonEntitlements();
        assertNull(_service.getExistingEntitlement(_productIds));
    }

    @Test
    public void expiredEntitlementCountsAsNone() throws Exception {
        EntitlementDescriptor descriptor = new EntitlementDescriptor();
        descriptor.productId = MEMBERS;
        descriptor.accessTicket = "ticket of an old purchase";
        descriptor.signature = "SIG";
        descriptor.signingKeyId = "sample-key-1";
        descriptor.timeStamp = System.currentTimeMillis() - 2 * HOUR;
        descriptor.duration = HOUR;
        MainApplication.getApplication().getApplicationGraph().get(EntityFactory.class).createEntitlement(descriptor).persist();

        assertNull(_service.getExistingEntitlement(_productIds));
        assertNull(_service.getExistingEntitlement(_productIds, true));

        // The service grants nothing now: the expired row goes and the product is known not to be entitled.
        _service.refreshEntitlements(_productIds);
        assertNull(Entitlement.getDao().queryForId(MEMBERS));
        assertFalse(_service.getExistingEntitlement(_productIds).isEntitlement());
    }
}

package net.brivomex.android;

import net.brivomex.stubs.billing.BillingService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Makes the stand-in store answer that premium is owned, for tests that go behind the premium
 * gate: @Config(shadows = PaidStore.class, instrumentedPackages = "net.brivomex.stubs.billing").
 */
@Implements(BillingService.class)
public class PaidStore {
    @Implementation
    protected boolean isPurchased(String productId) {
        return true;
    }
}

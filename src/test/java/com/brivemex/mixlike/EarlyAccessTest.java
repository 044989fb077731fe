/*
 * Checks EarlyAccess for Basic and Premium members. A new extra drop is early-locked for Basic,
 * while one added more than WINDOW_MS ago is open to Basic. A premium-only drop is never
 * early-locked but is still out of Basic's reach. Premium has access to the new drop.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EarlyAccessTest extends StandInTest {

    @Test
    public void newDropIsLockedForBasicUntilTheWindowClosesAndOpenForPremium() throws Exception {
        // addedAt is left unset here, and the assertions treat this drop as new.
        Mixtape drop = new Mixtape();
        drop.extraDrop = true;
        Mixtape old = new Mixtape();
        old.extraDrop = true;
        // One second past the window, so the drop no longer counts as early.
        old.addedAt = System.currentTimeMillis() - EarlyAccess.WINDOW_MS - 1000;
        Mixtape premiumOnly = new Mixtape();
        premiumOnly.extraDrop = true;
        premiumOnly.premiumOnly = true;

        becomeMember("basic@fans.example", 1);
        assertTrue(EarlyAccess.isEarlyLocked(ctx, drop));
        assertTrue(EarlyAccess.lacksAccess(ctx, drop));
        assertFalse(EarlyAccess.lacksAccess(ctx, old));
        assertFalse(EarlyAccess.isEarlyLocked(ctx, premiumOnly));
        assertTrue(EarlyAccess.lacksAccess(ctx, premiumOnly));

        becomeMember("premium@fans.example", 2);
        assertFalse(EarlyAccess.isEarlyLocked(ctx, drop));
        assertFalse(EarlyAccess.lacksAccess(ctx, drop));
    }
}

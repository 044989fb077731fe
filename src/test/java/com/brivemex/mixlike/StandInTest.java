package com.brivemex.mixlike;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Base of the tests that reach a server: starts the stand-in, empties it, and waits for results. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    protected Context ctx;

    @Before
    public void startStandIn() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        StandInServer.start();
        StandInServer.reset();
    }

    /**
     * Signs up and buys a monthly membership at the site; the test marks the checkout paid, as no
     * payment can be made here, and the app restores it from the site's ledger.
     */
    protected void becomeMember(String email, int tier) throws Exception {
        UserProfile.save(ctx, email, email.split("@")[0]);
        AppCheckout.CreateResult checkout = AppCheckout.createSession(email, tier, 1, "recurring");
        StandInServer.records().put("/checkout/" + checkout.sessionId + "/paid", true);
        AtomicReference<Boolean> restored = new AtomicReference<>();
        Unlimited.restoreFromServer(ctx, email, restored::set);
        assertTrue(await(restored));
    }

    protected interface Call {
        void run() throws Exception;
    }

    /** Fails unless the call throws with a message, as a site's refusal does. */
    protected static void refused(Call call) {
        try {
            call.run();
            fail("the site should have refused");
        } catch (Exception expected) {
            assertFalse(expected.getMessage().isEmpty());
        }
    }

    /** Runs the main looper until done holds; fails after thirty seconds. */
    protected static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a callback to fill the box and returns what it holds. */
    protected static <T> T await(AtomicReference<T> box) {
        await(() -> box.get() != null);
        return box.get();
    }
}

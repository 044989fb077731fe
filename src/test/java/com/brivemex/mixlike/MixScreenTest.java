package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import standin.Media;

/**
 * Base of the detail, player and download tests: the operator's pool and drops in the library,
 * their audio hosted, the media player's host part, and the screens and services the app starts.
 */
public abstract class MixScreenTest extends StandInTest {

    /** The last data source the media player was given. */
    protected final AtomicReference<String> source = new AtomicReference<>();
    private final List<ServiceController<MixService>> services = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Closes what the test opened, so no player, service state or receiver outlives it. */
    @After
    public void closeScreensAndService() {
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
        for (ServiceController<MixService> s : services) s.destroy();
    }

    /** Signs in, fills the library from the site as the DJ page does, hosts the audio as 5-minute mixes. */
    protected void library(String email) throws Exception {
        if (!UserProfile.isSignedUp(ctx)) UserProfile.save(ctx, email, email.split("@")[0]);
        Media.hostCatalogue();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            source.set(text(ds));
            return new ShadowMediaPlayer.MediaInfo(300000, 0);
        });
        AtomicReference<List<PoolSync.PoolMix>> pool = new AtomicReference<>();
        PoolSync.fetchPool(pool::set);
        PoolSync.mergePool(ctx, await(pool));
        AtomicReference<List<ExclusiveSync.ExclusiveDrop>> drops = new AtomicReference<>();
        ExclusiveSync.fetchExclusives(drops::set);
        ExclusiveSync.mergeExclusives(ctx, await(drops));
    }

    protected <T extends Activity> T open(Class<T> screen, String id) {
        return open(screen, new Intent(ctx, screen).putExtra("id", id));
    }

    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** The next activity the app started that is the given screen (others, such as the intro, skipped). */
    protected Intent started(Class<?> screen) {
        return started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()));
    }

    /** The next intent the app started with the given action, such as a chooser or a link. */
    protected Intent started(String action) {
        return started(i -> action.equals(i.getAction()));
    }

    private Intent started(Predicate<Intent> wanted) {
        AtomicReference<Intent> found = new AtomicReference<>();
        await(() -> {
            Intent i = shadowOf((Application) ctx).getNextStartedActivity();
            if (i != null && wanted.test(i)) found.set(i);
            return found.get() != null;
        });
        return found.get();
    }

    /** The next intent the app sent to the given service. */
    protected Intent sent(Class<?> service) {
        Intent i;
        do {
            i = shadowOf((Application) ctx).getNextStartedService();
        } while (!service.getName().equals(i.getComponent().getClassName()));
        return i;
    }

    /** Runs a new MixService on the next intent the player sent it. */
    protected ServiceController<MixService> mixService() {
        return mixService(sent(MixService.class));
    }

    protected ServiceController<MixService> mixService(Intent play) {
        ServiceController<MixService> s = Robolectric.buildService(MixService.class, play).create();
        services.add(s);
        return s.startCommand(0, 1);
    }

    /** Hands the running service the next intent the player sent it. */
    protected void deliver(ServiceController<MixService> service) {
        service.withIntent(sent(MixService.class)).startCommand(0, 2);
    }

    /** Ends the service as the system would, before the test's end. */
    protected void destroy(ServiceController<MixService> service) {
        services.remove(service);
        service.destroy();
    }

    protected static void assertSubscribeAt(Intent subscribe, int tier) {
        assertEquals(tier, subscribe.getIntExtra("tier", 0));
        assertEquals(1, subscribe.getIntExtra("term", 0));
    }

    protected static Button button(ViewGroup box, String label) {
        return find(box, Button.class, label);
    }

    /** The first view of the type in box, at any depth, whose text starts with words; null if none. */
    protected static <T extends TextView> T find(ViewGroup box, Class<T> type, String words) {
        for (int i = 0; i < box.getChildCount(); i++) {
            View v = box.getChildAt(i);
            if (type.isInstance(v) && ((TextView) v).getText().toString().startsWith(words)) return type.cast(v);
            T inner = v instanceof ViewGroup ? find((ViewGroup) v, type, words) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    protected static byte[] fetch(String url) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            in.transferTo(bo);
        }
        return bo.toByteArray();
    }

    private static String text(DataSource ds) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return (String) f.get(ds);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

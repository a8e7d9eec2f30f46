package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * Plays Android's part for the tests and the start: Robolectric records the services that the
 * code starts and binds; this runs them with the intents the code gave.
 */
final class Host {
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates the audio cache service and hands its binder to whoever binds it. */
    static AudioCacheService bindCache() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), AudioCacheService.class),
                new ComponentName(app(), AudioCacheService.class), cache.onBind(null));
        return cache;
    }

    /** Runs every service started so far, and those they start in turn, each in a new instance. */
    static void runStartedServices(AudioCacheService cache) throws Exception {
        idle();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioCacheService.class.getName())) {
                // no action: the record of a binding
                if (intent.getAction() != null) {
                    cache.onStartCommand(intent, 0, 1);
                }
            } else {
                handle(Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class), intent).create().get(), intent);
            }
        }
    }

    /** What the IntentService's worker thread does with the intent. */
    static void handle(IntentService service, Intent intent) throws Exception {
        Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work done on other threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
        }
    }
}

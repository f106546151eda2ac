package com.zaltatia.stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.zaltatia.ctp.ph.MainActivity;
import com.zaltatia.tracker.GSNTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in host: runs the app under Robolectric, Android's stand-in, beside the tracking server's
 * and the Play Store's stand-ins. `mvn test -Dtest=AppHost` starts MainActivity, then starts it
 * again, and prints what the tracking server's stand-in received and answered each time.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();
    private static final AtomicInteger RUNNING = new AtomicInteger();

    /**
     * The app's AsyncTasks then run one after another on a background thread that settle() waits
     * for.
     */
    public static void countTasks() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            RUNNING.incrementAndGet();
            BACKGROUND.execute(() -> {
                try {
                    task.run();
                } finally {
                    RUNNING.decrementAndGet();
                }
            });
        });
    }

    /**
     * Runs the main looper and the background tasks until neither has work left (10 s at most).
     */
    public static void settle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        do {
            shadowOf(getMainLooper()).idle();
            while (RUNNING.get() > 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(5);
            }
            shadowOf(getMainLooper()).idle();
        } while (RUNNING.get() > 0 && System.currentTimeMillis() < deadline);
    }

    public static MainActivity launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    @Test
    public void start() throws Exception {
        TrackingServer server = TrackingServer.start();
        countTasks();
        PlayStore.install(RuntimeEnvironment.getApplication(), "utm_source=google-play&utm_medium=organic");
        for (String start : new String[]{"First start", "Second start"}) {
            server.requests.clear();
            launch();
            System.out.println(start + ": the tracking server's stand-in received and answered");
            for (TrackingServer.Request request : server.requests) {
                System.out.println("  " + request);
            }
            System.out.println("  install referrer read from the Play Store's stand-in: " + GSNTracker.getReferrer());
        }
    }
}

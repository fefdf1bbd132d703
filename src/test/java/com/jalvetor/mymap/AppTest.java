package com.jalvetor.mymap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubs.BackendServer;
import unnamed.DbHelper;
import unnamed.ModelRegistry;

/** Common setup: a fresh app per test, the app's singletons cleared, helpers to let the app run. */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {
    /**
     * Takes org.apache.http whole from httpclient, as a device takes it whole from its framework:
     * android-all's partial copy (its SSLSocketFactory) does not fit httpclient's HTTPS code.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http").build();
        }
    }

    /** The backend stand-in's folder: offered updates and what it received. */
    protected static final File BACKEND = new File("target/backend");
    /**
     * Static, so it is kept per sandbox class loader. A second sandbox finds the ports taken and
     * treats that as already running.
     */
    private static boolean backendStarted;
    protected Application app;

    /** Starts the maps.example stand-in on port 80 once per test JVM. */
    protected static void startBackend() throws Exception {
        if (backendStarted) return;
        try {
            BackendServer.start(80, 443, BACKEND);
        } catch (BindException e) {
            // already serving, started from another Robolectric sandbox of this JVM
        }
        // Set even after a BindException, so later tests do not try to bind again.
        backendStarted = true;
    }

    @Before
    public void resetApp() throws Exception {
        // Each test gets a fresh application, but the singletons' static instance fields would
        // still hold the previous test's objects, so they are cleared.
        app = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[]{DbHelper.class, ModelRegistry.class}) {
            // Each listed class must keep a static field named instance. If it is renamed, every
            // test fails here with NoSuchFieldException.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Runs the main looper (and lets background tasks run) until the condition holds or 20 s pass. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // A wall-clock deadline, because the condition may depend on background threads that
        // idling the looper does not advance.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            // The short sleep gives those threads time between checks.
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached in 20 s");
    }

    /** Lets every AsyncTask queued so far finish. */
    protected void settle() throws Exception {
        // AsyncTask's default executor runs tasks one at a time in order. When this empty task
        // finishes, every task queued before it has finished too.
        AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                return null;
            }
        }.execute();
        waitFor(() -> last.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** The intent that the app last asked Android to start, waiting for it. */
    protected Intent nextStarted() throws Exception {
        // Peek first, so the intent is removed from the queue only once it exists.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Starts the activity named by the intent as Android would. */
    @SuppressWarnings("unchecked")
    protected Activity launch(Intent intent) throws Exception {
        // The intent must name its component. An implicit intent has none and fails here.
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start, postCreate, resume and visible.
        Activity a = Robolectric.buildActivity(c, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** The launcher intent from the packaged manifest. */
    protected Intent launcherIntent() {
        // Null if the manifest has no launcher activity; AppStart's loop then ends at once.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }
}

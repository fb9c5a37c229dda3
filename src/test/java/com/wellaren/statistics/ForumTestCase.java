/*
 * Base for Robolectric tests that run the app's screens against a local ForumServer answering from
 * JSON the test writes into a temporary folder. SoLoader is put in test mode once per class and
 * Fresco is restarted without native code before each test. serve must come before write and
 * before starting any screen that fetches: it creates the server that write reads its URL from,
 * and it repoints the app's first forum at it. settle drains the main looper and AsyncTask's
 * serial executor in turn, and stopServer shuts the server after each test.
 */
package com.wellaren.statistics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.soloader.SoLoader;
import com.wellaren.context.ApplicationContext;

import forumserver.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app against a stand-in forum server serving data that the test gives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestCase {
    /**
     * A fresh folder per test holds forum.json, so one test's data never reaches the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
    protected ForumServer server;

    /** Robolectric has no native libraries: the app's image library starts without them. */
    @BeforeClass
    public static void withoutNativeLibraries() {
        SoLoader.setInTestMode();
    }

    @Before
    public void imagesWithoutNativeCode() {
        // Shuts down any pipeline left from an earlier initialize, so the one built next, without
        // native code, is the one in use.
        Fresco.shutDown();
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).experiment().setNativeCodeDisabled(true).build());
    }

    /** Shows the activity's window, as the window manager does on a device, so its images load. */
    public static <T extends Activity> T show(T activity) throws Exception {
        // getViewRootImpl is null until the activity's window is attached, so show needs an
        // activity already set up.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        settle();
        return activity;
    }

    /** Starts the server and points the app's forum at it. */
    protected void serve(String data) throws Exception {
        // Port 0 lets the server take a free port; server.url() later reports the real one. The
        // file name matches the one write uses.
        server = new ForumServer(new File(folder.getRoot(), "forum.json"), new URL("http://localhost:0/forum/"));
        // Assumes the config has at least one forum; only the first is redirected.
        app.configManager.config.forums.get(0).url = server.url();
        write(data);
    }

    /** Gives the server new data: JSON with single quotes, "URL/" standing for the server's URL. */
    protected void write(String data) throws Exception {
        data = data.replace('\'', '"').replace("URL/", server.url());
        Files.write(folder.getRoot().toPath().resolve("forum.json"), data.getBytes(StandardCharsets.UTF_8));
    }

    /** Waits for every queued background task and runs what they post to the main thread. */
    public static void settle() throws Exception {
        // Three rounds because main-thread code may queue further background work: each round runs
        // the main looper, then waits for a marker that the serial executor runs only after every
        // task queued before it. Work chained deeper than three hops stays pending, and a marker
        // not run within 10 seconds throws.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            FutureTask<Void> marker = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get(10, TimeUnit.SECONDS);
        }
        // Runs what the last round's tasks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() {
        // null when the test never called serve.
        if (server != null) {
            server.stop();
        }
    }
}

package app.fieldreport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import fieldserver.FieldServer;

/**
 * Starts the server stand-in on a copy of its sample data and points the app at it: for each test
 * of a class that extends this one, and for the start.
 */
public abstract class TestSupport {
    public static final String KEY = "DEMO-KEY-1";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected Application ctx;
    protected FieldServer server;
    protected File serverData;

    @Before
    public void startServer() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        serverData = tmp.newFolder("server");
        server = startServer(ctx, serverData);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected SharedPreferences prefs() {
        return ctx.getSharedPreferences(FieldReportApi.prefsName, Context.MODE_PRIVATE);
    }

    /** Signs in, past the first-login prompt. */
    protected void signInPastPrompt() {
        signIn(ctx);
        prefs().edit().putBoolean("FirstLogin", false).commit();
    }

    public static FieldServer startServer(Context ctx, File dataDir) throws Exception {
        Path source = Paths.get("stubs/server/data");
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = dataDir.toPath().resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // The app keeps these in statics, which outlive one test's application under Robolectric.
        Field helper = ReportDatabase.class.getDeclaredField("helper");
        helper.setAccessible(true);
        helper.set(null, null);
        FieldReportApi.syncing = false;
        // The host has its external storage mounted, as a device with an SD card does.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Its network is online and validated, which WorkManager's network constraint asks for.
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        FieldServer server = new FieldServer(0, dataDir);
        FieldReportApi.baseUrl = server.baseUrl();
        ctx.getSharedPreferences(FieldReportApi.prefsName, Context.MODE_PRIVATE).edit().putString("ipaddress", server.baseUrl()).commit();
        return server;
    }

    public static void signIn(Context ctx) {
        String res = FieldReportApi.authenticate(ctx, KEY, "new", null);
        if (!res.startsWith("success")) {
            throw new AssertionError(res);
        }
    }

    /**
     * Runs the main looper, moving the clock on, until the condition holds: for work that other
     * threads post to it or delay.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    public static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    public static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}

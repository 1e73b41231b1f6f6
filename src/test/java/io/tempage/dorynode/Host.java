package io.tempage.dorynode;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What Android does for the app on a phone, done here for Robolectric: the data folder at the
 * path the code names, nativeLibraryDir at the native stand-ins in stubs/, external storage
 * mounted with its permissions granted, and a real MessengerService behind startForegroundService
 * and bindService.
 */
final class Host {
    static final String APP_DATA = "/data/data/io.tempage.dorynode";

    static Application app;
    static ServiceController<MessengerService> service;
    private static int startId;

    static Application start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/native").getAbsolutePath();
        Path link = Paths.get(APP_DATA);
        Files.createDirectories(link.getParent());
        if (Files.isDirectory(link, LinkOption.NOFOLLOW_LINKS)) {
            // a real folder left at the path, where a process wrote while the link was being replaced
            try (Stream<Path> left = Files.walk(link)) {
                left.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, app.getFilesDir().getParentFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startService();
        return app;
    }

    /** Creates the service, as the first startForegroundService or bindService would. */
    static MessengerService startService() {
        int before = receiversFor("addTask");
        service = Robolectric.buildService(MessengerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MessengerService.class), service.get().onBind(null));
        waitFor("the service to load its tasks", () -> receiversFor("addTask") > before);
        return service.get();
    }

    /** Hands the intents given to startService/startForegroundService on to onStartCommand. */
    static void deliverStartCommands() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.get().onStartCommand(intent, 0, ++startId);
        }
    }

    /** Counted: an earlier service's receivers stay registered after a restart. */
    static int receiversFor(String action) {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(action)) count++;
        }
        return count;
    }

    /** Runs the main looper until the condition holds, as the phone's main thread would. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

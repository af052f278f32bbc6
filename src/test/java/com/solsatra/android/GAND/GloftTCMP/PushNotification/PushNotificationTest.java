/*
 * Runs the push notification code under Robolectric against a local PushServer and checks its
 * results and the notifications it posts. A boot broadcast registers a random user id. RECEIVE
 * broadcasts carry a push id, which is checked before anything is shown. A push with a product id
 * downloads a file from an HttpServer that also serves as the HTTP proxy. Before each test, every
 * slot of manager.results is set to 1, and the tests poll until a slot moves away from it: slot 0
 * holds the registration outcome and slot 3 the receive outcome.
 */
package com.solsatra.android.GAND.GloftTCMP.PushNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.solsatra.push.PushServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private static final String RECEIVE = "com.solsatra.android.GAND.GloftTCMP.PushNotification.RECEIVE";

    private Application app;
    private PushServer server;
    private PushNotificationManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the server take a free port, and serverUrl is built from getPort so that the
        // manager reaches this instance.
        server = new PushServer(0);
        manager = PushNotificationManager.getInstance(app);
        PushNotificationManager.serverUrl = "http://localhost:" + server.getPort() + "/push/";
        // 1 means no result yet; waitFor calls watch for a slot to change from it.
        Arrays.fill(manager.results, 1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        // Idling the main looper delivers the broadcast to its receivers before the method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times, 20 ms apart, about ten seconds in all, and idles the main looper on
     * each pass so that callbacks posted to it run; fails with "timed out" if the condition never
     * holds.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private String registerAtBoot() throws InterruptedException {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> manager.results[0] != 1);
        // The id that registration stored under RandomUserID, or null if none was stored.
        return android.support.v4.a.g.b(app).getString("RandomUserID", null);
    }

    /** No file handle of this process is open on the file. */
    private static boolean closed(File file) {
        // Each entry of /proc/self/fd is a symbolic link to what an open descriptor refers to, so
        // a link equal to the canonical path means a handle is still open; a link that can't be
        // read counts as no match. This needs a /proc file system.
        try (Stream<Path> handles = Files.list(Paths.get("/proc/self/fd"))) {
            String path = file.getCanonicalPath();
            return handles.noneMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().equals(path);
                } catch (IOException e) {
                    return false;
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void bootRegistersTheRandomUserIdWithThePushService() throws Exception {
        String user = registerAtBoot();
        assertEquals(0, manager.results[0]);
        assertNotNull(server.getRegisteredPushId(user));
        // the stored id is used again, not a new one
        Arrays.fill(manager.results, 1);
        assertEquals(user, registerAtBoot());
    }

    @Test
    public void registrationReportsAFailureWhenTheServiceIsDown() throws Exception {
        server.stop();
        registerAtBoot();
        // With the service stopped, registration ends with -2 in slot 0.
        assertEquals(-2, manager.results[0]);
    }

    @Test
    public void aPushIsShownOnlyWhenItsPushIdChecksOut() throws Exception {
        String pushId = server.getRegisteredPushId(registerAtBoot());
        broadcast(new Intent(RECEIVE).putExtra("jphid", "someone-else").putExtra("body", "no"));
        waitFor(() -> manager.results[3] != 1);
        // A push id that doesn't match the registered one gives -1 in slot 3 and posts no
        // notification.
        assertEquals(-1, manager.results[3]);
        assertTrue(notifications().isEmpty());

        broadcast(new Intent(RECEIVE).putExtra("jphid", pushId).putExtra("body", "Your army is ready")
                .putExtra("url", "http://localhost/news"));
        // Waits for both the 0 result and a posted notification before reading the text.
        waitFor(() -> manager.results[3] == 0 && !notifications().isEmpty());
        assertEquals("Your army is ready",
                notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aPromotedPackageIsDownloadedAndShownUnlessInstalled() throws Exception {
        byte[] file = new byte[5000];
        Arrays.fill(file, (byte) 7);
        // A one-element array, so the handler lambda always reads the current list, which the test
        // later replaces to include this app's own package.
        String[] packages = {"[\"com.example.absent\"]"};
        HttpServer host = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        host.createContext("/", exchange -> {
            // Paths ending in /packages get the JSON list of the product's packages; every other
            // path gets the 5000 bytes of 7.
            byte[] body = exchange.getRequestURI().getPath().endsWith("/packages")
                    ? packages[0].getBytes(StandardCharsets.UTF_8) : file;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        host.start();
        // the product host is reached through this machine, as a proxy
        System.setProperty("http.proxyHost", "localhost");
        // Both properties are cleared in the finally block, so later tests connect directly.
        System.setProperty("http.proxyPort", "" + host.getAddress().getPort());
        try {
            String pushId = server.getRegisteredPushId(registerAtBoot());
            String url = "http://localhost:" + host.getAddress().getPort() + "/game.bin";
            broadcast(new Intent(RECEIVE).putExtra("jphid", pushId).putExtra("productid", "77").putExtra("url", url));
            waitFor(() -> !notifications().isEmpty());
            File saved = new File(PushNotificationManager.downloadDir + "tmp.bin");
            assertEquals(file.length, saved.length());
            Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
            assertEquals("file://" + saved.getPath(), open.getDataString());
            // a download run to its end holds no file handle open
            Bundle push = new Bundle();
            push.putString("productid", "77");
            // Run directly on this thread, so the download has finished before the handle check.
            new PackageDownloadTask(push, app).run();
            assertTrue(closed(saved));

            // one of the product's packages is installed: no download
            saved.delete();
            packages[0] = "[\"com.example.absent\",\"" + app.getPackageName() + "\"]";
            Arrays.fill(manager.results, 1);
            broadcast(new Intent(RECEIVE).putExtra("jphid", pushId).putExtra("productid", "77").putExtra("url", url));
            waitFor(() -> manager.results[3] == 0);
            // Slot 3 becomes 0 before any download would start, so the half-second pause gives a
            // download that shouldn't happen time to create the file.
            Thread.sleep(500);
            assertFalse(saved.exists());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            host.stop(0);
        }
    }

    @Test
    public void theNotificationIconLoadsFromRawResources() {
        assertTrue(NotificationIconLoader.loadIcon(app));
        assertEquals(64, NotificationIconLoader.getIconBitmap().getWidth());
    }
}

/*
 * Robolectric tests of AudioCacheService that drive it through start commands or direct calls,
 * then check the local broadcasts, files and cache map it leaves behind. Helper services the
 * service starts are not run by the host here: runStarted takes each started intent in order and
 * runs it, so each test controls the sequence. A local HttpServer from serve supplies the bytes
 * for downloads. A second receiver samples the download notification's progress at each PROGRESS
 * broadcast. setUp creates the service before registering the receivers, and tearDown destroys it,
 * unregisters both receivers and stops any server.
 */
package com.rennoro.nineten;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's broadcast actions; names such as SAVED or ERROR are appended to it.
     */
    private static final String BROADCAST = "com.rennoro.nineten.AudioCache.broadcast.";
    /**
     * Prefix of every extra key the service's intents carry.
     */
    private static final String EXTRA = "com.rennoro.nineten.extra.";
    /**
     * A known length of 5000 bytes, so the final notification progress and the downloaded file can
     * be checked against it.
     */
    private static final byte[] AUDIO = new byte[5000];

    static {
        // Each byte is its index cast to byte, giving a repeating 0 to 255 pattern (index 300
        // holds 44), so a shifted or cut copy fails assertArrayEquals.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller holds the service's lifecycle; commands and destroy go through it so the
     * service sees them as the host would send them.
     */
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private Broadcasts broadcasts;
    /**
     * Samples the notification instead of keeping PROGRESS intents; see its onReceive below.
     */
    private Broadcasts progress;
    /** The progress the notification showed each time the service had handled a PROGRESS. */
    private final List<Integer> progressShown = new ArrayList<>();
    /**
     * Set only by serve, so it stays null in tests that serve nothing, which tearDown checks
     * before stopping it.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Registered after the service's receivers, so each broadcast reaches the service first.
        broadcasts = new Broadcasts(app, BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "DELETED",
                BROADCAST + "ERROR", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "STATUS_CHANGE",
                "com.rennoro.nineten.FileDownloader.broadcast.DOWNLOADED", "com.rennoro.nineten.FileDownloader.broadcast.ERROR",
                "com.rennoro.nineten.AudioCacheUpdater.broadcast.SAVED");
        // Overrides onReceive, so the PROGRESS intents are not kept in received; each arrival
        // instead reads the notification the service posted under R.id.audio_download_notification
        // as it stands at that moment.
        progress = new Broadcasts(app, "com.rennoro.nineten.FileDownloader.broadcast.PROGRESS") {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
                // EXTRA_PROGRESS holds the notification's current progress bar value;
                // Bundle.getInt gives 0 when it is absent.
                progressShown.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        };
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(broadcasts);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progress);
        if (server != null) {
            // A delay of 0 stops the server without waiting for exchanges still in progress.
            server.stop(0);
        }
    }

    /**
     * The name is appended to the service's action prefix, so DELETE becomes
     * com.rennoro.nineten.AudioCache.action.DELETE.
     */
    private Intent action(String name) {
        return new Intent("com.rennoro.nineten.AudioCache.action." + name);
    }

    private void command(Intent intent) {
        // Delivers the intent through onStartCommand with flags 0 and start id 1, as a
        // startService call would.
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** Runs the service that the app started first of those not run yet, as the host would. */
    private void runStarted(Class<? extends Service> type) {
        // getNextStartedService removes the oldest started intent from the shadow's queue, so each
        // call consumes one, and the assert fails if the services were started in another order.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The service is built with the same intent it was started with, so it sees the extras its
        // starter put on it.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Serves AUDIO as audio/mpeg under /audio/, a text/html page at /page, and 404 elsewhere. */
    private String serve() throws IOException {
        // Port 0 lets the system choose a free port, which is read back from getAddress for the
        // returned base URL; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A context matches every path under its prefix, so any track name below /audio/ gets the
        // same bytes; a path such as /audio-missing.mp3 does not match.
        server.createContext("/audio/", exchange -> reply(exchange, "audio/mpeg", AUDIO));
        server.createContext("/page", exchange -> reply(exchange, "text/html; charset=utf-8", "<p></p>".getBytes("UTF-8")));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The fixed length is sent as Content-Length, and closing the body stream in
        // try-with-resources ends the exchange.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Makes the key a cached item of the current map, with a file. */
    private String cachedFile(String key) throws IOException {
        // The file name depends only on the key's hash in hex, so the same key always maps to the
        // same file in the app's cache folder.
        File file = new File(app.getCacheDir(), Integer.toHexString(key.hashCode()));
        // Opening and closing a FileOutputStream leaves an empty file on disk, truncating one that
        // already exists.
        new FileOutputStream(file).close();
        // The path goes straight into service.cacheMap, while the merged flag goes through the
        // service's own setter.
        service.cacheMap.setItemPath(key, file.getPath());
        service.setItemMerged(key, true);
        return file.getPath();
    }

    private static void awaitGone(File file) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 seconds, for a removal that may still be under
        // way when the test gets here.
        for (int i = 0; i < 500 && file.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(file.exists());
    }

    @Test
    public void downloadFetchesIntoTheCacheFolderAndAutoplays() throws Exception {
        String key = serve() + "/audio/track.mp3";
        // A PendingIntent for a test-only action; when the service fires it for autoplay, it shows
        // up among the app's sent broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("com.rennoro.nineten.test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        command(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", key).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        // The DOWNLOAD command only starts FileDownloader; nothing is fetched until the test runs
        // it here.
        runStarted(FileDownloader.class);

        assertEquals(key, broadcasts.await(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        String path = broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // The file lands directly in the service's cache folder and holds exactly the served
        // bytes.
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isItemCached(key));
        assertEquals(path, service.getItemPath(key));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(key).status);
        // The last sampled progress equals the 5000 served bytes, so the notification reached the
        // full length before the download ended.
        assertEquals(AUDIO.length, (int) progressShown.get(progressShown.size() - 1));
        // The service leaves the foreground once its only download has ended.
        assertTrue(shadowOf(service).isForegroundStopped());
        // Index 0: the autoplay PendingIntent is the first broadcast the app sent through the
        // context; local broadcasts go through LocalBroadcastManager and are not in this list.
        assertEquals("com.rennoro.nineten.test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second request for the same key answers ALREADY_IN_CACHE with the same path, and the
        // service stays out of the foreground.
        service.startDownload(key);
        assertEquals(path, broadcasts.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        String key = serve() + "/audio/other.mp3";
        // The download starts while c6-first is current, and the current map switches before the
        // downloader runs.
        service.switchCacheMap("c6-first", false);
        service.startDownload(key);
        service.switchCacheMap("c6-second", false);
        // Run in the order they were started: the loader for c6-first, the download, the loader
        // for c6-second, then AudioCacheUpdater, which is started only after the download has
        // ended under another map.
        runStarted(AudioCacheLoader.class);
        runStarted(FileDownloader.class);
        broadcasts.await("com.rennoro.nineten.FileDownloader.broadcast.DOWNLOADED");
        runStarted(AudioCacheLoader.class);
        runStarted(AudioCacheUpdater.class);

        String path = broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // A fresh map read from c6-first's file shows that the updater wrote the result there,
        // while the current map for c6-second never got the key.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.read(app.getFileStreamPath("c6-first"));
        assertTrue(saved.isItemCached(key));
        assertEquals(path, saved.getItemPath(key));
        assertFalse(service.hasItem(key));
    }

    @Test
    public void downloadsForAnotherCacheFileEndOnce() throws Exception {
        String base = serve();
        String played = base + "/audio/played.mp3";
        String missing = base + "/missing.mp3";
        String unnamed = base + "/audio/unnamed.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("com.rennoro.nineten.test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Started before any cache file is named.
        service.startDownload(unnamed);
        service.switchCacheMap("c9-first", false);
        service.enqueueDownload(played, false, true, play);
        service.startDownload(missing);
        service.switchCacheMap("c9-second", false);
        // The second file lists the played key too.
        service.setItemState(played, CacheItem.CacheStatus.QUEUED);
        // The first downloader is for unnamed, the second for played, and the third for missing,
        // whose 404 gives the ERROR awaited below.
        runStarted(FileDownloader.class);
        broadcasts.await("com.rennoro.nineten.FileDownloader.broadcast.DOWNLOADED");
        runStarted(AudioCacheLoader.class);
        runStarted(FileDownloader.class);
        broadcasts.await("com.rennoro.nineten.FileDownloader.broadcast.DOWNLOADED");
        runStarted(FileDownloader.class);
        broadcasts.await("com.rennoro.nineten.FileDownloader.broadcast.ERROR");
        runStarted(AudioCacheLoader.class);
        runStarted(AudioCacheUpdater.class);
        broadcasts.await("com.rennoro.nineten.AudioCacheUpdater.broadcast.SAVED");

        // Only one broadcast went through the context: played's autoplay fired once, though both
        // maps list that key.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        broadcasts.await(BROADCAST + "DOWNLOADED");
        // Once every download has ended, by success or error, the service leaves the foreground,
        // and missing is no longer pending.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.isPending(missing));
    }

    @Test
    public void deleteRemovesACachedItemsFile() throws Exception {
        String key = "https://audio.example.com/delete.mp3";
        // cachedFile gives the key a real empty file, so the deletion can be seen on disk.
        String path = cachedFile(key);
        command(action("DELETE").putExtra(EXTRA + "FROM_URI", key));

        assertEquals(path, broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(key));
    }

    @Test
    public void saveCacheWritesTheMapOnceUntilItChanges() throws Exception {
        String key = "https://audio.example.com/saved.mp3";
        service.setItemSizeAndState(key, 10, CacheItem.CacheStatus.READY);
        command(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "c3"));
        // SAVE_CACHE starts AudioCacheSaver, which writes the map under the given name in the
        // app's files folder, where getFileStreamPath finds it.
        runStarted(AudioCacheSaver.class);

        assertEquals("c3", broadcasts.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.read(app.getFileStreamPath("c3"));
        assertEquals(10, saved.getItem(key).size);

        // With ONLY_IF_CHANGED and no change since the last save, no saver is started at all.
        command(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "c3").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).getNextStartedService());

        // A change made after a save began is still unsaved when that save ends.
        command(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "c3"));
        // The 2 ms pause lets the clock move past the moment the save command was handled before
        // the item changes.
        Thread.sleep(2);
        service.setItemState(key, CacheItem.CacheStatus.DOWNLOADED);
        runStarted(AudioCacheSaver.class);
        broadcasts.await(BROADCAST + "SAVED");
        // This time ONLY_IF_CHANGED does start a saver, because the change came after the earlier
        // save began; runStarted fails if none was started.
        command(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "c3").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        runStarted(AudioCacheSaver.class);
    }

    @Test
    public void switchingToASavedFileLoadsItsMap() throws Exception {
        String key = "https://audio.example.com/loaded.mp3";
        AudioCacheMap stored = new AudioCacheMap(10, null);
        stored.setItemPath(key, "/music/loaded.mp3");
        stored.setItemMerged(key, true);
        // getFileStreamPath gives the same file that the service's loader reads for the name c4.
        stored.write(app.getFileStreamPath("c4"));
        service.switchCacheMap("c4", false);
        // Switching to a name only starts AudioCacheLoader; the map is filled when the loader
        // runs.
        runStarted(AudioCacheLoader.class);

        assertEquals("c4", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached(key));
        assertEquals("/music/loaded.mp3", service.getItemPath(key));
    }

    @Test
    public void mergeAndDeleteJoinsAnOldFileIntoTheCurrentMap() throws Exception {
        service.switchCacheMap("c5-current", false);
        // Discards the loader started by the switch, so the runStarted below runs the merge loader
        // instead.
        shadowOf(app).getNextStartedService();
        service.setItemState("https://audio.example.com/new.mp3", CacheItem.CacheStatus.READY);
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setItemMerged("https://audio.example.com/old.mp3", true);
        File oldFile = app.getFileStreamPath("c5-old");
        old.write(oldFile);
        // Started the way the app starts a loader, with MERGE_AND_DELETE, so c5-old is joined into
        // the current map instead of replacing it.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "c5-old")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runStarted(AudioCacheLoader.class);

        assertEquals("c5-old", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached("https://audio.example.com/old.mp3"));
        assertTrue(service.hasItem("https://audio.example.com/new.mp3"));
        // The current map is still the same object that is registered under c5-current, now
        // holding both keys.
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("c5-current"));
        // The old file is deleted after its items are merged.
        awaitGone(oldFile);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientsReadAndSetItems() throws Exception {
        // onBind returns a ServiceBinder, so the client is the same service instance the test
        // holds.
        AudioCacheService client = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        String key = "https://audio.example.com/bound.mp3";
        client.setItemSizeAndState(key, 2048, CacheItem.CacheStatus.QUEUED);
        client.setItemState(key, CacheItem.CacheStatus.DOWNLOADING);
        client.setItemMerged(key, true);

        assertTrue(client.isItemCached(key));
        assertEquals(2048, client.getCacheItem(key).size);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, client.getCacheItem(key).status);
        // setItemSizeAndState and setItemState each sent a STATUS_CHANGE naming the key, and await
        // takes them in the order they arrived: QUEUED, then DOWNLOADING.
        for (String status : new String[] {"QUEUED", "DOWNLOADING"}) {
            Intent change = broadcasts.await(BROADCAST + "STATUS_CHANGE");
            assertEquals(key, change.getStringExtra(EXTRA + "FILE"));
            assertEquals(status, change.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void aFullMapDropsTheItemUsedLongestAgo() throws Exception {
        // oldest is used first, so it has gone longest unused when the map fills.
        String oldest = cachedFile("https://audio.example.com/oldest.mp3");
        // gone gets a path but no file, so dropping it can only fail to delete and report
        // unable_to_delete_file with that path.
        String gone = new File(app.getCacheDir(), "gone.mp3").getPath();
        service.cacheMap.setItemPath("https://audio.example.com/gone.mp3", gone);
        // Adding defaultCacheSize new keys after the two older ones forces them out: oldest's file
        // is deleted, and gone's missing file is reported as an error.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemState("https://audio.example.com/" + i, CacheItem.CacheStatus.READY);
        }

        assertEquals(oldest, broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(oldest).exists());
        assertFalse(service.hasItem("https://audio.example.com/oldest.mp3"));
        assertEquals(app.getString(R.string.unable_to_delete_file, gone),
                broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void failedLoadsAndDownloadsAreBroadcast() throws Exception {
        // A load of a file that does not exist ends in an ERROR broadcast.
        command(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "no-such-file"));
        runStarted(AudioCacheLoader.class);
        broadcasts.await(BROADCAST + "ERROR");

        String base = serve();
        // /page answers with text/html, and /audio-missing.mp3 falls outside /audio/ and gets 404;
        // each ends with status ERROR and is not counted as cached.
        for (String key : new String[] {base + "/page", base + "/audio-missing.mp3"}) {
            service.startDownload(key);
            runStarted(FileDownloader.class);
            broadcasts.await(BROADCAST + "ERROR");
            assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(key).status);
            assertFalse(service.isItemCached(key));
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}

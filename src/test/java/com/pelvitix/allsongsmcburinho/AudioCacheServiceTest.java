/*
 * Robolectric tests for the audio cache service, run against a local HTTP server started for each
 * test. The server answers .mp3 and .html paths with 200 and 5000 bytes and every other path with
 * 404; for paths starting /slow it sends 100 bytes, then waits on the release latch before the
 * rest, so a test can catch a download midway. ServiceHost, given the broadcast actions to watch,
 * starts services, keeps the broadcasts it saw and waits for conditions; bind gets the
 * AudioCacheApi through the service's ServiceBinder. Each test then checks broadcasts, cache
 * entries and files on disk.
 */
package com.pelvitix.allsongsmcburinho;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the intent actions and extras the service uses, so the tests name them exactly
     * as sent.
     */
    private static final String P = "com.pelvitix.allsongsmcburinho.";
    private static final String CACHE = P + "AudioCache.broadcast.";
    /**
     * The body of every 200 reply; setUp sets byte 7 to 42 so the byte-for-byte comparison of the
     * downloaded file means something.
     */
    private static final byte[] AUDIO = new byte[5000];

    /**
     * Held closed until counted down, so a /slow download stays partway; tearDown counts it down
     * so the server thread can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceHost host;
    private AudioCacheService service;
    private AudioCacheApi api;

    @Before
    public void setUp() throws Exception {
        AUDIO[7] = 42;
        // Port 0 lets the system pick a free port; base is then built from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool serves a held /slow reply and other requests at once, which
        // cancelsARunningDownload needs for next.mp3.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Both .mp3 and .html get 200, so an html page can be refused on its content type
            // alone.
            int code = path.endsWith(".mp3") ? 200 : path.endsWith(".html") ? 200 : 404;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // -1 sends no body; for 200 the length is set, so the client sees a total of 5000
            // bytes.
            exchange.sendResponseHeaders(code, code == 200 ? AUDIO.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    out.write(AUDIO, 0, 100);
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO, 100, AUDIO.length - 100);
                } else if (code == 200) {
                    out.write(AUDIO);
                }
            } catch (Exception ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The listed actions are the ones the tests later look up through last, awaitBroadcast and
        // statuses.
        host = new ServiceHost(CACHE + "STATUS_CHANGE", CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR",
                CACHE + "SAVED", CACHE + "LOADED", CACHE + "DOWNLOADING", CACHE + "DOWNLOADED",
                CACHE + "DELETED", P + "FileDownloader.broadcast.ERROR", P + "FileDownloader.broadcast.PROGRESS");
        bind();
    }

    @After
    public void tearDown() {
        // Released before stopping, so a /slow handler waiting up to 10 seconds does not hold up
        // shutdown.
        release.countDown();
        host.stop();
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private void bind() {
        service = host.start(new Intent(P + "AudioCache.action.START", null, host.app, AudioCacheService.class));
        // onBind returns the ServiceBinder, whose getService gives the API; the cast is unchecked
        // because of the type parameter.
        api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent())).getService();
    }

    /**
     * Collects, in order, the STATUS extra of every STATUS_CHANGE broadcast for that uri, so tests
     * can compare the full status sequence.
     */
    private List<String> statuses(String uri) {
        List<String> result = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if ((CACHE + "STATUS_CHANGE").equals(intent.getAction())
                    && uri.equals(intent.getStringExtra(P + "extra.FILE"))) {
                result.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return result;
    }

    /**
     * Queues a download, waits until the entry reaches DOWNLOADED and returns the path the cache
     * gave it.
     */
    private String download(String uri) throws Exception {
        assertTrue(service.downloadItem(uri));
        host.await(() -> api.getItem(uri).status == CacheItem.CacheStatus.DOWNLOADED);
        return api.getItemPath(uri);
    }

    @Test
    public void downloadsIntoTheCacheDirectoryPlaysAndSaves() throws Exception {
        api.setCurrentCache("download.cache");
        String uri = base + "song.mp3";
        // The autoplay intent handed to queueDownload; the first broadcast checked below must be
        // this one.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0,
                new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.queueDownload(uri, false, true, autoplay));
        // Waiting for SAVED is taken to cover DOWNLOADED too, which the next line reads without
        // waiting.
        host.await(() -> host.last(CACHE + "SAVED") != null);

        String path = host.last(CACHE + "DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertEquals(new File(api.getCacheDirectory()), new File(path).getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(api.isCached(uri));
        assertEquals(path, api.getItemPath(uri));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // Loading the file anew shows the entry reached disk, not only memory.
        assertTrue(AudioCacheMap.load(host.app, "download.cache").isCached(uri));

        // a second request finds the file in the cache
        assertTrue(service.queueDownload(uri, false, false, null));
        host.await(() -> host.last(CACHE + "ALREADY_IN_CACHE") != null);
        assertEquals(path, host.last(CACHE + "ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertTrue("no download is left in the foreground", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusesHtmlAndHttpErrorsAndMissingExtras() throws Exception {
        String page = base + "page.html";
        assertTrue(service.downloadItem(page));
        host.await(() -> api.getItem(page).status == CacheItem.CacheStatus.ERROR);
        // The refused download leaves no file at the path the cache had assigned.
        assertFalse(new File(api.getItemPath(page)).exists());
        assertFalse(api.isCached(page));

        // FileDownloader on its own
        host.broadcasts.clear();
        File target = new File(host.app.getCacheDir(), "missing.mp3");
        // A 404 sent straight to FileDownloader comes back as its ERROR broadcast with the status
        // code in the message, and no target file is made.
        host.start(new Intent(host.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", base + "missing")
                .putExtra(P + "extra.TO_PATH", target.getPath()));
        Intent error = host.awaitBroadcast(P + "FileDownloader.broadcast.ERROR");
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(target.exists());
        host.broadcasts.clear();
        // Without TO_PATH, FileDownloader reports invalid parameters instead of downloading.
        host.start(new Intent(host.app, FileDownloader.class).putExtra(P + "extra.FROM_URI", base));
        error = host.awaitBroadcast(P + "FileDownloader.broadcast.ERROR");
        assertEquals(host.app.getString(R.string.error_invalid_parameters),
                error.getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        String uri = base + "slow.mp3";
        assertTrue(service.downloadItem(uri));
        // The first PROGRESS means the first 100 bytes have arrived while the server holds the
        // rest on the latch.
        host.await(() -> host.last(P + "FileDownloader.broadcast.PROGRESS") != null);
        String path = api.getItemPath(uri);
        assertTrue(new File(path).exists());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Also waits for the download notification, so the cancel comes while the download shows
        // as running.
        host.await(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null);
        service.cancelDownload(uri);
        String next = base + "next.mp3";
        // A download queued after the cancel must still run, showing that only the one download
        // ended.
        assertTrue(service.downloadItem(next));
        host.await(() -> api.getItem(uri).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse("a cancel ends one download, not the queue", shadowOf(host.get(FileDownloader.class)).isStoppedBySelf());
        // The partial file can go only once the blocked read returns, so the latch is released
        // before waiting for the file to disappear.
        release.countDown();
        host.await(() -> !new File(path).exists());
        assertFalse(api.isCached(uri));
        host.await(() -> api.getItem(next).status == CacheItem.CacheStatus.DOWNLOADED);
        assertEquals("the cancel request is no download of its own", CacheItem.CacheStatus.CANCELLED, api.getItem(uri).status);
    }

    @Test
    public void deletesACachedItemOrNamesThePath() throws Exception {
        String path = download(base + "a.mp3");
        assertTrue(service.deleteItem(base + "a.mp3"));
        assertEquals(path, host.awaitBroadcast(CACHE + "DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api.isCached(base + "a.mp3"));

        // a path that can't be deleted: a directory with a file in it
        String stuck = download(base + "b.mp3");
        // Swapping the file for a non-empty directory of the same name makes the delete fail, so
        // the service must broadcast an error naming that path.
        assertTrue(new File(stuck).delete() && new File(stuck, "x").mkdirs());
        assertTrue(service.deleteItem(base + "b.mp3"));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, stuck),
                host.awaitBroadcast(CACHE + "ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // A failed delete keeps the entry cached.
        assertTrue(api.isCached(base + "b.mp3"));
    }

    @Test
    public void savedCacheIsLoadedBackAndSwitchingSavesTheOldFile() throws Exception {
        // Set while no cache file is chosen yet; it is checked again after the switch below.
        api.setItemFlag("early", true);
        api.setCurrentCache("first.cache");
        // no first.cache yet: its load ends before the save below writes one
        host.awaitBroadcast(CACHE + "ERROR");
        assertTrue("set before any file was chosen", api.isCached("early"));
        api.setItemFlag("x", true);
        api.setItemSizeAndStatus("x", 12, CacheItem.CacheStatus.DOWNLOADED);
        // With ONLY_IF_CHANGED, the second start below must do nothing, because nothing changed
        // after the first save.
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true);
        host.start(save);
        assertEquals("first.cache", host.awaitBroadcast(CACHE + "SAVED").getStringExtra(P + "extra.FILENAME"));
        host.start(save);
        // No further started service means the repeated conditional save was skipped.
        assertNull("nothing changed since", shadowOf(host.app).getNextStartedService());
        // a change made while a save runs
        host.start(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        Thread.sleep(5);
        api.setItemStatus("x", CacheItem.CacheStatus.READY);
        host.broadcasts.clear();
        host.awaitBroadcast(CACHE + "SAVED");
        host.start(save);
        assertNotNull("the change is still to be saved", shadowOf(host.app).peekNextStartedService());
        host.broadcasts.clear();
        // Switching files saves first.cache under its own name and leaves x out of the new current
        // cache.
        api.setCurrentCache("second.cache");
        assertEquals("first.cache", host.awaitBroadcast(CACHE + "SAVED").getStringExtra(P + "extra.FILENAME"));
        assertFalse(api.containsItem("x"));

        // a new service instance, with nothing held in memory, loads the file
        host.stop();
        AudioCacheService.registerCacheMap("first.cache", null);
        host = new ServiceHost(CACHE + "LOADED");
        bind();
        host.start(new Intent(P + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "first.cache"));
        api.setCurrentCache("first.cache");
        host.awaitBroadcast(CACHE + "LOADED");
        assertTrue(api.isCached("x"));
        // The entry comes back with the size 12 that was saved.
        assertEquals(12, api.getItem("x").size);
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
        // A second cache file written directly with AudioCacheMap holds y; loading it must merge y
        // into main.cache, keep z, delete other.cache and drop its registration.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFlag("y", true);
        other.save(host.app, "other.cache");
        api.setCurrentCache("main.cache");
        api.setItemFlag("z", true);
        service.loadCacheItem("other.cache");
        host.await(() -> api.isCached("y") && !host.app.getFileStreamPath("other.cache").exists());
        assertTrue(api.isCached("z"));
        assertNull(AudioCacheService.getCacheMap("other.cache"));
        // The merged file's name is recorded under a notfound_ key in the service's shared
        // preferences.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other.cache", false));
    }

    @Test
    public void recordsADownloadForACacheFileSwitchedAway() throws Exception {
        api.setCurrentCache("before.cache");
        // late.mp3 succeeds and gone fails with 404; both are queued while before.cache is
        // current.
        String uri = base + "late.mp3";
        assertTrue(service.downloadItem(uri));
        assertTrue(service.downloadItem(base + "gone"));
        // The switch comes while the downloads run, so the finished one must be recorded in
        // before.cache on disk and not in after.cache.
        api.setCurrentCache("after.cache");
        host.awaitBroadcast(CACHE + "DOWNLOADED");
        host.await(() -> AudioCacheMap.load(host.app, "before.cache").isCached(uri));
        assertFalse(api.isCached(uri));
        host.awaitBroadcast(P + "FileDownloader.broadcast.ERROR");
        assertTrue("the failed download leaves the foreground too", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void offlineNothingIsDownloaded() {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, downloadItem must return false and start no service.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(service.downloadItem(base + "song.mp3"));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void pastItsCapacityTheEldestDownloadedFileIsDeleted() throws Exception {
        // first gets a size before the download, so it is older than a.mp3 but has no downloaded
        // file.
        api.setItemSize("first", 1);
        String path = download(base + "a.mp3");
        // Entries sized 2 up to the default capacity push the cache past its limit; the eldest
        // entry with a downloaded file, a.mp3, is deleted, while first, which only has a size,
        // stays.
        for (int i = 2; i <= AudioCacheService.getDefaultCacheSize(); i++) {
            api.setItemSize("key" + i, i);
        }
        assertEquals(path, host.awaitBroadcast(CACHE + "DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api.containsItem(base + "a.mp3"));
        assertTrue(api.containsItem("first"));
    }
}

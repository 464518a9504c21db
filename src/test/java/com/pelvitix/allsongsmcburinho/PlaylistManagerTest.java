/*
 * Tests the playlist manager services through their static methods and their intents, once for
 * each manager class paired with the resource-name prefix of the arrays it expands. Static methods
 * are reached by reflection through call, since the classes share no type, and action and
 * broadcast names come from each class's own getActionPrefix. Requests are started on a
 * ServiceHost that records the five broadcast kinds, and send returns the first broadcast after a
 * request. Tests check the broadcast action, its STATUS extra, what readStatus reports afterwards
 * and the static current playlist that AudioService must share.
 */
package com.pelvitix.allsongsmcburinho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this fixed prefix for every manager, unlike actions and broadcasts, whose
     * prefix varies per class.
     */
    private static final String EXTRA = "com.pelvitix.allsongsmcburinho.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // The first two rows share one array prefix, so two manager classes are checked against
        // the same resources.
        return Arrays.asList(new Object[][] {
                {Audioplayer_1583218079_92cb458fc8_PlaylistManager.class, "audioplayer_1583227073_80fc279ec8_"},
                {Audioplayer_1583227073_80fc279ec8_PlaylistManager.class, "audioplayer_1583227073_80fc279ec8_"},
                {Audioplayer_1583227431_f5f7c93764_PlaylistManager.class, "audioplayer_1583227431_f5f7c93764_"},
        });
    }

    private final Class<?> manager;
    private final String arrays;
    private String prefix;
    private ServiceHost host;

    public PlaylistManagerTest(Class<?> manager, String arrays) {
        this.manager = manager;
        this.arrays = arrays;
    }

    @Before
    public void setUp() throws Exception {
        // Read before any host exists, because newHost needs it to name the broadcasts it records.
        prefix = (String) call("getActionPrefix");
        newHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void newHost() {
        host = new ServiceHost(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    /**
     * Picks the first declared method with a matching name and argument count and invokes it with
     * no receiver, so only static methods work; overloads with the same count are not told apart,
     * and whichever reflection lists first is called.
     */
    private Object call(String name, Object... args) throws Exception {
        for (java.lang.reflect.Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Intent action(String name) {
        // The intent names the manager class as its component, which is how ServiceHost.start
        // finds the service to run it on.
        return new Intent(prefix + "action." + name, null, host.app, manager);
    }

    /** Starts the intent and returns the first broadcast that follows it. */
    private Intent send(Intent intent) throws Exception {
        // Counting before starting skips broadcasts from earlier requests; if the request sends
        // several, only the first is returned.
        int seen = host.broadcasts.size();
        host.start(intent);
        host.await(() -> host.broadcasts.size() > seen);
        return host.broadcasts.get(seen);
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private Intent expand() {
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("track_types"));
    }

    private int array(String name) {
        // Looks the array up by name at runtime, e.g. the prefix followed by titles; an unknown
        // name yields 0, which goes into the intent unchanged.
        return host.app.getResources().getIdentifier(arrays + name, "array", host.app.getPackageName());
    }

    private List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            titles.add(item.title);
        }
        return titles;
    }

    @Test
    public void expandsSavesAndLoadsBack() throws Exception {
        // No list.json exists yet, so the first load must report NOT_FOUND.
        Intent notLoaded = send((Intent) call("createLoadIntent", host.app, "list.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("NOT_FOUND", status(notLoaded));

        // Expanding adds tracks to the current playlist, so one is set first.
        call("setCurrentPlaylist", new Playlist("pl", "Player"));
        Intent expand = expand().putExtra(EXTRA + "FILENAME", "list.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", send(expand).getAction());
        // The save ends after the expansion broadcast, so this waits for its own broadcast before
        // the status is checked.
        host.awaitBroadcast(prefix + "broadcast.PLAYLIST_SAVED");
        assertEquals("SAVED", call("readStatus", (ContextWrapper) host.app).toString());
        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        assertEquals("the audio service has the added tracks", expanded, AudioService.playlist);
        List<String> expected = Arrays.asList(host.app.getResources().getStringArray(array("titles")));
        assertEquals(expected, titles(expanded));
        String file = host.app.getResources().getStringArray(array("files"))[1];
        AudioItem second = expanded.tracks.get(1);
        // For the manager whose array prefix contains 80fc the second file is stored as the url,
        // for the others as the path.
        assertEquals(file, arrays.contains("80fc") ? second.url : second.path);

        // a new manager instance reads the same tracks from the file
        host.stop();
        // The cast makes the varargs array hold one null; with the services destroyed and the
        // static playlist cleared, the load below can only get its tracks from the file.
        call("setCurrentPlaylist", (Playlist) null);
        newHost();
        Intent loaded = send((Intent) call("createLoadIntent", host.app, "list.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("pl", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = (Playlist) call("getCurrentPlaylist");
        assertEquals(expected, titles(playlist));
        assertEquals(second.url, playlist.tracks.get(1).url);
        assertEquals(second.path, playlist.tracks.get(1).path);
        // The loaded order is the identity order over the two tracks.
        assertEquals(Arrays.asList(0, 1), playlist.trackOrder);
        assertEquals(playlist, AudioService.playlist);
        // After a successful load the status reads FRESH, not SAVED.
        assertEquals("FRESH", call("readStatus", (ContextWrapper) host.app).toString());
    }

    @Test
    public void staleOrBrokenFilesAndSavingNothingAreRefused() throws Exception {
        // a header that is no time, then a time followed by no playlist
        for (String text : new String[] {"not a playlist", "1\nnot a playlist"}) {
            // MODE_PRIVATE replaces the file, so each pass reads only its own text.
            try (FileOutputStream out = host.app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
                out.write(text.getBytes());
            }
            Intent broken = send((Intent) call("createLoadIntent", host.app, "bad.json"));
            assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", broken.getAction());
            assertEquals("ERROR_LOADING", status(broken));
            assertEquals("ERROR_LOADING", call("readStatus", (ContextWrapper) host.app).toString());
        }

        call("setCurrentPlaylist", new Playlist("pl", "Player"));
        Intent save = action("SAVE").putExtra(EXTRA + "FILENAME", "old.json");
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", send(save).getAction());
        // Sleeping 20 ms makes the saved file older than the 10 ms age limit below, so the load
        // reports STALE.
        Thread.sleep(20);
        Intent stale = send(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", status(stale));

        call("setCurrentPlaylist", (Playlist) null);
        // The same SAVE intent with no current playlist yields ERROR_SAVING, and the manager must
        // not be left flagged as saving or expanding.
        Intent error = send(save);
        assertEquals(prefix + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_SAVING", status(error));
        assertFalse((Boolean) call("isSavingOrExpanding", (ContextWrapper) host.app));
    }

    @Test
    public void cancelEndsLoadingAndExpanding() throws Exception {
        call("setCurrentPlaylist", new Playlist("pl", "Player"));
        // One expansion succeeds first, so the cancel reaches a manager that has already done
        // work.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", send(expand()).getAction());
        // the manager cancels its expander and stays cancelled
        host.start(action("CANCEL"));
        // The cancel was started without waiting for a reply; every later load and expand on this
        // host must report a cancelled status.
        Intent load = send((Intent) call("createLoadIntent", host.app, "list.json"));
        assertEquals(prefix + "broadcast.ERROR", load.getAction());
        assertEquals("CANCELLED_LOADING", status(load));
        assertEquals("CANCELLED_EXPANDING", status(send(expand())));
        assertEquals("CANCELLED_EXPANDING", call("readStatus", (ContextWrapper) host.app).toString());
        assertFalse((Boolean) call("isLoadingOrExpanding", (ContextWrapper) host.app));
    }
}

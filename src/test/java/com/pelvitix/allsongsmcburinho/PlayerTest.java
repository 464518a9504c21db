/*
 * Drives each listed audio player activity through Robolectric, once per class in the parameter
 * table, with a ServiceHost that forwards started services and runs the main looper. Every test
 * first calls start, which builds the activity, waits until the track list shows two rows and
 * derives the first track's DataSource. That source is the key under which tests register fake
 * playback or metadata results on the Robolectric shadows before clicking or long-pressing a row.
 * Each check then polls the host until the playback, failure field, info dialog or toast appears,
 * and tearDown destroys the activity and stops the host.
 */
package com.pelvitix.allsongsmcburinho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The name pattern puts the player class in each test's display name, so a failure shows which
     * parameter row broke.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> players() {
        return Arrays.asList(new Object[][] {
                {Audioplayer_1583227073_80fc279ec8.class},
                {Audioplayer_1583227431_f5f7c93764.class},
        });
    }

    private final Class<? extends AudioPlayerActivity> player;
    /**
     * Made with no actions, so here it serves to forward started services and drive the looper;
     * tearDown stops it after every test.
     */
    private final ServiceHost host = new ServiceHost();
    private ActivityController<? extends AudioPlayerActivity> controller;
    private AudioPlayerActivity activity;
    private RecyclerView list;
    private AudioItem first;
    private DataSource source;

    public PlayerTest(Class<? extends AudioPlayerActivity> player) {
        this.player = player;
    }

    /** Starts the player as the launcher does and waits for its list. */
    private void start() throws Exception {
        // setup runs the activity through create, start and resume, so its layout and list exist
        // before the lookups below.
        controller = Robolectric.buildActivity(player).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.track_list);
        // The list fills later, so this polls until exactly two rows are laid out; the tests then
        // treat rows 0 and 1 as tracks 0 and 1.
        host.await(() -> list.getChildCount() == 2);
        first = activity.getCurrentPlaylist().tracks.get(0);
        // Built from the same source TrackLoader gives the player, so shadow results keyed by it
        // are the ones the player meets for the first track.
        source = DataSource.toDataSource(activity, TrackLoader.getSource(activity, first));
    }

    @After
    public void tearDown() {
        controller.destroy();
        host.stop();
    }

    private String sourceText() {
        // The info message and the failure field use the URL when the track has one, and the file
        // path otherwise.
        return (first.url != null) ? first.url : first.path;
    }

    private AlertDialog longPressForInfo() throws Exception {
        list.getChildAt(0).performLongClick();
        // Waits until an alert dialog both exists and is showing; a created but hidden dialog does
        // not end the wait.
        host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The first dialog ever shown must be the progress dialog, so the info alert comes after
        // it, and no dialog with id 3 may be registered on the activity.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertNull(shadowOf(activity).getDialogById(3));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(first.title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void listsTheExpandedPlaylistAndPlaysATappedTrack() throws Exception {
        start();
        // Builds the R.array field name from the lower-cased simple class name plus _titles; a
        // player class without that resource fails here with NoSuchFieldException.
        String[] titles = activity.getResources().getStringArray(R.array.class.getField(
                player.getSimpleName().toLowerCase() + "_titles").getInt(null));
        assertEquals(titles[0], ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(titles[1], ((TextView) list.getChildAt(1)).getText().toString());

        // Registers a 500 ms track with no preparation delay for the first source, so the shadow
        // player can prepare and start at once.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(500, 0));
        // Kept to require a new MediaPlayer: the wait ends only when the static player is a
        // different instance and reports playing.
        MediaPlayer before = AudioService.player;
        list.getChildAt(0).performClick();
        host.await(() -> AudioService.player != before && AudioService.player.isPlaying());
    }

    @Test
    public void aLoadFailureIsRecorded() throws Exception {
        start();
        // Loading the first source now throws, and the player must store the source text in its
        // failedFilename field, which is read reflectively.
        ShadowMediaPlayer.addException(source, new IOException("unreadable"));
        list.getChildAt(0).performClick();
        host.await(() -> sourceText().equals(player.getDeclaredField("failedFilename").get(activity)));
    }

    @Test
    public void showsTheTrackInfo() throws Exception {
        start();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        AlertDialog dialog = longPressForInfo();
        // Artist, album and year each end with a newline, then a blank line separates them from
        // the source text.
        assertEquals("Artist\nAlbum\n1999\n\n" + sourceText(), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void showsBlanksWhenTheSourceHasNoInfo() throws Exception {
        start();
        AlertDialog dialog = longPressForInfo();
        // With no registered metadata the three fields are empty, leaving four newlines before the
        // source text.
        assertEquals("\n\n\n\n" + sourceText(), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aFailedInfoRequestShowsTheToast() throws Exception {
        start();
        // The retriever throws for this source, so only the toast is expected, while the progress
        // dialog must still have been shown first.
        ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("unreadable"));
        list.getChildAt(0).performLongClick();
        String text = activity.getString(R.string.unable_to_get_track_info);
        host.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertNull(shadowOf(activity).getDialogById(3));
    }
}

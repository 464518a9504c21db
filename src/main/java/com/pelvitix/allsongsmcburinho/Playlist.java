/*
 * Holds a playlist as public fields, plus two helpers built around it. PlaylistLoader stores one
 * playlist as a text file whose first line is the write time in milliseconds and whose rest is a
 * JSON object, and reads it back through readHeader, then readPlaylist. PlaylistExpander builds a
 * new playlist from given fields plus parallel arrays of track data, appending each new track to
 * both tracks and trackOrder. Both keep their progress in the same volatile State, so another
 * thread can see it and cancel between steps.
 */
package com.pelvitix.allsongsmcburinho;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A player's playlist: its tracks, the order to play them in and what describes it.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String category;
    public String author;
    public String language;
    public String artwork;
    /**
     * Entries of trackOrder are indexes into tracks; the expander appends each new track's index,
     * so order and list stay in step.
     */
    public List<AudioItem> tracks = new ArrayList<>();
    public List<Integer> trackOrder = new ArrayList<>();
    public Map<String, String> metadata = new HashMap<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Writes a playlist with the time of writing to a file in app storage, and reads it back in two
     * steps: the header (that time), then the playlist. A cancel, set from another thread through
     * state, is checked between the steps; a file that does not parse ends in ERROR, and a playlist
     * part that does not parse also throws an IOException.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, DONE, CANCELLED, ERROR }

        /**
         * Volatile because a cancel is written from another thread; PENDING until a read or write
         * begins, and CANCELLED makes begin refuse.
         */
        public volatile State state = State.PENDING;
        /**
         * Milliseconds as written by write, set by readHeader from the file's first line.
         */
        public long timestamp;
        private Playlist playlist;
        /**
         * The file's text after the header line, kept by readHeader for readPlaylist to parse.
         */
        private String body;

        public PlaylistLoader() {
        }

        /**
         * The playlist that write stores; the no-argument form is for reading.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void readHeader(Context context, String filename) throws IOException {
            // A cancelled loader reads nothing and leaves timestamp and body unset.
            if (!begin()) {
                return;
            }
            StringBuilder text = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line = in.readLine();
                // String.valueOf turns a missing first line into "null", so an empty file fails
                // the parse and ends in ERROR; a first line "12345" gives timestamp 12345.
                timestamp = Long.parseLong(String.valueOf(line));
                // readLine drops line breaks, so each line gets a newline back before parsing.
                while ((line = in.readLine()) != null) {
                    text.append(line).append('\n');
                }
                // State stays RUNNING here; only readPlaylist's finish moves it on to DONE.
                body = text.toString();
            } catch (NumberFormatException e) {
                // ERROR is set, not thrown: the caller learns of it through hasError, and
                // readPlaylist then returns null.
                state = State.ERROR;
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            // Must follow readHeader, which fills body; after a cancel or a bad header it returns
            // null instead of throwing.
            if (isCancelled() || hasError()) {
                return null;
            }
            try {
                JSONObject json = new JSONObject(body);
                Playlist result = new Playlist(json.optString("id", null), json.optString("title", null));
                result.description = json.optString("description", null);
                result.category = json.optString("category", null);
                result.author = json.optString("author", null);
                result.language = json.optString("language", null);
                result.artwork = json.optString("artwork", null);
                // tracks, trackOrder and metadata are required: a missing one throws
                // JSONException, which becomes ERROR and an IOException, while the descriptive
                // fields are optional.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    result.tracks.add(new AudioItem(track.optString("title", null),
                            track.optString("description", null), track.optString("url", null),
                            track.optString("path", null)));
                }
                JSONArray order = json.getJSONArray("trackOrder");
                for (int i = 0; i < order.length(); i++) {
                    result.trackOrder.add(order.getInt(i));
                }
                JSONObject metadata = json.getJSONObject("metadata");
                for (Iterator<String> keys = metadata.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    result.metadata.put(key, metadata.getString(key));
                }
                // Reached only once every part parsed, so DONE means a complete playlist was
                // returned; finish leaves any other state, such as a cancel set meanwhile, as it
                // is.
                finish();
                return result;
            } catch (JSONException e) {
                state = State.ERROR;
                throw new IOException(e);
            }
        }

        /**
         * A cancelled loader writes nothing; otherwise the file is replaced, since MODE_PRIVATE
         * without append overwrites it.
         */
        public void write(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            try (Writer out = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                JSONObject json = new JSONObject();
                // JSONObject.put with a null value removes the key, so a null field is left out
                // and reads back as null through optString's fallback.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                json.put("author", playlist.author);
                json.put("language", playlist.language);
                json.put("artwork", playlist.artwork);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("url", item.url).put("path", item.path));
                }
                json.put("tracks", tracks);
                // trackOrder goes out as an array of ints and metadata as an object, the shapes
                // readPlaylist requires.
                json.put("trackOrder", new JSONArray(playlist.trackOrder));
                json.put("metadata", new JSONObject(playlist.metadata));
                // The time goes first on its own line, as readHeader expects, and is the time of
                // this write.
                out.write(System.currentTimeMillis() + "\n" + json + "\n");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // Only a write that ended without an exception reaches DONE.
            finish();
        }

        /**
         * Shared start of readHeader and write: refuses once cancelled, otherwise marks RUNNING,
         * overwriting an ERROR or DONE from an earlier call.
         */
        private boolean begin() {
            if (isCancelled()) {
                return false;
            }
            state = State.RUNNING;
            return true;
        }

        /**
         * Moves only RUNNING to DONE, so a CANCELLED or ERROR set during the work is kept.
         */
        private void finish() {
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasError() {
            return state == State.ERROR;
        }
    }

    /**
     * Builds the expanded playlist: the tracks copied in, then one AudioItem for each entry of the
     * arrays handed to addTracks, its track type telling whether the file is a url or a path.
     * Checks for a cancel between tracks.
     */
    public static class PlaylistExpander {
        /**
         * Copied as they are into the built playlist; the lists and map may stay null, which build
         * treats as empty.
         */
        public String description;
        public String category;
        public String author;
        public String language;
        public String artwork;
        public List<AudioItem> tracks;
        public List<Integer> trackOrder;
        public Map<String, String> metadata;
        private final String id;
        private final String title;
        /**
         * Reuses the loader's State; only build and cancel change it, and a cancel makes build
         * return null.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
        /**
         * Parallel arrays set by addTracks: index i of each describes one new track, so every
         * array must be at least as long as files.
         */
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Keeps the arrays themselves and returns this, so it can be chained before build.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            // A cancel before build starts returns null at once, leaving state CANCELLED.
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.State.RUNNING;
            Playlist result = new Playlist(id, title);
            result.description = description;
            result.category = category;
            result.author = author;
            result.language = language;
            result.artwork = artwork;
            // Given tracks come first, so new tracks take indexes from their count onward.
            if (tracks != null) {
                result.tracks.addAll(tracks);
            }
            if (trackOrder != null) {
                result.trackOrder.addAll(trackOrder);
            }
            if (metadata != null) {
                result.metadata.putAll(metadata);
            }
            // files must have been set by addTracks, since its length drives the loop.
            for (int i = 0; i < files.length; i++) {
                // Checked before each added track, so a cancel from another thread returns null
                // partway and the half-built playlist is dropped.
                if (isCancelled()) {
                    return null;
                }
                // Any type other than "url", null included, is taken as a path: type "file" with
                // file "x.mp3" sets path "x.mp3" and leaves url null.
                boolean isUrl = "url".equals(trackTypes[i]);
                // The index recorded is the size before the add, the new track's position: with 3
                // tracks given, the first added track appends index 3.
                result.trackOrder.add(result.tracks.size());
                result.tracks.add(new AudioItem(titles[i], descriptions[i],
                        isUrl ? files[i] : null, isUrl ? null : files[i]));
            }
            state = PlaylistLoader.State.DONE;
            return result;
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }
    }
}

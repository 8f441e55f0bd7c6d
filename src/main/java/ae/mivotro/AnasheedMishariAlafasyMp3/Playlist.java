/*
 * Holds a podcast list's header fields, its ordered AudioItems and a cursor into them, and moves
 * the cursor by the repeat and shuffle rules. PlaylistBuilder gathers header fields and parallel
 * track arrays, then build() copies the public fields reflectively into a fresh Playlist with one
 * item per file. PlaylistStore writes the public fields as a JSON header line and the items as a
 * JSON tracks line to an app-private file, and reads them back in two calls, open() then
 * readPlaylist(). Both helpers keep a state that stays CANCELLED once set, so another thread can
 * stop their work between items.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * One track list of a podcast screen: its id (e.g. "Podcast32762/podcast_playlist_2"), header
 * fields, play modes, items and current item. Built by a list screen or a playlist manager with
 * PlaylistBuilder, saved and loaded by PlaylistStore.
 */
public class Playlist {
    /**
     * Read by advance() and previous(): only ALL_TRACKS wraps around the ends; ONE_TRACK and OFF
     * both stop at the last or first item there.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * SHUFFLE takes effect only in advance(); previous() always steps back in list order.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** How playback goes on when a track ends. */
    public enum ContinueMode {
        MANUAL
    }

    /** Why the current item moves on. */
    public enum AdvanceReason {
        MANUAL
    }

    /**
     * The list's identity: isSamePlaylist() compares only this, so two lists with equal ids count
     * as the same whatever their items, and two null ids also match.
     */
    public String id;
    public String title;
    /** Full class name of the screen that shows one item of this playlist. */
    public String activityClassName;
    /** Part of the class names of this playlist's screens: the part of the id before its "/". */
    public String classNameFragment;
    /** Asset folder of the playlist's bundled tracks; the same as classNameFragment unless set. */
    public String folder;
    /**
     * These defaults survive loading when a saved header lacks the key, because readFields() skips
     * missing or null entries.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ContinueMode continueMode = ContinueMode.MANUAL;
    /** The player state of the service while it plays this playlist. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public String description;
    public String author;
    public String link;
    public String imageUrl;
    /** Milliseconds since the epoch. */
    public long startTime;
    public String rootUrl;
    public String rootPath;
    public String keywords;
    public String category;
    public String language;
    public String type;
    public String copyright;
    public String baseDirectory;
    public String sortOrder;
    public String fileExtension;
    /** The source arrays of the items: files, titles, descriptions and track types. */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    /**
     * Private, so copyFields() and writeFields() never see it; build() and readPlaylist() fill it
     * directly, and save() writes it as its own second line.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current item. setCurrentIndex() stores any value unchecked, and getItem() treats
     * an out-of-range value as none, so getCurrentItem() then returns null.
     */
    private int currentIndex = -1;
    /**
     * Used only by advance() to pick shuffled items.
     */
    private final Random random = new Random();

    public int size() {
        return items.size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of the current item; -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * With -1 as the current index, no valid row counts as current.
     */
    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    /** The uri of the item at index, or null when there is none. */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The index of the same item (same uri), or -1. */
    public int indexOf(AudioItem item) {
        // Linear scan; when the list holds the same item twice, the first index wins.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the item with this uri, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list: a playlist with the same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * Moves to the next item, a random other one when shuffling; past the last item only when
     * repeating all tracks. Returns whether the current item moved.
     */
    public boolean advance(AdvanceReason reason) {
        int size = items.size();
        int next;
        // Shuffle needs at least two items: with one item at index 0, every draw would equal the
        // current index and the loop would never end, so a single item falls to the sequential
        // rules below. With no current item (-1), the first draw always passes. Shuffling ignores
        // repeatMode and never returns false once two items exist.
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            do {
                next = random.nextInt(size);
            } while (next == currentIndex);
        } else if (currentIndex + 1 < size) {
            next = currentIndex + 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && size > 0) {
            next = 0;
        } else {
            // OFF and ONE_TRACK stop at the end and leave the index unchanged, so the caller sees
            // false.
            return false;
        }
        currentIndex = next;
        return true;
    }

    /** Moves to the item before; from the first to the last only when repeating all tracks. */
    public boolean previous() {
        // From index 0, or from -1 with no current item, the cursor moves only under ALL_TRACKS,
        // to the last item: size 4 gives 3.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && items.size() > 0) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Whether the tracks named in these arrays go through the playlist manager (expanded into its
     * file, loaded and saved): true when the arrays name tracks, one type for each file. Otherwise
     * the list is built at once with PlaylistBuilder.fromResources.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
        // Example: 5 files and 5 types give true; 5 files and 0 types, or no files at all, give
        // false, and the screen builds the list directly.
        Resources resources = context.getResources();
        int count = resources.getStringArray(filesRes).length;
        return count > 0 && resources.getStringArray(trackTypesRes).length == count;
    }

    /** Copies the public fields that cls declares or inherits from one object to the other. */
    static void copyFields(Object from, Object to, Class<?> cls) {
        try {
            // getFields() returns public fields only, including inherited ones, so private state
            // such as items and currentIndex is never copied. Each value is assigned as is, so
            // both objects then share the same String[] arrays.
            for (Field field : cls.getFields()) {
                // Static fields are skipped, because setting one would change the class-wide value
                // rather than the target's.
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.set(to, field.get(from));
                }
            }
        } catch (IllegalAccessException e) {
            // Rethrown unchecked, so callers need not declare reflection errors.
            throw new IllegalStateException(e);
        }
    }

    /** The public fields of cls as JSON: strings, numbers, enum names and string arrays. */
    static JSONObject writeFields(Object source, Class<?> cls) throws JSONException {
        JSONObject json = new JSONObject();
        try {
            for (Field field : cls.getFields()) {
                Object value = field.get(source);
                // Null values are left out of the JSON, so readFields() keeps the target's default
                // for them: a null title stays null, and a missing repeatMode stays OFF.
                if (Modifier.isStatic(field.getModifiers()) || value == null) {
                    continue;
                }
                // Enums are stored by name, e.g. state Stopped becomes the string Stopped, which
                // Enum.valueOf() reads back.
                if (value instanceof Enum) {
                    value = ((Enum<?>) value).name();
                } else if (value instanceof String[]) {
                    // Array elements keep their order; readFields() maps JSON null elements back
                    // to null.
                    value = new JSONArray(Arrays.asList((String[]) value));
                }
                // Strings, ints and longs go in unchanged under the field's name, so renaming a
                // public field changes the file format and the old key is then ignored on load.
                json.put(field.getName(), value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** Sets the public fields of cls found in json (see writeFields); throws on a wrong value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void readFields(JSONObject json, Object target, Class<?> cls) throws JSONException {
        try {
            for (Field field : cls.getFields()) {
                String name = field.getName();
                Class<?> type = field.getType();
                // isNull() is true both for an absent key and for a JSON null, so either leaves
                // the field at its current value.
                if (Modifier.isStatic(field.getModifiers()) || json.isNull(name)) {
                    continue;
                }
                // Each branch reads the JSON type its field needs; a mismatch such as text in a
                // long field makes getLong() throw JSONException.
                if (type == int.class) {
                    field.setInt(target, json.getInt(name));
                } else if (type == long.class) {
                    field.setLong(target, json.getLong(name));
                } else if (type.isEnum()) {
                    // An unknown constant name makes valueOf() throw IllegalArgumentException,
                    // which the catch below turns into JSONException.
                    field.set(target, Enum.valueOf((Class) type, json.getString(name)));
                } else if (type == String[].class) {
                    JSONArray array = json.getJSONArray(name);
                    String[] values = new String[array.length()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = array.isNull(i) ? null : array.getString(i);
                    }
                    field.set(target, values);
                } else {
                    // Every remaining field type is read as text, so a field of any other type
                    // fails in field.set() and also surfaces as JSONException.
                    field.set(target, json.getString(name));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            // The message carries the whole JSON text rather than the name of the failing field.
            throw new JSONException("bad value in " + json);
        }
    }

    /**
     * Saves a playlist to, and loads one from, an app-private file in two steps: open reads the
     * header line (the playlist's fields and the save timestamp), readPlaylist the tracks line.
     * The state can be set to CANCELLED from another thread; work checks it between steps.
     */
    public static class PlaylistStore {
        /**
         * CANCELLED is final: setState() never replaces it, and only a direct assignment to state
         * sets it.
         */
        public enum LoaderState {
            IDLE,
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * volatile, so a CANCELLED written on another thread is seen by the working thread's next
         * isCancelled() check.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the opened file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        private String fileName;
        /**
         * Set by open() and read by readPlaylist(), so open() must succeed before readPlaylist()
         * is called.
         */
        private JSONObject header;

        /** A store that loads. */
        public PlaylistStore() {
            this(null);
        }

        /** A store that saves this playlist. */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Ignores every change once CANCELLED, so a cancelled load or save never afterwards
         * reports DONE or FAILED.
         */
        private synchronized void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /** Reads the header of the file and its timestamp; FileNotFoundException when missing. */
        public void open(Context context, String fileName) throws IOException {
            // LOADING is set before the cancel check, and fileName is kept for readPlaylist() and
            // the error messages.
            setState(LoaderState.LOADING);
            this.fileName = fileName;
            if (!isCancelled()) {
                BufferedReader reader = openReader(context);
                try {
                    // An empty file makes readLine() return null, which String.valueOf() turns
                    // into the text null; that is not a JSON object, so parsing fails, the store
                    // turns FAILED, and the caller gets an IOException.
                    header = new JSONObject(String.valueOf(reader.readLine()));
                    // A header without timestamp also fails here, because getLong() throws for a
                    // missing key.
                    timestamp = header.getLong("timestamp");
                } catch (JSONException e) {
                    setState(LoaderState.FAILED);
                    throw new IOException(fileName + ": " + e.getMessage());
                } finally {
                    reader.close();
                }
            }
        }

        /** Reads the tracks of the opened file; null when cancelled. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (isCancelled()) {
                return null;
            }
            // The file is opened a second time and the header line skipped, so the tracks are
            // always read from the second line.
            BufferedReader reader = openReader(context);
            try {
                reader.readLine();
                JSONArray tracks = new JSONArray(String.valueOf(reader.readLine()));
                Playlist result = new Playlist();
                // Header keys that are not public fields, such as timestamp and currentIndex, are
                // ignored by readFields(); currentIndex is private and is read separately below.
                readFields(header, result, Playlist.class);
                // A header without currentIndex gives -1, no current item.
                result.currentIndex = header.optInt("currentIndex", -1);
                // Items are added one at a time so a cancel stops the loop early.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    result.items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
                }
                setState(LoaderState.DONE);
                // A cancel that lands during the loop makes the result null, even though
                // setState() could not mark it DONE.
                return isCancelled() ? null : result;
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                // The JSON error is rethrown as an IOException naming the file, so callers handle
                // a single exception type.
                throw new IOException(fileName + ": " + e.getMessage());
            } finally {
                reader.close();
            }
        }

        /** Writes the playlist to the file, replacing it, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            setState(LoaderState.SAVING);
            try {
                // playlist is the one given to the constructor; the loading constructor leaves it
                // null.
                JSONObject json = writeFields(playlist, Playlist.class);
                // timestamp and currentIndex are added after the public fields; neither is a
                // public field, so they cannot collide with one.
                json.put("timestamp", System.currentTimeMillis());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // Each item is written with the same reflective rules as the header, using
                    // AudioItem's public fields.
                    tracks.put(writeFields(item, AudioItem.class));
                }
                // MODE_PRIVATE opens the app-private file from the start, so the old content is
                // replaced instead of appended to.
                Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
                try {
                    // Two lines, header then tracks, matching what open() and readPlaylist() read
                    // back.
                    writer.write(json + "\n" + tracks + "\n");
                } finally {
                    writer.close();
                }
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(fileName + ": " + e.getMessage());
            } catch (IOException e) {
                // I/O errors also mark FAILED before they are passed on unchanged.
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * Both readers open the file through here, so a missing or unreadable file, including
         * FileNotFoundException from openFileInput(), marks FAILED before the exception leaves.
         */
        private BufferedReader openReader(Context context) throws IOException {
            try {
                return new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }
    }

    /**
     * Builds a playlist from its header fields (the fields of Playlist) and the tracks named in
     * parallel arrays of files, titles, descriptions and track types. A manager's expansion can be
     * cancelled from another thread; the tracks added so far are kept.
     */
    public static class PlaylistBuilder extends Playlist {
        /**
         * PENDING until addTracks() or build() first runs; CANCELLED sticks, because setPhase()
         * never replaces it.
         */
        private enum Phase {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * volatile, so a cancel() from another thread is seen by the next check in build()'s loop.
         */
        private volatile Phase phase = Phase.PENDING;

        /** A list screen's builder; the context is not kept. */
        public PlaylistBuilder(Context context) {
        }

        /** A manager's builder, expanding the playlist with this id and title. */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return phase == Phase.PENDING;
        }

        public boolean isRunning() {
            return phase == Phase.RUNNING;
        }

        public boolean isCancelled() {
            return phase == Phase.CANCELLED;
        }

        /**
         * Writes the field directly rather than through setPhase(), so it works from any phase.
         */
        public void cancel() {
            phase = Phase.CANCELLED;
        }

        private synchronized void setPhase(Phase newPhase) {
            if (phase != Phase.CANCELLED) {
                phase = newPhase;
            }
        }

        /** Adds the tracks named in these arrays after those already added. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            setPhase(Phase.RUNNING);
            // The base length is taken from files alone, and the other arrays are cut or padded
            // with nulls to it. Example: files holds 2 entries and titles 3; adding one track
            // gives titles of length 3, the first two old titles then the new one.
            int count = this.files != null ? this.files.length : 0;
            this.files = append(this.files, count, files);
            this.titles = append(this.titles, count, titles);
            this.descriptions = append(this.descriptions, count, descriptions);
            this.trackTypes = append(this.trackTypes, count, trackTypes);
            return this;
        }

        private String[] append(String[] start, int count, String[] more) {
            // A null array adds nothing, but the entries already there still keep their base
            // length.
            int moreCount = more != null ? more.length : 0;
            String[] all = new String[count + moreCount];
            if (start != null) {
                // Math.min() covers an old array shorter than files; the slots it lacks stay null.
                System.arraycopy(start, 0, all, 0, Math.min(count, start.length));
            }
            if (more != null) {
                System.arraycopy(more, 0, all, count, moreCount);
            }
            return all;
        }

        /** Adds the tracks named in these string-array resources. */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            // Resources.getStringArray() throws Resources.NotFoundException for an unknown id
            // instead of returning null.
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** The playlist: one item per file, fewer when cancelled. */
        public Playlist build() {
            // build() also marks RUNNING, so a builder built without addTracks() is no longer
            // PENDING afterwards.
            setPhase(Phase.RUNNING);
            Playlist playlist = new Playlist();
            // Copies the header fields, including the four track arrays by reference, into a plain
            // Playlist; its items start empty and its current index at -1.
            copyFields(this, playlist, Playlist.class);
            if (playlist.classNameFragment == null && id != null) {
                // Example: id Podcast32763/podcast_playlist_3 gives Podcast32763; an id with no
                // slash is used whole.
                playlist.classNameFragment = id.split("/")[0];
            }
            if (playlist.folder == null) {
                // folder falls back to the fragment, so both stay null only when id is null and
                // neither was set.
                playlist.folder = playlist.classNameFragment;
            }
            // One item per file; the other arrays are read through at(), so shorter ones give null
            // titles, descriptions or types for the tail.
            for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
                playlist.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            // After a cancel, the playlist is still returned, holding the items added so far.
            setPhase(Phase.DONE);
            return playlist;
        }

        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : null;
        }
    }
}

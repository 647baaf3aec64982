/*
 * Holds the tracks and the current position that playback moves through with next and previous,
 * whose wrapping depends on the repeat mode. PlaylistBuilder collects items from string arrays,
 * fetching and parsing RSS for podcast rows, then copies them into a new list whose id comes from
 * the name. PlaylistLoader turns a list into JSON and back, writing through a temporary file. A
 * static counter under the LOADS lock tracks loads in progress, so ensureLoaded lets a thread wait
 * up to a second before comparing lists with matches. Builder and loader keep volatile flags so
 * another thread can cancel them and poll their state.
 */
package com.beltevan.apps;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * An ordered list of {@link AudioItem}s with a current index. Lists are made by
 * {@link PlaylistBuilder} from the track arrays, and read from and written to the app's files
 * folder as JSON by {@link PlaylistLoader}.
 */
public class Playlist {

    public enum UpdateMode { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * OFF stops at either end. ONE_TRACK repeats the track only on an AUTOMATIC advance and
     * otherwise wraps like ALL_TRACKS. ALL_TRACKS wraps both ways.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a move asked for from the buttons, AUTOMATIC the move at a track's end. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * A fixed charset for name-based ids and the JSON files, so neither depends on the platform
     * default.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Reads of a playlist file in progress, counted so ensureLoaded can wait for them. */
    private static final Object LOADS = new Object();
    private static int loadsRunning;

    /**
     * Taken from the builder or made by idForName; isSamePlaylist compares it, and fromJson
     * refuses a file without it.
     */
    public String id;
    public String name;
    public String title;
    public String source;
    public String path;
    public String url;
    /** The folder in assets/ that holds the bundled tracks. */
    public String folder;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public String activityClassName;
    /**
     * Not written by toJson, so a loaded list always starts Stopped.
     */
    public AudioService.State state = AudioService.State.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    /**
     * Filled by build or fromJson; after that only shuffle reorders it.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track. setCurrentIndex keeps it -1 or in range, and next and previous
     * move it from -1 to a real track.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Waits (a second at most) until no playlist file is being read, so two lists are compared
     * only once both are wholly loaded.
     */
    public static void ensureLoaded() {
        // A fixed deadline, so each wake-up waits only for the time left rather than a fresh
        // second.
        final long end = System.currentTimeMillis() + 1000;
        synchronized (LOADS) {
            // Re-checks the count after every wake-up, since notifyAll is also sent when a load
            // starts.
            for (long left = 1000; loadsRunning > 0 && left > 0; left = end - System.currentTimeMillis()) {
                try {
                    LOADS.wait(left);
                } catch (InterruptedException e) {
                    // Keeps the interrupt for the caller and stops waiting at once.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private static void countLoad(int delta) {
        synchronized (LOADS) {
            loadsRunning += delta;
            // Wakes waiting threads on every change so they can see the count reach zero.
            LOADS.notifyAll();
        }
    }

    /**
     * True when the track types name a podcast feed, which must be fetched to build the list.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesResId);
        final String[] files = res.getStringArray(filesResId);
        // Only rows present in both arrays are checked; files is used just for that bound.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromString(types[i]) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        final AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index out of range clears the current track: setCurrentIndex(5) on three items gives
        // -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, so isCurrentIndex(-1) is false even when there is no current
        // track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item
            // without one.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the previous track. Before the first it wraps to the last unless repeat is OFF,
     * where the first stays current. Returns the new current item, null for an empty list.
     */
    public AudioItem previous() {
        if (items.isEmpty()) {
            return null;
        }
        int index = currentIndex - 1;
        if (index < 0) {
            // Example with three items, current 0: OFF gives 0 again, while ONE_TRACK or
            // ALL_TRACKS gives 2. A start from -1 follows the same rule.
            index = (repeatMode == RepeatMode.OFF) ? 0 : items.size() - 1;
        }
        currentIndex = index;
        return getCurrentItem();
    }

    /**
     * Moves to the next track. At a track's end (AUTOMATIC) ONE_TRACK keeps the current one.
     * After the last it wraps to the first unless repeat is OFF: then the list has ended, the
     * index stays and null is returned.
     */
    public AudioItem next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return null;
        }
        // ONE_TRACK holds only with a valid current track; a MANUAL move, or a start from -1, goes
        // on to the next.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return getCurrentItem();
        }
        int index = currentIndex + 1;
        if (index >= items.size()) {
            // Example with three items, current 2: OFF returns null and keeps 2, while ALL_TRACKS,
            // or ONE_TRACK on a MANUAL move, gives 0.
            if (repeatMode == RepeatMode.OFF) {
                return null;
            }
            index = 0;
        }
        currentIndex = index;
        return getCurrentItem();
    }

    /** Puts the items in a random order; the current item stays current. */
    public void shuffle() {
        final AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // The index follows the current item through items.indexOf, which compares with
            // AudioItem's equals. With no current item, the index stays as it was.
            currentIndex = items.indexOf(current);
        }
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares size first, then each position with isSameAs; id and current index are not
        // compared.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same list (same id) with the same items in the same order. */
    public boolean matches(Object other) {
        return (other instanceof Playlist) && isSamePlaylist((Playlist) other)
                && hasSameOrder((Playlist) other);
    }

    /** The id a list of that name always gets. */
    static String idForName(String name) {
        // A name-based (MD5, version 3) UUID of the UTF-8 name, so the same name always gives the
        // same id. A null name gets a fresh random id on each call.
        return (name == null) ? UUID.randomUUID().toString()
                : UUID.nameUUIDFromBytes(name.getBytes(UTF8)).toString();
    }

    /**
     * Builds a playlist from the four track arrays. A podcast entry is fetched over HTTP and
     * replaced by its feed's items; a feed that can't be had is left out.
     */
    public static class PlaylistBuilder {
        public String name;
        public String title;
        public String source;
        public String path;
        public String url;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        /**
         * Null means build derives the id from the name.
         */
        private final String id;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel and the state queries may run on another thread than addTracks.
         */
        private volatile boolean running;
        private volatile boolean built;
        private volatile boolean cancelled;
        /**
         * The feed connection in use, held only while fetchFeed runs so cancel can disconnect it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
            // No id and no name, so build gives the list a random id.
            this(null, null);
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            final Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // isRunning is true only for the length of this call, also when the call throws.
            running = true;
            try {
                // files sets the row count, so titles, descriptions and types must have at least
                // as many entries. A cancel stops before the next row but keeps the items already
                // added.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final AudioItem.Type type = AudioItem.Type.fromString(types[i]);
                    if (type == AudioItem.Type.PODCAST) {
                        // A podcast row's title and description are not used: the feed's items
                        // stand in for the row, and a feed that yields null adds nothing.
                        final List<AudioItem> feed = fetchFeed(files[i]);
                        if (feed != null) {
                            items.addAll(feed);
                        }
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        public Playlist build() {
            final Playlist playlist = new Playlist();
            // An explicit id wins over the name-based one.
            playlist.id = (id != null) ? id : idForName(name);
            playlist.name = name;
            playlist.title = title;
            playlist.source = source;
            playlist.path = path;
            playlist.url = url;
            // A name like "Screen/playlist" keeps its bundled tracks in assets/Screen.
            playlist.folder = (name != null && name.lastIndexOf('/') > 0)
                    ? name.substring(0, name.lastIndexOf('/')) : "";
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            // build may be called again; each call gives a new list holding the same item objects.
            playlist.items.addAll(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Shuffled before any index is set, so the current index stays -1.
                playlist.shuffle();
            }
            built = true;
            return playlist;
        }

        /** Stops the build: no further entry is added, and a feed being read is cut off. */
        public void cancel() {
            // Set first, so fetchFeed and addTracks see it at their next check.
            cancelled = true;
            // Read once into a local, since fetchFeed clears the field when it ends.
            final HttpURLConnection c = connection;
            if (c != null) {
                // Closing a socket may touch the network, so it is kept off the caller's thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        c.disconnect();
                    }
                }).start();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True before addTracks, and again after it returns, until build or cancel.
            return !running && !built && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** The feed's items (RSS item: title, description, enclosure url), or null. */
        private List<AudioItem> fetchFeed(String feedUrl) {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(feedUrl).openConnection();
                // Published before connecting, so a cancel can reach a connection still waiting
                // for its response.
                connection = c;
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                // A cancel before this point skips the request; any status other than 200 gives
                // null.
                if (cancelled || c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                final List<AudioItem> feed = new ArrayList<AudioItem>();
                final XmlPullParser parser = Xml.newPullParser();
                parser.setInput(c.getInputStream(), null);
                AudioItem item = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                        event = parser.next()) {
                    final String tag = parser.getName();
                    if (cancelled) {
                        return null;
                    } else if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        item = new AudioItem("", "", null, AudioItem.Type.URL);
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        // An item without an enclosure url is dropped.
                        if (item != null && !TextUtils.isEmpty(item.uri)) {
                            feed.add(item);
                        }
                        item = null;
                    } else if (event == XmlPullParser.START_TAG && item != null
                            && TextUtils.isEmpty(parser.getNamespace())) {
                        if ("title".equals(tag)) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, so the loop goes on from there.
                            item.title = parser.nextText().trim();
                        } else if ("description".equals(tag)) {
                            item.description = parser.nextText().trim();
                        } else if ("enclosure".equals(tag)) {
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    }
                }
                return feed;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // Network or XML errors give null, so the row adds nothing to the list.
                return null;
            } finally {
                // Cleared before disconnecting, so cancel no longer reaches this connection.
                connection = null;
                if (c != null) {
                    c.disconnect();
                }
            }
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files folder.
     */
    public static class PlaylistLoader {
        public enum CancelMode { NONE, CANCELLED }

        /**
         * Set from another thread to ask load or save to stop; stopped() picks it up between
         * chunks.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** The file's modification time (ms), set by load and save. */
        public long lastModified;

        /**
         * The list to save, or the list read by the last completed load.
         */
        private Playlist playlist;
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. FileNotFoundException when there is none, another IOException when it
         * can't be read or parsed. A cancelled read returns with isCancelled() true.
         */
        public void load(Context context, String filename) throws IOException {
            running = true;
            // Counted from the start, so ensureLoaded waits for this read; the finally below
            // undoes it on every outcome.
            countLoad(1);
            try {
                // Used only for the modification time; openFileInput below throws
                // FileNotFoundException when the file is missing.
                final File file = context.getFileStreamPath(filename);
                final StringBuilder json = new StringBuilder();
                final InputStream in = context.openFileInput(filename);
                try {
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF8));
                    final char[] buffer = new char[4096];
                    // After each read of up to 4096 chars, the loop checks for a cancel.
                    for (int n; (n = reader.read(buffer)) != -1 && !stopped(); ) {
                        json.append(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // After a cancel nothing is parsed: playlist and lastModified keep their earlier
                // values and no exception is thrown.
                if (!stopped()) {
                    playlist = fromJson(new JSONObject(json.toString()));
                    lastModified = file.lastModified();
                }
            } catch (IOException e) {
                failed = true;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException("Unreadable playlist file " + filename, e);
            } finally {
                running = false;
                // done is set whatever the outcome, so isPending turns false even after a failure.
                done = true;
                countLoad(-1);
            }
        }

        /**
         * Writes the playlist, through a temporary file so a cancelled or failed write leaves the
         * old file whole. A cancelled write throws InterruptedIOException.
         */
        public void save(Context context, String filename) throws IOException {
            running = true;
            final String temp = filename + ".tmp";
            try {
                // The JSON is built before the temporary file is opened, so a JSONException leaves
                // no file behind.
                final String json = toJson(playlist).toString();
                final Writer writer = new OutputStreamWriter(
                        context.openFileOutput(temp, Context.MODE_PRIVATE), UTF8);
                try {
                    // Written in 4096-char slices, with a cancel check before each.
                    for (int i = 0; i < json.length() && !stopped(); i += 4096) {
                        writer.write(json, i, Math.min(4096, json.length() - i));
                    }
                } finally {
                    writer.close();
                }
                final File file = context.getFileStreamPath(filename);
                if (stopped()) {
                    throw new InterruptedIOException("Playlist save cancelled");
                } else if (!context.getFileStreamPath(temp).renameTo(file)) {
                    throw new IOException("Can't write " + file);
                }
                lastModified = file.lastModified();
            } catch (IOException e) {
                failed = true;
                context.deleteFile(temp);
                throw e;
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            } finally {
                running = false;
                done = true;
            }
        }

        private boolean stopped() {
            // Latches: once a cancel is seen, setting cancelMode back to NONE does not clear it.
            cancelled |= cancelMode == CancelMode.CANCELLED;
            return cancelled;
        }

        public Playlist toPlaylist(Context context) {
            // The constructor's list or the last one loaded; null if neither.
            return playlist;
        }

        public boolean isPending() {
            // Reads cancelMode rather than cancelled, so asking for a cancel ends pending at once.
            return !running && !done && cancelMode != CancelMode.CANCELLED;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean hasFailed() {
            return failed;
        }

        private static JSONObject toJson(Playlist list) throws JSONException {
            final JSONObject json = new JSONObject();
            // org.json's put drops a key whose value is null, and fromJson reads such a missing
            // key back as null through optString.
            json.put("id", list.id).put("name", list.name).put("title", list.title)
                    .put("source", list.source).put("path", list.path).put("url", list.url)
                    .put("folder", list.folder).put("activityClassName", list.activityClassName)
                    .put("updateMode", list.updateMode.name()).put("repeatMode", list.repeatMode.name())
                    .put("shuffleMode", list.shuffleMode.name()).put("currentIndex", list.currentIndex);
            final JSONArray items = new JSONArray();
            for (AudioItem item : list.items) {
                // Items keep title, description, uri, tags and type; the type is stored by enum
                // name.
                items.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("uri", item.uri).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("type", item.type.name()));
            }
            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final Playlist list = new Playlist();
            // The id, the three mode names, items, and each item's uri and type are required; a
            // missing one throws JSONException.
            list.id = json.getString("id");
            list.name = json.optString("name", null);
            list.title = json.optString("title", null);
            list.source = json.optString("source", null);
            list.path = json.optString("path", null);
            list.url = json.optString("url", null);
            list.folder = json.optString("folder", "");
            list.activityClassName = json.optString("activityClassName", null);
            list.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
            list.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            list.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            final JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                final JSONObject o = items.getJSONObject(i);
                final AudioItem item = new AudioItem(o.optString("title", ""), o.optString("description", ""),
                        o.getString("uri"), AudioItem.Type.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                list.items.add(item);
            }
            // setCurrentIndex turns a missing or out-of-range index into -1.
            list.setCurrentIndex(json.optInt("currentIndex", -1));
            return list;
        }
    }
}

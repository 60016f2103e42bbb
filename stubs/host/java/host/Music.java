package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Phone stand-in: the phone's music. A MediaStore ("media" provider) over a folder of audio files
 * laid out Artist/Album/NN Title.ext, kept in an in-memory SQLite table and queried with the app's
 * own selections and sort orders (audio media, albums, artists); and the media player's side of
 * playing: each data source (MediaStore item, file path or http URL) gets its real duration, so
 * Robolectric's MediaPlayer prepares, plays for that long and completes.
 */
public class Music extends ContentProvider {

    private static final Pattern NUMBERED = Pattern.compile("(\\d+)\\s*-?\\s*(.*)");

    private static SQLiteDatabase db;

    /** Fills the MediaStore from the folder (may be null: no music) and sets up the player. */
    public static void setUp(File folder) {
        if (db != null) {
            db.close(); // the last test's
        }
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                + " title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER, artist_key TEXT,"
                + " album TEXT, album_id INTEGER, album_key TEXT, track INTEGER, duration INTEGER,"
                + " date_modified INTEGER, is_music INTEGER)");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, album_key, artist,"
                + " artist_id, NULL AS album_art, COUNT(*) AS numsongs FROM audio GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                + " FROM audio GROUP BY artist_id");
        File[] artists = folder == null ? null : folder.listFiles();
        for (File artist : sorted(artists)) {
            for (File album : sorted(artist.listFiles())) {
                for (File song : sorted(album.listFiles())) {
                    if (song.isFile()) {
                        add(song, artist.getName(), album.getName());
                    }
                }
            }
        }
        Robolectric.setupContentProvider(Music.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(
                        duration((String) ReflectionHelpers.getField(source, "dataSource")), 0);
            }
        });
    }

    private static File[] sorted(File[] files) {
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static void add(File song, String artist, String album) {
        String name = song.getName().replaceFirst("\\.[^.]*$", "");
        Matcher m = NUMBERED.matcher(name);
        int track = m.matches() ? Integer.parseInt(m.group(1)) : 0;
        String title = m.matches() ? m.group(2) : name;
        ContentValues v = new ContentValues();
        v.put("_data", song.getAbsolutePath());
        v.put("_display_name", song.getName());
        v.put("title", title);
        v.put("title_key", MediaStore.Audio.keyFor(title));
        v.put("artist", artist);
        v.put("artist_id", id("artist_id", "artist", artist, null, null));
        v.put("artist_key", MediaStore.Audio.keyFor(artist));
        v.put("album", album);
        v.put("album_id", id("album_id", "album", album, "artist", artist));
        v.put("album_key", MediaStore.Audio.keyFor(album));
        v.put("track", track);
        v.put("duration", duration(song.getAbsolutePath()));
        v.put("date_modified", song.lastModified() / 1000);
        v.put("is_music", 1);
        db.insert("audio", null, v);
    }

    /** The id already given to this artist (or artist's album), else the next one. */
    private static long id(String idColumn, String column, String value, String column2, String value2) {
        String where = column + " = ?" + (column2 == null ? "" : " AND " + column2 + " = ?");
        String[] args = column2 == null ? new String[] { value } : new String[] { value, value2 };
        Cursor c = db.rawQuery("SELECT " + idColumn + " FROM audio WHERE " + where, args);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        c = db.rawQuery("SELECT IFNULL(MAX(" + idColumn + "), 0) + 1 FROM audio", null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    /**
     * Milliseconds of a MediaStore item (content://media/...), a file path or an http URL, read
     * from the audio header where Java reads it (WAV, AIFF, AU); 0 when it cannot be read.
     */
    static int duration(String source) {
        try {
            if (source.startsWith("content://")) {
                Cursor c = db.query("audio", new String[] { "_data" }, "_id = ?",
                        new String[] { Uri.parse(source).getLastPathSegment() }, null, null, null);
                try {
                    source = c.moveToFirst() ? c.getString(0) : "";
                } finally {
                    c.close();
                }
            }
            // Only files that Java Sound can parse get a length, so MP3 or AAC files are listed
            // with duration 0, unlike Android's media scanner, which reads their durations too.
            AudioFileFormat format = source.startsWith("http")
                    ? AudioSystem.getAudioFileFormat(new URL(source))
                    : AudioSystem.getAudioFileFormat(new File(source.replaceFirst("^file://", "")));
            return (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Only the media, albums and artists tables exist here, so URIs such as genres or playlists
     * reach SQLite as unknown tables and throw, while Android's media provider answers them.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // external/audio/{media[/id]|albums|artists}
        String table = uri.getPathSegments().get(2);
        if (table.equals("media")) {
            table = "audio";
            if (uri.getPathSegments().size() > 3) {
                selection = "_id = " + Long.parseLong(uri.getLastPathSegment())
                        + (selection == null ? "" : " AND (" + selection + ")");
            }
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * This always gives null here, whereas Android's media provider returns a MIME type for the
     * audio URIs it serves.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Inserts, deletes and updates always throw here, while Android's media provider carries them
     * out on its tables, subject to the app's permissions.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * The media player as on a phone: onCompletion comes in a message of its own once the player
     * has completed, so the app may seek or start again from it (Robolectric's player, called back
     * inside its own event, loops when the app seeks there); and a data source is taken only in the
     * Idle state, else IllegalStateException. Registered in robolectric.properties.
     */
    @Implements(MediaPlayer.class)
    public static class PhonePlayer extends ShadowMediaPlayer {
        @Override
        public void setDataSource(DataSource source) throws IOException {
            if (getState() != State.IDLE) {
                throw new IllegalStateException("setDataSource called in state " + getState());
            }
            super.setDataSource(source);
        }

        @Override
        public void invokeCompletionListener() {
            setState(State.PLAYBACK_COMPLETED);
            final MediaPlayer.OnCompletionListener listener = ReflectionHelpers.getField(this, "completionListener");
            final MediaPlayer player = ReflectionHelpers.getField(this, "player");
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCompletion(player);
                    }
                });
            }
        }
    }
}

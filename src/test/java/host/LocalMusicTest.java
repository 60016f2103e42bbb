/*
 * Drives the app in Robolectric over a temporary folder of generated WAV songs, handed to
 * Phone.setUp, and checks three things: browsing by album and by artist, album playback moving
 * from song to song, and playback from a content URI with its notification. It also checks that
 * the cursors of lists left behind are closed. Each test calls launch first, which writes the four
 * songs, starts the app, waits for the Top screen and opens the Browse tab. leave then finishes
 * the activity in front and runs 100 ms so its teardown happens before the next test. All timing
 * waits rest on every song lasting exactly 2 s.
 */
package host;

import static host.Screen.back;
import static host.Screen.player;
import static host.Screen.row;
import static host.Screen.tap;
import static host.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CursorAdapter;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.zennolor.avc.diga.chmusicstreaming.R;
import com.zennolor.avc.diga.musicstreaming.WirelessSpeakerBrowseActivity;
import com.zennolor.avc.diga.musicstreaming.WirelessSpeakerTopActivity;
import com.zennolor.avc.diga.musicstreaming.player.IMusicService;

/** The phone's own music: browsed by album and by artist, played on the phone track after track. */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicTest {

    /**
     * A new folder for each test, so every test starts with only the four songs that launch
     * writes.
     */
    @Rule
    public TemporaryFolder music = new TemporaryFolder();

    @After
    public void leave() {
        // There is no null check, unlike NetworkJobsTest: every test here ends with an activity
        // still in front.
        Phone.foreground().get().finish();
        Phone.run(100);
    }

    @Test
    public void anAlbumsSongsPlayOneAfterTheOther() throws Exception {
        launch();
        tap(R.id.browse_list, "Albums");
        // row waits up to 15 s for the album to be listed, so the artist label read next comes
        // from a filled list, not an empty one.
        row(R.id.browse_list, "Blue Album");
        assertEquals("Blue Band", text(R.id.artist_text)); // the first row: Blue Album by Blue Band
        tap(R.id.browse_list, "Blue Album");
        tap(R.id.browse_list, "Opening");
        assertEquals("Opening", text(R.id.TextViewTitle));
        assertEquals("Blue Album / Blue Band", text(R.id.TextViewArtist));
        // Bound after a song is chosen, so the calls below go to the service that is already
        // playing the album.
        IMusicService player = player();
        for (String next : new String[] {"Middle", "Closing"}) {
            // Polls in 100 ms steps, at most 40 of them (4 s, twice a song's length), until the
            // title turns to the expected next song.
            for (int i = 0; i < 40 && !text(R.id.TextViewTitle).equals(next); i++) {
                Phone.run(100); // each song lasts 2 s (play mode 1: the album's songs in turn)
            }
            assertEquals(next, text(R.id.TextViewTitle));
            // After 500 ms more, the new song must be playing from near its start. A position
            // below 1500 ms rules out a player that kept the previous song's position.
            Phone.run(500);
            assertTrue(next, player.isPlaying());
            assertTrue(next, player.getCurrentPosition() < 1500); // from its start
        }
        // 3 s is longer than Closing's 2 s, so a player that wrapped round to Opening would still
        // report playing here.
        Phone.run(3000);
        assertFalse(player.isPlaying()); // the album ends after Closing
    }

    @Test
    public void aClientPlaysAUriAndResumesAfterPause() throws Exception {
        launch();
        IMusicService player = player();
        // Finds Solo's row by title and appends its _ID to the external audio URI, giving the
        // content URI that playWithUri receives.
        Cursor solo = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "title = 'Solo'", null, null);
        assertTrue(solo.moveToFirst());
        player.playWithUri(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                solo.getString(solo.getColumnIndex(MediaStore.Audio.Media._ID))).toString());
        solo.close();
        Phone.run(500);
        assertTrue(player.isPlaying()); // no list is open: the URI's song plays

        // A song is then chosen from the album while the URI's song still plays, which moves
        // playback to the list.
        tap(R.id.browse_list, "Albums");
        tap(R.id.browse_list, "Blue Album");
        tap(R.id.browse_list, "Opening");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The count follows the play state, not the service's life: one notification while
        // playing, none after pause, one again after start.
        assertEquals(1, shadowOf(notifications).size()); // the service shows it while it plays
        player.pause();
        Phone.run(300);
        assertFalse(player.isPlaying());
        assertEquals(0, shadowOf(notifications).size());
        player.start(); // as the Speaker screen does after a Bluetooth handoff
        Phone.run(300);
        assertTrue(player.isPlaying());
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void anArtistListsOnlyItsOwnSongs() throws Exception {
        launch();
        tap(R.id.browse_list, "Artists");
        // mArtistAdapter is a static field. Its cursor is captured before going into Red Band, so
        // the test can later check that leaving the list closed it.
        Cursor artists = WirelessSpeakerBrowseActivity.mArtistAdapter.getCursor();
        tap(R.id.browse_list, "Red Band");
        row(R.id.browse_list, "Solo");
        ListView list = (ListView) Phone.current().findViewById(R.id.browse_list);
        // Red Band has only Solo. A count of 1 shows the song list is filtered by artist rather
        // than holding all four songs.
        assertEquals(1, list.getCount());
        Cursor songs = ((CursorAdapter) list.getAdapter()).getCursor();
        back(); // the artists again
        // Waits until the artist list is shown again, so both closed checks run after the screen
        // has gone back.
        row(R.id.browse_list, "Red Band");
        assertTrue(artists.isClosed()); // the lists left are done with
        assertTrue(songs.isClosed());
    }

    private void launch() throws Exception {
        // The songs are written out of number order. The Opening, Middle, Closing sequence the
        // album test expects therefore cannot come from the order the files were created.
        song("Blue Band/Blue Album/03 Closing.wav");
        song("Blue Band/Blue Album/01 Opening.wav");
        song("Blue Band/Blue Album/02 Middle.wav");
        song("Red Band/Red Album/01 Solo.wav");
        Phone.setUp(music.getRoot(), "");
        Phone.launch();
        // Waits up to 10 s (100 steps of 100 ms) for the splash to give way to the Top screen.
        for (int i = 0; i < 100 && !(Phone.foreground().get() instanceof WirelessSpeakerTopActivity); i++) {
            Phone.run(100);
        }
        Phone.chooseTab("tabBrowse");
    }

    /** A 2 s WAV file. */
    private void song(String path) throws Exception {
        File f = new File(music.getRoot(), path);
        // mkdirs creates the artist and album folders named in the path before the file is written
        // into them.
        f.getParentFile().mkdirs();
        // 8000 Hz, 8-bit signed mono, little-endian: one byte per frame, so 16000 zero frames are
        // 16000 / 8000 = 2 s of silence.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]),
                new AudioFormat(8000, 8, 1, true, false), 16000), AudioFileFormat.Type.WAVE, f);
    }
}

/*
 * Lets the user browse either the device's own music library or a media server's folders, and
 * starts playback of a chosen track. The local library is a fixed Artist/Album/Songs hierarchy
 * read through MediaStore cursors; server folders are fetched page by page by a chain of
 * BrowseListTask runs through the control point. Phones reuse one ListView for every level, while
 * tablets add one ListView column per level in a horizontal strip, so mContentArrayList,
 * mCpItemList and mStack are kept in step by level. Picking a track resets the bound music
 * service, copies the current list into Defines.dmsContentList, saves the choice to preferences
 * and switches the top activity's tab to Now Playing. onResume rebuilds the top level when flagged
 * or when nothing is shown yet, and onPause cancels paging and unregisters the change receiver.
 */
package com.zennolor.avc.diga.musicstreaming;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zennolor.avc.diga.chmusicstreaming.R;
import com.zennolor.avc.diga.musicstreaming.controlpoint.ControlPoint;
import com.zennolor.avc.diga.musicstreaming.player.IMusicService;
import com.zennolor.avc.diga.musicstreaming.player.IMusicServiceCallback;
import com.zennolor.avc.diga.musicstreaming.player.MusicService;
import com.zennolor.avc.diga.musicstreaming.util.MyLog;

import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

/**
 * The Class WirelessSpeakerBrowseActivity. Browses local media and DMS contents.
 */
public class WirelessSpeakerBrowseActivity extends WirelessSpeakerPreferActivity implements AdapterView.OnItemClickListener {
    /** TAG name. */
    private static final String TAG = WirelessSpeakerBrowseActivity.class.getSimpleName();

    /** Set to true when output log. */
    private static final boolean DEBUG = false;
    /** Suffix(Top). */
    private static final int SELF_FOLDER_TOP = 0;
    /** Suffix(SubFolder). */
    private static final int SELF_SUB_FOLDER = 1;
    /** Suffix(FolderInfo). */
    private static final int SELF_FOLDER_INFO = 2;
    /** Suffix(FolderPlay). */
    private static final int SELF_FOLDER_PLAY = 3;

    // For Browse Artist Screen
    /** use BrowseArtistAdapter. */
    public static BrowseArtistAdapter mArtistAdapter = null;

    // For Browse Album Screen
    /** use BrowseAlbumAdapter. */
    public static BrowseAlbumAdapter mAlbumAdapter = null;

    /** Current local folder level. */
    private int mSelfFolderStatus = SELF_FOLDER_TOP;

    /** Selected local top folder (0:artist 1:album 2:songs). */
    private int mSelfFolderName = Defines.SELF_FOLDER_ARTIST;

    /** Cursor for local musics */
    private Cursor mCursor = null;

    /**
     * Album key of the album last opened, read from the album list's cursor row in open or
     * openFolderInfo; it is saved as the last content key when a track of that album is played.
     */
    private String mAlbumKey = null;
    /**
     * Artist key of the artist last opened, read the same way as mAlbumKey and saved as the last
     * content key when a track of that artist is played.
     */
    private String mArtistKey = null;

    /** List views showing the browse hierarchy. */
    private ArrayList<ListView> mContentArrayList;

    /**
     * Horizontal container of the tablet columns, null on phones. Each level adds a ListView
     * followed by a one-pixel separator, so level n occupies children 2n and 2n+1, which
     * removeBrowseList relies on.
     */
    private LinearLayout mTabletLinearLayout;
    /**  Contents text(Current Folder). */
    private TextView mTitleTextView;

    /** ArrayList contains CpItem. */
    private ArrayList<ArrayList<BrowseData>> mCpItemList;

    // ========================================
    // connecting control point
    // ========================================
    private ControlPoint mCtrlPoint;
    /**
     * One entry per opened level, with the current folder on top. Its titles build the tablet path
     * text; server entries also keep the content id that Back uses to reload the parent folder,
     * while local entries carry a null id.
     */
    private Stack<StackInfo> mStack;
    /**
     * The paging task in flight. onPostExecute nulls it before it may chain the next page, so in
     * onResume a non-null, cancelled task means that onPause stopped a folder midway through
     * loading.
     */
    BrowseListTask mBrowseListTask;
    /**
     * Created on the main thread; service callbacks arrive on a binder thread and are posted
     * through it so views are touched only on the main thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Set at the end of onCreate; used by onItemClick and by the adapters that BrowseListTask
     * builds.
     */
    private Context mContext;
    /**
     * Lets only one BrowseListTask talk to the control point at a time, e.g. a cancelled task
     * whose background work is still running and the task that replaced it.
     */
    private Object mObjLock = new Object();

    // ========================================
    // music service
    // ========================================
    private IMusicService mMusicPlayer = null;
    /**
     * True from the bind request until doUnbindMusicService runs, so the connection is unbound at
     * most once.
     */
    private boolean mIsMusicBound = false;
    /**
     * Row position last opened in the local lists; getNoneContentsList queries again with it to
     * build the playback list when a track is chosen.
     */
    private int mNoneSelectPos = 0;

    /** Refreshes the current list when a DMC playback completes. */
    public BroadcastReceiver mBreceiver = new BroadcastReceiver() {
        // Registered in onResume for the single change action only.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WirelessSpeakerMusicControlActivity.DMC_MUSIC_CHANGE)) {
                // Only the rightmost list, the level being shown, is invalidated so its rows are
                // redrawn.
                mContentArrayList.get(mContentArrayList.size() - 1).invalidateViews();
            }
        }
    };

    /**
     * Called when the activity is first created. Set up the browse list views
     * and bind the music service.
     *
     * @param savedInstanceState A mapping from String values to various Parcelable types.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first; it supplies the preference setters used when a track is
        // chosen.
        super.onCreate(savedInstanceState);

        // Tablets get the landscape layout with a column strip; phones get the portrait layout
        // with a single list.
        if (Funcs.isTablet(this)) {
            setContentView(R.layout.tablet_browse_list);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else { // phone
            setContentView(R.layout.browse_list);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Per-level item data, kept in step with mContentArrayList: index n holds the rows shown
        // by level n.
        mCpItemList = new ArrayList<ArrayList<BrowseData>>();

        mStack = new Stack<StackInfo>();
        mTitleTextView = (TextView) findViewById(R.id.browse_text);
        mContentArrayList = new ArrayList<ListView>();
        mContentArrayList.clear();
        if (Funcs.isTablet(this)) {
            mTabletLinearLayout = (LinearLayout) findViewById(R.id.tablet_browse_linear);
            // Tablets start with one column, level 0, created in code rather than taken from the
            // layout.
            addBrowseList();
        } else {
            // for phone
            ListView mBrowseList = (ListView) findViewById(R.id.browse_list);
            // On phones this single ListView serves every level, so index 0 and the last index are
            // the same view.
            mContentArrayList.add(mBrowseList);
            // Clicks on any level come back to onItemClick, which works out the level from the
            // view or from the stack.
            mContentArrayList.get(mContentArrayList.size() - 1).setScrollingCacheEnabled(false);
            mContentArrayList.get(mContentArrayList.size() - 1).setOnItemClickListener(this);
        }

        // The connection arrives later and asynchronously, so mMusicPlayer may still be null while
        // the user browses; every use checks it for null first.
        doBindMusicService();

        // Stored after the service bind; onItemClick and the browse task use it to build adapters.
        mContext = this;

    } // end onCreate

    /**
     * Called after {@link #onCreate} or {@link #onStop} when the activity is.
     * Create or hide each view.
     */
    @Override
    protected void onResume() {
        // Runs on first display and on each return to this tab or screen.
        super.onResume();

        int mSystemMode;

        // ########################################
        // Connect to control point.
        // ########################################
        mCtrlPoint = ControlPoint.getInstance();

        // The mode chooses local or server browsing: NONE and DMC with isInitDMS() true browse the
        // local library, DMP and DMC otherwise browse the selected server.
        mSystemMode = Defines.getLastSystemType();

        // The top level is rebuilt when Defines asks for it, when a server mode has nothing opened
        // yet, or when local browsing sits at the top. For example, DMP with the stack holding
        // root and one folder and the flag false skips this and only checks for a cancelled page
        // load.
        if (Defines.getBrowseDispTop() || (((mSystemMode == Defines.SYSTEM_TYPE_DMC) || (mSystemMode == Defines.SYSTEM_TYPE_DMP)) && mStack.isEmpty()) || ((mSystemMode == Defines.SYSTEM_TYPE_NONE) && (mSelfFolderStatus == SELF_FOLDER_TOP))) {
            // All level data is dropped; the branches below add the new first level.
            mCpItemList.clear();

            // On tablets every column and stack entry is thrown away and a single fresh column 0
            // is added; a phone keeps its one ListView.
            if (Funcs.isTablet(this)) {
                // for tablet
                mContentArrayList.clear();
                mStack.clear();
                mTabletLinearLayout.removeAllViews();
                addBrowseList();
            }

            // In DMC mode while isInitDMS() is true the local library is browsed, just as in NONE
            // mode.
            if ((mSystemMode == Defines.SYSTEM_TYPE_DMC) && (mCtrlPoint.isInitDMS())) {
                mSelfFolderStatus = SELF_FOLDER_TOP;
                dispLocalFolder();
            } else if (mSystemMode == Defines.SYSTEM_TYPE_NONE) {
                mSelfFolderStatus = SELF_FOLDER_TOP;
                dispLocalFolder();
            } else if ((mSystemMode == Defines.SYSTEM_TYPE_DMP) || (mSystemMode == Defines.SYSTEM_TYPE_DMC)) {
                // The server's friendly name titles its root; renewDmsList with id "0" and
                // stackAdd 1 clears the stack and pushes the root as its only entry.
                String text = mCtrlPoint.getFriendlyName(Defines.getSelectServerUuid());
                mTitleTextView.setText(text);
                renewDmsList("0", 1, text);
            }
            // Cleared so the next resume keeps the level the user is on.
            Defines.setBrowseDispTop(false);
        } else if ((mBrowseListTask != null) && mBrowseListTask.isCancelled() && ((mSystemMode == Defines.SYSTEM_TYPE_DMP) || ((mSystemMode == Defines.SYSTEM_TYPE_DMC) && !mCtrlPoint.isInitDMS()))) {
            // The server folder whose paging onPause cancelled is browsed again from its start.
            renewDmsList(mStack.peek().getId(), 0, mStack.peek().getTitle());
        }
        // Paired with the unregister in onPause; the receiver is registered again on every resume.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(WirelessSpeakerMusicControlActivity.DMC_MUSIC_CHANGE);
        // Registered on each resume and unregistered in onPause.
        registerReceiver(mBreceiver, filter);
        // Every column is redrawn to show playback changes that happened while paused.
        if (mContentArrayList != null) {
            for (ListView updList : mContentArrayList) {
                updList.invalidateViews();
            }
        }

    } // end onResume

    /**
     * Supplement of {@link #onResume}. Cancel the running browse task and unregister the receiver.
     */
    @Override
    protected void onPause() {
        // cancel(true) keeps onPostExecute from running, so no further page is chained; onResume
        // sees the cancelled task and reloads the folder from its start.
        if (mBrowseListTask != null) {
            mBrowseListTask.cancel(true);
        }
        // Must stay paired with registerReceiver in onResume: unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(mBreceiver);

        super.onPause();
    }

    /**
     * Called before the activity is destroyed. Cancel the browse task, close
     * the cursor and unbind the music service.
     */
    @Override
    protected void onDestroy() {
        // Stops any page load so its result is not delivered to a destroyed screen.
        if (mBrowseListTask != null) {
            mBrowseListTask.cancel(true);
        }

        // The cursor of the current local list is closed here.
        if (mCursor != null) {
            mCursor.close();
        }

        super.onDestroy();

        // Unregisters the callback and unbinds after the base class has run its teardown.
        doUnbindMusicService();
    }

    /**
     * Callback from MusicService. Refreshes the list views.
     */
    private IMusicServiceCallback.Stub mCallback = new IMusicServiceCallback.Stub() {
        // Only updateView has an effect on this screen; the other notifications are left empty.
        @Override
        public void setPlayPos() throws RemoteException {
        }

        @Override
        public void setPlayOder() throws RemoteException {
        }

        @Override
        public void updateView() throws RemoteException {
            // Called on a binder thread; the redraw is posted to mHandler so the ListViews are
            // touched on the main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mContentArrayList != null) {
                        for (ListView updList : mContentArrayList) {
                            updList.invalidateViews();
                        }
                    }
                }
            });
        }

        @Override
        public void notifyPrepareStart() throws RemoteException {
        }
        
        @Override
        public void notifyPrepareEnd() throws RemoteException {
        }
        
        @Override
        public void notifyErr() throws RemoteException {
        }
    };

    /**
     * Implementation of ServiceConnection to connect to MusicService.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        /**
         * Disconnect with MusicService.
         */
        public void onServiceDisconnected(ComponentName className) {
            // Cleared so later reset and unregister calls are skipped while the service is gone.
            mMusicPlayer = null;

        }

        /**
         * Connect with MusicService.
         */
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            // The binder is wrapped in the AIDL proxy and this screen's callback is registered so
            // updateView reaches it; a failure is only printed.
            mMusicPlayer = IMusicService.Stub.asInterface(localBinder);
            if (mMusicPlayer != null) {
                try {
                    mMusicPlayer.registerCallback(mCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Bind MusicService.
     */
    private void doBindMusicService() {
        // Bound through the application context, so the unbind in doUnbindMusicService also has to
        // use the application context and mConnection.
        getApplicationContext().bindService(new Intent(this, MusicService.class), mConnection, Context.BIND_AUTO_CREATE);
        // Set as soon as the bind is requested, before onServiceConnected runs.
        mIsMusicBound = true;
    }

    /**
     * Unbind MusicService.
     */
    private void doUnbindMusicService() {
        // Only a bound connection is released; the callback is unregistered first while the proxy
        // is still usable.
        if (mIsMusicBound) {
            // Detach our existing connection.
            if (mMusicPlayer != null) {
                try {
                    mMusicPlayer.unregisterCallback(mCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // Uses the same application context and connection that were used for the bind.
            getApplicationContext().unbindService(mConnection);
            mIsMusicBound = false;
        }

    }

    /**
     * Called after a album/artist selects or 1st displays.
     */
    public void dispLocalFolder() {
        // Pushes the device model name as the root title; local stack entries carry no content id.
        // On a tablet the title joins every stack title with "/", e.g. stack ["ModelX", "Album"]
        // gives "ModelX/Album/".
        mStack.push(new StackInfo(null, Build.MODEL));
        if (Funcs.isTablet(this)) {
            StringBuffer folder = new StringBuffer();
            for (int cnt = 0; cnt < mStack.size(); cnt++) {
                folder.append(mStack.get(cnt).getTitle());
                folder.append("/");
            }
            mTitleTextView.setText(folder.toString());
        } else {
            mTitleTextView.setText(Build.MODEL);
        }

        // The level data is reset to just the three fixed top rows. Their order must match
        // Defines.SELF_FOLDER_ARTIST, ALBUM and SONG, since localContentRenew stores the tapped
        // position as mSelfFolderName.
        mCpItemList.clear();
        ArrayList<BrowseData> renewList = new ArrayList<BrowseData>();

        renewList.add(new BrowseData(getResources().getString(R.string.ms_1_2_artist), null, null, false, null, null, null, null, null, null));
        renewList.add(new BrowseData(getResources().getString(R.string.ms_1_3_album), null, null, false, null, null, null, null, null, null));
        renewList.add(new BrowseData(getResources().getString(R.string.ms_1_4_songs), null, null, false, null, null, null, null, null, null));

        mCpItemList.add(renewList);

        BrowseData[] localFolderData = renewList.toArray(new BrowseData[renewList.size()]);
        final BrowseAdapter browseAdapt = new BrowseAdapter(this, localFolderData);
        // Always column 0: the single list on a phone, the leftmost column on a tablet.
        mContentArrayList.get(0).setAdapter(browseAdapt);
        browseAdapt.notifyDataSetChanged();

        mContentArrayList.get(0).invalidateViews();
    }

    /**
     * Builds the content list of the selected local folder.
     */
    private ArrayList<BrowseData> getNoneContentsList() {
        // Builds the playback list for the folder at mNoneSelectPos with a new query from
        // openFolderInfo, independent of the cursor the list shows. Each track becomes a
        // BrowseData with one resource holding its duration string and its content URI.
        BrowseResData data;
        ArrayList<BrowseData> folderList = new ArrayList<BrowseData>();
        
        folderList.clear();

        // A null cursor, or one with no rows, leaves folderList empty.
        Cursor mClickCursor = openFolderInfo(mNoneSelectPos);

        if ((mClickCursor != null) && (mClickCursor.moveToFirst())) {
            do {
                // Content URI
                Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mClickCursor.getString(mClickCursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                // Length
                long duration = Funcs.getDURATION(mClickCursor);
                MyLog.d(DEBUG, TAG, "set BraoserData:uri:" + uri);
                // res
                ArrayList<BrowseResData> mBrowseResDataList = new ArrayList<BrowseResData>();
                data = new BrowseResData(String.valueOf(duration), null, String.valueOf(uri));
                mBrowseResDataList.add(data);

                folderList.add(new BrowseData((mClickCursor.getString(mClickCursor.getColumnIndex(MediaStore.Audio.Media.TITLE))), (mClickCursor.getString(mClickCursor.getColumnIndex(MediaStore.Audio.Media._ID))), null, // parentID
                        true, (mClickCursor.getString(mClickCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST))), (mClickCursor.getString(mClickCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM))), null, (mClickCursor.getString(mClickCursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED))), (mClickCursor.getString(mClickCursor.getColumnIndex(MediaStore.Audio.Media.DATA))), mBrowseResDataList));

            } while (mClickCursor.moveToNext());
            // Closed only after rows were read; the cursor is not handed to any adapter.
            mClickCursor.close();
        }
        // Callers receive a new list that no other field holds.
        return folderList;
    }

    /**
     * Updating a file list by receiving a result of scanning a media content
     *
     * @param int position Position which you clicked.
     */
    private void localContentRenew(int position) {
        // Moves local browsing one level deeper from the tapped position and shows that level.
        // Levels run TOP, SUB (album or artist names), INFO (tracks) and PLAY (a track was
        // tapped). A call in PLAY stays in PLAY and only starts playback.
        String name = null;
        BrowseResData data;
        ArrayList<BrowseData> folderList = new ArrayList<BrowseData>();

        folderList.clear();

        // At the top, Artist (0) and Album (1) open a list of names, while Songs (2) goes straight
        // to its track list, since it has no sub-folder. Example: tapping row 2 sets status INFO
        // and folder SONG.
        if (mSelfFolderStatus == SELF_FOLDER_TOP) {
            if ((position == 1) || (position == 0)) {
                mSelfFolderStatus = SELF_SUB_FOLDER;
            } else {
                mSelfFolderStatus = SELF_FOLDER_INFO;
            }
            mSelfFolderName = position;
        } else if (mSelfFolderStatus == SELF_SUB_FOLDER) {
            mSelfFolderStatus = SELF_FOLDER_INFO;
        } else if (mSelfFolderStatus == SELF_FOLDER_INFO) {
            mSelfFolderStatus = SELF_FOLDER_PLAY;
        } else {
            MyLog.d(DEBUG, TAG, "goto now playing");
        }

        // A new cursor is queried only when entering a SUB or INFO level; PLAY reuses the track
        // cursor already shown.
        if ((mSelfFolderStatus == SELF_SUB_FOLDER) || (mSelfFolderStatus == SELF_FOLDER_INFO)) {

            // "shared" is Environment.MEDIA_SHARED, external storage exported over USB, so the
            // media library cannot be queried and the new level is abandoned.
            if (Environment.getExternalStorageState().equalsIgnoreCase("shared")) {

                // Album and artist return to their list of names through a call from TOP; while
                // storage stays shared, that call reaches the SUB branch below and ends at the top
                // list.
                if ((mSelfFolderStatus == SELF_FOLDER_INFO) || (mSelfFolderStatus == SELF_FOLDER_PLAY)) {
                    if ((mSelfFolderName == Defines.SELF_FOLDER_ALBUM) || (mSelfFolderName == Defines.SELF_FOLDER_ARTIST)) {
                        mSelfFolderStatus = SELF_FOLDER_TOP;
                        localContentRenew(mSelfFolderName);
                    } else {
                        mSelfFolderStatus = SELF_FOLDER_TOP;
                        dispLocalFolder();
                    }
                } else if (mSelfFolderStatus == SELF_SUB_FOLDER) {
                    mSelfFolderStatus = SELF_FOLDER_TOP;
                    dispLocalFolder();
                }
                return;
            } else {
                // The cursor of the list left is closed, unless the song list opened from a folder
                // still reads the folder's row through it, or a tablet's Now Playing list reads it.
                if ((mCursor != null) && ((mSelfFolderStatus == SELF_SUB_FOLDER) || (mSelfFolderName == Defines.SELF_FOLDER_SONG))
                        && ((Funcs.getBrowseSongAdapter() == null) || (Funcs.getBrowseSongAdapter().getCursor() != mCursor))) {
                    // The previous level's cursor is closed before the new one replaces mCursor.
                    mCursor.close();
                }
                // For INFO, open reads the tapped row's key from the previous level's adapter, so
                // position must index that list.
                mCursor = open(position);
                // Kept so getNoneContentsList can query again for this folder when a track is
                // chosen.
                mNoneSelectPos = position;
                if (mCursor != null) {
                    MyLog.d(DEBUG, TAG, "count : " + mCursor.getCount());
                    // Rewound before the first row so the INFO loop's moveToNext starts at row 0.
                    mCursor.moveToPosition(-1);
                }
            }
        }

        // The list of album or artist names replaces the current list's adapter.
        if (mSelfFolderStatus == SELF_SUB_FOLDER) {
            if (mSelfFolderName == Defines.SELF_FOLDER_ALBUM) {
                if (mAlbumAdapter != null) {
                    // The album list shown before is replaced: its cursor is closed.
                    mAlbumAdapter.changeCursor(null);
                }
                // Held in a static field; open and openFolderInfo read its rows with getItem to
                // get the key of the tapped album.
                mAlbumAdapter = new BrowseAlbumAdapter(this, mCursor);
                name = getResources().getString(R.string.ms_1_3_album);
                // The stack gets the section label, so Back from this level pops two entries: this
                // label and the root name.
                mStack.push(new StackInfo(null, name));

                if (Funcs.isTablet(this)) {
                    StringBuffer folder = new StringBuffer();
                    for (int cnt = 0; cnt < mStack.size(); cnt++) {
                        folder.append(mStack.get(cnt).getTitle());
                        folder.append("/");
                    }
                    mTitleTextView.setText(folder.toString());
                } else {
                    mTitleTextView.setText(name);
                }
                mContentArrayList.get(mContentArrayList.size() - 1).setAdapter(mAlbumAdapter);
                mAlbumAdapter.notifyDataSetChanged();

                // An empty or failed query shows the error dialog, but the empty list stays on
                // screen.
                if ((mCursor == null) || (mCursor.getCount() <= 0)) {
                    Funcs.showErrorDialog(this, getString(R.string.ms_7_11_error), null, null);
                }
            } else if (mSelfFolderName == Defines.SELF_FOLDER_ARTIST) {
                name = getResources().getString(R.string.ms_1_2_artist);
                mStack.push(new StackInfo(null, name));

                if (Funcs.isTablet(this)) {
                    StringBuffer folder = new StringBuffer();
                    for (int cnt = 0; cnt < mStack.size(); cnt++) {
                        folder.append(mStack.get(cnt).getTitle());
                        folder.append("/");
                    }
                    mTitleTextView.setText(folder.toString());
                } else {
                    mTitleTextView.setText(name);
                }
                if (mArtistAdapter != null) {
                    // The artist list shown before is replaced: its cursor is closed.
                    mArtistAdapter.changeCursor(null);
                }
                // Static like mAlbumAdapter; open and openFolderInfo read the tapped artist's key
                // from its rows.
                mArtistAdapter = new BrowseArtistAdapter(this, mCursor);

                mContentArrayList.get(mContentArrayList.size() - 1).setAdapter(mArtistAdapter);
                mArtistAdapter.notifyDataSetChanged();

                if ((mCursor == null) || (mCursor.getCount() <= 0)) {
                    Funcs.showErrorDialog(this, getString(R.string.ms_7_11_error), null, null);
                }
            } else {
                // Only Album and Artist have a list of names; any other folder value only logs and
                // leaves the screen as it is.
                MyLog.e(DEBUG, TAG, "<<LocalContentRenew>>\u3000status err!");
                return;
            }
            // Redraws the list that now holds the new adapter.
            mContentArrayList.get(mContentArrayList.size() - 1).invalidateViews();

        } else if (mSelfFolderStatus == SELF_FOLDER_INFO) {

            // An empty or null cursor shows the error dialog; the loop below then adds nothing.
            if ((mCursor == null) || (mCursor.getCount() <= 0)) {
                Funcs.showErrorDialog(this, getString(R.string.ms_7_11_error), null, null);
            }

            // Copies every track row into folderList; the loop ends when the cursor is null or
            // past its last row.
            do {
                if ((mCursor == null) || (!mCursor.moveToNext())) {
                    break;
                }

                // Content URI
                Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                // Length
                long duration = Funcs.getDURATION(mCursor);
                MyLog.d(DEBUG, TAG, "set BraoserData:uri:" + uri);
                // res
                ArrayList<BrowseResData> mBrowseResDataList = new ArrayList<BrowseResData>();
                data = new BrowseResData(String.valueOf(duration), null, String.valueOf(uri));
                mBrowseResDataList.add(data);

                folderList.add(new BrowseData((mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.TITLE))), (mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media._ID))), null, // parentID
                        true, (mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST))), (mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM))), null, (mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED))), (mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DATA))), mBrowseResDataList));

                MyLog.d(DEBUG, TAG, "title :" + mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
                MyLog.d(DEBUG, TAG, "id :" + mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                MyLog.d(DEBUG, TAG, "artist :" + mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                MyLog.d(DEBUG, TAG, "album :" + mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                MyLog.d(DEBUG, TAG, "duration :" + mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
            } while (true);

            // The track rows become the data of this level, the last list in mCpItemList.
            mCpItemList.add(folderList);

            if (mSelfFolderName == Defines.SELF_FOLDER_ALBUM) {
                // Every row was selected by the same key, so the first track's album or artist
                // names the folder; Songs uses its fixed label.
                name = folderList.get(0).getAlbum();
            } else if (mSelfFolderName == Defines.SELF_FOLDER_ARTIST) {
                name = folderList.get(0).getArtist();
            } else {
                name = getResources().getString(R.string.ms_1_4_songs);
            }

            // A missing album or artist tag gives a null name, and then no stack entry is pushed
            // for this level.
            if (name != null) {
                mStack.push(new StackInfo(null, name));

                if (Funcs.isTablet(this)) {
                    StringBuffer folder = new StringBuffer();
                    for (int cnt = 0; cnt < mStack.size(); cnt++) {
                        folder.append(mStack.get(cnt).getTitle());
                        folder.append("/");
                    }
                    mTitleTextView.setText(folder.toString());
                } else {
                    mTitleTextView.setText(name);
                }
            }
            // The song adapter reads the live cursor, so mCursor must stay open while this list is
            // shown.
            final BrowseSongAdapter localSongAdapter = new BrowseSongAdapter(this, mCursor, true);
            mContentArrayList.get(mContentArrayList.size() - 1).setAdapter(localSongAdapter);

        } else if (mSelfFolderStatus == SELF_FOLDER_PLAY) {
            // mCursor is the track list shown, and position is the tapped track's row.
            mCursor.moveToPosition(position);
            String mLocalContentId = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media._ID));
            String key = null;

            // Only album and artist playback store a key; Songs stores a null key.
            if (mSelfFolderName == Defines.SELF_FOLDER_ALBUM) {
                key = mAlbumKey;
            } else if (mSelfFolderName == Defines.SELF_FOLDER_ARTIST) {
                key = mArtistKey;
            }

            // The track id, folder type and key are saved to preferences through the inherited
            // setters.
            setPreferencesLastContentId(mLocalContentId);
            setPreferencesLastContentType(mSelfFolderName);
            setPreferencesLastContentKey(key);
            MyLog.d(DEBUG, TAG, "<<localContentRenew>> setType:" + mSelfFolderName + " key:" + key);

            // The service is reset before the new list is handed over; if it is not connected yet,
            // the step is skipped.
            if (mMusicPlayer != null) {
                try {
                    mMusicPlayer.reset();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // The tapped row becomes the start position; in local modes contentListClone ignores
            // its index and queries the folder again.
            Defines.setNewPlayingPos(position);
            contentListClone(mCpItemList.size() - 1);

            // The server uuid and mode are saved with the choice as well.
            setPreferencesLastServerUuid(Defines.getSelectServerUuid());
            setPreferencesSystemMode(Defines.getLastSystemType());

            Defines.setPlayHead(true);
            Defines.setSongSelect(true);

            if (Funcs.isTablet(this)) {
                // The tablet Now Playing adapter shares mCursor, which is why the close in this
                // method checks it before closing.
                Funcs.setBrowseSongAdapter(new BrowseSongAdapter(this, mCursor, false));
            }

            // The folder's title, the top of the stack, is saved as the last content title.
            setPreferencesLastContentTitle(mStack.peek().getTitle());

            // Switches the top activity's static tab host to the Now Playing tab.
            WirelessSpeakerTopActivity.mTabHost.setCurrentTabByTag(WirelessSpeakerTopActivity.TAB_TYPE_PLAYING);
        }
    }

    /**
     * Invoked when DMS list is renewed.
     *
     * @param contentId {@link String}Content id.
     * @param stackAdd {@code 1:}Add stack. {@code 0:}Not add stack
     * @param titleName {@link String}String which title name.
     */
    public void renewDmsList(String contentId, int stackAdd, String titleName) {

        // stackAdd 1 opens a new level; the root id "0" first clears the stack so the server root
        // is its only entry. stackAdd 0 reloads the current top level in place, as Back and
        // onResume do.
        if (stackAdd == 1) {
            if (contentId.equals("0")) {
                String text = mCtrlPoint.getFriendlyName(Defines.getSelectServerUuid());
                mTitleTextView.setText(text);

                mStack.clear();
            }

            mStack.push(new StackInfo(contentId, titleName));
        }

        // for Tablet UI
        if (Funcs.isTablet(this)) {
            StringBuffer folder = new StringBuffer();
            for (int cnt = 0; cnt < mStack.size(); cnt++) {
                folder.append(mStack.get(cnt).getTitle());
                folder.append("/");

            }
            mTitleTextView.setText(folder.toString());
        } else {
            // Phones show only the folder's own title; tablets show the whole path.
            mTitleTextView.setText(titleName);
        }

        // A new empty list is appended only for a new level; a reload clears the last list so
        // pages loaded again do not appear twice.
        ArrayList<BrowseData> dmsContentArray = new ArrayList<BrowseData>();
        if (stackAdd == 1) {
            mCpItemList.add(dmsContentArray);
        }
        mCpItemList.get(mCpItemList.size() - 1).clear();

        // An empty adapter is set at once so the old rows disappear while the first page loads.
        BrowseData[] dmsContent = mCpItemList.get(mCpItemList.size() - 1).toArray(
                new BrowseData[mCpItemList.get(mCpItemList.size() - 1).size()]);
        final ArrayAdapter<BrowseData> netSongAdapter = new BrowseDmsAdapter(this, dmsContent, true);

        mContentArrayList.get(mContentArrayList.size() - 1).setAdapter(netSongAdapter);
        netSongAdapter.notifyDataSetChanged();

        mContentArrayList.get(mContentArrayList.size() - 1).invalidateViews();

        // Only one page chain may append to the last list, so the previous chain is cancelled.
        if (mBrowseListTask != null) {
            mBrowseListTask.cancel(true);
        }

        // Browse DMS contents
        mBrowseListTask = new BrowseListTask();
        // Task arguments: content id, start index "0" and attempt "1"; an attempt of 1 runs
        // without the retry delay.
        String[] uri = new String[3];
        uri[0] = contentId;
        uri[1] = String.valueOf(0);
        uri[2] = String.valueOf(1);
        if (Funcs.isTablet(this)) {
            // for Tablet
            Funcs.showProgressDialog(this, Defines.TIME_PROGRESS_DIALOG_DISPLAY, null);
        }
        try {
            mBrowseListTask.execute(uri);
        } catch (RejectedExecutionException e) {
            Funcs.dismissProgressDialog();
            Funcs.showErrorDialog(this, getString(R.string.ms_7_11_error), null, null);
        }
    }

    /**
     * Split reference source by each category .
     *
     * @param int select Position which you clicked.
     * @return {@link Cursor}Cursor which scanned local content.
     */
    private Cursor open(int select) {
        // Returns the cursor for the level that localContentRenew is entering, chosen from
        // mSelfFolderName and mSelfFolderStatus. A list of names queries all albums sorted by
        // album name or all artists sorted by artist name.
        Cursor curSor = null;
        Cursor localCursor = null;

        if (mSelfFolderName == Defines.SELF_FOLDER_ALBUM) {
            if (mSelfFolderStatus == SELF_SUB_FOLDER) {
                localCursor = getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Albums.ALBUM);

            } else if (mSelfFolderStatus == SELF_FOLDER_INFO) {
                // Entering an album's tracks: the key is read from the tapped row of the album
                // list, then its tracks are queried in track order.
                localCursor = (Cursor) mAlbumAdapter.getItem(select);
                mAlbumKey = localCursor.getString(localCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_KEY));

                final String sortOrder = MediaStore.Audio.Media.TRACK;

                // The key is bound through the "?" placeholder, so its value is matched as data
                // and not parsed as SQL.
                localCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "album_key = ?", new String[] { mAlbumKey }, sortOrder);
            } else if (mSelfFolderStatus == SELF_FOLDER_PLAY) {
                if (mSelfFolderName == Defines.SELF_FOLDER_ALBUM) {
                    localCursor = (Cursor) mAlbumAdapter.getItem(select);
                } else {
                    localCursor = (Cursor) mArtistAdapter.getItem(select);
                }
            } else {
                MyLog.e(DEBUG, TAG, "disp Album status err.");
                // An unexpected status returns null, and the caller keeps a null cursor.
                return curSor;
            }
        } else if (mSelfFolderName == Defines.SELF_FOLDER_ARTIST) {
            if (mSelfFolderStatus == SELF_SUB_FOLDER) {
                localCursor = getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Artists.ARTIST);

            } else if (mSelfFolderStatus == SELF_FOLDER_INFO) {
                localCursor = (Cursor) mArtistAdapter.getItem(select);
                mArtistKey = localCursor.getString(localCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_KEY));

                final String sortOrder = MediaStore.Audio.Media.TITLE;

                // Artist tracks are matched by artist key and sorted by title.
                localCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "artist_key = ?", new String[] { mArtistKey }, sortOrder);
            } else if (mSelfFolderStatus == SELF_FOLDER_PLAY) {
                if (mSelfFolderName == Defines.SELF_FOLDER_ALBUM) {
                    localCursor = (Cursor) mAlbumAdapter.getItem(select);
                } else {
                    localCursor = (Cursor) mArtistAdapter.getItem(select);
                }
            } else {
                MyLog.e(DEBUG, TAG, "disp Artist status err.");
                return curSor;
            }
        } else if ((mSelfFolderName == Defines.SELF_FOLDER_SONG) && (mSelfFolderStatus == SELF_FOLDER_INFO)) {
            // SONGS item
            final String sortOrder = MediaStore.Audio.Media.TITLE;

            // Songs queries every audio row of external storage, sorted by title, with no
            // selection.
            localCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, sortOrder);
        } else {
            MyLog.e(DEBUG, TAG, "top:" + mSelfFolderName + "status:" + mSelfFolderStatus);
            // Any other folder and status pair only logs and returns null.
            return curSor;
        }

        curSor = localCursor;
        return curSor;
    } // end Cursor open

    /**
     * Open cursor.
     *
     * @param select Position which you clicked.
     * @return {@link Cursor}Cursor which scanned local content.
     */
    private Cursor openFolderInfo(int select) {

        // Runs the same track queries as open's INFO branches but does not depend on
        // mSelfFolderStatus, so it can be called at playback time. It also overwrites mAlbumKey or
        // mArtistKey from the row at select.
        Cursor curSor = null;
        Cursor localCursor;

        if (mSelfFolderName == Defines.SELF_FOLDER_ALBUM) {
            localCursor = (Cursor) mAlbumAdapter.getItem(select);
            mAlbumKey = localCursor.getString(localCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_KEY));

            final String sortOrder = MediaStore.Audio.Media.TRACK;

            localCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "album_key = ?", new String[] { mAlbumKey }, sortOrder);
            curSor = localCursor;

        } else if (mSelfFolderName == Defines.SELF_FOLDER_ARTIST) {
            localCursor = (Cursor) mArtistAdapter.getItem(select);
            mArtistKey = localCursor.getString(localCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_KEY));

            final String sortOrder = MediaStore.Audio.Media.TITLE;

            localCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "artist_key = ?", new String[] { mArtistKey }, sortOrder);
            curSor = localCursor;

        } else if (mSelfFolderName == Defines.SELF_FOLDER_SONG) {
            // SONGS item
            final String sortOrder = MediaStore.Audio.Media.TITLE;

            localCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, sortOrder);
            curSor = localCursor;
        } else {
            // An unknown folder value returns null, and getNoneContentsList then builds an empty
            // list.
            MyLog.e(DEBUG, TAG, "top:" + mSelfFolderName + "status:" + mSelfFolderStatus);
        }
        return curSor;
    }

    /**
     * Set ArrayList which we selected.
     *
     * @param list int contents list which we selected.
     */
    private void contentListClone(int list) {
        // Local modes build the playback list with a new query; server modes copy the chosen
        // level's list.
        if ((Defines.getLastSystemType() == Defines.SYSTEM_TYPE_DMC) && (mCtrlPoint.isInitDMS())) {
            Defines.dmsContentList = getNoneContentsList();
        } else if (Defines.getLastSystemType() == Defines.SYSTEM_TYPE_NONE) {
            Defines.dmsContentList = getNoneContentsList();
        } else {
            // The copy is a new ArrayList, so rows a later page load adds to mCpItemList do not
            // appear in the playback list.
            Defines.dmsContentList = new ArrayList<BrowseData>(mCpItemList.get(list));
        }
    }

    /**
     * Show finish dialog.
     */
    private void displayFinishDialog() {
        // OK stops the renderer in DMC mode when the last renderer can be selected again, marks
        // the app as finishing and closes this screen; Cancel does nothing.
        CustomDialog.DialogButtonListener dialogCallback = new CustomDialog.DialogButtonListener() {
            @Override
            public void onSelected1() {
                ControlPoint mCtrlPoint = ControlPoint.getInstance();
                if ((Defines.getLastSystemType() == Defines.SYSTEM_TYPE_DMC) && (mCtrlPoint.setMediaRenderer(getPreferencesLastRenderUuid()))) {
                    mCtrlPoint.actionStop();
                }
                Funcs.setIsFinishing(true);
                finish();
            }

            @Override
            public void onSelected2() {

            }
        };

        CustomDialog dialog = new CustomDialog(this, getString(R.string.ms_7_9_error), 2, getString(R.string.ms_7_1_ok), getString(R.string.ms_7_2_cancel), dialogCallback);
        dialog.show();
    }

    /**
     * Called when user input. Get a view currently displayed, and dispatch to
     * onKeyDown, onKeyUp or onTrackballEvent action. {@code KEYCODE_BACK} Back
     * button processing. Remove back stack.
     *
     * @param KeyEvent record user's input on key pad.
     * @return {@code true}if one of the listener consumed the event,
     *         {@code false} otherwise.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent dispatchEvent) {
        // A Back key up is consumed here and returns true, so the default Back, which would close
        // the screen, does not run.
        boolean ret = true;
        MyLog.d(DEBUG, TAG, "contents lisp: dispatchKeyEvent##");

        // Other keys, and the Back key down, go to the default dispatch.
        if (dispatchEvent.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            ret = super.dispatchKeyEvent(dispatchEvent);
        } else if (dispatchEvent.getAction() == KeyEvent.ACTION_DOWN) {
            // Key down is not action
            ret = super.dispatchKeyEvent(dispatchEvent);
        } else if ((Defines.getLastSystemType() == Defines.SYSTEM_TYPE_NONE) || ((Defines.getLastSystemType() == Defines.SYSTEM_TYPE_DMC) && (mCtrlPoint.isInitDMS()))) {
            // Local track list: two entries are popped and the level is rebuilt one step up.
            // Example: [Model, Album, AlbumName] becomes [Model], then localContentRenew from TOP
            // pushes "Album" again, giving [Model, Album]; Songs [Model, Songs] goes back to
            // [Model] through dispLocalFolder.
            if ((mSelfFolderStatus == SELF_FOLDER_INFO) || (mSelfFolderStatus == SELF_FOLDER_PLAY)) {
                mStack.pop();
                mStack.pop();

                // remove current ListView
                removeOneBrowseList();
                if ((mSelfFolderName == Defines.SELF_FOLDER_ALBUM) || (mSelfFolderName == Defines.SELF_FOLDER_ARTIST)) {
                    mSelfFolderStatus = SELF_FOLDER_TOP;
                    localContentRenew(mSelfFolderName);
                } else {
                    mSelfFolderStatus = SELF_FOLDER_TOP;
                    dispLocalFolder();
                }
            } else if (mSelfFolderStatus == SELF_SUB_FOLDER) {
                // Local list of names: popping both entries empties the stack, and dispLocalFolder
                // pushes the root name again.
                removeOneBrowseList();
                mSelfFolderStatus = SELF_FOLDER_TOP;
                mStack.pop();
                mStack.pop();
                dispLocalFolder();
            } else {
                MyLog.d(DEBUG, TAG, "release!");
                // At the local top, Back asks whether to quit.
                displayFinishDialog();
            }
        } else {
            // Server browsing: an empty stack or the root alone asks whether to quit.
            if (mStack.empty()) {
                MyLog.d(DEBUG, TAG, "contents lisp: is empty!!!!!");
                displayFinishDialog();

            } else if (mStack.empty()) {
                MyLog.d(DEBUG, TAG, "contents lisp: is empty!!!!!");
                displayFinishDialog();
            } else if (mStack.size() == 1) {
                displayFinishDialog();
            } else if (mStack.size() > 1) {
                mStack.pop();
                StackInfo mNowStack = mStack.peek();

                // remove next ListView
                removeBrowseList(mStack.size() - 1);

                renewDmsList(mNowStack.getId(), 0, mNowStack.getTitle());
            }
        }
        return ret;
    }

    /**
     * Variable UI processing for tablet. Display Contents List.
     **/
    private void addBrowseList() {
        // Tablet only: appends one column for the next level. Its view id is its index, which
        // onItemClick reads back from parent.getId() as the level.
        if (mTabletLinearLayout != null) {
            final HorizontalScrollView scrollView = ((HorizontalScrollView) findViewById(R.id.browse_scroll));
            int viewId = mContentArrayList.size();
            ListView listView = new ListView(this);
            // Music item list display area / ListView
            listView.setBackgroundResource(R.drawable.r_background_960x640);

            listView.setId(viewId);
            listView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_line)));
            listView.setDividerHeight(1);
            WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();
            // Before the first layout the scroll view's height is 0, so the display height is used
            // instead; each column is a quarter of the display width.
            if (scrollView.getHeight() == 0) {
                mTabletLinearLayout.addView(listView, disp.getWidth() / 4, disp.getHeight());
            } else {
                mTabletLinearLayout.addView(listView, disp.getWidth() / 4, scrollView.getHeight());
            }

            listView.setScrollingCacheEnabled(false);
            listView.setOnItemClickListener(this);
            mContentArrayList.add(listView);
            // add separator line
            View line = new View(this);
            // The separator's id is offset by 1000 so it cannot clash with a column id.
            line.setId(viewId + 1000);
            line.setBackgroundColor(getResources().getColor(R.color.list_line));
            // One pixel wide; it is the second of the two children each level owns.
            mTabletLinearLayout.addView(line, 1, mTabletLinearLayout.getLayoutParams().height);
            // Scrolled after layout so the new rightmost column comes into view.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_RIGHT);
                }
            });
        }
    }

    /**
     * Remove List View.
     *
     * @param viewId Id which you clicked.
     */
    private void removeBrowseList(int viewId) {
        // Keeps levels 0 to viewId and drops all deeper ones.
        if (Funcs.isTablet(this)) {
            // for tablet
            if (viewId < mContentArrayList.size() - 1) {
                // Each level owns two children, so the first (viewId + 1) * 2 are kept. Example:
                // viewId 1 with four columns (eight children) removes children 4 to 7, leaving two
                // columns.
                mTabletLinearLayout.removeViews((viewId + 1) * 2, mTabletLinearLayout.getChildCount() - ((viewId + 1) * 2));

                while (mContentArrayList.size() != (viewId + 1)) {
                    mContentArrayList.remove(mContentArrayList.size() - 1);
                }

            } // end if
            // Level data is trimmed to the same count as the columns.
            if (viewId < mCpItemList.size() - 1) {
                while (mCpItemList.size() != (viewId + 1)) {
                    mCpItemList.remove(mCpItemList.size() - 1);
                }

            }
        } else {
            // A phone drops only the last level's data; its single ListView is kept.
            mCpItemList.remove(mCpItemList.size() - 1);
        }
        // all listview invalidateViews
        for (ListView updList : mContentArrayList) {
            updList.invalidateViews();
        }
    }

    /**
     * Remove only browse list which we selected now. Current even
     * {@code KEYCODE_BACK},The back stack ware removed.
     */
    private void removeOneBrowseList() {
        // Drops the deepest level: on tablets its column and separator, and on every device its
        // data list.
        if (Funcs.isTablet(this)) {
            // for tablet
            if (mTabletLinearLayout.getChildCount() >= 2) {
                for (int cnt = 0; cnt < 2; cnt++) {
                    mTabletLinearLayout.removeViewAt((mTabletLinearLayout.getChildCount() - 1));
                }
            }
            if (!mContentArrayList.isEmpty()) {
                mContentArrayList.remove(mContentArrayList.size() - 1);
            }
        }

        if (!mCpItemList.isEmpty()) {
            mCpItemList.remove(mCpItemList.size() - 1);
        }
        // all listview invalidateViews
        for (ListView updList : mContentArrayList) {
            updList.invalidateViews();
        }
    }

    /**
     * For tablet UI.
     *
     * @param viewId int which you clicked.
     */
    private void removeTitleStack(int viewId) {
        // Trims the stack to viewId + 1 entries so the title path matches the kept columns.
        // Example: size 4 with viewId 1 leaves 2 entries.
        while (viewId < mStack.size() - 1) {
            mStack.remove(mStack.size() - 1);
        }
    }

    /**
     * Entry of the browse back stack.
     */
    private static class StackInfo {
        /** Content id. */
        private String id;
        /** Title. */
        private String title;

        /**
         * Instantiates a new stack info.
         *
         * @param id   {@link String}Content id.
         * @param title {@link String}Title.
         */
        private StackInfo(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Get the id.
         *
         * @return {@link String}the id.
         */
        private String getId() {
            return id;
        }

        /**
         * Get the title.
         *
         * @return {@link String}the title.
         */
        private String getTitle() {
            return title;
        }
    }

    /**
     * Called when a view has been clicked. For Tablet UI - Determine that need
     * to create a new list view. Issue an instruction. Set music list.
     */
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // On tablets the clicked list's id is its level index, as set in addBrowseList.
        int viewId = parent.getId();
        int systemMode = Defines.getLastSystemType();

        // change a list view. tablet UI only.
        if (Funcs.isTablet(mContext)) {
            // for Tablet
            if ((systemMode == Defines.SYSTEM_TYPE_NONE) || ((systemMode == Defines.SYSTEM_TYPE_DMC) && (mCtrlPoint.isInitDMS()))) {
                // local folder
                if (((viewId == 1) && (mContentArrayList.size() == 2) && ((mSelfFolderStatus == SELF_FOLDER_INFO) || (mSelfFolderStatus == SELF_FOLDER_PLAY))) || ((viewId == 2) && (mContentArrayList.size() == 3))) {
                    // view status not change.
                    mSelfFolderStatus = SELF_FOLDER_INFO;
                } else {
                    // Otherwise deeper columns are dropped, one new column is added, and the
                    // status is set to the clicked column's level, so localContentRenew advances
                    // from there. Example: tapping Album in column 0 sets TOP, then SUB fills the
                    // new column 1.
                    removeBrowseList(viewId);
                    removeTitleStack(viewId);

                    addBrowseList();
                    if (viewId == 0) {
                        mSelfFolderStatus = SELF_FOLDER_TOP;
                    } else if (viewId == 1) {
                        mSelfFolderStatus = SELF_SUB_FOLDER;
                    } else if (viewId == 2) {
                        mSelfFolderStatus = SELF_FOLDER_INFO;
                    }
                }
            } else {
                // dms folder
                if (mCpItemList.get(viewId).get(position).getItemFlag() == false) {
                    removeBrowseList(viewId);
                    removeTitleStack(viewId);

                    addBrowseList();
                }
            }
        } else {
            // other size device
            // get back stack last position.
            viewId = mStack.size() - 1;
        }

        // change contents of the list.
        if ((systemMode == Defines.SYSTEM_TYPE_DMC) && (mCtrlPoint.isInitDMS())) {
            // Local browsing: localContentRenew works from mSelfFolderStatus and does not read
            // viewId.
            localContentRenew(position);
        } else if (systemMode == Defines.SYSTEM_TYPE_NONE) {
            localContentRenew(position);
        } else {
            // On a phone viewId here is the stack size minus one, which indexes the last data
            // list. Items start playback; folders open a new level.
            if (mCpItemList.get(viewId).get(position).getItemFlag()) {
                // Network: selected item is content.
                MyLog.d(DEBUG, TAG, "screen change to contents disp.");
                // Only DMP and DMC can reach here; any other mode only logs.
                if ((systemMode != Defines.SYSTEM_TYPE_DMP) && (systemMode != Defines.SYSTEM_TYPE_DMC)) {
                    MyLog.e(DEBUG, TAG, "<<onClick>> systemMode err");
                } else {
                    if (mMusicPlayer != null) {
                        try {
                            mMusicPlayer.reset();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    // The tapped row becomes the start position, and that level's list is copied
                    // for playback.
                    Defines.setNewPlayingPos(position);
                    contentListClone(viewId);

                    // The track's id, parent id, date and server uuid are saved to preferences.
                    setPreferencesLastContentId(mCpItemList.get(viewId).get(position).getId());
                    setPreferencesLastContentParentId(mCpItemList.get(viewId).get(position).getParentId());
                    setPreferencesLastContentDate(mCpItemList.get(viewId).get(position).getDate());
                    setPreferencesLastServerUuid(Defines.getSelectServerUuid());

                    setPreferencesSystemMode(Defines.getLastSystemType());

                    Defines.setPlayHead(true);
                    Defines.setSongSelect(true);

                    // Update views at the same time by tablet layout when selecting item.
                    if (Funcs.isTablet(this)) {
                        // update now playing view in real time.
                        BrowseData[] netCont = mCpItemList.get(viewId).toArray(new BrowseData[mCpItemList.get(viewId).size()]);
                        // The tablet Now Playing list gets its own adapter built from this level's
                        // rows.
                        ArrayAdapter<BrowseData> netSongAdapter = new BrowseDmsAdapter(mContext, netCont, false);
                        Funcs.setNetSongAdapter(netSongAdapter);
                    }

                    // The folder title on top of the stack is saved as the last content title.
                    setPreferencesLastContentTitle(mStack.peek().getTitle());

                    // change now playing tab
                    WirelessSpeakerTopActivity.mTabHost.setCurrentTabByTag(WirelessSpeakerTopActivity.TAB_TYPE_PLAYING);

                }
            } else {
                MyLog.d(DEBUG, TAG, "contents list renew.");
                // A folder is browsed as a new level titled with its name.
                renewDmsList(mCpItemList.get(viewId).get(position).getId(), 1, mCpItemList.get(viewId).get(position).getName());
            }
        }
    }

    /**
     * Called when the device configuration changes.
     *
     * @param Configuration {@link Configuration}Contains the device configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only passes the change to the base class.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Loads one page of a server folder. Arguments are content id, start index and attempt number;
     * onPostExecute appends the page to the last data list and chains the next page or a retry.
     */
    public class BrowseListTask extends AsyncTask<String, Void, ArrayList<BrowseData>> {

        /**
         * Copied from the arguments so onPostExecute can build the next page's arguments.
         */
        private String mmContentId;
        private int mmStartIndex;
        private int mmRetryCount;

        @Override
        protected ArrayList<BrowseData> doInBackground(String... args) {
            ArrayList<BrowseData> returnList;

            // A retry (attempt 2 and up) first waits a second, here off the main thread.
            if (Integer.valueOf(args[2]) > 1) {
                // Uses wait on the task's own monitor; an interrupt from cancel(true) ends the
                // wait early, and the browse still runs afterwards.
                sleep(1000);
            }

            synchronized (mObjLock) {
                mmContentId = args[0];
                mmStartIndex = Integer.valueOf(args[1]);
                mmRetryCount = Integer.valueOf(args[2]);

                // Returns one page of the folder starting at mmStartIndex, or null on failure.
                returnList = mCtrlPoint.actionBrowse(mmContentId, mmStartIndex);

                if (returnList == null) {
                    MyLog.d(DEBUG, TAG, "<<contentListRenew>> actionBrowse is null");
                    returnList = null;
                }
            }

            return returnList;
        }

        /**
         * Runs on the main thread only for tasks that were not cancelled.
         */
        protected void onPostExecute(ArrayList<BrowseData> result) {

            // The scroll position is saved before the adapter is replaced and restored after it,
            // so appending a page does not jump the list back to the top.
            int topPos = mContentArrayList.get(mContentArrayList.size() - 1).getFirstVisiblePosition();
            int topPosY = 0;

            // Cleared first; a chained page or retry below sets it again.
            mBrowseListTask = null;

            if (mContentArrayList.get(mContentArrayList.size() - 1).getChildCount() != 0) {
                topPosY = mContentArrayList.get(mContentArrayList.size() - 1).getChildAt(0).getTop();
            }

            if (result != null) {
                for (int cnt = 0; cnt < result.size(); cnt++) {
                    String fileName = result.get(cnt).getName();
                    String contentId = result.get(cnt).getId();
                    String parentId = result.get(cnt).getParentId();
                    Boolean itemFlag = result.get(cnt).getItemFlag();
                    String album = result.get(cnt).getAlbum();
                    String artist = result.get(cnt).getArtist();
                    String art = result.get(cnt).getArt();
                    String date = result.get(cnt).getDate();
                    ArrayList<BrowseResData> res = result.get(cnt).getResData();

                    MyLog.d(DEBUG, TAG, "<<contentListRenew>> name = " + fileName + " id = " + contentId);

                    // Folders keep only name, ids and flag; tracks also keep artist, album, art,
                    // date and resources.
                    if (itemFlag == false) {
                        mCpItemList.get(mCpItemList.size() - 1).add(new BrowseData(fileName, contentId, parentId, itemFlag, null, null, null, null, null, null));
                    } else {
                        mCpItemList.get(mCpItemList.size() - 1).add(new BrowseData(fileName, contentId, parentId, itemFlag, artist, album, art, date, null, res));
                    }
                }

                // The adapter is rebuilt from all rows loaded so far, not only from this page.
                BrowseData[] netCont = mCpItemList.get(mCpItemList.size() - 1).toArray(
                        new BrowseData[mCpItemList.get(mCpItemList.size() - 1).size()]);
                ArrayAdapter<BrowseData> netSongAdapter = new BrowseDmsAdapter(mContext, netCont, true);

                mContentArrayList.get(mContentArrayList.size() - 1).setAdapter(netSongAdapter);
                netSongAdapter.notifyDataSetChanged();
                onContentChanged();
                // Example: first visible row 12 with its top at -30 is shown again 30 pixels above
                // the list's top edge.
                mContentArrayList.get(mContentArrayList.size() - 1).setSelectionFromTop(topPos, topPosY);

                mContentArrayList.get(mContentArrayList.size() - 1).invalidateViews();

                // A non-empty page chains the next one at start plus the count returned. Example:
                // start 0 with 50 returned loads from 50 with attempt 1; a count of 0 ends paging
                // and dismisses the dialog.
                if (mCtrlPoint.getBrowseNumberReturned() > 0) {
                    // register for next
                    mBrowseListTask = new BrowseListTask();
                    String[] uri = new String[3];
                    uri[0] = mmContentId;
                    uri[1] = String.valueOf(mmStartIndex + mCtrlPoint.getBrowseNumberReturned());
                    uri[2] = String.valueOf(1);
                    if (Funcs.isTablet(WirelessSpeakerBrowseActivity.this)) {
                        // for Tablet
                        Funcs.showProgressDialog(WirelessSpeakerBrowseActivity.this, Defines.TIME_PROGRESS_DIALOG_DISPLAY, null);
                    }
                    try {
                        mBrowseListTask.execute(uri);
                    } catch (RejectedExecutionException e) {
                        Funcs.dismissProgressDialog();
                        Funcs.showErrorDialog(WirelessSpeakerBrowseActivity.this, getString(R.string.ms_7_11_error), null, null);
                    }
                } else {
                    Funcs.dismissProgressDialog();
                }

            } else {
                // error
                if (mmRetryCount == 4) {
                    Funcs.dismissProgressDialog();
                    Funcs.showErrorDialog(WirelessSpeakerBrowseActivity.this, getString(R.string.ms_7_11_error), null, null);
                } else {
                    // retry
                    mBrowseListTask = new BrowseListTask();

                    String[] uri = new String[3];
                    uri[0] = mmContentId;
                    // A retry resumes at the number of rows already held and bumps the attempt,
                    // which adds the 1 s delay. Example: 120 rows held and attempt 2 failed gives
                    // start 120, attempt 3.
                    uri[1] = String.valueOf(mCpItemList.get(mCpItemList.size() - 1).size());
                    uri[2] = String.valueOf(mmRetryCount + 1);
                    if (Funcs.isTablet(WirelessSpeakerBrowseActivity.this)) {
                        Funcs.showProgressDialog(WirelessSpeakerBrowseActivity.this, Defines.TIME_PROGRESS_DIALOG_DISPLAY, null);
                    }

                    try {
                        mBrowseListTask.execute(uri);
                    } catch (RejectedExecutionException e) {
                        Funcs.dismissProgressDialog();
                        Funcs.showErrorDialog(WirelessSpeakerBrowseActivity.this, getString(R.string.ms_7_11_error), null, null);
                    }

                } // end else
            } // if(result =!null)
        }

        /**
         * synchronized is needed because wait must hold the object's monitor, otherwise
         * IllegalMonitorStateException is thrown.
         */
        public synchronized void sleep(long msec) {
            try {
                wait(msec);
            } catch (InterruptedException e) {
            }
        } // end sleep
    }

}// class BrowseActivity

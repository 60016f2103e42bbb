/*
 * Gives subclasses a base Activity that saves the user's last selections and modes in one private
 * SharedPreferences file named by WS_PREFERENCES. Each setter reopens the file, writes a single
 * key and calls commit(). Each getter reads one key and returns a fixed default from Defines, or
 * null, when the key is absent. onPause also dismisses any error dialog shown through Funcs before
 * the normal pause.
 */
package com.zennolor.avc.diga.musicstreaming;

import android.app.Activity;
import android.content.SharedPreferences;

import com.zennolor.avc.diga.musicstreaming.util.MyLog;

/**
 * Base activity that keeps the user's last selections in one private preferences file.
 */
public class WirelessSpeakerPreferActivity extends Activity
{
    private static final String TAG = WirelessSpeakerPreferActivity.class.getSimpleName();
    private static final boolean DEBUG = false;

    // preferences
    public static final String WS_PREFERENCES = "WSPrefer";
    /**
     * These strings are the stored key names; renaming one makes values already on the device
     * unreadable under the new name.
     */
    public static final String WS_PREFERENCES_SYSTEM_MODE = "SystemMode";
    public static final String WS_PREFERENCES_LAST_SERVER_UUID = "LastServerUuid";
    public static final String WS_PREFERENCES_LAST_RENDER_UUID = "LastRendererUuid";
    public static final String WS_PREFERENCES_LAST_CONTENT_ID = "LastContentId";
    public static final String WS_PREFERENCES_LAST_CONTENT_PID = "LastContentPId";
    public static final String WS_PREFERENCES_LAST_CONTENT_DATE = "LastContentDate";
    public static final String WS_PREFERENCES_LAST_CONTENT_TYPE = "LastContentType";
    public static final String WS_PREFERENCES_LAST_CONTENT_KEY = "LastContentKey";
    public static final String WS_PREFERENCES_LAST_CONTENT_TITLE = "LastContentTitle";
    public static final String WS_PREFERENCES_PLAY_MODE = "PlayerMode";
    /** スピーカーモード対応*/
    public static final String WS_PREFERENCES_SPEAKER_MODE = "SpeakerMode";
    /** bluetooth対応*/
    public static final String WS_PREFERENCES_LAST_BLUETOOTH = "LastBluetooth";

    /**
     * システムモードの保存
     * 
     * @param mode
     *            システム状態
     */
    public void setPreferencesSystemMode(int mode)
    {
        // commit() writes synchronously on the calling thread; its boolean success result is
        // ignored here and in every other setter.
        SharedPreferences MPPrefers = getSharedPreferences(WS_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = MPPrefers.edit();
        // Stored with putInt, so the key must always be read with getInt; SharedPreferences throws
        // ClassCastException when a key is read as a different type.
        editor.putInt(WS_PREFERENCES_SYSTEM_MODE, mode);
        editor.commit();
    }

    /**
     * システムの状態の取得
     * 
     * @return int 現在のシステムの状態 <br>
     *         なければ0
     */
    public int getPreferencesSystemMode()
    {
        SharedPreferences pref;
        pref = getSharedPreferences(WS_PREFERENCES, MODE_PRIVATE);
        // When nothing has been saved, the default is Defines.SYSTEM_TYPE_NONE, the value the
        // playing screen treats as local playback.
        int type = pref.getInt(WS_PREFERENCES_SYSTEM_MODE, Defines.SYSTEM_TYPE_NONE);
        return type;
    }

    /**
     * プレイヤーモードの保存
     * 
     * @param mode
     *            プレイヤー状態
     */
    public void setPreferencesPlayMode(int mode)
    {
        SharedPreferences MPPrefers = getSharedPreferences(WS_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = MPPrefers.edit();
        // Same one-key write pattern as the system mode, under its own key.
        editor.putInt(WS_PREFERENCES_PLAY_MODE, mode);
        editor.commit();
    }

    /**
     * プレイヤーモードの取得
     * 
     * @return int 現在のプレイヤーの状態 <br>
     *         なければ1
     */
    public int getPreferencesPlayMode()
    {
        SharedPreferences pref;
        pref = getSharedPreferences(WS_PREFERENCES, MODE_PRIVATE);
        // The default when unset is Defines.PLAY_ALL.
        int type = pref.getInt(WS_PREFERENCES_PLAY_MODE, Defines.PLAY_ALL);
        return type;
    }
    
    /**
     * 最後に選択しているDMSのUUIDの保存
     * 
     * @param serverUuid
     *            選択しているサーバのUUID
     */
    public void setPreferencesLastServerUuid(String serverUuid)
    {
        SharedPreferences MPPrefers = getSharedPreferences(WS_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = MPPrefers.edit();
        // Passing null to putString removes the key, so a later read falls back to the MAC-address
        // default.
        editor.putString(WS_PREFERENCES_LAST_SERVER_UUID, serverUuid);
        editor.commit();
    }

    /**
     * 最後に選択しているDMSのUUIDを取得
     * 
     * @return 選択しているサーバのUUID<br>
     *         なければMACアドレス
     */
    public String getPreferencesLastServerUuid()
    {
        SharedPreferences MPPrefers = getSharedPreferences(WS_PREFERENCES, MODE_PRIVATE);
        // The default argument Defines.getMacAddr() is evaluated on every call, even when a stored
        // UUID exists.
        return MPPrefers.getString(WS_PREFERENCES_LAST_SERVER_UUID, Defines.getMacAddr());
    }
    
    /**
     * 最後に選択しているDMRのUUIDの保存
     * 
     * @param rendererUuid
     *            選択しているレンダラのUUID
     */
    public void setPreferencesLastRendererUuid(String rendererUuid)
    {
        SharedPreferences MPPrefers = getSharedPreferences(WS_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = MPPrefers.edit();
        // Written by setPreferencesLastRendererUuid but read by getPreferencesLastRenderUuid; both
        // use the same key constant.
        editor.putString(WS_PREFERENCES_LAST_RENDER_UUID, rendererUuid);
        editor.commit();
    }

    /**
     * 最後に選択しているDMRのUUIDを取得
     * 
     * @return 選択しているレンダラのUUID<br>
     *         なければMACアドレス
     */
    public String getPreferencesLastRenderUuid()
    {
        SharedPreferences MPPrefers = getSharedPreferences(WS_PREFERENCES, MODE_PRIVATE);
        // The playing screen passes this value to ControlPoint.setMediaRenderer before stopping
        // playback. If it was never saved, the MAC-address default is what gets passed.
        return MPPrefers.getString(WS_PREFERENCES_LAST_RENDER_UUID, Defines.getMacAddr());
    }
    
    /**
     * 前回選択しているコンテンツのIDの保存(for DLNA)
     * 
     * @param contentId
     *            選択しているコンテンツのID
     */
    public void setPreferencesLastContentId(String contentId)
    {
        SharedPreferences MPPrefers = getSharedPreferences(WS_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = MPPrefers.edit();
        // The id is logged before it is written, so a null id shows up in the log too.
        MyLog.d(DEBUG, TAG, "<<setPreferencesLastContentId>> contentId:" + contentId);
        editor.putString(WS_PREFERENCES_LAST_CONTENT_ID, contentId);
        editor.commit();
    }

    /**
     * 前回選択したコンテンツのIDを取得(for DLNA)
     * 
     * @return 選択しているコンテンツのID<br>
     *         なければナル
     */
    public String getPreferencesLastContentId()
    {
        SharedPreferences MPPrefers = getSharedPreferences(WS_PREFERENCES, MODE_PRIVATE);
        // A null default lets callers tell "never saved" apart from any stored id.
        String contentId = MPPrefers.getString(WS_PREFERENCES_LAST_CONTENT_ID, null);
        MyLog.d(DEBUG, TAG, "<<getPreferencesLastContentId>> contentId:" + contentId);
        return contentId;
    }
    
    /**
     * 前回選択しているコンテンツの親IDの保存(for DLNA)
     * 
     * @param parentId
     *            選択しているコンテンツの親ID
     */
    public void setPreferencesLastContentParentId(String parentId)
    {
        SharedPreferences MPPrefers = getSharedPreferences(WS_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = MPPrefers.edit();
        // The parent id is stored separately from the content id, so both setters need calling to
        // keep them paired.
        editor.putString(WS_PREFERENCES_LAST_CONTENT_PID, parentId);
        editor.commit();
    }

    /**
     * 前回選択したコンテンツの親IDを取得(for DLNA)
     * 
     * @return 選択しているコンテンツの親ID<br>
     *         なければナル
     */
    public String getPreferencesLastContentParentId()
    {
        SharedPreferences MPPrefers = getSharedPreferences(WS_PREFERENCES, MODE_PRIVATE);
        // Returns null if no parent id was saved or it was removed by storing null.
        return MPPrefers.getString(WS_PREFERENCES_LAST_CONTENT_PID, null);
    }
    
    /**
     * 前回選択しているコンテンツの日付の保存
     * 
     * @param date
     *            選択しているコンテンツの日付
     */
    public void setPreferencesLastContentDate(String date)
    {
        SharedPreferences MPPrefers = getSharedPreferences(WS_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = MPPrefers.edit();
        // The date is kept as an unparsed string.
        editor.putString(WS_PREFERENCES_LAST_CONTENT_DATE, date);
        editor.commit();
    }

    /**
     * 前回選択したコンテンツの日付を取得
     * 
     * @return 選択しているコンテンツの日付<br>
     *         なければナル
     */
    public String getPreferencesLastContentDate()
    {
        SharedPreferences MPPrefers = getSharedPreferences(WS_PREFERENCES, MODE_PRIVATE);
        // Null when unset.
        return MPPrefers.getString(WS_PREFERENCES_LAST_CONTENT_DATE, null);
    }
    
    /**
     * 前回選択しているコンテンツのMusicSubTypeの保存
     * 
     * @param type
     *            選択しているコンテンツのMusicSubType
     */ 
    public void setPreferencesLastContentType(int type)
    {
        SharedPreferences MPPrefers = getSharedPreferences(WS_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = MPPrefers.edit();
        // An int key, so it must always be written with putInt and read with getInt.
        editor.putInt(WS_PREFERENCES_LAST_CONTENT_TYPE, type);
        editor.commit();
    }

    /**
     * 前回選択したコンテンツのMusicSubTypeを取得
     * 
     * @return 選択しているコンテンツのMusicSubType<br>
     *         なければ1
     */
    public int getPreferencesLastContentType()
    {
        SharedPreferences MPPrefers = getSharedPreferences(WS_PREFERENCES, MODE_PRIVATE);
        // The default when unset is Defines.SELF_FOLDER_ALBUM.
        return MPPrefers.getInt(WS_PREFERENCES_LAST_CONTENT_TYPE, Defines.SELF_FOLDER_ALBUM);
    }
    
    /**
     * 前回選択しているコンテンツのKEY(Android_Audio Content)の保存
     * 
     * @param key
     *            選択しているコンテンツのKEY
     */
    public void setPreferencesLastContentKey(String key)
    {
        SharedPreferences MPPrefers = getSharedPreferences(WS_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = MPPrefers.edit();
        // The key is stored as a string; null removes it.
        editor.putString(WS_PREFERENCES_LAST_CONTENT_KEY, key);
        editor.commit();
    }

    /**
     * 前回選択したコンテンツのKEY(Android_Audio Content)を取得
     * 
     * @return 選択しているKEY<br>
     *         なければナル
     */
    public String getPreferencesLastContentKey()
    {
        SharedPreferences MPPrefers = getSharedPreferences(WS_PREFERENCES, MODE_PRIVATE);
        // Null when unset.
        return MPPrefers.getString(WS_PREFERENCES_LAST_CONTENT_KEY, null);
    }
    
    /**
     * 前回選択しているコンテンツの選択タイトルの保存
     * 
     * @param title
     *            選択しているコンテンツのタイトル
     */
    public void setPreferencesLastContentTitle(String title)
    {
        SharedPreferences MPPrefers = getSharedPreferences(WS_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = MPPrefers.edit();
        // This title is what the playing screen shows as its top title on each resume.
        editor.putString(WS_PREFERENCES_LAST_CONTENT_TITLE, title);
        editor.commit();
    }

    /**
     * 前回選択したコンテンツのタイトルを取得
     * 
     * @return 選択しているコンテンツのタイトル<br>
     *         なければナル
     */
    public String getPreferencesLastContentTitle()
    {
        SharedPreferences MPPrefers = getSharedPreferences(WS_PREFERENCES, MODE_PRIVATE);
        // Null when unset; the playing screen then passes null to setText for its top title.
        return MPPrefers.getString(WS_PREFERENCES_LAST_CONTENT_TITLE, null);
    }
    
    /**
     * 最後に選択しているAndroidスピーカーモードの保存
     * 
     * @param mode
     *            選択しているAndroidスピーカーモード
     */
    public void setPreferencesSpeakerMode(int mode)
    {
        SharedPreferences MPPrefers = getSharedPreferences(WS_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = MPPrefers.edit();
        // An int key, under the same type rule as the other int settings.
        editor.putInt(WS_PREFERENCES_SPEAKER_MODE, mode);
        editor.commit();
    }

    /**
     * 最後に選択しているAndroidスピーカーモードを取得
     * 
     * @return 最後に選択しているAndroidスピーカーモード<br>
     *         なければDefines.speakerModeAudo
     */
    public int getPreferencesSpeakerMode()
    {
        SharedPreferences MPPrefers = getSharedPreferences(WS_PREFERENCES, MODE_PRIVATE);
        // The default when unset is Defines.speakerModeAudo.
        return MPPrefers.getInt(WS_PREFERENCES_SPEAKER_MODE, Defines.speakerModeAudo);
    }

    /**
     * 最後に選択しているBluetoothデバイスの保存
     * 
     * @param mac
     *            選択しているBluetoothデバイスのMACアドレス
     */
    public void setPreferencesLastBluetooth(String mac)
    {
        SharedPreferences MPPrefers = getSharedPreferences(WS_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = MPPrefers.edit();
        // The value is stored under the last-Bluetooth key as a string; null removes it.
        editor.putString(WS_PREFERENCES_LAST_BLUETOOTH, mac);
        editor.commit();
    }
    
    @Override
    protected void onPause()
    {
        // ダイアログが表示されていれば閉じる
        Funcs.dismissErrorDialog();
        super.onPause();
    }
}

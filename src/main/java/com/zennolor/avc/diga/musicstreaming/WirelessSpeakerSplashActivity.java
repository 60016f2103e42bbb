/*
 * Shows the splash image, prepares the control point and starts the music service, then moves on
 * to the top screen once the fade-in animation ends. onCreate runs the setup in a fixed order.
 * wakeupControlPoint first initialises the ControlPoint instance. It then reads the saved system
 * mode and the last server and renderer UUIDs, and from these decides which M-SEARCH to start or
 * whether to start the local DMS. doStartMusicService then starts MusicService, and
 * checkSmartAppLaunch records a device MAC passed in the launch intent. Results are handed to
 * later screens through static setters on Defines and Funcs.
 */
package com.zennolor.avc.diga.musicstreaming;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.zennolor.avc.diga.chmusicstreaming.R;
import com.zennolor.avc.diga.musicstreaming.controlpoint.ControlPoint;
import com.zennolor.avc.diga.musicstreaming.player.MusicService;
import com.zennolor.avc.diga.musicstreaming.util.MyLog;

import java.io.File;

/**
 * スプラッシュ画面です。
 */
public class WirelessSpeakerSplashActivity extends WirelessSpeakerPreferActivity {

    private static final boolean DEBUG = false;
    private static final String TAG = WirelessSpeakerSplashActivity.class
            .getSimpleName();

    private ControlPoint mCtrlPoint;

    private ImageView mImage;
    private Animation mFadeOff;

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, because the framework rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // スプラッシュ画像を設定
        setContentView(R.layout.splash);

        // 画面回転設定
        if (Funcs.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The same TelephonyManager goes both to the control point setup and to
        // Funcs.checkFelicaOnly.
        TelephonyManager telephonyManager = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        // 起動時のコーディングは wakeupControlPoint() に記載

        wakeupControlPoint(telephonyManager);

        doStartMusicService();

        Funcs.checkFelicaOnly(getApplicationContext(), telephonyManager);

        checkSmartAppLaunch();

        // ---- アニメーション -----
        mImage = (ImageView) findViewById(R.id.OpeningImg);
        Animation fadeOn = AnimationUtils
                .loadAnimation(this, R.anim.fade_in_on);
        mImage.startAnimation(fadeOn);
        mFadeOff = AnimationUtils.loadAnimation(this, R.anim.fade_in_off);

        // Attaching the listener right after startAnimation still catches the end, since a view
        // animation only begins on a later draw pass. When the fade-in ends, the top screen is
        // opened and the splash is finished, so it does not stay in the back stack.
        fadeOn.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Intent intent = new Intent(WirelessSpeakerSplashActivity.this,
                        WirelessSpeakerTopActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // The finishing flag is cleared on every splash start, and the license screen's exit
        // dialog sets it back to true before closing.
        Funcs.setIsFinishing(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the splash image's animation when the activity is torn down.
        ImageView iv = (ImageView) findViewById(R.id.OpeningImg);
        iv.clearAnimation();
    }

    /**
     * 操作系のクライアントを実装したクラスを設定します。
     */
    private void wakeupControlPoint(TelephonyManager telephonyManager) {

        // init receives the Wi-Fi and telephony managers and the path of the app's private files
        // directory. The result of mkdir is ignored, so an already existing directory is fine.
        mCtrlPoint = ControlPoint.getInstance();
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        File path = getFilesDir();
        path.mkdir();
        mCtrlPoint.init(wifiManager, telephonyManager, path.getPath());

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The Wi-Fi MAC address is stored in Defines, and both flag tests below compare the saved
        // UUIDs against it.
        Defines.setMacAddr(wifiInfo.getMacAddress());

        // 設定ファイルの読み込み
        int systemMode = Defines.SYSTEM_TYPE_NONE;
        systemMode = getPreferencesSystemMode();
        MyLog.e(DEBUG, TAG, "<<wakeupControlPoint>> getPreferSystemMode:"
                + systemMode);

        // dmsFlag decides whether the common part at the end starts the local DMS or clears its
        // content.
        boolean dmsFlag = false; // DMS true:Start

        String last_server_uuid = this.getPreferencesLastServerUuid();
        String last_renderer_uuid = this.getPreferencesLastRenderUuid();

        // endflag is true when the saved server UUID is empty or equals this device's MAC, meaning
        // there is no remote server to search for. renderflag applies the same test to the
        // renderer UUID. For example, a server UUID of "" gives true, and "uuid:X", which differs
        // from the MAC, gives false.
        boolean endflag = false, renderflag = false;
        if (!last_server_uuid.equals(Defines.getMacAddr())
                && !TextUtils.isEmpty(last_server_uuid))
            endflag = false;
        else
            endflag = true;

        if (!last_renderer_uuid.equals(Defines.getMacAddr())
                && !TextUtils.isEmpty(last_renderer_uuid))
            renderflag = false;
        else
            renderflag = true;

        // NONE always uses the local DMS. DMP searches for the saved server, or falls back to
        // NONE. Any mode value other than the three handled here starts no search and leaves
        // dmsFlag false.
        if (systemMode == Defines.SYSTEM_TYPE_NONE) {
            // DMC/DMSの時はMSEARCHしない
            dmsFlag = true;
        } else if (systemMode == Defines.SYSTEM_TYPE_DMP) {
            // DMSの起動状況を確認
            if (endflag) {
                // DMSの前回の保持uuidがなければDMSを起動する
                MyLog.e(DEBUG, TAG,
                        "<<checkMode/uuid>> systermMode DMS err!!!");
                dmsFlag = true;
                // Writing the downgraded mode back to preferences makes the next launch start in
                // NONE as well.
                systemMode = Defines.SYSTEM_TYPE_NONE;
                setPreferencesSystemMode(systemMode);
            } else {
                // DMS起動時と選択結果から状態を設定
                mCtrlPoint.startMSearchMediaServerUUID(last_server_uuid); // M-SEARCH開始
                Defines.setSelectServerUuid(last_server_uuid);
            }
        } else if (systemMode == Defines.SYSTEM_TYPE_DMC) {
            // DMSの起動状況を確認
            if (endflag) {
                dmsFlag = true;
                if (renderflag) {
                    // Rendererの前回保持uuidがなければDMC/DMSに変更して起動する
                    MyLog.e(DEBUG, TAG,
                            "<<checkMode/uuid>> systermMode DMS err!!!");
                    systemMode = Defines.SYSTEM_TYPE_NONE;
                    setPreferencesSystemMode(systemMode);
                } else {
                    // 前回保持uuidでrendererを開始する
                    MyLog.e(DEBUG, TAG,
                            "<<checkMode/uuid>> Renderer OK MSEARCH Start!!!");
                    mCtrlPoint.startMSearchMediaRendererUUID(last_renderer_uuid); // M-SEARCH開始
                }
            } else {
                // A saved server with no saved renderer downgrades the mode to DMP, saves it, and
                // searches only for the server.
                if (renderflag) {
                    MyLog.e(DEBUG, TAG,
                            "<<checkMode/uuid>> Renderer None!!!");
                    systemMode = Defines.SYSTEM_TYPE_DMP;
                    setPreferencesSystemMode(systemMode);
                    // DMSの前回保持uuidでserverを開始する
                    MyLog.e(DEBUG, TAG,
                            "<<checkMode/uuid>> Server OK MSEARCH Start!!!");
                    mCtrlPoint
                            .startMSearchMediaServerUUID(last_server_uuid); // M-SEARCH開始
                    Defines.setSelectServerUuid(last_server_uuid);
                } else {
                    // 前回保持uuidでrendererを開始する
                    MyLog.e(DEBUG, TAG,
                            "<<checkMode/uuid>> Render OK MSEARCH Start!!!");
                    MyLog.e(DEBUG, TAG,
                            "<<checkMode/uuid>> Render uuid["
                                    + last_renderer_uuid + "]");

                    // DMSの前回保持uuidでserverを開始する
                    MyLog.e(DEBUG, TAG,
                            "<<checkMode/uuid>> Server OK MSEARCH Start!!!");
                    MyLog.e(DEBUG, TAG,
                            "<<checkMode/uuid>> Server uuid["
                                    + last_server_uuid + "]");
                    // With both UUIDs saved, both searches start, the server is marked as
                    // selected, and the mode stays DMC.
                    mCtrlPoint
                            .startMSearchMediaServerUUID(last_server_uuid); // M-SEARCH開始
                    mCtrlPoint
                            .startMSearchMediaRendererUUID(last_renderer_uuid); // M-SEARCH開始
                    Defines.setSelectServerUuid(last_server_uuid);
                }
            }
        }
        // 共通部
        if (dmsFlag) {
            MyLog.e(DEBUG, TAG, "<<checkMode/uuid>> DMS Server Start!!!");
            // DMS開始
            if (mCtrlPoint.isStartServerDMS()) {
                mCtrlPoint.deleteContentDMS();
            } else {
                mCtrlPoint.initDMS(null, null, null);
                mCtrlPoint
                        .startServerDMS("Music Streaming Server", null, null, null, null);
            }
        }

        // システムモードを保存
        MyLog.e(DEBUG, TAG, "<<wakeupControlPoint>> setDefineSystemMode:"
                + systemMode);
        // The final mode, possibly downgraded above, is published through Defines. Preferences
        // were rewritten only on the branches that changed the mode.
        Defines.setLastSystemType(systemMode);
    }

    private void doStartMusicService() {
        Intent intentMusicService = new Intent(this, MusicService.class);
        startService(intentMusicService);
    }

    private void checkSmartAppLaunch() {
        // Resetting first keeps a MAC from an earlier launch from carrying over when this intent
        // has none. The "DevMac" extra takes priority, and "SelectDev" is read only when "DevMac"
        // is absent.
        Defines.setSmartAppMac(null);

        String mac = getIntent().getStringExtra("DevMac");
        MyLog.d(DEBUG, TAG, "DevMac:" + mac);
        if(mac == null) {
            mac = getIntent().getStringExtra("SelectDev");
            MyLog.d(DEBUG, TAG, "SelectDev:" + mac);
        }
        if (mac != null) {
            MyLog.d(DEBUG, TAG, "SmartApp:Mac="
                    + mac);
            Defines.setSmartAppMac(mac);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result;

        // initialize result
        result = false;

        // switch action of key event
        switch (event.getAction()) {
        // BACK key-down is consumed here and never reaches the superclass. Every other event,
        // including BACK key-up, is passed on.
        case KeyEvent.ACTION_DOWN:
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                result = true;
                break;
            }
            break;
        default:
            break;
        }

        // judge result of processing
        if (result) {
            // This key event has been received
        } else {
            // Dispatch this key event
            result = super.dispatchKeyEvent(event);
        }

        return (result);
    }

    /** {@inheritDoc} */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}

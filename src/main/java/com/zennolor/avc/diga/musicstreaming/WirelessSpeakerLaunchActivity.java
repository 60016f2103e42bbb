/*
 * Starts WirelessSpeakerSplashActivity and finishes at once without showing any screen of its own,
 * so Back from the splash screen does not return here.
 */
package com.zennolor.avc.diga.musicstreaming;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class WirelessSpeakerLaunchActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent;
        // スプラッシュ画面表示
        intent = new Intent(this, WirelessSpeakerSplashActivity.class);
        startActivity(intent);
        finish();
    }
}

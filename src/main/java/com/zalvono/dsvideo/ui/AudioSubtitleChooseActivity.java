/*
 * Hosts the audio and subtitle chooser screen by setting one layout as its content; no other logic
 * runs here.
 */
package com.zalvono.dsvideo.ui;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

import com.zalvono.dsvideo.R;

public class AudioSubtitleChooseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_subtitle_choose);
    }
}

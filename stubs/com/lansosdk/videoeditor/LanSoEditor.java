// Stand-in for the LanSong video editing SDK (com.lansosdk.videoeditor), which is not served:
// the jobs are handed to Debian's ffmpeg and ffprobe (see VideoEditor and MediaInfo).
package com.lansosdk.videoeditor;

import android.content.Context;

public class LanSoEditor {

    /**
     * The SDK loads its native libraries here. ffmpeg runs as its own program, so there is
     * nothing to load.
     */
    public static void initSDK(Context context) {
    }
}

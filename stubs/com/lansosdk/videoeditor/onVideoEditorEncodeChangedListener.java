// Stand-in for the LanSong video editing SDK (com.lansosdk.videoeditor), which is not served.
// The SDK calls this when it falls back from the hardware to the software encoder; ffmpeg's
// libx264 is always the software encoder, so it is never called here.
package com.lansosdk.videoeditor;

public interface onVideoEditorEncodeChangedListener {
    void onChanged(VideoEditor v, boolean isSoftEncoder);
}

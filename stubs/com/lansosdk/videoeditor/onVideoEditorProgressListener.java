// Stand-in for the LanSong video editing SDK (com.lansosdk.videoeditor), which is not served:
// VideoEditor reports ffmpeg's progress through this listener.
package com.lansosdk.videoeditor;

public interface onVideoEditorProgressListener {
    /**
     * Called on the main thread with the percentage done.
     */
    void onProgress(VideoEditor v, int percent);
}

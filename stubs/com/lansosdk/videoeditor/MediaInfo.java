// Stand-in for the LanSong video editing SDK (com.lansosdk.videoeditor), which is not served:
// the file's streams are read with Debian's ffprobe.
package com.lansosdk.videoeditor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

public class MediaInfo {
    public final String filePath;
    // Video stream; all 0 when there is none. Duration and frame rate in seconds and frames per
    // second, bit rate in bit/s.
    public float vDuration;
    public int vWidth;
    public int vHeight;
    public int vBitRate;
    public float vFrameRate;
    // Audio stream; aCodecName is null when there is none.
    public String aCodecName;
    public float aDuration;
    public int aSampleRate;
    public int aChannels;
    public int aBitRate;

    /**
     * Probes the file with ffprobe. A file ffprobe cannot read leaves every field empty.
     */
    public MediaInfo(String path) {
        filePath = path;
        try {
            Process process = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries",
                    "stream=codec_type,codec_name,width,height,bit_rate,avg_frame_rate,duration,sample_rate,channels",
                    "-of", "json", path).redirectErrorStream(true).start();
            String out = readAll(process.getInputStream());
            process.waitFor();

            JSONArray streams = new JSONObject(out).getJSONArray("streams");
            for (int i = 0; i < streams.length(); i++) {
                JSONObject s = streams.getJSONObject(i);
                if (s.optString("codec_type").equals("video") && vWidth == 0) {
                    vDuration = (float) s.optDouble("duration", 0);
                    vWidth = s.optInt("width");
                    vHeight = s.optInt("height");
                    vBitRate = s.optInt("bit_rate");
                    String[] rate = s.optString("avg_frame_rate", "0/1").split("/");
                    if (rate.length == 2 && Float.parseFloat(rate[1]) > 0) {
                        vFrameRate = Float.parseFloat(rate[0]) / Float.parseFloat(rate[1]);
                    }
                } else if (s.optString("codec_type").equals("audio") && aCodecName == null) {
                    aCodecName = s.optString("codec_name");
                    aDuration = (float) s.optDouble("duration", 0);
                    aSampleRate = s.optInt("sample_rate");
                    aChannels = s.optInt("channels");
                    aBitRate = s.optInt("bit_rate");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readAll(InputStream in) {
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}

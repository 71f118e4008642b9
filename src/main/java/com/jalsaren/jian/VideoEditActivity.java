/*
 * Runs a single-screen editor for one media file whose path, name and type come from the launching
 * intent. Each button either runs an audio job right away or goes through startOperation, which
 * shows a proxy warning or a low-balance dialog before starting an EditTask. EditTask runs
 * executeOperation on a background thread, where a server post and the SDK call happen, then
 * handleResult on the UI thread deletes the consumed input, asks the media scanner to index the
 * result and shows a result dialog. The handlers share outputPath, sourcePath, operation, fee,
 * commandArgs and processing, so the fields must be set before the task starts.
 */
package com.jalsaren.jian;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalsaren.jian.util.Dialogs;
import com.jalsaren.jian.util.FileUtils;
import com.jalsaren.jian.util.NetClient;
import com.jalsaren.jian.util.NetworkGuard;
import com.jalsaren.jian.util.QqLoginHelper;
import com.jalsaren.jian.util.QqLauncher;
import com.jalsaren.jian.video.MediaInfoUtil;
import com.jalsaren.jian.video.VideoTools;
import com.lansosdk.videoeditor.LanSoEditor;
import com.lansosdk.videoeditor.LanSongFileUtil;
import com.lansosdk.videoeditor.MediaInfo;
import com.lansosdk.videoeditor.VideoEditor;
import com.lansosdk.videoeditor.onVideoEditorEncodeChangedListener;
import com.lansosdk.videoeditor.onVideoEditorProgressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Editing screen for one video. Each video edit reads the current outputPath and replaces it with
 * its result, so edits chain. Once a video edit succeeds, the file it read from is deleted. On the
 * first edit, that is the file passed in by the intent. A failed edit keeps its input.
 */
public class VideoEditActivity extends Activity {
    /**
     * Path of the current working video; every video edit reads it and replaces it. It is null
     * only between a failed video edit and handleResult, which puts sourcePath back.
     */
    private String outputPath;
    private VideoEditor videoEditor;
    public ProgressDialog progressDialog;
    /**
     * Input of the running edit. Video edits and M4ATOMP3 delete this file in handleResult once they succeed.
     */
    private String sourcePath;
    private String audioOutputPath;
    private File audioFile;
    private String videoName;
    private String type;
    private String operation;
    /**
     * Only shown in the result dialogs; the server post in executeOperation sends the operation
     * code, not this amount.
     */
    private int fee;
    private EditText startTimeInput;
    private EditText endTimeInput;
    /**
     * Parsed in shiPinJianQie on the UI thread and read later by executeOperation on the
     * background thread for the SPJQ case.
     */
    private int startTime;
    private int endTime;
    private EditText widthInput;
    private EditText heightInput;
    private EditText aspectWidthInput;
    private EditText aspectHeightInput;
    private EditText bitRateInput;
    private EditText frameRateInput;

    // 保存ffmpeg命令
    private List<String> commandList;
    /**
     * Argument array for the _1080PFZ and SPBJ commands; it must be filled before startOperation,
     * because executeOperation takes its snapshot at the start of the background work.
     */
    private String[] commandArgs;
    /**
     * Probed once in initViews, so the hints and the fallback values do not follow later edits.
     */
    private MediaInfo mediaInfo;
    /**
     * Set in onPreExecute and cleared in handleResult, both on the UI thread, so a tap that
     * arrives while a task is running sees true.
     */
    private boolean processing = false;
    private LinearLayout audioOptionsLayout;
    private LinearLayout videoOptionsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_edit);
        initViews();
    }

    private void initViews() {
        // The SDK is initialised before the VideoEditor is built and its listeners are attached.
        LanSoEditor.initSDK(getApplicationContext());
        videoEditor = new VideoEditor();
        // Updates whichever progress dialog is current; after dismissProgressDialog sets the field
        // to null, late callbacks are skipped.
        videoEditor.setOnProgessListener(new onVideoEditorProgressListener() {
            @Override
            public void onProgress(VideoEditor v, int percent) {
                if (progressDialog != null) {
                    progressDialog.setMessage("正在处理中..." + percent + "%");
                }
            }
        });
        // The SDK calls this when it changes its encoder; the user only gets a short toast.
        videoEditor.setOnEncodeChangedListener(new onVideoEditorEncodeChangedListener() {
            @Override
            public void onChanged(VideoEditor v, boolean enctype) {
                Toast.makeText(getApplicationContext(), "切换为软编码...", Toast.LENGTH_SHORT).show();
            }
        });

        startTimeInput = findViewById(R.id.start_time_input);
        endTimeInput = findViewById(R.id.end_time_input);
        widthInput = findViewById(R.id.width_input);
        heightInput = findViewById(R.id.height_input);
        aspectWidthInput = findViewById(R.id.aspect_width_input);
        aspectHeightInput = findViewById(R.id.aspect_height_input);
        bitRateInput = findViewById(R.id.bit_rate_input);
        frameRateInput = findViewById(R.id.frame_rate_input);
        // The layouts must be looked up before readIntent, which switches their visibility.
        audioOptionsLayout = findViewById(R.id.layout_mp3);
        videoOptionsLayout = findViewById(R.id.layout_video);

        readIntent();

        // Runs after readIntent because it needs outputPath, and before fillHints, which reads
        // every field of the result.
        mediaInfo = MediaInfoUtil.probeMedia(outputPath);

        fillHints();
    }

    private void fillHints() {
        startTimeInput.setHint("0");
        // The duration is cut to whole units, for example 12.7 becomes the hint "12".
        endTimeInput.setHint(((int) mediaInfo.vDuration) + "");
        widthInput.setHint(mediaInfo.vWidth + "");
        heightInput.setHint(mediaInfo.vHeight + "");
        // Divided by 1000 to match the "k" suffix that shiPinBianJi adds; for example, 2500000
        // shows as "2500".
        bitRateInput.setHint((mediaInfo.vBitRate / 1000) + "");
        frameRateInput.setHint(((int) mediaInfo.vFrameRate) + "");
    }

    private void readIntent() {
        Intent intent = getIntent();
        sourcePath = intent.getStringExtra("videoPath");
        videoName = intent.getStringExtra("videoName");
        type = intent.getStringExtra("type");
        outputPath = sourcePath;

        // The intent must carry a "type" extra, because equals is called on it directly. Only
        // "mp3" changes the layout; any other type keeps the visibility set by the layout file.
        if (type.equals("mp3")) {
            audioOptionsLayout.setVisibility(LinearLayout.VISIBLE);
            videoOptionsLayout.setVisibility(LinearLayout.GONE);
        }
    }

    public void mediaInfo(View view) {
        // Describes outputPath, so after edits it reports the latest result rather than the file
        // that was passed in.
        String mediaInfoDesc = MediaInfoUtil.describeMedia(outputPath);
        Dialogs.showDialog(VideoEditActivity.this, "视频信息", mediaInfoDesc, QqLoginHelper.greeting);
    }

    public void userInfo(View view) {
        startActivity(new Intent(this, UserInfoActivity.class));
    }

    public void tiQuYinYue(View view) {
        // Skips startOperation, so no proxy or balance check runs and the fee is 0. sourcePath is
        // left as it is because handleResult never deletes anything for TQYY.
        if (!processing) {
            operation = "TQYY";
            fee = 0;
            new EditTask().execute();
        }
    }

    public void m4aToMp3(View view) {
        if (!processing) {
            // Set here so that handleResult deletes this file once the conversion succeeds.
            sourcePath = outputPath;
            operation = "M4ATOMP3";
            fee = 0;
            new EditTask().execute();
        }
    }

    public void xiaoChuYinYue(View view) {
        // Each video handler saves outputPath as sourcePath first, because executeOperation
        // overwrites outputPath and handleResult needs the old path to delete or restore it.
        sourcePath = outputPath;
        startOperation("XQYY", 5);
    }

    public void tianJiaBianKuang(View view) {
        sourcePath = outputPath;
        startOperation("TJBK", 5);
    }

    public void shiPinDaoFan(View view) {
        sourcePath = outputPath;
        startOperation("SPDF", 5);
    }

    public void shuiPingFanZhuan(View view) {
        sourcePath = outputPath;
        startOperation("SPFZ", 5);
    }

    public void chuiZhiFanZhuan(View view) {
        sourcePath = outputPath;
        startOperation("CZFZ", 5);
    }

    public void shuiPingJingXiang(View view) {
        sourcePath = outputPath;
        startOperation("SPJX", 5);
    }

    public void chuiZhiJingXiang(View view) {
        sourcePath = outputPath;
        startOperation("CZJX", 5);
    }

    public void shiPinJianQie(View view) {
        sourcePath = outputPath;

        String startTimeStr = startTimeInput.getText().toString();
        String endTimeStr = endTimeInput.getText().toString();

        // If either field is empty or not a number, parseInt throws, no edit starts and both
        // fields are cleared.
        try {
            startTime = Integer.parseInt(startTimeStr);
            endTime = Integer.parseInt(endTimeStr);

            startOperation("SPJQ", 5);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "请输入想截取的开始时间和结束时间【单位：秒】！", Toast.LENGTH_LONG).show();
            startTimeInput.setText("");
            endTimeInput.setText("");
        }
    }

    public void _1080PFanZhuan(View v) {
        sourcePath = outputPath;

        commandList = new ArrayList<>();
        commandList.add("-i");
        commandList.add(sourcePath);
        commandList.add("-s");
        commandList.add("1088x1920");
        commandList.add("-r");
        commandList.add("30");
        commandList.add("-vcodec");
        commandList.add("lansoh264_enc");
        commandList.add("-bf");
        commandList.add("0");
        commandList.add("-pix_fmt");
        commandList.add("yuv420p");
        commandList.add("-b:v");
        commandList.add("15000k");
        commandList.add("-vf");
        commandList.add("hflip");
        commandList.add("-y");

        // The output file goes last; executeOperation makes it outputPath once the command has run.
        commandList.add(LanSongFileUtil.createMp4FileInBox());

        // The list has 18 elements here, so executeOperation's args[args.length - 1] is args[17],
        // the output file.
        commandArgs = new String[commandList.size()];
        for (int i = 0; i < commandList.size(); i++) {
            commandArgs[i] = commandList.get(i);
        }

        startOperation("_1080PFZ", 10);
    }

    public void shiPinBianJi(View v) {
        String widthStr = widthInput.getText().toString();
        String heightStr = heightInput.getText().toString();
        String aspectWidthStr = aspectWidthInput.getText().toString();
        String aspectHeightStr = aspectHeightInput.getText().toString();
        String bitRateStr = bitRateInput.getText().toString();
        String frameRateStr = frameRateInput.getText().toString();

        // Captured before the command is built, so the command's input and the file that
        // handleResult deletes are the same path.
        sourcePath = outputPath;

        commandList = new ArrayList<>();
        commandList.add("-i");
        commandList.add(sourcePath);

        // Each field group is parsed on its own. An empty field gives 0, and a parse failure shows
        // a toast and falls back to 0, so that option is just left out.
        int width = 0, height;
        try {
            if (!TextUtils.isEmpty(widthStr) && !TextUtils.isEmpty(heightStr)) {
                width = Integer.parseInt(widthStr);
                height = Integer.parseInt(heightStr);
            } else {
                width = 0;
                height = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "您输入的【视频分辨率】参数有误！", Toast.LENGTH_LONG).show();
            height = 0;
        }

        int aspectWidth = 0, aspectHeight;
        try {
            if (!TextUtils.isEmpty(aspectWidthStr) && !TextUtils.isEmpty(aspectHeightStr)) {
                aspectWidth = Integer.parseInt(aspectWidthStr);
                aspectHeight = Integer.parseInt(aspectHeightStr);
            } else {
                aspectWidth = 0;
                aspectHeight = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "您输入的【视频宽高比】参数有误！", Toast.LENGTH_LONG).show();
            aspectHeight = 0;
        }

        int bitRate = 0;
        try {
            if (!TextUtils.isEmpty(bitRateStr)) {
                bitRate = Integer.parseInt(bitRateStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "您输入的【视频码率】参数有误！", Toast.LENGTH_LONG).show();
            bitRate = 0;
        }

        int frameRate = 0;
        try {
            if (!TextUtils.isEmpty(frameRateStr)) {
                frameRate = Integer.parseInt(frameRateStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "您输入的【视频帧率】参数有误！", Toast.LENGTH_LONG).show();
            frameRate = 0;
        }

        // A resize needs both sides above 0. Each side goes through the SDK's make16Next before it
        // is written as WIDTHxHEIGHT.
        boolean needResize = false;
        if (width > 0 && height > 0) {
            width = VideoEditor.make16Next(width);
            height = VideoEditor.make16Next(height);

            commandList.add("-s");
            commandList.add(width + "x" + height);

            needResize = true;
        }

        boolean needAspect = false;
        if (aspectWidth > 0 && aspectHeight > 0) {
            commandList.add("-aspect");
            commandList.add(aspectWidth + ":" + aspectHeight);

            needAspect = true;
        }

        boolean needBitRate = false;
        boolean needFrameRate = false;
        if (frameRate > 0) {
            commandList.add("-r");
            commandList.add("" + frameRate);

            needFrameRate = true;
        }

        commandList.add("-vcodec");
        commandList.add("lansoh264_enc");
        commandList.add("-bf");
        commandList.add("0");
        commandList.add("-pix_fmt");
        commandList.add("yuv420p");
        // A typed bitrate is in kbit/s and gets the "k" suffix. Otherwise the SDK suggests one
        // from the pixel count: if make16Next returns 1280 and 720, it is asked about 921600
        // pixels.
        if (bitRate > 0) {
            commandList.add("-b:v");
            commandList.add(bitRate + "k");

            needBitRate = true;
        } else {
            // Without a resize, the size comes from a fresh probe of sourcePath, so it reflects
            // earlier edits.
            if (needResize) {
                bitRate = VideoEditor.getSuggestBitRate(width * height);
            } else {
                MediaInfo info = MediaInfoUtil.probeMedia(sourcePath);
                bitRate = VideoEditor.getSuggestBitRate(info.vWidth * info.vHeight);
            }

            commandList.add("-b:v");
            commandList.add(bitRate + "");
        }

        // The suggested bitrate does not count as a change, because needBitRate is set only for
        // typed input. With nothing entered, a hint dialog appears and no task starts.
        if (!needResize && !needAspect && !needBitRate && !needFrameRate) {
            Dialogs.showDialog(VideoEditActivity.this, "温馨提示", "请输入需要修改的视频参数哦！", QqLoginHelper.greeting);
        } else {
            commandList.add("-y");

            commandList.add(LanSongFileUtil.createMp4FileInBox());

            commandArgs = new String[commandList.size()];
            for (int i = 0; i < commandList.size(); i++) {
                commandArgs[i] = commandList.get(i);
            }

            startOperation("SPBJ", 10);
        }
    }

    private void startOperation(String operation, int fee) {
        // The proxy warning comes first; when it shows, the balance check and the edit are both
        // skipped.
        boolean popped = new NetworkGuard(this, this).showProxyWarningIfUsed();

        if (popped) {
            return;
        }

        // check balance
        if (UserInfoActivity.lastHb <= 0 && !UserInfoActivity.isUnlimited(this)) {
            // lastHb is the balance that UserInfoActivity last parsed, not a fresh query. A value
            // of 0 or less blocks the edit unless the account is unlimited.
            new AlertDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setMessage("您的花币不足，请尽快充值！")
                    .setPositiveButton("立刻充值", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("http://recharge.example/links/ITEM"));
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("联系作者", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                            new QqLauncher(VideoEditActivity.this).openChat();
                        }
                    })
                    .setNeutralButton("查看余额", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(VideoEditActivity.this, UserInfoActivity.class));
                        }
                    })
                    .create()
                    .show();
            return;
        }

        // call async task
        if (!processing) {
            // A tap while a task is running passes both dialogs and then does nothing here; the
            // operation and fee of the running task stay unchanged.
            this.operation = operation;
            this.fee = fee;
            new EditTask().execute();
        }
    }

    public void playVideo(View view) {
        playVideo();
    }

    public void playVideo() {
        // The player reads the path from the "videopath" extra; it opens only if the file exists.
        if (LanSongFileUtil.fileExist(outputPath)) {
            Intent intent = new Intent(this, VideoPlayerActivity.class);
            intent.putExtra("videopath", outputPath);
            startActivity(intent);
        } else {
            Toast.makeText(this, "视频文件不存在！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Raw AsyncTask: onPreExecute and onPostExecute run on the UI thread and doInBackground on a
     * worker thread. Each tap creates a new instance.
     */
    public class EditTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            showProgressDialog();

            // Set synchronously inside execute(), before control returns to the tap handler, so a
            // second tap is rejected.
            processing = true;

            super.onPreExecute();
        }

        @Override
        protected synchronized Boolean doInBackground(Object[] objects) {
            executeOperation();
            // False when the edit made no file: the SDK then gives a null path.
            return (operation.equals("TQYY") || operation.equals("M4ATOMP3") ? audioOutputPath : outputPath) != null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Casts the Boolean returned by doInBackground, then hands over to handleResult.
            handleResult((Boolean) result);
        }

        protected void handleResult(Boolean success) {
            super.onPostExecute(success);

            dismissProgressDialog();

            processing = false;

            if (!success) {
                // A failed video edit left outputPath null: its input stays the working video.
                if (outputPath == null)
                    outputPath = sourcePath;
                Dialogs.showDialog(VideoEditActivity.this, "处理结果", "处理失败！", QqLoginHelper.greeting);
                return;
            }

            // Audio jobs leave outputPath untouched, so the working video stays available for
            // later edits. Only M4ATOMP3 deletes its input.
            if (operation.equals("TQYY") || operation.equals("M4ATOMP3")) {
                if (operation.equals("M4ATOMP3")) {
                    LanSongFileUtil.deleteFile(sourcePath);
                }

                scanMediaFile(audioOutputPath);
                showAudioResultDialog();
            } else {
                LanSongFileUtil.deleteFile(sourcePath);
                scanMediaFile(outputPath);
                showVideoResultDialog();
            }
        }

        private void showAudioResultDialog() {
            new AlertDialog.Builder(VideoEditActivity.this)
                    .setTitle("处理结果")
                    .setMessage("音乐处理成功，扣除花币：" + fee + "HB!\n\n音乐保存在【0视频达人】目录下哦！\n\n" +
                            "详细路径为：" + audioOutputPath)
                    .setCancelable(false)
                    .setPositiveButton(QqLoginHelper.greeting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("播放", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            openAudioFile();
                        }
                    })
                    .setNeutralButton("查看余额", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startActivity(new Intent(VideoEditActivity.this, UserInfoActivity.class));
                        }
                    })
                    .create()
                    .show();
        }

        private void showVideoResultDialog() {
            new AlertDialog.Builder(VideoEditActivity.this)
                    .setTitle("处理结果")
                    .setMessage("视频处理成功，扣除花币：" + fee + "HB!\n\n视频保存在【相册】中哦！\n" +
                            "详细路径为：" + outputPath)
                    .setCancelable(false)
                    .setPositiveButton(QqLoginHelper.greeting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("播放", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            playVideo();
                        }
                    })
                    .setNeutralButton("查看余额", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startActivity(new Intent(VideoEditActivity.this, UserInfoActivity.class));
                        }
                    })
                    .create()
                    .show();
        }
    }

    private void executeOperation() {
        // A tap during this edit may build the next command: this edit keeps its own.
        String[] args = commandArgs;
        // The server post happens before the edit and whatever its outcome. Its reply refreshes
        // the state in UserInfoActivity, including the balance that startOperation checks.
        String response = NetClient.postLogin(QqLoginHelper.openId, QqLoginHelper.openId, operation, "");
        UserInfoActivity.parseUserInfo(response);

        switch (operation) {
            // Audio cases set only audioOutputPath. Video cases replace outputPath with the result
            // path, or null when the edit failed.
            case "TQYY":
                // Both audio cases read the current working video and write only audioOutputPath,
                // which doInBackground checks for null.
                audioOutputPath = videoEditor.executeGetAudioTrack(outputPath);
                break;
            case "M4ATOMP3":
                audioOutputPath = videoEditor.executeM4aToMp3(outputPath);
                break;
            case "XQYY":
                outputPath = videoEditor.executeGetVideoTrack(outputPath);
                break;
            case "TJBK":
                outputPath = VideoTools.padToMultipleOf16(videoEditor, outputPath);
                break;
            case "SPDF":
                outputPath = videoEditor.executeVideoReverse(outputPath);
                break;
            case "SPFZ":
                outputPath = videoEditor.executeVideoRotateHorizontally(outputPath);
                break;
            case "CZFZ":
                outputPath = videoEditor.executeVideoRotateVertically(outputPath);
                break;
            case "SPJX":
                outputPath = videoEditor.executeVideoMirrorH(outputPath);
                break;
            case "CZJX":
                outputPath = videoEditor.executeVideoMirrorV(outputPath);
                break;
            case "SPJQ":
                outputPath = VideoTools.cutVideo(videoEditor, outputPath, startTime, endTime);
                break;
            // The command's last argument is its output file.
            case "_1080PFZ":
            case "SPBJ":
                // A return code of 0 means success and gives the last argument as the new path;
                // any other code gives null, which doInBackground reports as a failure.
                outputPath = videoEditor.executeVideoEditor(args) == 0 ? args[args.length - 1] : null;
                break;
            default:
                break;
        }
    }

    public void MD5Revise(View view) {
        ProgressDialog mdDialog = new ProgressDialog(this);
        mdDialog.setMessage("视频MD5值修改中...");
        mdDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mdDialog.setCancelable(false);
        mdDialog.show();

        // Runs on its own thread and does not check processing. It reads outputPath as it is when
        // the thread starts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File videoFile = new File(outputPath);
                    String oldMd5 = FileUtils.getFileMd5(videoFile);
                    // The file is hashed, changed in place by FileUtils.bumpLastByte, then hashed
                    // again, so both hash values describe the same path.
                    FileUtils.bumpLastByte(videoFile);
                    String newMd5 = FileUtils.getFileMd5(videoFile);

                    // Dismissed on the worker thread; only the result dialog is posted to the UI
                    // thread.
                    mdDialog.dismiss();
                    // The dialog is shown on the UI thread, so this worker ends here.
                    String msg = "视频原始MD5值为:\n" + oldMd5 + "\n修改后视频的MD5值为:\n" + newMd5;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Dialogs.showDialog(VideoEditActivity.this, "修改成功", msg, QqLoginHelper.greeting);
                        }
                    });
                } catch (Exception e) {
                    // A failure only closes the spinner; the user gets no message.
                    e.printStackTrace();
                    mdDialog.dismiss();
                }
            }
        }).start();
    }

    private void showProgressDialog() {
        // Each task creates a new dialog, and the progress listener writes into whichever one this
        // field holds.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在处理中...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            // Set to null after cancelling, so the progress listener's null check ignores
            // callbacks that arrive after the task ends.
            progressDialog.cancel();
            progressDialog = null;
        }
    }


    public void openAudioFile() {
        // 获取file
        audioFile = new File(audioOutputPath);
        // 创建intent
        Intent intent = new Intent("android.intent.action.VIEW");
        // Set flags to allow temporary permission to access the file URI
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", audioFile);
        } else {
            uri = Uri.fromFile(audioFile);
        }
        // NEW_TASK lets the external player start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "audio/*");
        startActivity(intent);
    }


    public void scanMediaFile(String path) {
        Uri data = Uri.parse("file://" + path);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(data);
        sendBroadcast(intent);
    }
}

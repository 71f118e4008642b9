/*
 * Shows the signed-in user's account: nickname, start time, used and remaining HB, and the avatar
 * drawn as a circle over a blurred copy of itself. Worker threads recharge a card code and
 * download the avatar, then post to the static messageHandler: message 0 refreshes the text and
 * message 1 applies the avatar. The static usedHb, lastHb and startTime hold the parsed account
 * figures that refreshUi and isUnlimited read.
 */
package com.jalsaren.jian;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsaren.jian.util.Dialogs;
import com.jalsaren.jian.util.ImageUtil;
import com.jalsaren.jian.util.NetClient;
import com.jalsaren.jian.util.QqLoginHelper;
import com.jalsaren.jian.util.NetworkGuard;
import com.jalsaren.jian.util.PrefsStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//用户信息界面
@SuppressLint("HandlerLeak")
public class UserInfoActivity extends Activity {

	private ImageView blurView;
	private ImageView avatarView;
	private TextView name,email,starttime,used,last;
	private EditText carmima;
	/**
	 * Written by the download thread before it sends message 1; the handler reads it on the UI
	 * thread.
	 */
	private Bitmap avatarBitmap;
    public String userName=null;
	//前端展示
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	private void initView() {
		setContentView(R.layout.zhanghu_item);
		blurView=findViewById(R.id.iv_blur);
		avatarView=findViewById(android.support.v4.R.id.icon);
		name=findViewById(R.id.tv_name);
		email=findViewById(R.id.tv_email);
		starttime=findViewById(R.id.tv_start);
		used=findViewById(R.id.tv_used);
		last=findViewById(R.id.tv_last);
		carmima=findViewById(R.id.et_carmima);
		// The nickname fills both the name and email views in refreshUi.
		userName = QqLoginHelper.nickname;

			// The default head stays in place until a downloaded avatar replaces it, or for good
			// if the download fails.
			avatarView.setBackground(new BitmapDrawable(ImageUtil.toCircle(BitmapFactory
					.decodeResource(getResources(), R.mipmap.default_head))));
			blurView.setBackground(new BitmapDrawable(ImageUtil.stackBlur(BitmapFactory
					.decodeResource(getResources(), R.mipmap.default_head), 15 , false)));


		refreshUi();
		// Created with no looper argument, so it binds to the thread running initView and
		// handleMessage runs there.
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 0) {
					refreshUi();
				} else if (msg.what == 1) {
					avatarView.setBackground(new BitmapDrawable(ImageUtil.toCircle(avatarBitmap)));
					blurView.setBackground(new BitmapDrawable(ImageUtil.stackBlur(avatarBitmap, 15 , false)));

				}
			}
		};
	}

	//充值
	public void chongZhi(View view) {
	    NetworkGuard networkGuard = new NetworkGuard(this, this);
        // A detected proxy aborts the recharge before the card code is read.
        if (networkGuard.showProxyWarningIfUsed()) {
            return;
        }
		final String carmimas =carmima.getText().toString();
		if (TextUtils.isEmpty(carmimas)) {
			Dialogs.showDialog(this, "温馨提示","请输入卡密再操作！",QqLoginHelper.greeting);
		}
		else {
			new Thread(new Runnable() {
				@SuppressLint("DefaultLocale")
				@Override
				public void run() {
					// Gives this worker thread its own looper; Looper.loop() at the end blocks and
					// processes its queue, so the thread does not finish.
					Looper.prepare();
					// The openId is passed as both of the first two arguments, with the action
					// "chongzhi" and the entered card code.
					String result = NetClient.postLogin(
                            QqLoginHelper.openId, QqLoginHelper.openId, "chongzhi", carmimas);
                    Log.d("充值结果", "---" + result);
					// Success is judged by a substring of the raw reply, and the same reply
					// carries the fields parseUserInfo extracts; the second message 0 shows the
					// parsed values.
					if (result.contains("充值成功")) {
						Dialogs.showDialog(UserInfoActivity.this, "温馨提示","充值成功！",QqLoginHelper.greeting);
						messageHandler.sendEmptyMessage(0);
						parseUserInfo(result);
						messageHandler.sendEmptyMessage(0);
					}else {
						Dialogs.showDialog(UserInfoActivity.this, "温馨提示","充值失败！",QqLoginHelper.greeting);
					}
					Looper.loop();
				}
			}).start();
		}

	}

	//刷新界面
	private void refreshUi() {
        name.setText(userName);
        email.setText(userName);
        starttime.setText(startTime);
        // For example, lastHb of 200000000 shows "无限制" in both views instead of an HB count.
        if (isUnlimited(this)) {
            used.setText("无限制");
            last.setText("无限制");
        } else {
            used.setText(usedHb + "HB");
            last.setText(lastHb + "HB");
        }

        // Every refresh starts a fresh avatar download.
        loadBitmap(QqLoginHelper.avatarUrl);

    }

    //获取背景
	public void loadBitmap(final String url) {
			Log.d("TAG", "getbitmap:"+url);
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						URL myFileURL = new URL(url);
						HttpURLConnection conn = (HttpURLConnection) myFileURL
								.openConnection();
						// 设置允许输入
						conn.setDoInput(true);
						conn.connect();
						InputStream is = conn.getInputStream();
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						is.close();
						Log.d("TAG", "image download finished." + url);
						// A stream that does not decode gives null, and then no message is sent.
						if (bitmap != null) {
							avatarBitmap = bitmap;
							messageHandler.sendEmptyMessage(1);
						}
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					
					} catch (IOException e) {
						e.printStackTrace();
						Log.d("TAG", "getbitmap bmp fail---");
					}
				}
				
			}).start();
	}
	
	public static void openBuyPage(Context context) {//用于购买卡密连接
		Intent intent = new Intent();
		// The shop link opens in whatever app handles a VIEW intent for that URL.
		intent.setAction("android.intent.action.VIEW");    
		Uri content_url = Uri.parse("http://cardshop.example/links/SHOP0001");   
		intent.setData(content_url);  
		context.startActivity(intent);
	}
	
	//购买卡密
	public void gouMaiKaMi(View view){
		openBuyPage(this);
	}
	
	//用户信息处理
	public static int usedHb = 0; 
	public static int lastHb = 0;
	public static String startTime="2000/1/1";
	public static void parseUserInfo(String result) {
		try {
			Log.d("json", "---"+result);
			// Each value is the text between its key's opening quote and the next quote: in
			// {"used":"12","last":"88"} the cut after "used":" leaves 12","last"... and cutting at
			// the next quote gives 12.
			String used=result.substring(result.indexOf("\"used\":\"")+"\"used\":\"".length());
			used=used.substring(0,used.indexOf("\""));
			Log.d("used", "---"+used);
			String last=result.substring(result.indexOf("\"last\":\"")+"\"last\":\"".length());
			last=last.substring(0,last.indexOf("\""));
			Log.d("last", "---"+last);
			String starttime=result.substring(result.indexOf("\"starttime\":\"")+"\"starttime\":\"".length());
			starttime=starttime.substring(0,starttime.indexOf("\""));
			Log.d("starttime", "---"+starttime);
			
			// All three strings are cut before any field changes, but a failed parse of last
			// leaves usedHb already updated while lastHb and startTime keep their old values.
			usedHb = Integer.parseInt(used);
			lastHb = Integer.parseInt(last);
			startTime = starttime;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//用于判断是否是vip
	public static boolean isUnlimited(Context context) {
		// Either the stored heartbeat or the parsed lastHb above 100000000 counts as unlimited.
		return new PrefsStore(context).getHeartbeat() > 100000000 || lastHb >100000000;
	}
	public static Handler messageHandler;
}

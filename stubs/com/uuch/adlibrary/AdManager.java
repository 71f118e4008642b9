// Stand-in for the ad display library (com.uuch.adlibrary), which is not served: a plain dialog
// shows the ad picture's address, and a tap on it reports the click to the listener. Only the
// calls util/AdHelper makes.
package com.uuch.adlibrary;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.uuch.adlibrary.bean.AdInfo;
import com.uuch.adlibrary.transformer.DepthPageTransformer;

import java.util.List;

public class AdManager {

    public interface OnImageClickListener {
        void onImageClick(View view, AdInfo advert);
    }

    private Activity activity;
    private List<AdInfo> ads;
    private OnImageClickListener listener;
    private Dialog dialog;

    public AdManager(Activity activity, List<AdInfo> ads) {
        this.activity = activity;
        this.ads = ads;
    }

    public AdManager setOverScreen(boolean overScreen) {
        return this;
    }

    public AdManager setPageTransformer(DepthPageTransformer transformer) {
        return this;
    }

    public AdManager setWidthPerHeight(float widthPerHeight) {
        return this;
    }

    public AdManager setOnImageClickListener(OnImageClickListener listener) {
        this.listener = listener;
        return this;
    }

    // animType is the library's entry animation; the stand-in has none
    public void showAdDialog(int animType) {
        final AdInfo advert = ads.get(0);
        TextView view = new TextView(activity);
        view.setText(advert.getActivityImg());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onImageClick(v, advert);
            }
        });
        dialog = new Dialog(activity);
        dialog.setContentView(view);
        dialog.show();
    }

    public void dismissAdDialog() {
        if (dialog != null)
            dialog.dismiss();
    }
}

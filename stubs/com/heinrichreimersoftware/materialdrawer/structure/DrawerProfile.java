// Stand-in for the drawer widget library (com.heinrichreimersoftware:material-drawer), which is not
// served: the profile shown at the top of DrawerView, and its click listener.
package com.heinrichreimersoftware.materialdrawer.structure;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DrawerProfile {

    public interface OnProfileClickListener {
        void onClick(DrawerProfile profile, long id);
    }

    private long id;
    private BitmapDrawable roundedAvatar;
    private Drawable background;
    private String name;
    private String description;
    private OnProfileClickListener onProfileClickListener;

    public DrawerProfile setId(long id) {
        this.id = id;
        return this;
    }

    public long getId() {
        return id;
    }

    public DrawerProfile setRoundedAvatar(BitmapDrawable roundedAvatar) {
        this.roundedAvatar = roundedAvatar;
        return this;
    }

    public BitmapDrawable getRoundedAvatar() {
        return roundedAvatar;
    }

    public DrawerProfile setBackground(Drawable background) {
        this.background = background;
        return this;
    }

    public Drawable getBackground() {
        return background;
    }

    public DrawerProfile setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public DrawerProfile setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public DrawerProfile setOnProfileClickListener(OnProfileClickListener listener) {
        onProfileClickListener = listener;
        return this;
    }

    public OnProfileClickListener getOnProfileClickListener() {
        return onProfileClickListener;
    }
}

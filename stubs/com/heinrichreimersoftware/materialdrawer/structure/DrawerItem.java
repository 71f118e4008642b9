// Stand-in for the drawer widget library (com.heinrichreimersoftware:material-drawer), which is not
// served: one text entry of DrawerView, and its click listener.
package com.heinrichreimersoftware.materialdrawer.structure;

public class DrawerItem {

    public interface OnItemClickListener {
        void onClick(DrawerItem item, long id, int position);
    }

    private String textPrimary;
    private OnItemClickListener onItemClickListener;

    public DrawerItem setTextPrimary(String textPrimary) {
        this.textPrimary = textPrimary;
        return this;
    }

    public String getTextPrimary() {
        return textPrimary;
    }

    public DrawerItem setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }
}

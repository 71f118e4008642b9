// Stand-in for the drawer widget library (com.heinrichreimersoftware:material-drawer), which is not
// served: a scrolling column with the profile header (background, avatar, name, description) on
// top and one text row per item; taps on them reach the profile's and the items' listeners.
package com.heinrichreimersoftware.materialdrawer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.heinrichreimersoftware.materialdrawer.structure.DrawerItem;
import com.heinrichreimersoftware.materialdrawer.structure.DrawerProfile;

public class DrawerView extends ScrollView {

    private final LinearLayout column;
    private final LinearLayout header;
    private final ImageView avatar;
    private final TextView name;
    private final TextView description;
    private DrawerProfile profile;
    private int itemCount;

    public DrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column);

        int pad = dp(16);
        header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(pad, pad, pad, pad);
        avatar = new ImageView(context);
        header.addView(avatar, new LinearLayout.LayoutParams(dp(64), dp(64)));
        name = new TextView(context);
        name.setTextColor(Color.WHITE);
        name.setTextSize(16);
        header.addView(name);
        description = new TextView(context);
        description.setTextColor(Color.WHITE);
        header.addView(description);
        header.setVisibility(GONE);
        OnClickListener profileClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                profile.getOnProfileClickListener().onClick(profile, profile.getId());
            }
        };
        //点头像、名字或说明都算点了资料
        for (View part : new View[]{header, avatar, name, description})
            part.setOnClickListener(profileClick);
        column.addView(header);
    }

    //显示该资料；再次调用时原位更新
    public void addProfile(DrawerProfile profile) {
        this.profile = profile;
        header.setBackground(profile.getBackground());
        avatar.setImageDrawable(profile.getRoundedAvatar());
        name.setText(profile.getName());
        description.setText(profile.getDescription());
        header.setVisibility(VISIBLE);
    }

    public void addItem(final DrawerItem item) {
        final int position = itemCount++;
        TextView row = new TextView(getContext());
        row.setText(item.getTextPrimary());
        row.setTextSize(16);
        row.setPadding(dp(16), dp(12), dp(16), dp(12));
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's position is passed as the id argument too, since this stub item has no
                // id; the library passes the item's own id there.
                item.getOnItemClickListener().onClick(item, position, position);
            }
        });
        column.addView(row);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}

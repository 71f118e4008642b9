/*
 * Fills the side drawer and wires its clicks. The profile header either starts QQ login or opens
 * the account page, depending on QqLoginHelper.openId. A row for automatic detection and one row
 * per site set the title text, which then acts as the current site choice. Further rows pick a
 * local video for editing, open account info and open settings. setup must run once after
 * construction, because each call adds the rows again.
 */
package com.jalsaren.jian.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.heinrichreimersoftware.materialdrawer.DrawerView;
import com.heinrichreimersoftware.materialdrawer.structure.DrawerItem;
import com.heinrichreimersoftware.materialdrawer.structure.DrawerProfile;
import com.jalsaren.jian.R;
import com.jalsaren.jian.SettingActivity;
import com.jalsaren.jian.UserInfoActivity;

/**
 * 侧滑栏：用户资料、指定解析网站、设置、账户信息、本地视频。
 */
public class DrawerController {

    // VideoDownloader.parse() and handlePage() compare the title with these names.
    private static final String[] SITES = {"快手", "K歌", "抖音", "皮皮虾", "微视", "火山", "头条", "映客", "全民"};
    // Any code but the QQ sign-in ones (11101, 10102) reaches MainActivity's file branch.
    private static final int PICK_VIDEO = 1;

    /**
     * The activity starts the file picker, so its onActivityResult receives PICK_VIDEO.
     */
    private Activity activity;
    private Context context;
    private DrawerLayout drawerLayout;
    private DrawerView drawerView;
    private DrawerProfile profile;
    /**
     * Used only when the header is tapped while nobody is logged in.
     */
    private QqLoginHelper loginManager;
    /**
     * Its text holds the chosen site name or the app name, so it doubles as state.
     */
    private TextView titleView;
    /**
     * It is cleared on every site change so an old link is not parsed under a new site.
     */
    private EditText urlInput;

    public DrawerController(Activity activity, Context context, DrawerLayout drawerLayout, DrawerView drawerView,
                            DrawerProfile profile, QqLoginHelper loginManager, TextView titleView, EditText urlInput) {
        this.activity = activity;
        this.context = context;
        this.drawerLayout = drawerLayout;
        this.drawerView = drawerView;
        this.profile = profile;
        this.loginManager = loginManager;
        this.titleView = titleView;
        this.urlInput = urlInput;
    }

    /**
     * Rows appear in the order they are added: the automatic row, the nine sites in array order,
     * local video, account info and settings.
     */
    public void setup() {
        //点击头像：未登录则QQ登录，已登录则查看账户信息
        profile.setOnProfileClickListener(new DrawerProfile.OnProfileClickListener() {
            @Override
            public void onClick(DrawerProfile drawerProfile, long id) {
                // A null openId means no session, from neither a fresh login nor loginFromSession.
                if (QqLoginHelper.openId == null)
                    loginManager.login();
                else
                    context.startActivity(new Intent(context, UserInfoActivity.class));
            }
        });
        // The profile is added before the items so it sits at the top of the drawer.
        drawerView.addProfile(profile);

        //自动识别：恢复应用标题，由链接的域名决定网站
        addItem("自动识别网站", new Runnable() {
            @Override
            public void run() {
                // Putting the app name back means no site is forced, and the link decides.
                titleView.setText(R.string.app_name);
                urlInput.setText("");
            }
        });

        // Each listener captures its own final site string, so every row sets its own name.
        for (final String site : SITES) {
            addItem(site, new Runnable() {
                @Override
                public void run() {
                    titleView.setText(site);
                    urlInput.setText("");
                }
            });
        }

        addItem("本地视频编辑", new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("video/*");
                activity.startActivityForResult(intent, PICK_VIDEO);
            }
        });

        addItem("账户信息", new Runnable() {
            @Override
            public void run() {
                context.startActivity(new Intent(context, UserInfoActivity.class));
            }
        });

        addItem("设置", new Runnable() {
            @Override
            public void run() {
                context.startActivity(new Intent(context, SettingActivity.class));
            }
        });
    }

    //每一项点击后先关闭侧滑栏
    private void addItem(String text, final Runnable action) {
        drawerView.addItem(new DrawerItem().setTextPrimary(text)
                .setOnItemClickListener(new DrawerItem.OnItemClickListener() {
                    @Override
                    public void onClick(DrawerItem item, long id, int position) {
                        // The drawer closes before the action, so a started activity or picker
                        // does not open over an open drawer.
                        drawerLayout.closeDrawer(drawerView);
                        action.run();
                    }
                }));
    }
}

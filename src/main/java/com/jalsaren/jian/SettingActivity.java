/*
 * Hosts SettingFragment in the content_setting container of its layout.
 */
package com.jalsaren.jian;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;

public class SettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first so the container id exists when the fragment transaction
        // commits.
        setContentView(R.layout.activity_setting);

        addSettingsFragment();
    }

    private void addSettingsFragment() {
        SettingFragment settingFragment = new SettingFragment();
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().add(R.id.content_setting, settingFragment)
                .commit();
    }
}

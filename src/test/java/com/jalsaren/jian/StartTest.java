/*
 * Starts MainActivity signed out and checks that the link row and field are visible and that the
 * player WebView loaded the bundled wujian.html asset.
 */
package com.jalsaren.jian;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The example of how the app starts here: the launcher's intent builds MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsMainRowAndLoadsParsePage() throws Exception {
        MainActivity activity = TestApp.start(false);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.line1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.etURL).getVisibility());
        assertEquals("file:///android_asset/wujian.html",
                shadowOf((WebView) activity.findViewById(R.id.wvPlayer)).getLastLoadedUrl());
    }
}

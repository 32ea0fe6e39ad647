/*
 * Checks that the Show tutorials setting decides whether a meet's chat shows a showcase. The
 * setting is on at first. Once it is turned off, the opened meet shows no visible ShowcaseView,
 * and once it is turned back on, the showcase appears. Each round flips the checkbox, opens the
 * meet from All meets and scans the window's views.
 */
package com.fenvobex.meet.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.espian.showcaseview.ShowcaseView;
import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.common.fragment.SettingsFragment.Setting;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AppHost;

/**
 * A class of its own: in one JVM, All meets lists nothing once an earlier test has started the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowTutorialsTest {

    private MainActivity mMain;

    @Before
    public void setUp() {
        AppHost.startServer();
        mMain = SettingsSteps.openSettings();
    }

    @Test
    public void withShowTutorialsOffTheChatShowsNoShowcase() {
        CheckBox tutorials = (CheckBox) SettingsSteps.row(mMain, Setting.SHOW_TUTORIALS)
                .findViewById(R.id.SettingsListItem_CheckBox);
        assertTrue(tutorials.isChecked());
        // The click alone stores the choice, and the next opening of the meet reads it.
        tutorials.performClick();
        SettingsSteps.openMeet(mMain, "Andalusian Highlights");
        assertFalse(showcaseShown());

        // Back leaves the chat, Settings is selected again, and the row is looked up afresh
        // instead of reusing the earlier view.
        mMain.onBackPressed();
        mMain.getSupportActionBar().getTabAt(3).select();
        AppHost.idle();
        ((CheckBox) SettingsSteps.row(mMain, Setting.SHOW_TUTORIALS).findViewById(R.id.SettingsListItem_CheckBox))
                .performClick();
        SettingsSteps.openMeet(mMain, "Andalusian Highlights");
        assertTrue(showcaseShown());
    }

    /**
     * Walks every ShowcaseView under the window's decor view. One that exists but is not shown
     * does not count.
     */
    private boolean showcaseShown() {
        for (ShowcaseView showcase : AppHost.views(mMain.getWindow().getDecorView(), ShowcaseView.class)) {
            if (showcase.isShown()) {
                return true;
            }
        }
        return false;
    }
}

package com.fenvobex.meet.settings;

import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.common.fragment.SettingsFragment;
import com.fenvobex.meet.ui.phone.activity.MainActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.host.AppHost;

/**
 * Steps of the settings and share tests: the Settings tab, its rows, the dialogs and what the app
 * hands to other apps.
 */
public final class SettingsSteps {

    private SettingsSteps() {
    }

    /**
     * Starts the app from the launcher, as on a later run, and opens the Settings tab.
     */
    public static MainActivity openSettings() {
        MainActivity main = AppHost.launchLaterRun();
        main.getSupportActionBar().getTabAt(3).select();
        AppHost.idle();
        return main;
    }

    /**
     * The row of a setting on screen, the list scrolled to it.
     */
    public static View row(MainActivity main, SettingsFragment.Setting setting) {
        ListView list = (ListView) fragment(main, SettingsFragment.class).getView()
                .findViewById(R.id.AbstractListFragment_ListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == setting) {
                list.setSelection(i);
                AppHost.advance(100);
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("No row for " + setting);
    }

    /**
     * Taps a setting's row.
     */
    public static void tap(MainActivity main, SettingsFragment.Setting setting) {
        View row = row(main, setting);
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppHost.idle();
    }

    /**
     * The fragment of the type on screen, also one inside a dialog.
     */
    public static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        T found = find(main.getSupportFragmentManager().getFragments(), type);
        if (found == null) {
            throw new AssertionError("No " + type.getSimpleName() + " on screen");
        }
        return found;
    }

    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment fragment : fragments == null ? new ArrayList<Fragment>() : fragments) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T child = fragment == null || !fragment.isAdded() ? null
                    : find(fragment.getChildFragmentManager().getFragments(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * Taps the row of the tour on All meets, once the list shows it, and waits for its chat.
     */
    public static void openMeet(final MainActivity main, final String tourName) {
        main.getSupportActionBar().getTabAt(0).select();
        AppHost.runUntil(() -> tapRow(main, tourName));
        AppHost.runUntil(() -> AppHost.screen(main).get(0).startsWith("Title: " + tourName));
    }

    private static boolean tapRow(MainActivity main, String text) {
        for (ListView list : AppHost.views(main.getWindow().getDecorView(), ListView.class)) {
            for (int i = 0; list.isShown() && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (AppHost.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                    list.performItemClick(null, i, 0);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The dialog on screen, or null.
     */
    public static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static String dialogTexts() {
        AlertDialog dialog = dialog();
        assertNotNull("No dialog on screen", dialog);
        return AppHost.texts(dialog.getWindow().getDecorView());
    }

    /**
     * The e-mail the app asked to have written, by its mailto: fields ("to", "subject", "body"):
     * the intent inside the chooser it started.
     */
    public static Map<String, String> nextMail() {
        Intent chooser = AppHost.nextStartedActivity();
        assertNotNull("No app was asked to write an e-mail", chooser);
        String mailto = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString();
        String fields = mailto.substring("mailto:".length());
        Map<String, String> mail = new HashMap<>();
        mail.put("to", Uri.decode(fields.substring(0, fields.indexOf('?'))));
        for (String field : fields.substring(fields.indexOf('?') + 1).split("&")) {
            mail.put(field.substring(0, field.indexOf('=')), Uri.decode(field.substring(field.indexOf('=') + 1)));
        }
        return mail;
    }

    /**
     * The screen the app last reported to analytics.
     */
    public static String lastScreenTracked() {
        String screen = null;
        for (Tracker tracker : GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getTrackers()) {
            for (Map<String, String> hit : tracker.getHits()) {
                if ("screenview".equals(hit.get("&t"))) {
                    screen = hit.get("&cd");
                }
            }
        }
        return screen;
    }
}

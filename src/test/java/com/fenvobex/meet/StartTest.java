/*
 * Robolectric tests of app start against the stub server that AppHost starts before each test. On
 * a first run the launcher shows the introduction slides and starts nothing more until Back, which
 * opens the main screen. On a later run the splash goes straight to the main screen. A server
 * config reply holding a key that ServerConfigKey lacks still stores the keys it does know.
 */
package com.fenvobex.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.fenvobex.meet.network.request.ServerConfigRequest;
import com.fenvobex.meet.network.response.ServerConfigResponse;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.persistance.binary.ServerConfig;
import com.fenvobex.meet.ui.phone.activity.IntroActivity;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppHost.startServer();
    }

    @Test
    public void firstRunShowsTheIntroductionThenTheMainScreenWithItsTabs() {
        Intent launcher = AppHost.launcherIntent();
        // Both start tests begin from this launcher intent, so IntroActivity handles first and
        // later runs alike.
        assertEquals(IntroActivity.class.getName(), launcher.getComponent().getClassName());
        IntroActivity intro = AppHost.start(launcher);

        // Moving the clock on by 3600 takes the start past the splash; on a first run the slides
        // then show and no other activity has been started.
        AppHost.advance(3600);
        ViewPager slides = (ViewPager) intro.findViewById(R.id.IntroActivity_Introduction);
        assertEquals(View.VISIBLE, slides.getVisibility());
        assertTrue(AppHost.texts(slides.getChildAt(0)).startsWith("Welcome to Meet"));
        assertNull(AppHost.nextStartedActivity());

        // Back skips the introduction.
        intro.onBackPressed();
        final MainActivity main = AppHost.start(AppHost.nextStartedActivity());
        List<String> screen = AppHost.screen(main);
        // Row 1 of the screen dump lists the action bar's four tabs in order, with All meets in
        // brackets.
        assertEquals("Tabs: [All meets] My meets Profile Settings", screen.get(1));
    }

    @Test
    public void laterRunGoesFromTheSplashStraightToTheMainScreen() {
        // Marks the first run as done, so this start takes the later-run path.
        Preferences.getInstance(RuntimeEnvironment.getApplication()).invalidateFirstRun();
        IntroActivity intro = AppHost.start(AppHost.launcherIntent());
        AppHost.advance(3600);
        // The splash finishes itself and starts the next activity, the main screen, which has four
        // tabs.
        assertTrue(intro.isFinishing());
        Intent next = AppHost.nextStartedActivity();
        assertNotNull(next);
        MainActivity main = AppHost.start(next);
        assertEquals(4, main.getSupportActionBar().getTabCount());
    }

    @Test
    public void aConfigKeyThisVersionDoesNotKnowIsSkipped() {
        // Waits until the requests made at start are done, so none of their replies lands after
        // the response built below.
        AppHost.runUntil(AppHost::requestsDone);
        // buildResponse parses the JSON body directly: new_setting is not a known key, yet no
        // exception is recorded and drop_database, listed after it, is still stored as true.
        ServerConfigResponse response = new ServerConfigRequest(RuntimeEnvironment.getApplication()).buildResponse(
                new ByteArrayInputStream(("{\"status\":\"OK\",\"config\":[{\"key\":\"new_setting\",\"value\":3},"
                        + "{\"key\":\"drop_database\",\"value\":true}]}").getBytes(StandardCharsets.UTF_8)));
        assertNull(response.getException());
        assertTrue(ServerConfig.INSTANCE.getBoolean(ServerConfig.ServerConfigKey.DROP_DATABASE));
    }
}

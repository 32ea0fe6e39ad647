/*
 * The start: the home screen's part, not the app's. Run by `mvn test -Dtest=Launcher`: it starts the
 * stub API server, launches the app from its launcher intent under Robolectric, lets the splash run on
 * into MainActivity (skipping the first-run introduction as Back does), and prints what the screen shows.
 */
package stubs.host;

import android.content.Intent;
import android.widget.ListView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.phone.activity.IntroActivity;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        AppHost.startServer();
        IntroActivity intro = AppHost.start(AppHost.launcherIntent());
        AppHost.advance(3600);
        Intent next = AppHost.nextStartedActivity();
        if (next == null) {
            System.out.println("Introduction: " + AppHost.texts(intro.findViewById(R.id.IntroActivity_Introduction)));
            intro.onBackPressed();
            next = AppHost.nextStartedActivity();
        }
        final MainActivity main = AppHost.start(next);
        AppHost.runUntil(() -> {
            for (ListView list : AppHost.views(main.getWindow().getDecorView(), ListView.class)) {
                if (list.isShown() && list.getAdapter() != null && !list.getAdapter().isEmpty()) {
                    return true;
                }
            }
            return false;
        });
        System.out.println("---- " + main.getClass().getSimpleName() + " ----");
        for (String line : AppHost.screen(main)) {
            System.out.println(line);
        }
    }
}

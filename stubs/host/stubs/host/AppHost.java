/*
 * The Android host's part, not the app's: Robolectric stands in for the device here. This starts the
 * stub API server, launches the app from its launcher intent as the home screen does, hands each
 * activity the app starts to the host, and runs the main looper while the app's background work
 * (requests on AsyncTask's thread pool, the meet download service) finishes. It drives no job.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.common.fragment.FragmentId;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.server.ApiServer;

public final class AppHost {

    private static final long STEP_MILLIS = 25;
    private static final long TIMEOUT_MILLIS = 15000;

    private AppHost() {
    }

    private static final Map<String, Service> sServices = new HashMap<>();

    /**
     * Starts the stub API server, and lets the app's services be bound as the system would.
     */
    public static void startServer() {
        Application app = RuntimeEnvironment.getApplication();
        ApiServer.start(ApiServer.portOf(app.getString(R.string.live_server)));
        sServices.clear();
        try {
            for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_SERVICES).services) {
                Intent intent = new Intent().setClassName(app, info.name);
                IBinder binder = service(intent).onBind(intent);
                if (binder != null) {
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                            intent.getComponent(), binder);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The one running instance of the service an intent names, created on first use.
     */
    @SuppressWarnings("unchecked")
    public static Service service(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = sServices.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name),
                        intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            sServices.put(name, service);
        }
        return service;
    }

    /**
     * Hands each service start the app asked for to its service, as the system does.
     */
    public static void deliverServiceStarts() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service(intent).onStartCommand(intent, 0, ++sStartId);
        }
    }

    private static int sStartId;

    /**
     * The launcher's intent for this package, as the home screen sends it.
     */
    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Starts the activity an intent names (as the system would) and brings it to the resumed state.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The next activity the app asked the system to start, or null.
     */
    public static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Runs what the main looper has due now, then lets time pass by the given amount.
     */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        deliverServiceStarts();
    }

    /**
     * Runs the main looper while background work goes on, until the condition holds.
     */
    public static void runUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        try {
            while (true) {
                idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Timed out waiting for the app");
                }
                Thread.sleep(STEP_MILLIS);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What the screen shows: the action bar's title and tabs, and the rows of each list on screen.
     */
    public static List<String> screen(AppCompatActivity activity) {
        List<String> lines = new ArrayList<>();
        ActionBar actionBar = activity.getSupportActionBar();
        lines.add("Title: " + actionBar.getTitle()
                + (actionBar.getSubtitle() != null ? " / " + actionBar.getSubtitle() : ""));
        StringBuilder tabs = new StringBuilder("Tabs:");
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            ActionBar.Tab tab = actionBar.getTabAt(i);
            String name = activity.getString(((FragmentId) tab.getTag()).getTitleResId());
            tabs.append(i == actionBar.getSelectedNavigationIndex() ? " [" + name + "]" : " " + name);
        }
        lines.add(tabs.toString());
        for (ListView list : views(activity.getWindow().getDecorView(), ListView.class)) {
            if (!list.isShown()) {
                continue;
            }
            ListAdapter adapter = list.getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            if (count == 0 && list.getEmptyView() != null) {
                lines.add("Empty: " + texts(list.getEmptyView()));
            }
            for (int i = 0; i < count; i++) {
                View row = adapter.getView(i, null, list);
                if (row != null) {
                    lines.add("  - " + texts(row));
                }
            }
        }
        return lines;
    }

    /**
     * The texts of the shown text views under a view, joined.
     */
    public static String texts(View view) {
        StringBuilder text = new StringBuilder();
        for (TextView textView : views(view, TextView.class)) {
            if (textView.getVisibility() == View.VISIBLE && textView.getText().length() > 0) {
                text.append(text.length() > 0 ? " | " : "").append(textView.getText());
            }
        }
        return text.toString();
    }

    public static <V extends View> List<V> views(View root, Class<V> type) {
        List<V> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(views(group.getChildAt(i), type));
            }
        }
        return found;
    }
}

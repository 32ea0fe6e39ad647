/*
 * The Android host's part, not the app's: Robolectric stands in for the device here. This starts the
 * stub API server, launches the app from its launcher intent as the home screen does, hands each
 * activity the app starts to the host, and runs the main looper while the app's background work
 * (requests on AsyncTask's thread pool, the meet download service) finishes, and reads what the
 * screen shows (title, tabs, lists' rows, the app's dialog) and taps its menus. It drives no job.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.ui.common.fragment.FragmentId;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.server.ApiServer;

public final class AppHost {

    private static final long STEP_MILLIS = 25;
    private static final long TIMEOUT_MILLIS = 60000;

    private AppHost() {
    }

    private static final Map<String, Service> sServices = new HashMap<>();

    /**
     * Lets the device play any sound the app hands its MediaPlayer (the comment and reminder
     * sounds), half a second long. Call it before startServer, which creates the services. The app
     * closes the sound's file descriptor then, which Robolectric can do only where the test JVM
     * opens java.base/java.io (--add-opens java.base/java.io=ALL-UNNAMED).
     */
    public static void playSounds() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /**
     * Starts the stub API server, and lets the app's services be bound as the system would.
     */
    public static void startServer() {
        Application app = RuntimeEnvironment.getApplication();
        ApiServer.start(ApiServer.portOf(app.getString(R.string.live_server)));
        sServices.clear();
        sControllers.clear();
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
     * Gives the device a camera. Starting the camera with a file:// output makes the system ask
     * the media store to scan that file ("scan_file"); the media store here answers with the
     * file's own address, so the camera writes to the file the app named.
     */
    public static void addCamera() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ContentProvider mediaStore = new ContentProvider() {
            @Override
            public Bundle call(String method, String arg, Bundle extras) {
                Bundle result = new Bundle();
                result.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
                return result;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return null;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        mediaStore.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
    }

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
            sControllers.put(type, controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final Map<Class<?>, ActivityController<?>> sControllers = new HashMap<>();

    /**
     * Hands the next activity start the app asked for (a tapped notification's, say) on as the
     * system does: an activity of that class that is running gets it through onNewIntent (the app
     * asks for single top), else it is started. Returns that activity.
     */
    public static Activity deliverNextActivityStart() {
        Intent intent = nextStartedActivity();
        try {
            ActivityController<?> running = sControllers.get(Class.forName(intent.getComponent().getClassName()));
            if (running == null || running.get().isFinishing()) {
                return start(intent);
            }
            running.newIntent(intent);
            idle();
            return running.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running activity is made anew, as a rotation does; returns the new one. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T activity) {
        ActivityController<T> controller = (ActivityController<T>) sControllers.get(activity.getClass());
        controller.recreate();
        idle();
        return controller.get();
    }

    /**
     * Opens a link as a browser does: the system starts the activity whose intent filter takes it.
     */
    public static <T extends Activity> T openLink(String link) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        return start(intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name));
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

    /**
     * Lets the given time pass while the screen draws the activity's window, a frame each 16 ms,
     * as a device does: what moves on as it is drawn (a drawer sliding open, say) moves on.
     */
    public static void drawFrames(Activity activity, long millis) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (long passed = 0; passed < millis; passed += 16) {
            advance(16);
            decor.draw(canvas);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        deliverServiceStarts();
    }

    /**
     * The device's network goes up or down: the active network changes and the system sends
     * CONNECTIVITY_ACTION to the receivers registered for it.
     */
    public static void setNetworkConnected(boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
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

    /** The launcher start of a later run (the introduction seen before): the splash goes on into the main screen. */
    public static <T extends Activity> T launchLaterRun() {
        Preferences.getInstance(RuntimeEnvironment.getApplication()).invalidateFirstRun();
        start(launcherIntent());
        advance(3600);
        return start(nextStartedActivity());
    }

    /** The list of the tab's screen (All meets, My meets). */
    public static ListView tabList(FragmentActivity activity, Class<? extends Fragment> tab) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return fragment.getView().findViewById(R.id.AbstractListFragment_ListView);
            }
        }
        throw new AssertionError("No " + tab.getSimpleName());
    }

    /** The list of the type on screen (the last one shown, so a screen's over the tabs' lists), or null. */
    public static <V extends ListView> V shownList(Activity activity, Class<V> type) {
        V shown = null;
        for (V list : views(activity.getWindow().getDecorView(), type)) {
            if (list.isShown()) {
                shown = list;
            }
        }
        return shown;
    }

    /** The texts of the list's rows, without its header and footer; none without a list. */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list == null ? null : list.getAdapter();
        if (adapter != null) {
            for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
                rows.add(texts(adapter.getView(i, null, list)));
            }
        }
        return rows;
    }

    /** The app's dialog (shown through its DialogManagerFragment) while it is showing, else null. */
    public static AlertDialog dialog(FragmentActivity activity) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("DialogManagerFragment");
        return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing()
                ? null : (AlertDialog) fragment.getDialog();
    }

    /** The options menu item as the action bar builds it for the screen shown. */
    public static MenuItem menuItem(Activity activity, int id) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(id);
    }

    /** Taps the item of the options menu, as the action bar builds it for the screen shown. */
    public static void tapMenuItem(Activity activity, int id) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(activity, id));
        idle();
    }

    /** The menu of the action bar, as the screen shows it. */
    public static Menu actionBarMenu(Activity activity) {
        return views(activity.getWindow().getDecorView(), ActionMenuView.class).get(0).getMenu();
    }

    /** Taps the item of the action bar menu (on the bar or in its overflow). */
    public static void tapActionBarItem(Activity activity, int id) {
        if (!actionBarMenu(activity).performIdentifierAction(id, 0)) {
            throw new AssertionError("No menu item " + activity.getResources().getResourceEntryName(id));
        }
        idle();
    }

    /** No request of the app is still running (they run on AsyncTask's thread pool). */
    public static boolean requestsDone() {
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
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

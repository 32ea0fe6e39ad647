package com.fenvobex.meet.meets;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.fenvobex.meet.network.LoginResponseListener;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.request.LogInRequest;
import com.fenvobex.meet.util.ActiveUser;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.host.AppHost;

/**
 * What the meets tests share: pulling and scrolling a meets list, the app's own e-mail log-in,
 * and a record of the requests the app sends.
 */
final class MeetsScreen {

    private MeetsScreen() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A finger pulls the list down from its top and lets go. */
    static void pullDown(ListView list) {
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 330; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 400, MotionEvent.ACTION_UP, 100, 330, 0));
        AppHost.idle();
    }

    /** A finger flicks the list on, a screen at a time, until its end shows. */
    static void scrollToEnd(ListView list) {
        for (int screen = 0; screen < list.getCount(); screen++) {
            list.scrollListBy(list.getHeight());
            AppHost.advance(100);
        }
    }

    /** Logs in with e-mail and password as the Profile tab sends it, and waits for the answer. */
    static void logIn(String email) {
        LogInRequest request = new LogInRequest(app());
        request.addParameter("email", email);
        request.addParameter("password", "meet1234");
        RequestHandler.executeRequestAsync(request, new LoginResponseListener());
        AppHost.runUntil(() -> ActiveUser.getInstance(app()).isLoggedIn());
    }

    /**
     * Records each request the app sends ("GET /api/meets?page=2&...") and each answer the server
     * gives ("answered POST /api/meet/subscribe"), as the JDK's HttpURLConnection shows them to
     * the default ResponseCache, which caches nothing.
     */
    static List<String> recordRequests() {
        final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                requests.add(method + " " + uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""));
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) throws IOException {
                requests.add("answered " + ((HttpURLConnection) connection).getRequestMethod() + " " + uri.getRawPath());
                return null;
            }
        });
        return requests;
    }

    static boolean contains(List<String> lines, String part) {
        synchronized (lines) {
            for (String line : lines) {
                if (line.contains(part)) {
                    return true;
                }
            }
        }
        return false;
    }
}

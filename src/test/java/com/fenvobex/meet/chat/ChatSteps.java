package com.fenvobex.meet.chat;

import android.app.Application;
import android.widget.EditText;
import android.widget.ListView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.common.view.ChatListView;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.host.AppHost;

/**
 * What the chat tests share: starting the app as a later run does, opening a meet from its row on
 * All meets, the chat's rows, logging in on the Profile form, and what other travellers and the
 * server do meanwhile.
 */
final class ChatSteps {

    private ChatSteps() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher start of a later run, up to the rows of All meets. */
    static MainActivity startApp() {
        final MainActivity main = AppHost.launchLaterRun();
        AppHost.runUntil(() -> AppHost.rows(AppHost.shownList(main, ListView.class)).size() > 1);
        return main;
    }

    /** Taps the row of the tour on All meets; the chat is on screen when this returns. */
    static void tapMeetRow(MainActivity main, String tourName) {
        main.getSupportActionBar().getTabAt(0).select();
        AppHost.idle();
        ListView list = AppHost.shownList(main, ListView.class);
        List<String> rows = AppHost.rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(tourName)) {
                list.performItemClick(null, i + list.getHeaderViewsCount(), 0);
                return;
            }
        }
        throw new AssertionError("No row of " + tourName + " in " + rows);
    }

    /** Opens the meet from its row and waits until its comments are in. */
    static void openMeet(final MainActivity main, String tourName) {
        tapMeetRow(main, tourName);
        AppHost.runUntil(() -> !chatRows(main).isEmpty() && AppHost.screen(main).get(0).contains(tourName));
    }

    /** The texts of the chat's rows, as the screen shows them. */
    static List<String> chatRows(MainActivity main) {
        return AppHost.rows(AppHost.shownList(main, ChatListView.class));
    }

    /** Logs in as Anna on the Profile tab, and waits until the profile shows. */
    static void logIn(final MainActivity main) {
        main.getSupportActionBar().getTabAt(2).select();
        AppHost.idle();
        fillInLogIn(main);
        AppHost.runUntil(() -> main.findViewById(R.id.UserProfileFragment_LoggedInView).isShown());
    }

    /** Logs in as Anna on the log-in form on screen. */
    static void fillInLogIn(MainActivity main) {
        ((EditText) main.findViewById(R.id.UserProfileFragment_Input_Email)).setText("anna@example.com");
        ((EditText) main.findViewById(R.id.UserProfileFragment_Input_Password)).setText("meet1234");
        main.findViewById(R.id.UserProfileFragment_Button_LogIn).performClick();
    }

    /** The day the given number of days from today, in the pattern given. */
    static String date(int days, String pattern) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat(pattern).format(date.getTime());
    }

    /** Writes a small real JPEG picture, as a gallery or camera holds one. */
    static File jpeg(File file, int width, int height) {
        try {
            file.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Marco Rossi (traveller 5002) comments in the meet from his own phone. */
    static void commentAsMarco(long meetId, String comment) {
        try {
            String body = "id=" + meetId + "&traveller=5002&comment=" + URLEncoder.encode(comment, "UTF-8");
            HttpURLConnection connection = connect(R.string.request_add_comment);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            read(connection);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The meet's comments as the server holds them (its JSON reply). */
    static String serverComments(long meetId) {
        try {
            return new String(read((HttpURLConnection) new URL(app().getString(R.string.live_server)
                    + app().getString(R.string.request_all_comments) + "?meet=" + meetId).openConnection()),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static HttpURLConnection connect(int request) throws IOException {
        return (HttpURLConnection) new URL(app().getString(R.string.live_server) + app().getString(request)).openConnection();
    }

    private static byte[] read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }
}

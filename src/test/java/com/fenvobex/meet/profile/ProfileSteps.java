package com.fenvobex.meet.profile;

import android.app.Application;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.common.fragment.FragmentId;
import com.fenvobex.meet.ui.phone.activity.MainActivity;
import com.fenvobex.meet.util.ActiveUser;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.host.AppHost;

/**
 * What the profile tests share: starting the app as a later run does, the Profile tab and its
 * log-in form, pressing the app's dialogs' buttons, and what the traveller does on the server from another phone.
 */
final class ProfileSteps {

    static final String PASSWORD = "meet1234";

    private ProfileSteps() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher start of a later run, up to the main screen, with nobody logged in. */
    static MainActivity startApp() {
        AppHost.startServer();
        ActiveUser user = ActiveUser.getInstance(app());
        if (user.isLoggedIn()) {
            user.clearActiveUser();
        }
        return AppHost.launchLaterRun();
    }

    static void profileTab(MainActivity main) {
        main.getSupportActionBar().getTabAt(2).select();
        AppHost.idle();
    }

    /** Fills in the log-in form and taps Log in, taking a second for it as a person does. */
    static void logIn(MainActivity main, String email, String password) {
        AppHost.advance(1000);
        ((EditText) main.findViewById(R.id.UserProfileFragment_Input_Email)).setText(email);
        ((EditText) main.findViewById(R.id.UserProfileFragment_Input_Password)).setText(password);
        main.findViewById(R.id.UserProfileFragment_Button_LogIn).performClick();
    }

    /** Waits until the profile shows with its referral balance, the refresh answered. */
    static void waitForProfile(final MainActivity main) {
        AppHost.runUntil(() -> main.findViewById(R.id.UserProfileFragment_LoggedInView).isShown()
                && main.findViewById(R.id.UserProfileFragment_AdditionalDataContainer).isShown());
    }

    /**
     * The user looks at the screen for a moment, while the log-in's later requests (they run on
     * AsyncTask's thread pool) finish and their answers show.
     */
    static void settle() {
        final long until = System.currentTimeMillis() + 2000;
        AppHost.runUntil(() -> System.currentTimeMillis() > until && AppHost.requestsDone());
        AppHost.idle();
    }

    /** The texts the profile shows. */
    static String profile(MainActivity main) {
        return AppHost.texts(main.findViewById(R.id.UserProfileFragment_LoggedInView));
    }

    static String dialogText(MainActivity main) {
        return AppHost.texts(AppHost.dialog(main).getWindow().getDecorView());
    }

    static void press(MainActivity main, int button) {
        AppHost.dialog(main).getButton(button).performClick();
        AppHost.idle();
    }

    /** Tour the world opened as a dialog over the screen, else null. */
    static DialogFragment tourTheWorldDialog(MainActivity main) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(FragmentId.TOUR_THE_WORLD.toString());
        return fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                && ((DialogFragment) fragment).getDialog().isShowing() ? (DialogFragment) fragment : null;
    }

    /** What Tour the world shows a logged-in traveller: balance, invite link, ways to share it. */
    static String invite(String balance, String referralCode) {
        return "You have earned " + balance + " towards your next tour | Your invite link (long-press to copy)"
                + " | https://www.example.com/invite/" + referralCode + " | Invite via Facebook | Invite via Google+"
                + " | Invite via E-mail | Invite via SMS";
    }

    /** Closes Tour the world, opened as a dialog over the screen, with its close button, once read. */
    static void closeTourTheWorld(MainActivity main) {
        AppHost.advance(1000);
        tourTheWorldDialog(main).getDialog().findViewById(R.id.DialogFragmentLayout_ButtonClose).performClick();
        AppHost.idle();
    }

    /** The traveller follows a meet from another phone. */
    static void followOnServer(String travellerId, long meetId) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(app().getString(R.string.live_server)
                    + app().getString(R.string.request_subscribe_meet)).openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("traveller_id=" + travellerId + "&meet_id=" + meetId + "&subscribe=1")
                        .getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                while (in.read() >= 0) {
                    continue;
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

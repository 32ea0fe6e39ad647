package com.fenvobex.meet.find;

import android.support.v4.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.common.fragment.FragmentId;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import stubs.host.AppHost;

/**
 * What the find and create tests share: starting the app as a later run does, opening Find meet
 * from the All meets menu, choosing an operator and a tour, tapping Find meet, pressing the app's
 * dialog's buttons, and logging in on the Profile form. The tests run on
 * a phone's screen (w360dp-h640dp): on Robolectric's smaller default one the search form is taller
 * than the list, and the list's smooth scroll to the results never ends.
 */
final class FindMeetSteps {

    private FindMeetSteps() {
    }

    /** The launcher start of a later run, up to the rows of All meets. */
    static MainActivity startApp() {
        AppHost.startServer();
        final MainActivity main = AppHost.launchLaterRun();
        AppHost.runUntil(() -> !AppHost.rows(shownList(main)).isEmpty());
        return main;
    }

    /** The screen the id names, when it is open beyond the tabs. */
    static Fragment screen(MainActivity main, FragmentId id) {
        return main.getSupportFragmentManager().findFragmentByTag(id.toString());
    }

    /** The list on screen (the last one shown, so a screen's over the tabs' lists). */
    static ListView shownList(MainActivity main) {
        return AppHost.shownList(main, ListView.class);
    }

    /** Taps the first row of the list on screen that shows the text. */
    static void tapRow(MainActivity main, String text) {
        ListView list = shownList(main);
        List<String> rows = AppHost.rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                list.performItemClick(null, i + list.getHeaderViewsCount(), 0);
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("No row with " + text + " in " + rows);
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

    static void tap(View view) {
        view.performClick();
        AppHost.idle();
    }

    static String text(MainActivity main, int id) {
        return AppHost.texts(main.findViewById(id));
    }

    /** All meets -> Search, up to the choices of Find meet. */
    static void openFindMeet(final MainActivity main) {
        AppHost.tapMenuItem(main, R.id.action_search);
        AppHost.runUntil(() -> !screen(main, FragmentId.FIND_MEET).getView()
                .findViewById(R.id.GeneralLoadingIndicator).isShown());
    }

    static void chooseOperator(final MainActivity main, String name) {
        tap(main.findViewById(R.id.FindMeetHeader_TourInfo_Operator));
        tapRow(main, name);
        AppHost.runUntil(() -> screen(main, FragmentId.FIND_MEET).isVisible());
    }

    static void chooseTour(final MainActivity main, String name) {
        tap(main.findViewById(R.id.FindMeetHeader_TourInfo_Tour));
        AppHost.runUntil(() -> AppHost.rows(shownList(main)).toString().contains(name));
        tapRow(main, name);
        AppHost.runUntil(() -> screen(main, FragmentId.FIND_MEET).isVisible());
    }

    /** Taps Find meet and returns the rows of the results once they show. */
    static List<String> findMeets(final MainActivity main) {
        tap(main.findViewById(R.id.FindMeetHeader_Button_FindMeet));
        AppHost.runUntil(() -> !AppHost.rows(shownList(main)).isEmpty() && !main.isProgressLoadingShown());
        return AppHost.rows(shownList(main));
    }

    static void press(MainActivity main, int button) {
        AppHost.dialog(main).getButton(button).performClick();
        AppHost.idle();
    }

    /** Logs in as Anna on the Profile tab, then goes back to All meets. */
    static void logInOnProfileTab(final MainActivity main) {
        main.getSupportActionBar().getTabAt(2).select();
        AppHost.idle();
        fillInLogIn(main);
        AppHost.runUntil(() -> main.findViewById(R.id.UserProfileFragment_LoggedInView).isShown()
                && !main.isProgressLoadingShown());
        main.getSupportActionBar().getTabAt(0).select();
        AppHost.idle();
    }

    /** Logs in as Anna on the log-in form on screen. */
    static void fillInLogIn(MainActivity main) {
        ((EditText) main.findViewById(R.id.UserProfileFragment_Input_Email)).setText("anna@example.com");
        ((EditText) main.findViewById(R.id.UserProfileFragment_Input_Password)).setText("meet1234");
        tap(main.findViewById(R.id.UserProfileFragment_Button_LogIn));
    }

    /** The day the given number of days from today, as the rows show it. */
    static String date(int days) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("MMMM dd, yyyy").format(date.getTime());
    }
}

/*
 * Checks that a logged-in user's Invite Friends button opens a share screen whose e-mail choice
 * sends a mail with the user's referral link, running under Robolectric against the stub API
 * server.
 */
package com.fenvobex.meet.share;

import static org.junit.Assert.assertEquals;


import com.fenvobex.meet.R;
import com.fenvobex.meet.settings.SettingsSteps;
import com.fenvobex.meet.ui.common.fragment.TourTheWorldFragment;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class TourTheWorldShareTest {

    @Before
    public void setUp() {
        AppHost.startServer();
    }

    @Test
    public void theInviteGoesOutByEMailWithTheReferralLink() {
        MainActivity main = SettingsSteps.openSettings();
        ShareSteps.logIn(main);

        main.findViewById(R.id.UserProfileFragment_Button_InviteFriends).performClick();
        // Idling lets the fragment the tap brings up be added before its view is searched for the
        // e-mail button.
        AppHost.idle();
        SettingsSteps.fragment(main, TourTheWorldFragment.class).getView()
                .findViewById(R.id.ShareDialog_ButtonEmail).performClick();
        // Runs the work the e-mail tap started, so the mail is there to read.
        AppHost.idle();
        Map<String, String> mail = SettingsSteps.nextMail();
        assertEquals("Travel for free with Meet", mail.get("subject"));
        assertEquals("Anna Berg invites you to Meet. Sign up with this link and you both earn credit towards"
                + " your next tour.\n\nhttps://www.example.com/invite/ANNA5001", mail.get("body"));
    }
}

/*
 * Shows the referral screen. A logged-in user sees an invite link, a euro earnings label, a
 * progress bar and share buttons, and a logged-out user sees only a login action. showUserData
 * picks between the two containers. It runs when the views are built and again when the login
 * screen returns under LOGIN_FOR_REFERRAL. A per-traveller preference links those two paths:
 * onFragmentResult sets it before refreshing, so the refresh after login posts a delayed scroll
 * down to the invite section. addShareContent builds the shared message from the link text that
 * showUserData filled in.
 */
package com.fenvobex.meet.ui.common.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.analytics.AnalyticsManager;
import com.fenvobex.meet.analytics.EventAction;
import com.fenvobex.meet.analytics.EventCategory;
import com.fenvobex.meet.analytics.EventLabel;
import com.fenvobex.meet.model.Shareable;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.util.ActiveUser;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.StringUtils;
import com.fenvobex.meet.util.ViewUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class TourTheWorldFragment extends AbstractFragment {
	// Handler
	private Handler mHandler;
	/**
	 * Scrolls the root view so the first separator sits at the bottom edge. The cast needs the
	 * layout's root to be a ScrollView, and the runnable only runs through the delayed post in
	 * showUserData.
	 */
	private Runnable mScrollToInvite;

	// Referral program details
	private ViewGroup mReferralActionContainer;
	private ViewGroup mLoginActionContainer;
	private TextView mReferralInviteLink;
	private TextView mReferralBalanceStatus;
	private Button mShareViaSMS;
	private Button mShareViaFacebook;
	private Button mShareViaGooglePlus;
	private Button mShareViaEmail;
	private Button mLogIn;
	private ProgressBar mReferralBalanceProgress;

	// Custom font
	private Typeface mRobotoCondensedRegular;
	private Typeface mRobotoRegular;
	private Typeface mRobotoRegularBlack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHandler = new Handler();
		mScrollToInvite = new Runnable() {
			@Override
			public void run() {
				ViewUtils.scrollToView(mFragmentContentView.findViewById(R.id.TourTheWorldFragment_Separator1),
						(ScrollView) mFragmentContentView, ViewUtils.ViewPosition.BOTTOM, 0);
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The typefaces are loaded again on every view creation because onDestroyView nulls them,
		// and they must exist before setupFragmentViews applies them.
		mRobotoCondensedRegular = Typeface.createFromAsset(getResources().getAssets(),
				getString(R.string.font_roboto_condensed_regular));
		mRobotoRegular = Typeface.createFromAsset(getResources().getAssets(),
				getString(R.string.font_roboto_regular));
		mRobotoRegularBlack = Typeface.createFromAsset(getResources().getAssets(),
				getString(R.string.font_roboto_regular_black));
		mFragmentContentView = (ViewGroup) getInflater().inflate(R.layout.tour_the_world_fragment, null);
		setupFragmentViews();

		return mFragmentContentView;
	}

	@Override
	public void setupFragmentViews() {
		mReferralActionContainer = (ViewGroup) mFragmentContentView.findViewById(R.id.TourTheWorldFragment_ReferralActionContainer);
		mLoginActionContainer = (ViewGroup) mFragmentContentView.findViewById(R.id.TourTheWorldFragment_LoginActionContainer);
		mReferralInviteLink = (TextView) mFragmentContentView.findViewById(R.id.TourTheWorldFragment_InviteLink);
		mReferralInviteLink.setOnLongClickListener(this);
		mReferralBalanceStatus = (TextView) mFragmentContentView.findViewById(R.id.ReferralCredit_LabelStatus);
		mShareViaFacebook = (Button) mFragmentContentView.findViewById(R.id.ShareDialog_ButtonFacebook);
		// Each share button label uses the same invite-via template, with the network name passed
		// as the bolded part at the INSIDE position.
		mShareViaFacebook.setText(StringUtils.getStringWithBoldedSub(getString(R.string.tour_the_world_button_invite_via),
				getString(R.string.social_facebook), StringUtils.StringInsertPosition.INSIDE));
		mShareViaGooglePlus = (Button) mFragmentContentView.findViewById(R.id.ShareDialog_ButtonGPlus);
		mShareViaGooglePlus.setText(StringUtils.getStringWithBoldedSub(getString(R.string.tour_the_world_button_invite_via),
				getString(R.string.social_gplus), StringUtils.StringInsertPosition.INSIDE));
		mShareViaEmail = (Button) mFragmentContentView.findViewById(R.id.ShareDialog_ButtonEmail);
		mShareViaEmail.setText(StringUtils.getStringWithBoldedSub(getString(R.string.tour_the_world_button_invite_via),
				getString(R.string.social_email), StringUtils.StringInsertPosition.INSIDE));
		mShareViaSMS = (Button) mFragmentContentView.findViewById(R.id.ShareDialog_ButtonSMS);
		mShareViaSMS.setText(StringUtils.getStringWithBoldedSub(getString(R.string.tour_the_world_button_invite_via),
				getString(R.string.social_sms), StringUtils.StringInsertPosition.INSIDE));
		mLogIn = (Button) mFragmentContentView.findViewById(R.id.TourTheWorldFragment_Button_Login);
		mLogIn.setOnClickListener(this);
		mReferralBalanceProgress = (ProgressBar) mFragmentContentView.findViewById(R.id.ReferralCredit_ProgressBar);
		mReferralBalanceStatus.setTypeface(mRobotoCondensedRegular);
		((TextView) mFragmentContentView.findViewById(R.id.referral_program_description_subtitle_1)).setTypeface(mRobotoRegularBlack);
		((TextView) mFragmentContentView.findViewById(R.id.referral_program_description_subtitle_2)).setTypeface(mRobotoRegular);
		// The four share buttons report to this fragment's onClick, which passes every click to
		// super.onClick first and itself handles only the login id.
		mShareViaFacebook.setOnClickListener(this);
		mShareViaGooglePlus.setOnClickListener(this);
		mShareViaEmail.setOnClickListener(this);
		mShareViaSMS.setOnClickListener(this);

		// Runs last because it writes into the view fields bound above.
		showUserData();
	}

	private void showUserData() {
		ActiveUser userData = ActiveUser.getInstance(getApplicationContext());

		if (userData.isLoggedIn()) {
			mReferralActionContainer.setVisibility(View.VISIBLE);
			mLoginActionContainer.setVisibility(View.GONE);
			// The referral code is formatted into the base URL resource, and this text later
			// becomes the shared link.
			mReferralInviteLink.setText(getString(R.string.referral_invite_page_base_url, userData.getReferralCode()));
			double balance = userData.getReferralBalance();
			// The "#.##" pattern keeps up to two decimals and drops trailing zeros, so 3.0 shows
			// as €3, 12.5 as €12.5 and 7.126 as €7.13.
			mReferralBalanceStatus.setText(Html.fromHtml(getString(R.string.tour_the_world_label_earnings_profile,
					"\u20ac" + new DecimalFormat("#.##").format(balance))));

			// Progress - Set the referral program balance progress
			int minDisplayedBalance = getResources().getInteger(R.integer.trm_progress_referral_min_display_balance);
			// The bar never shows less than the minimum and is capped at the limit, and the cast
			// truncates the balance. If the minimum were 5 and the limit 100, balances of 3.7,
			// 42.9 and 250 would show 5, 42 and 100.
			if (balance > minDisplayedBalance) {
				int limitInfinity = getResources().getInteger(R.integer.trm_progress_referral_limit_infinity);
				mReferralBalanceProgress.setProgress((balance > limitInfinity) ? limitInfinity : (int) balance);
			} else {
				mReferralBalanceProgress.setProgress(minDisplayedBalance);
			}

			// The flag is read before it is written below. The scroll therefore happens only when
			// the flag was already set for this traveller, which is the case when onFragmentResult
			// sets it just before calling here after a login.
			if (Preferences.getInstance(getApplicationContext()).referralIntroductionAfterLoginShown(userData.getTravellerId())) {
				// Scroll to invite action since in background user has just been logged-in
				mHandler.postDelayed(mScrollToInvite, Constants.DELAY_PROGRAMMATICAL_SCROLL);
			}
			// Written on every logged-in display, whether or not the scroll was posted.
			Preferences.getInstance(getApplicationContext()).setReferralIntroductionAfterLoginShown(userData.getTravellerId());

		} else {
			mReferralActionContainer.setVisibility(View.GONE);
			mLoginActionContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View clickedView) {
		// The base class sees every click first; only the login id gets extra handling here.
		super.onClick(clickedView);

		switch (clickedView.getId()) {
		case R.id.TourTheWorldFragment_Button_Login:
			AnalyticsManager.getInstance(getApplicationContext())
					.trackEvent(EventCategory.REFERRAL_PROGRAM, EventAction.PRESSED, EventLabel.LOG_IN_TO_REFER.toString(), null);
			// The result comes back through onFragmentResult with LOGIN_FOR_REFERRAL.
			callFragmentForResult(FragmentId.USER_PROFILE, FragmentRequestCode.LOGIN_FOR_REFERRAL, null);
			break;
		}
	}

	@Override
	public void onFragmentResult(FragmentRequestCode requestCode, int resultCode, Bundle extras) {
		switch (requestCode) {
		case LOGIN_FOR_REFERRAL:
			// Avoid showing referral on login introduction, referral program
			// is introduced to user directly
			Preferences preferences = Preferences.getInstance(getApplicationContext());
			String travellerId = ActiveUser.getInstance(getApplicationContext()).getTravellerId();
			// Setting the flag before showUserData makes that call take its scroll branch.
			preferences.setReferralIntroductionAfterLoginShown(travellerId);
			// Avoid showing referral banner after login
			preferences.incrementReferralBannerCloseCount();
			// Called twice, so each login from this screen raises the stored close count by two.
			preferences.incrementReferralBannerCloseCount();

			// Load user data
			showUserData();
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// In dialog mode no action bar menu is set up.
		if (!isDialog()) {
			setUpActionBarMenu(menu, 0);
		}
	}

	@Override
	public void addShareContent(Shareable share) {
		Map<String, String> shareContent = new HashMap<String, String>();
		shareContent.put(Constants.SHARING_FIELD_TITLE, getString(R.string.share_title_referral));
		// The link is read from the text view, so it is whatever showUserData last wrote there, or
		// the layout's own text when the user is logged out.
		shareContent.put(Constants.SHARING_FIELD_LINK, mReferralInviteLink.getText().toString());
		String userName = "";
		ActiveUser user = ActiveUser.getInstance(getActivity());
		// A logged-out user gets an empty name in the message format.
		if (user != null && user.isLoggedIn()) {
			userName = user.getUserName();
		}
		shareContent.put(Constants.SHARING_FIELD_MESSAGE, getString(R.string.share_message_referral, userName));
		shareContent.put(Constants.SHARING_FIELD_IMAGE_URL, getString(R.string.social_referral_share_link_image));
		shareContent.put(Constants.SHARING_FIELD_CALL_TO_ACTION, getString(R.string.social_gplus_cta_label_join));

		// The share carries REFERRAL_INVITE_SHARED as its action together with the content map.
		share.setAction(EventAction.REFERRAL_INVITE_SHARED);
		share.setShareContent(shareContent);
	}

	@Override
	public void onDestroyView() {
		// Views and typefaces are dropped here and rebuilt in onCreateView. The handler and scroll
		// runnable are kept because they are made only once, in onCreate.
		mReferralActionContainer = null;
		mLoginActionContainer = null;
		mReferralInviteLink = null;
		mReferralBalanceStatus = null;
		mShareViaFacebook = null;
		mShareViaGooglePlus = null;
		mShareViaEmail = null;
		mLogIn = null;
		mReferralBalanceProgress = null;
		mRobotoCondensedRegular = null;
		mRobotoRegular = null;
		mRobotoRegularBlack = null;

		super.onDestroyView();
	}
}

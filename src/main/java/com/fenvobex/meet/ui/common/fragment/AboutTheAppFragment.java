/*
 * Shows the about screen: version and build strings, the API host name, the client id, links to
 * web pages and to the licenses screen, and a toggle for analytics. onCreateView inflates the
 * layout and calls setupFragmentViews, which looks up the views, makes this fragment their
 * listener and fills them in. onClick then routes taps by view id, and onCheckedChanged writes the
 * analytics choice back to AnalyticsManager. The checkbox is shown checked when the user has not
 * opted out, so its state is always the inverse of the stored opt-out flag.
 */
package com.fenvobex.meet.ui.common.fragment;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.analytics.AnalyticsManager;
import com.fenvobex.meet.analytics.AppView;
import com.fenvobex.meet.network.request.AbstractAPIRequest;
import com.fenvobex.meet.ui.common.view.CheckedTextView;
import com.fenvobex.meet.util.DeviceInfo;

public class AboutTheAppFragment extends AbstractFragment implements CheckedTextView.OnCheckedChangeListener {

    TextView mVersion;
    TextView mDeviceId;

    TextView mAboutFenvoBex;
    TextView mPrivacyPolicy;
    TextView mTermsAndConditions;
    TextView mOpenSourceLicenses;
    CheckedTextView mAnalyticsOptOut;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mFragmentContentView has to be assigned before setupFragmentViews runs, because every
        // findViewById there searches inside it.
        mFragmentContentView = (ViewGroup) inflater.inflate(R.layout.about_the_app_fragment, container, false);
        setupFragmentViews();
        return mFragmentContentView;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void setupFragmentViews() {

        mVersion = (TextView) mFragmentContentView.findViewById(R.id.AboutTheApp_Version);
        mDeviceId = (TextView) mFragmentContentView.findViewById(R.id.AboutTheApp_Id);

        mAboutFenvoBex = (TextView) mFragmentContentView.findViewById(R.id.AboutTheApp_AboutUs);
        mPrivacyPolicy = (TextView) mFragmentContentView.findViewById(R.id.AboutTheApp_PrivacyPolicy);
        mTermsAndConditions = (TextView) mFragmentContentView.findViewById(R.id.AboutTheApp_TermsAndConditions);
        mOpenSourceLicenses = (TextView) mFragmentContentView.findViewById(R.id.AboutTheApp_SoftwareLicenses);

        mAboutFenvoBex.setOnClickListener(this);
        mPrivacyPolicy.setOnClickListener(this);
        mTermsAndConditions.setOnClickListener(this);
        mOpenSourceLicenses.setOnClickListener(this);

        String versionCode = String.valueOf(34);
        mVersion.setText(getString(R.string.about_the_app_version_number, "1.3.9") + " " + getString(R.string.about_the_app_version_code, versionCode));

        final TextView host = (TextView) mFragmentContentView.findViewById(R.id.about_the_app_host);
        // Only the host part of the API request URL is shown; the scheme, port and path are
        // dropped by Uri.getHost.
        host.setText(Uri.parse(AbstractAPIRequest.getApiRequestHost(getActivity())).getHost());

        mDeviceId.setText(getString(R.string.about_the_app_id, DeviceInfo.getClientId(getApplicationContext())));

        mAnalyticsOptOut = (CheckedTextView) mFragmentContentView.findViewById(R.id.AboutTheApp_AnalyticsOptOut_CheckBox);
        // Checked means analytics are on, so the stored opt-out flag is negated here and again in
        // onCheckedChanged. The listener is attached after this initial setChecked, so setting the
        // stored state cannot reach onCheckedChanged through it.
        mAnalyticsOptOut.setChecked(!AnalyticsManager.getInstance(getApplicationContext()).getOptOut());
        mAnalyticsOptOut.setOnCheckedChangeListener(this);

    }

    @Override
    public void onClick(View clickedView) {
        // The base class handles the click first, and then the switch below acts on the id.
        super.onClick(clickedView);
        switch (clickedView.getId()) {
            case R.id.AboutTheApp_AboutUs:
                // The about, privacy and terms entries each open a string resource URL outside the
                // app and record a matching analytics view.
                WebFragment.openInBrowser(getActivity(), getString(R.string.about_us_page));
                AnalyticsManager.getInstance(getApplicationContext())
                        .trackView(AppView.ABOUT_US);
                break;
            case R.id.AboutTheApp_PrivacyPolicy:
                WebFragment.openInBrowser(getActivity(), getString(R.string.privacy_policy_page));
                AnalyticsManager.getInstance(getApplicationContext())
                        .trackView(AppView.PRIVACY_POLICY);
                break;
            case R.id.AboutTheApp_TermsAndConditions:
                WebFragment.openInBrowser(getActivity(), getString(R.string.terms_and_conditions_page));
                AnalyticsManager.getInstance(getApplicationContext())
                        .trackView(AppView.TERMS_AND_CONDITIONS);
                break;
            case R.id.AboutTheApp_SoftwareLicenses:
                // The licenses screen is shown in the app instead: WebFragment gets LOCAL mode, an
                // HTML string resource as its source and a title resource.
                Bundle arguments = new Bundle();
                arguments.putSerializable(WebFragment.WebFragmentParameter.MODE.toString(), WebFragment.WebMode.LOCAL);
                arguments.putInt(WebFragment.WebFragmentParameter.SOURCE.toString(), R.string.html_software_licenses);
                arguments.putInt(WebFragment.WebFragmentParameter.TITLE.toString(), R.string.fragment_title_software_licenses);
                callFragment(FragmentId.SOFTWARE_LICENSES, arguments);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // The view references are dropped when the view is destroyed; setupFragmentViews assigns
        // them again if the view is recreated.
        mVersion = null;
        mDeviceId = null;
        mAboutFenvoBex = null;
        mPrivacyPolicy = null;
        mOpenSourceLicenses = null;
        mAnalyticsOptOut = null;
        super.onDestroyView();
    }

    @Override
    public void onCheckedChanged(CheckedTextView checkBox, boolean isChecked) {

        AnalyticsManager manager = AnalyticsManager.getInstance(getApplicationContext());

        // Unchecking records the dialog view and shows a warning. trackView runs before setOptOut
        // below, while the stored flag still says opted in.
        if (!isChecked) {
            manager.trackView(AppView.ANALYTICS_OPT_OUT_DIALOG);
            showDialog(DialogManagerFragment.DialogRequestCode.ANALYTICS_OPT_OUT_WARNING,
                    R.string.about_the_app_analytics_opt_out_title,
                    0,
                    R.string.about_the_app_analytics_opt_out_message,
                    R.string.dialog_button_ok,
                    0,
                    0, null);
        }

        // This runs whether or not the dialog was shown, so the dialog only informs and never
        // blocks the change.
        manager.setOptOut(!isChecked);
    }
}

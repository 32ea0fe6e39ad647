/*
 * Logs users in through a Google+ profile and shares links through the Google+ app. connectToGPlus
 * and resolveConnectionProblem manage the GoogleApiClient held by MainActivity, using the
 * ConnectionResult the activity stores: the first attempt just connects, a failure is stored, and
 * the next attempt starts that failure's resolution screen. Once the client is connected,
 * authorizeWithFenvoBex reads the current person, fills a SocialConnectRequest with
 * addSocialRequestParameters and sends it to the backend. share hands a plain-text message to the
 * Google+ app, if one is installed.
 */
package com.fenvobex.meet.social;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.fenvobex.meet.R;
import com.fenvobex.meet.analytics.AnalyticsManager;
import com.fenvobex.meet.analytics.AppView;
import com.fenvobex.meet.model.Traveller;
import com.fenvobex.meet.network.LoginResponseListener;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.ResponseListener;
import com.fenvobex.meet.network.request.SocialConnectRequest;
import com.fenvobex.meet.network.response.LogInResponse;
import com.fenvobex.meet.ui.phone.activity.MainActivity;
import com.fenvobex.meet.util.Constants;

import java.util.List;
import java.util.Map;

public final class GooglePlusHelper {
    private static final String PLUS_APP_PACKAGE_NAME = "com.google.android.apps.plus";

    /**
     * The thumbnail is asked for in the pixel size of the profile's user icon.
     */
    private static String getUserIconPath(Context context, String id) {
        // Joins the icon URL resource, the profile id, the query-start marker, the size parameter
        // name, the assign marker and the icon dimension in pixels, for example a size of 96.
        return context.getString(R.string.social_gplus_user_icon_url) + id
                + Constants.REQUEST_PARAMETERS_START + Constants.REQUEST_PARAMETER_GPLUS_USER_ICON_SIZE
                + Constants.REQUEST_PARAMETERS_ASSIGN + context.getResources().getDimensionPixelSize(R.dimen.trm_size_user_icon);
    }

    /**
     * Joins the prefix, given, middle and family names and the suffix with spaces, so "Dr", "Ana"
     * and "Silva" give "Dr Ana Silva"; a null or empty name gives null.
     */
    private static String getFullName(Person.Name name) {
        String fullName = "";

        if (name != null) {
            if (name.hasHonorificPrefix())
                fullName += name.getHonorificPrefix();

            if (name.hasGivenName())
                fullName += " " + name.getGivenName();

            if (name.hasMiddleName())
                fullName += " " + name.getMiddleName();

            if (name.hasFamilyName())
                fullName += " " + name.getFamilyName();

            if (name.hasHonorificSuffix())
                fullName += " " + name.getHonorificSuffix();
        }

        if (fullName.isEmpty())
            return null;
        else
            // Without a prefix the name would start with the space put before the given name.
            return fullName.trim();
    }

    /**
     * Maps 0 to male and 1 to female; any other number, including unknown future values, becomes
     * the other constant.
     */
    private static String getGender(int genderNumber) {
        String gender;

        if (genderNumber == 0)
            gender = Constants.GENDER_MALE;
        else if (genderNumber == 1)
            gender = Constants.GENDER_FEMALE;
        else
            gender = Constants.OTHER;

        return gender;
    }

    public static void addSocialRequestParameters(Context context, GoogleApiClient googleApiClient, SocialConnectRequest request) {
        // Reads the profile of the signed-in user, so the client must already be connected.
        Person user = Plus.PeopleApi.getCurrentPerson(googleApiClient);

        request.addParameter(Constants.REQUEST_PARAMETER_NETWORK, Constants.NETWORK_GPLUS);
        // The code parameter is always the literal "google", unlike the Facebook request, which
        // sends no code.
        request.addParameter(Constants.REQUEST_PARAMETER_CODE, "google");
        request.addParameter(Constants.REQUEST_PARAMETER_GOOGLE_ID, user.getId());

        // The account name is only sent as the email when GET_ACCOUNTS has been granted at
        // runtime; otherwise the request goes out without an email.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            request.addParameter(Constants.REQUEST_PARAMETER_EMAIL, Plus.AccountApi.getAccountName(googleApiClient));
        }

        if (user.hasName()) {
            Person.Name name = user.getName();

            if (name.hasGivenName())
                request.addParameter(Constants.REQUEST_PARAMETER_FIRST_NAME, name.getGivenName());

            String fullName = getFullName(name);
            if (fullName != null)
                request.addParameter(Constants.REQUEST_PARAMETER_NAME, fullName);
        }

        if (user.hasLanguage())
            request.addParameter(Constants.REQUEST_PARAMETER_LANGUAGE, user.getLanguage());

        if (user.hasGender())
            request.addParameter(Constants.REQUEST_PARAMETER_GENDER, getGender(user.getGender()));

        if (user.hasCurrentLocation()) {
            String location = user.getCurrentLocation();
            request.addParameter(Constants.REQUEST_PARAMETER_LOCATION, location);
        }

        // The thumbnail URL is built from the profile id and the local icon size, not taken from
        // the profile's image; the profile only decides whether one is added.
        if (user.hasImage()) {
            String userIcon = getUserIconPath(context, user.getId());
            request.addParameter(Constants.REQUEST_PARAMETER_USER_THUMB_URL, userIcon);
        }

        request.setLoginMethod(Traveller.LoginMethod.GOOGLE_PLUS);
    }

    /**
     * Does nothing when already connected. Without a stored failure it simply connects; with one,
     * it lets the user resolve that failure instead of retrying blindly.
     */
    public static void connectToGPlus(final MainActivity context) {
        if (!context.getGoogleAPIClient().isConnected()) {
            if (context.getGPlusConnectionResult() == null) {
                context.getGoogleAPIClient().connect();
            } else {
                try {
                    // The activity receives this request code back in onActivityResult.
                    context.getGPlusConnectionResult().startResolutionForResult(context, Constants.REQUEST_CODE_GOOGLE_PLUS_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    // The stored result could not start its resolution, so it is cleared and a
                    // plain connect is tried, which can store a fresh failure.
                    context.setGPlusConnectionResult(null);
                    context.getGoogleAPIClient().connect();
                }
            }
        }
    }

    /**
     * Starts the resolution screen when Google Play services offers one, and falls back to
     * reconnecting if launching it fails.
     */
    public static void resolveConnectionProblem(final MainActivity context, ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(context, Constants.REQUEST_CODE_GOOGLE_PLUS_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                context.getGoogleAPIClient().connect();
            }
        }

        // The result is stored even when it has no resolution, so the next connectToGPlus call
        // will try its resolution rather than connect again.
        context.setGPlusConnectionResult(connectionResult);
    }

    /**
     * Must only be called after the client is connected, since the parameters come from the
     * current person.
     */
    public static void authorizeWithFenvoBex(final MainActivity context, ResponseListener<LogInResponse> gplusResponseListener) {
        SocialConnectRequest socialConnectRequest = new SocialConnectRequest(context.getApplicationContext());
        addSocialRequestParameters(context.getApplicationContext(), context.getGoogleAPIClient(), socialConnectRequest);

        RequestHandler.executeRequestAsync(socialConnectRequest, gplusResponseListener);
    }

    public static void authorizeWithFenvoBex(final MainActivity context) {
        authorizeWithFenvoBex(context, new LoginResponseListener());
    }

    public static void share(final MainActivity context, Map<String, String> shareMap) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        Uri shareUri = Uri.parse(shareMap.get(Constants.SHARING_FIELD_LINK));

        shareIntent.setType("text/plain");
        // The text is the message, a newline, then the link; a missing link makes Uri.parse throw
        // before the intent is sent.
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMap.get(Constants.SHARING_FIELD_MESSAGE) + "\n" + shareUri.toString());

        List<ResolveInfo> appList = context.getPackageManager().queryIntentActivities(shareIntent, 0);
        // Keeps the last matching activity whose package starts with the Google+ package name;
        // other share targets are ignored.
        for (ResolveInfo app : appList) {
            if (app.activityInfo.packageName.toLowerCase().startsWith(PLUS_APP_PACKAGE_NAME)) {
                shareIntent.setPackage(app.activityInfo.packageName);
            }
        }

        // With no Google+ app installed, the package stays unset and the user only sees a short
        // toast.
        if (shareIntent.getPackage() == null) {
            Toast.makeText(context, "Oops, something went wrong. Please try again later.", Toast.LENGTH_SHORT)
                    .show();
        } else {
            context.startActivityForResult(shareIntent, Constants.REQUEST_CODE_SHARE);
            AnalyticsManager.getInstance(context.getApplicationContext()).trackView(AppView.SHARE_GOOGLE_PLUS_DIALOG);
        }
    }
}

/*
 * Turns a Facebook Graph "me" profile into a social-connect login request for the app's backend,
 * and starts Facebook login and link sharing. getUserAsync asks the Graph API for a fixed list of
 * profile fields, and FacebookUserCallback receives the answer, fills a SocialConnectRequest
 * through addSocialRequestParameters and sends it with RequestHandler to a LogInResponse listener.
 * The private helpers only reshape profile JSON into request values. Login and sharing results
 * come back through the Facebook SDK rather than as return values.
 */
package com.fenvobex.meet.social;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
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
import com.fenvobex.meet.util.StringUtils;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookHelper {
    private static final String POST_PROPERTY_NAME = "name";
    private static final String POST_PROPERTY_CAPTION = "caption";
    private static final String POST_PROPERTY_DESCRIPTION = "description";
    private static final String POST_PROPERTY_PICTURE = "picture";
    private static final String POST_PROPERTY_LINK = "link";

    /**
     * Joins first, middle and last name with single spaces, so first "Ana", no middle name and
     * last "Silva" gives "Ana Silva"; returns null only when the joined text is empty.
     */
    private static String getFullName(final JSONObject user) throws JSONException {
        String fullName = "";

        String firstName = user.optString("first_name");
        if (firstName != null)
            fullName += firstName;

        // Most users have no middle name; without the null fallback it would add a second space.
        String middleName = user.optString("middle_name", null);
        if (middleName != null)
            fullName += " " + middleName;

        String lastName = user.optString("last_name");
        if (lastName != null)
            fullName += " " + lastName;

        if (fullName.isEmpty())
            return null;
        else
            return fullName;
    }

    /**
     * Builds "city, country" from the nested location object, for example "Lyon, France", and
     * returns null when the profile has no location object.
     */
    private static String getLocation(final JSONObject user) throws JSONException {
        String location = null;

        JSONObject loc = user.optJSONObject("location");
        if (loc != null) {
            String city = loc.optString("city");
            String country = loc.optString("country");

            if (city != null && country != null)
                location = city + ", " + country;
            else if (city != null)
                location = city;
            else
                location = country;
        }

        return location;
    }

    /**
     * Converts a locale code to its lower-case English language name: "fr_FR" gives locale
     * language "fr_fr", whose display name is looked up in English, while a plain "fr" gives
     * "french".
     */
    private static String getUserLanguage(String localeCode) {
        Locale locale = new Locale(localeCode);
        return locale.getDisplayLanguage(Locale.ENGLISH).toLowerCase(Locale.ENGLISH);
    }

    /**
     * Every request gets the network, the Facebook id and the email; first name, full name,
     * language, gender and location are only added when their helper yields a value. The login
     * method is set last so the backend knows which provider filled the request.
     */
    public static void addSocialRequestParameters(Context context, SocialConnectRequest request, final JSONObject user)
            throws JSONException {
        String firstName = user.optString("first_name");

        request.addParameter(Constants.REQUEST_PARAMETER_NETWORK, Constants.NETWORK_FACEBOOK);
        request.addParameter(Constants.REQUEST_PARAMETER_ID, user.optString("id"));
        request.addParameter(Constants.REQUEST_PARAMETER_EMAIL, user.optString("email"));

        if (!StringUtils.isEmptyOrNull(firstName))
            request.addParameter(Constants.REQUEST_PARAMETER_FIRST_NAME, firstName);

        String fullName = getFullName(user);
        if (fullName != null)
            request.addParameter(Constants.REQUEST_PARAMETER_NAME, fullName);

        String language = getUserLanguage(user.optString("locale"));
        if (language != null)
            request.addParameter(Constants.REQUEST_PARAMETER_LANGUAGE, language);

        String gender = user.optString("gender", null);
        if (gender != null)
            request.addParameter(Constants.REQUEST_PARAMETER_GENDER, gender);

        String location = getLocation(user);
        if (location != null)
            request.addParameter(Constants.REQUEST_PARAMETER_LOCATION, location);

        request.setLoginMethod(Traveller.LoginMethod.FACEBOOK);
    }

    /**
     * Starts Facebook login with the read permissions listed in the string array resource; the
     * outcome reaches the activity through the SDK's login callbacks.
     */
    public static void connectToFacebook(final MainActivity context, ResponseListener<LogInResponse> listener) {
        LoginManager.getInstance().logInWithReadPermissions(context,
                Arrays.asList(context.getResources().getStringArray(R.array.social_facebook_permissions_login)));
    }

    public static void connectToFacebook(final MainActivity context) {
        connectToFacebook(context, new LoginResponseListener());
    }

    /**
     * The dialog reports its result through callbackManager, so the activity must pass its
     * activity results on to that same manager. The share map must hold the image URL and link
     * keys, because Uri.parse on a missing value throws.
     */
    public static void share(final MainActivity context, Map<String, String> shareMap, CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        ShareDialog shareDialog = new ShareDialog(context);

        shareDialog.registerCallback(callbackManager, callback);

        ShareLinkContent shareContent = new ShareLinkContent.Builder()
                .setContentTitle(shareMap.get(Constants.SHARING_FIELD_TITLE))
                .setContentDescription(shareMap.get(Constants.SHARING_FIELD_MESSAGE))
                .setImageUrl(Uri.parse(shareMap.get(Constants.SHARING_FIELD_IMAGE_URL)))
                .setContentUrl(Uri.parse(shareMap.get(Constants.SHARING_FIELD_LINK)))
                .build();

        shareDialog.show(shareContent);
        // The share dialog view is tracked as soon as the dialog is shown, whether or not the user
        // then posts.
        AnalyticsManager.getInstance(context.getApplicationContext()).trackView(AppView.SHARE_FACEBOOK_DIALOG);
    }

    /**
     * Does nothing at all when the token is null or expired, so the listener is never called in
     * that case.
     */
    public static void getUserAsync(final Context context, AccessToken accessToken, ResponseListener<LogInResponse> responseListener) {
        if (accessToken != null && !accessToken.isExpired()) {
            Bundle parameters = new Bundle();
            // The field list includes email because FacebookUserCallback drops any profile without
            // it.
            parameters.putString("fields", "id,name,email,first_name,middle_name,last_name,locale,gender,location");

            GraphRequest request = new GraphRequest(accessToken, "me", parameters, HttpMethod.GET);
            request.setCallback(new FacebookUserCallback(context, responseListener));

            request.executeAsync();
        }
    }

    public static void getUserAsync(final Context context, AccessToken accessToken) {
        getUserAsync(context, accessToken, new LoginResponseListener());
    }

    /**
     * Bridges the Graph response to the backend login call; it keeps the application context so
     * the pending request does not hold on to an activity.
     */
    public static class FacebookUserCallback implements GraphRequest.Callback {
        private ResponseListener<LogInResponse> mLoginResponseListener;
        private Context mApplicationContext;

        public FacebookUserCallback(final Context context, ResponseListener<LogInResponse> loginResponseListener) {
            mLoginResponseListener = loginResponseListener;
            mApplicationContext = context.getApplicationContext();
        }

        @Override
        public void onCompleted(GraphResponse response) {
            if (response != null) {
                JSONObject jsonObject = response.getJSONObject();

                try {
                    // A profile without an email sends no request and gives the listener no
                    // callback.
                    if (jsonObject != null && jsonObject.has("email")) {
                        SocialConnectRequest request = new SocialConnectRequest(mApplicationContext);

                        addSocialRequestParameters(mApplicationContext, request, jsonObject);
                        RequestHandler.executeRequestAsync(request, mLoginResponseListener);
                    }
                } catch (JSONException e) {
                    // A malformed profile is only logged; the listener is not told of the failure.
                    e.printStackTrace();
                }
            }
        }
    }
}

/*
 * Stand-in for Google Play services' Plus (Google+), which can't be had here. Its API is served
 * by the stand-in GoogleApiClient; PeopleApi answers the local account of stubs/account.properties
 * (see LocalAccount) as the current person while the client is connected, and AccountApi answers
 * its e-mail address as the account name and clears the app's default account.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import stubs.account.LocalAccount;
import com.google.android.gms.plus.model.people.Person;

import java.util.Properties;

public final class Plus {
    public static final Api<PlusOptions> API = new Api<>();
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

    public static final People PeopleApi = new People() {
        @Override
        public Person getCurrentPerson(GoogleApiClient googleApiClient) {
            return googleApiClient.isConnected() ? new LocalPerson(LocalAccount.get()) : null;
        }
    };

    /**
     * Both calls ignore the client they are given, unlike Play services, which act on the account
     * signed in through that client; the e-mail address is answered even while the client is
     * disconnected.
     */
    public static final Account AccountApi = new Account() {
        @Override
        public String getAccountName(GoogleApiClient googleApiClient) {
            return LocalAccount.get().getProperty(LocalAccount.KEY_EMAIL);
        }

        @Override
        public void clearDefaultAccount(GoogleApiClient googleApiClient) {
            LocalAccount.setDefaultAccountChosen(false);
        }
    };

    private Plus() {
    }

    public static final class PlusOptions {

        private PlusOptions() {
        }

        public static final class Builder {

            /**
             * The stand-in writes no app activities, so the activity types are not kept.
             */
            public Builder addActivityTypes(String... activityTypes) {
                return this;
            }

            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }

    private static boolean isGiven(String value) {
        return value != null && !value.isEmpty();
    }

    private static final class LocalPerson implements Person {
        private static final int GENDER_MALE = 0;
        private static final int GENDER_FEMALE = 1;
        private static final int GENDER_OTHER = 2;

        private final Properties mAccount;
        private final LocalName mName;

        LocalPerson(Properties account) {
            mAccount = account;
            mName = new LocalName(account);
        }

        @Override
        public String getId() {
            return mAccount.getProperty(LocalAccount.KEY_ID);
        }

        @Override
        public boolean hasName() {
            return mName.hasGivenName() || mName.hasFamilyName();
        }

        @Override
        public Name getName() {
            return mName;
        }

        @Override
        public boolean hasLanguage() {
            return isGiven(mAccount.getProperty(LocalAccount.KEY_LOCALE));
        }

        /**
         * The language of the locale, e.g. "en" for "en_US".
         */
        @Override
        public String getLanguage() {
            String locale = mAccount.getProperty(LocalAccount.KEY_LOCALE);
            int separator = locale.indexOf('_');
            return (separator < 0) ? locale : locale.substring(0, separator);
        }

        @Override
        public boolean hasGender() {
            return isGiven(mAccount.getProperty(LocalAccount.KEY_GENDER));
        }

        @Override
        public int getGender() {
            String gender = mAccount.getProperty(LocalAccount.KEY_GENDER);
            if ("male".equals(gender)) {
                return GENDER_MALE;
            } else if ("female".equals(gender)) {
                return GENDER_FEMALE;
            }
            return GENDER_OTHER;
        }

        @Override
        public boolean hasCurrentLocation() {
            return isGiven(mAccount.getProperty(LocalAccount.KEY_LOCATION_CITY))
                    || isGiven(mAccount.getProperty(LocalAccount.KEY_LOCATION_COUNTRY));
        }

        /**
         * "city, country", or whichever of the two is given.
         */
        @Override
        public String getCurrentLocation() {
            String city = mAccount.getProperty(LocalAccount.KEY_LOCATION_CITY);
            String country = mAccount.getProperty(LocalAccount.KEY_LOCATION_COUNTRY);
            if (isGiven(city) && isGiven(country)) {
                return city + ", " + country;
            }
            return isGiven(city) ? city : country;
        }

        /**
         * The settings file gives no picture.
         */
        @Override
        public boolean hasImage() {
            return false;
        }
    }

    private static final class LocalName implements Person.Name {
        private final String mGivenName;
        private final String mFamilyName;

        LocalName(Properties account) {
            mGivenName = account.getProperty(LocalAccount.KEY_FIRST_NAME);
            mFamilyName = account.getProperty(LocalAccount.KEY_LAST_NAME);
        }

        /**
         * Prefix, middle name and suffix are always reported absent, whatever a real profile would
         * hold, since only the first and last names are read from the account.
         */
        @Override
        public boolean hasHonorificPrefix() {
            return false;
        }

        @Override
        public String getHonorificPrefix() {
            return null;
        }

        @Override
        public boolean hasGivenName() {
            return isGiven(mGivenName);
        }

        @Override
        public String getGivenName() {
            return mGivenName;
        }

        @Override
        public boolean hasMiddleName() {
            return false;
        }

        @Override
        public String getMiddleName() {
            return null;
        }

        @Override
        public boolean hasFamilyName() {
            return isGiven(mFamilyName);
        }

        @Override
        public String getFamilyName() {
            return mFamilyName;
        }

        @Override
        public boolean hasHonorificSuffix() {
            return false;
        }

        @Override
        public String getHonorificSuffix() {
            return null;
        }
    }
}

/*
 * Part of the stand-ins for the Facebook SDK and Google Play services, which can't be had here:
 * the device's one local account, which Facebook log-in and Google+ sign-in sign in as and the
 * Graph API's "me" and Plus answer for. It is read once from the class-path resource
 * stubs/account.properties (stubs/resources in the project). For Google it starts as the app's
 * default account; Plus.AccountApi.clearDefaultAccount clears that, and the resolution of the next
 * connection failure (ConnectionResult.startResolutionForResult) chooses it again.
 */
package stubs.account;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class LocalAccount {
    public static final String RESOURCE = "stubs/account.properties";
    public static final String KEY_ID = "id";
    public static final String KEY_FIRST_NAME = "first_name";
    public static final String KEY_LAST_NAME = "last_name";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_LOCALE = "locale";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_LOCATION_CITY = "location.city";
    public static final String KEY_LOCATION_COUNTRY = "location.country";

    private static Properties sAccount;
    private static boolean sDefaultAccountChosen = true;

    private LocalAccount() {
    }

    public static synchronized Properties get() {
        if (sAccount == null) {
            Properties account = new Properties();
            try (InputStream in = LocalAccount.class.getClassLoader().getResourceAsStream(RESOURCE)) {
                account.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("Could not read " + RESOURCE, e);
            }
            sAccount = account;
        }
        return sAccount;
    }

    public static synchronized boolean isDefaultAccountChosen() {
        return sDefaultAccountChosen;
    }

    public static synchronized void setDefaultAccountChosen(boolean chosen) {
        sDefaultAccountChosen = chosen;
    }
}

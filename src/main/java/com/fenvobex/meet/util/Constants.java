/*
 * Gathers the app's shared values as static fields: date and time patterns, delays and thresholds,
 * activity request codes, query-string pieces, request parameter and response field keys, share
 * map keys and resource name prefixes. Nearly all are compile-time constants, which Java copies
 * into every class that reads them, so a changed value only takes effect in classes that are
 * compiled again. ApplicationUtils builds share emails and SMS texts from the SHARING_FIELD keys.
 * The private constructor keeps the class from being instantiated.
 */
package com.fenvobex.meet.util;

/**
 * Application wide constants
 */
public final class Constants {

	public static final int APP_RATING_COMMENT_THRESHOLD = 3; // open app rating dialog after this many comments
	public static final int APP_RATING_IMAGE_THRESHOLD = 2; // open app rating dialog after this many images
    public static final int APP_RATING_MEET_VIEW_THRESHOLD = 5; // open app rating dialog after this many meets viewed
	public static final String ASSETS_PREFIX = "android_asset/"; // prefix to access assets

	/**
	 * A 24-hour clock with zero-padded hours and minutes, so five minutes past midnight shows as
	 * 00:05.
	 */
	public static final String COMMENT_TIME_FORMAT = "HH:mm";
    /**
     * A fraction, not a percentage: on a 1080-pixel-wide screen it yields 0.85 × 1080 = 918
     * pixels.
     */
    public static final double CONTENT_DRAWER_SCREEN_PERCENTAGE = 0.85; // how much of the Screen's width to use in open state
	/**
	 * The long, medium and short patterns differ mainly in month style: full month name,
	 * three-letter abbreviation, or two-digit month with dots as separators. All three use a
	 * two-digit day and a four-digit year.
	 */
	public static final String DATE_FORMAT_DISPLAY_LONG = "MMMM dd, yyyy";
	public static final String DATE_FORMAT_DISPLAY_MEDIUM = "MMM dd, yyyy";
	public static final String DATE_FORMAT_DISPLAY_SHORT = "dd. MM. yyyy";
    /**
     * Single-letter unit suffixes for day, hour, minute and second, which can follow a number to
     * give labels such as 3d or 45m.
     */
    public static final String DATE_LABEL_DAY_SHORT = "d";
    public static final String DATE_LABEL_HOUR_SHORT = "h";
    public static final String DATE_LABEL_MINUTE_SHORT = "m";
    public static final String DATE_LABEL_SECOND_SHORT = "s";
	public static final int DELAY_PROGRAMMATICAL_SCROLL = 300; // length to refrain other actions
	/**
	 * Read as milliseconds, 3500 is 3.5 seconds, the time Android shows a Toast.LENGTH_LONG
	 * message.
	 */
	public static final int DELAY_TOAST_LENGTH_LONG = 3500; // length to show Toasts for long-length messages
	public static final String DEPARTURE_DATE_FORMAT_DISPLAY_SHORT = "MMMM yyyy"; // e.g. April 2015
	/**
	 * Fixed widths and fields ordered from year down to day make plain string comparison match
	 * date order: a smaller year prefix always sorts first, and within one year the month and then
	 * the day decide.
	 */
	public static final String DEPARTURE_DATE_FORMAT_INTRINSIC = "yyyyMMdd"; // used for comparison
	/**
	 * Differs from the intrinsic format only by the dashes between year, month and day.
	 */
	public static final String DEPARTURE_DATE_FORMAT_PUSH = "yyyy-MM-dd"; // this is the format that push notifications come in
	public static final String ENCODING_UTF_8 = "UTF-8";
    public static final String FACEBOOK_SHARE_RESULT_CANCEL = "cancel";
	public static final String FILESYSTEM_PREFIX = "file:///";
	public static final String GENDER_FEMALE = "female";
	public static final String GENDER_MALE = "male";
    public static final String ICON_PREFIX = "ic_";
	public static final int IMAGE_LOADING_SCROLL_SPEED_LIMIT = 2; // limit to decide whether the user is in a fast feed scroll
	public static final String LOCALE = "locale";
	public static final String LOCAL_HTML_LINKED_RESOURCE_BASE = "/html"; // no slash at the end
	public static final String LOCAL_HTML_ROOT = "html/"; // slash at the end
	public static final String MIME_TYPE_TEXT_HTML = "text/html";
    public static final String NETWORK_FACEBOOK = "facebook";
    public static final String NETWORK_GPLUS = "google";
    public static final String OTHER = "other";
	public static final String PLATFORM_NAME = "android";
	public static final int REFERRAL_BANNER_CLOSE_THRESHOLD = 2; // hide the referral banner after this many closes
	/**
	 * The five request codes are distinct (6000, 7000, 8000, 9000, 10000), which lets an activity
	 * result be matched to the request that started it; a new code must not reuse any of them.
	 */
	public static final int REQUEST_CODE_FACEBOOK_LOGIN = 8000;
    public static final int REQUEST_CODE_GOOGLE_PLUS_RESOLVE_ERROR = 9000;
    public static final int REQUEST_CODE_PICK_PHOTO = 6000;
    public static final int REQUEST_CODE_SHARE = 10000;
    public static final int REQUEST_CODE_TAKE_PHOTO = 7000;
	public static String REQUEST_MOBILE = "mobile";
	/**
	 * These three pieces join query parameters: START + "page" + ASSIGN + "2" + JOIN + "language"
	 * + ASSIGN + "en" gives ?page=2&language=en.
	 */
	public static final String REQUEST_PARAMETERS_ASSIGN = "=";
	public static final String REQUEST_PARAMETERS_JOIN = "&";
	public static final String REQUEST_PARAMETERS_START = "?";
	public static final String REQUEST_PARAMETER_APP = "app";
	public static final String REQUEST_PARAMETER_APP_VERSION = "app_version";
	public static final String REQUEST_PARAMETER_CLIENT_NAME = "user";
	public static final String REQUEST_PARAMETER_CODE = "code";
	public static final String REQUEST_PARAMETER_COMMENT = "comment";
	public static final String REQUEST_PARAMETER_DATE = "date";
	public static final String REQUEST_PARAMETER_DEPARTURE_DATE = "departure_date";
	public static final String REQUEST_PARAMETER_DEVICE_ID = "device_id";
    public static final String REQUEST_PARAMETER_DEVICE_TYPE = "device_type";
	public static final String REQUEST_PARAMETER_EMAIL = "email";
	/**
	 * Unlike most parameter names here, this key and userThumbUrl use camel case rather than
	 * underscores, so their exact spelling must be kept.
	 */
	public static final String REQUEST_PARAMETER_FACEBOOK_TOKEN = "fbAccessToken";
	public static final String REQUEST_PARAMETER_FIRST_NAME = "first_name";
	public static final String REQUEST_PARAMETER_GENDER = "gender";
	public static final String REQUEST_PARAMETER_GOOGLE_ID = "google_id";
	public static final String REQUEST_PARAMETER_GPLUS_USER_ICON_SIZE = "sz";
	public static final String REQUEST_PARAMETER_ID = "id";
	public static final String REQUEST_PARAMETER_IF_MODIFIED_SINCE = "since";
	public static final String REQUEST_PARAMETER_LANGUAGE = "language";
	public static final String REQUEST_PARAMETER_LOCATION = "location";
	public static final String REQUEST_PARAMETER_MANUFACTURER = "manufacturer";
	public static final String REQUEST_PARAMETER_MEET = "meet";
	public static final String REQUEST_PARAMETER_MEET_ID = "meet_id";
	public static final String REQUEST_PARAMETER_MODEL = "model";
	public static final String REQUEST_PARAMETER_NAME = "name";
	public static final String REQUEST_PARAMETER_NETWORK = "network";
	public static final String REQUEST_PARAMETER_NOTIFICATIONS = "notifications";
	public static final String REQUEST_PARAMETER_OPERATOR = "operator";
	public static final String REQUEST_PARAMETER_OPERATOR_ID = "operator_id";
	public static final String REQUEST_PARAMETER_OS_VERSION = "os_version";
	public static final String REQUEST_PARAMETER_PACKAGE = "package";
	public static final String REQUEST_PARAMETER_PAGE = "page";
	public static final String REQUEST_PARAMETER_PASSWORD = "password";
	public static final String REQUEST_PARAMETER_PLATFORM = "platform";
	public static final String REQUEST_PARAMETER_PUSH_ID = "push_id";
	public static final String REQUEST_PARAMETER_SUBSCRIBE = "subscribe";
	public static final String REQUEST_PARAMETER_TOUR = "tour";
	public static final String REQUEST_PARAMETER_TOUR_ID = "tour_id";
	public static final String REQUEST_PARAMETER_TRAVELLER = "traveller";
	public static final String REQUEST_PARAMETER_TRAVELLER_ID = "traveller_id";
	public static final String REQUEST_PARAMETER_UDI = "udi";
	public static final String REQUEST_PARAMETER_USER_THUMB_URL = "userThumbUrl";
	/**
	 * Response field keys are separate constants from request parameter keys even where the text
	 * is equal, as with id, departure_date, meet_id and operator_id, and likewise image_url in
	 * SHARING_FIELD_IMAGE_URL, so changing one leaves the other unchanged.
	 */
	public static final String RESPONSE_FIELD_ADDED = "added";
	public static final String RESPONSE_FIELD_COMMENT = "comment";
	public static final String RESPONSE_FIELD_COMMENTS = "comments";
	public static final String RESPONSE_FIELD_COMMENT_AUTHOR = "comment_author";
	public static final String RESPONSE_FIELD_COMMENT_COUNT = "comments_count"; // caveat: notice the extra "s"!
	public static final String RESPONSE_FIELD_COMMENT_TYPE = "comment_type";
	public static final String RESPONSE_FIELD_CONFIG = "config";
	public static final String RESPONSE_FIELD_COUNT = "count";
	public static final String RESPONSE_FIELD_CURRENT_PRICE = "current_price";
	public static final String RESPONSE_FIELD_DELETED_MEETS = "meets_deleted";
	public static final String RESPONSE_FIELD_DEPARTURE_DATE = "departure_date";
	public static final String RESPONSE_FIELD_DEPARTURE_DATES = "departure_dates";
	public static final String RESPONSE_FIELD_DEPARTURE_DATE_STRING = "date_str_mob";
	public static final String RESPONSE_FIELD_DESCRIPTION = "description";
	public static final String RESPONSE_FIELD_DURATION = "duration";
	public static final String RESPONSE_FIELD_FACEBOOK_ID = "fb_user";
	public static final String RESPONSE_FIELD_FIELD = "field"; // for errors
	public static final String RESPONSE_FIELD_ID = "id";
	public static final String RESPONSE_FIELD_IMAGE_URL = "image_url";
	public static final String RESPONSE_FIELD_INCLUDED = "included";
	public static final String RESPONSE_FIELD_IS_PARTNER = "is_partner";
	public static final String RESPONSE_FIELD_ITEMS = "items";
	public static final String RESPONSE_FIELD_ITINERARY = "itinerary";
	public static final String RESPONSE_FIELD_JOINED = "joined";
	public static final String RESPONSE_FIELD_KEY = "key";
	public static final String RESPONSE_FIELD_LAST_COMMENT = "last_comment";
	public static final String RESPONSE_FIELD_LAST_COMMENT_AUTHOR = "last_comment_author";
	public static final String RESPONSE_FIELD_LAST_COMMENT_DATE_STRING = "last_comment_date";
	public static final String RESPONSE_FIELD_LAST_COMMENT_TYPE = "last_comment_type";
	public static final String RESPONSE_FIELD_LAST_MODIFIED = "last_modified";
	public static final String RESPONSE_FIELD_LOCATION = "location";
	public static final String RESPONSE_FIELD_MEET = "meet";
	public static final String RESPONSE_FIELD_MEETS = "meets";
	public static final String RESPONSE_FIELD_MEET_ID = "meet_id";
	public static final String RESPONSE_FIELD_MEMBER_PRICE = "member_price";
	public static final String RESPONSE_FIELD_NAME = "name";
	public static final String RESPONSE_FIELD_NOT_INCLUDED = "not_included";
	public static final String RESPONSE_FIELD_OPERATOR = "operator";
	public static final String RESPONSE_FIELD_OPERATORS = "operators";
	public static final String RESPONSE_FIELD_OPERATOR_ID = "operator_id";
	public static final String RESPONSE_FIELD_OPERATOR_NAME = "operator_name";
	public static final String RESPONSE_FIELD_OPTIONAL_EXTRAS = "optional_extras";
	public static final String RESPONSE_FIELD_PAGE_URL = "page_url";
	/**
	 * Profile ids come under the short keys fb and gl, while RESPONSE_FIELD_FACEBOOK_ID uses the
	 * longer fb_user.
	 */
	public static final String RESPONSE_FIELD_PROFILE_FACEBOOK_ID = "fb";
	public static final String RESPONSE_FIELD_PROFILE_GOOGLE_PLUS_ID = "gl";
	public static final String RESPONSE_FIELD_REFERRAL_BALANCE = "referral_balance";
	public static final String RESPONSE_FIELD_REFERRAL_CODE = "referral_code";
	public static final String RESPONSE_FIELD_STATUS = "status";
	public static final String RESPONSE_FIELD_TOUR = "tour";
	public static final String RESPONSE_FIELD_TOURS = "tours";
	public static final String RESPONSE_FIELD_TOUR_ID = "tour_id";
	public static final String RESPONSE_FIELD_TOUR_NAME = "tour_name";
	public static final String RESPONSE_FIELD_TRAVELLER_ID = "traveller_id";
	public static final String RESPONSE_FIELD_USER_ICON_PATH = "userpic";
	public static final String RESPONSE_FIELD_VALUE = "value";
	/**
	 * Uppercase, unlike the lowercase field names, so a case-sensitive equals check matches only
	 * OK exactly.
	 */
	public static final String RESPONSE_STATUS_OK = "OK";
	/**
	 * Each prefix here and ICON_PREFIX ends in an underscore, so appending a suffix gives a name
	 * such as tab_ + home = tab_home.
	 */
	public static final String SELECTED_PREFIX = "selected_";
	/**
	 * Keys of the share map: sendShareEmail reads title, message and link, and sendShareSMS reads
	 * only message and link, each appending the link after a blank line. Neither of them reads
	 * CALL_TO_ACTION or IMAGE_URL.
	 */
	public static final String SHARING_FIELD_CALL_TO_ACTION = "call_to_action";
	public static final String SHARING_FIELD_IMAGE_URL = "image_url";
	public static final String SHARING_FIELD_LINK = "link";
	public static final String SHARING_FIELD_MESSAGE = "message";
	public static final String SHARING_FIELD_TITLE = "title";
    public static final String SLIDE_PREFIX = "slide_";
    public static final String TAB_PREFIX = "tab_";
	public static final String TEST_TOUR_NAME = "Attersee Tour";
	public static final String TEXT_PREFIX = "text_";
    public static final String TITLE_PREFIX = "title_";
	public static int VALIDATION_PASSWORD_MIN_CHARACTERS = 6;

    /**
     * The constant names are the uppercase forms of Android's drawable, string, array and layout
     * resource type names.
     */
    public enum ResourceType {
        DRAWABLE,
        STRING,
        ARRAY,
        LAYOUT
    }

	/**
	 * Throwing here, rather than only keeping the constructor private, also stops creation through
	 * reflection with setAccessible.
	 */
	private Constants() {
		throw new IllegalAccessError("This constructor should not be accessed, ever.");
	}
}

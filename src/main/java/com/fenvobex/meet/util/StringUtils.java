package com.fenvobex.meet.util;

import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

/**
 * This is a utility class that provides some common {@link String} operations that
 * were cumbersome to implement otherwise.
 */
public final class StringUtils {

    /**
     * This selects where getStringWithBoldedSub places the bolded value relative to the base.
     */
    public enum StringInsertPosition {
        START, INSIDE, END
    }

    /**
     * Each template holds exactly one %s for insertStringParam.
     */
    public static final String BASE_BOLDED    = "<b>%s</b>";
    public static final String BASE_PARENTHESES     = "(%s)";
    public static final String BASE_NEW_LINE       = "\n%s";


    /**
     * The placeholder is replaced with String.replace rather than String.format, so other %
     * characters in a base stay as they are.
     */
    private static final String STRING_PARAMETER_PLACEHOLDER = "%s";

    /**
     * Reads the whole given stream into a {@link String}.
     * @param is The stream to read.
     * @return The stream's content, or an empty string if it has none.
     */
    public static String convertStreamToString(InputStream is) {
        Scanner s = new Scanner(is);
        // "\A" matches only at the start of input, so the single token is the whole stream.
        // Closing the Scanner also closes the stream.
        s.useDelimiter("\\A"); // read the whole stream as one token
        String str = s.hasNext() ? s.next() : "";
        s.close();
        return str;
    }

    /**
     * Check if a {@link String} is an integer.
     * @param strToCheck The {@link String} to check.
     * @return true iff the string is an integer, false otherwise.
     */
    public static boolean isInteger(String strToCheck) {
        // Only ASCII digits count. An empty string returns true, while "-5" and "1.0" return
        // false. A null argument throws.
        return strToCheck.replaceAll("[0-9]", "").isEmpty();
    }

    /**
     * A small workaround to provide {@link Character} input type of {@link #isInteger(String)}.
     * @param charToCheck The character to check.
     * @return True iff the character is an integer, false otherwise.
     */
    public static boolean isInteger(char charToCheck) {
        // Only ASCII '0' to '9' count.
        return charToCheck >= '0' && charToCheck <= '9';
    }

    /**
     * Check if a given {@link String} is either null or empty string - both evaluate
     * to true for this method.
     * @param strToCheck The {@link String} to check.
     * @return true iff the string is either null or empty, false otherwise.
     */
    public static boolean isEmptyOrNull(String strToCheck) {
        return strToCheck == null || strToCheck.length() == 0;
    }

    /**
     * Lower-cases the first character of the given String.
     * @param input The String to uncapitalize.
     * @return The uncapitalized String.
     */
    public static String uncapitalize(String input){
        // An empty input throws from substring(0, 1). The English locale keeps the result
        // independent of the device locale.
        return input.substring(0, 1).toLowerCase(Locale.ENGLISH) + input.substring(1, input.length());
    }

    /**
     * Utility method to conveniently bold and position the given String. For
     * {@link StringInsertPosition#INSIDE} the bolded String replaces every '%s' in the supplied base.
     * @param base          The String to insert bold the given String. Must include at least one
     *                      occurrence of '%s' for {@link StringInsertPosition#INSIDE}.
     * @param boldedValue   The String to bold and insert into the base.
     * @param position      The position to insert the bold value at
     * @return  The base string with the correctly bolded string
     */
    public static Spanned getStringWithBoldedSub(String base, String boldedValue, StringInsertPosition position) {
        Spanned result = null;
        switch (position) {
            case START:
                // START and END join base and value with a single space. The combined text is
                // parsed as HTML, so markup in either part is interpreted.
                result = Html.fromHtml(insertStringParam(BASE_BOLDED, boldedValue) + " " + base);
                break;
            case INSIDE:
                result = Html.fromHtml(base.replace(STRING_PARAMETER_PLACEHOLDER, insertStringParam(BASE_BOLDED, boldedValue)));
                break;
            case END:
                result = Html.fromHtml(base + " " + insertStringParam(BASE_BOLDED, boldedValue));
                break;
        }
        // A null position throws at the switch. Otherwise one branch always assigns a result.
        return result;
    }

    /**
     * Replaces '%s' in the base with the given String and colors the inserted part
     * at the position of the first placeholder.
     * @param base       The String containing the placeholder.
     * @param subToColor The String to insert and color.
     * @param color      The color to apply.
     * @return The resulting colored String.
     */
    public static SpannableString getStringWithColoredSub(String base, String subToColor, int color) {
        // The base must contain %s. Only the first occurrence is colored, although every
        // occurrence is replaced. Example: "Hi %s!" with "Ann" colors indices 3 to 6.
        int substringStart = base.indexOf(STRING_PARAMETER_PLACEHOLDER);
        String result = base.replace(STRING_PARAMETER_PLACEHOLDER, subToColor);

        SpannableString spannable = new SpannableString(result);
        spannable.setSpan(new ForegroundColorSpan(color), substringStart, substringStart + subToColor.length(), 0);
        return spannable;
    }

    /**
     * A convenience method to replace every <b>%s</b> parameter placeholder of the
     * given base String.
     *
     * @param base      The String that includes the placeholder for the new value.
     * @param newValue  The value that should be placed as a new parameter.
     * @return          The String with the newValue inserted instead of the placeholder.
     */
    public static String insertStringParam(String base, String newValue) {
        return base.replace(STRING_PARAMETER_PLACEHOLDER, newValue);
    }

    /**
     * Parses the given String into a {@link Date} using the given format.
     * @param stringToDateify The String to parse, may be null.
     * @param dateFormat      The format to parse with.
     * @return The parsed date, or null if the input is null or cannot be parsed.
     */
    public static Date getDateFromString(String stringToDateify, String dateFormat) {
        Date result = null;
        if (stringToDateify == null) {
            result = null;
        } else {
            try {
                // A new formatter is created per call because SimpleDateFormat is not thread safe.
                // The English locale fixes month and day names.
                SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
                result = formatter.parse(stringToDateify);
            } catch (ParseException e) {
                // On a parse error the method logs and returns null, the same result as for a null
                // input.
                TrLog.v(StringUtils.class, "Could not parse string to date for the given format! String: " + stringToDateify + " Format: " + dateFormat);
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Formats the given {@link Date} using the given format.
     * @param dateToStringify The date to format.
     * @param dateFormat      The format to use.
     * @return The formatted date.
     */
    public static String getStringFromDate(Date dateToStringify, String dateFormat) {
        // The English locale keeps month and day names independent of the device locale.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        return formatter.format(dateToStringify);
    }

    /**
     * The value is interpreted as milliseconds since the epoch.
     */
    public static String getStringFromDate(long milliseconds, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        return formatter.format(new Date(milliseconds));
    }

    /**
     * Formats the time elapsed since the given timestamp in the largest whole unit
     * (days, hours, minutes or seconds).
     * @param timestamp The timestamp in milliseconds.
     * @return The formatted elapsed time, or an empty string if less than a second elapsed.
     */
    public static String getFormattedElapsedTime(long timestamp) {
        // The current time is truncated to whole seconds. Only the largest nonzero unit is shown,
        // rounded down: 90,000,000 ms gives "1 d", and 3,599,999 ms gives "59 m". A timestamp in
        // the future or less than a second ago gives "".
        final long current = (System.currentTimeMillis() / 1000L) * 1000L;
        long diff = current - timestamp;

        String result = "";
        long tempDiff = TimeUnit.MILLISECONDS.toDays(diff);
        if (tempDiff > 0) {
            result = String.valueOf(tempDiff) + " d";
        } else {
            tempDiff = TimeUnit.MILLISECONDS.toHours(diff);
            if (tempDiff > 0) {
                result = String.valueOf(tempDiff) + " h";
            } else {
                tempDiff = TimeUnit.MILLISECONDS.toMinutes(diff);
                if (tempDiff > 0) {
                    result = String.valueOf(tempDiff) + " m";
                } else {
                    tempDiff = TimeUnit.MILLISECONDS.toSeconds(diff);
                    if (tempDiff > 0) {
                        result = String.valueOf(tempDiff) + " s";
                    }
                }
            }
        }

        return result;
    }

    /**
     * An implementation of {@link String#equals(Object)} that compares hash codes first
     * to quickly rule out non-equality. Returns false if either String is null.
     */
    public static boolean fastEquals(String a, String b) {
        // Two nulls are also reported as not equal.
        if (a == null || b == null) {
            return false;
        }
        // hashcode comparison is fast and can easily rule out non-equality
        return a.hashCode() == b.hashCode() && a.equals(b);
    }

    /**
     * Creates an HTML hyperlink (anchor tag) for the given reference and text.
     * @param reference The url to reference.
     * @param text      The text the hyperlink should display.
     * @return An HTML representation of the given parameters as an anchor tag.
     */
    public static String getHyperlink(String reference, String text) {
        // An empty reference yields null. An empty text falls back to showing the reference. Both
        // values are inserted as given.
        if (isEmptyOrNull(reference)) {
            return null;
        }
        if (isEmptyOrNull(text)) {
            return "<a href='" + reference  + "'>" + reference + "</a>";
        }
         return "<a href='" + reference  + "'>" + text + "</a>";
    }

    /**
     * Adds a name=value URL parameter to the given URL.
     * The name and values will be escaped by this method. Any anchors will be correctly placed.
     * @param url   The url to add the parameter to.
     * @param name  The name of the parameter to add.
     * @param value The value of the parameter to add.
     * @return The given URL with the name=value parameter appended.
     */
    public static String addURLParameter(String url, String name, String value) {
        // Only the first '?' and '#' count. Example: "a?x=1#top" with b=c gives "a?x=1&b=c#top",
        // and "a#/x?y" gives "a?b=c#/x?y", since a '?' after the '#' is no query.
        int queryStart = url.indexOf('?');
        int anchorStart = url.indexOf('#');
        char separator = (queryStart == -1 || (anchorStart != -1 && queryStart > anchorStart)) ? '?' : '&';
        String param = separator + Uri.encode(name) + "=" + Uri.encode(value);
        if (anchorStart == -1) {
            return url + param;
        }
        return url.substring(0, anchorStart) + param + url.substring(anchorStart);
    }

    // prevent instantiation
    private StringUtils() {}
}

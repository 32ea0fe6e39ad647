/*
 * Stand-in for the app's API server, which can't be had here: the data and the rules of the stub
 * server. Everything is held in memory; the catalogue (operators, tours), a few travellers and
 * meets come from the seed file stubs/seed.json. Each method answers one request path with the
 * reply the app's response parsers read; a refusal is a reply whose status is "ERROR".
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

final class ApiState {

    /** Meets per page of the all-meets list; the page after the last one is empty. */
    static final int PAGE_SIZE = 5;

    static final String SEED_RESOURCE = "stubs/seed.json";

    private static final DateTimeFormatter DAY_FORMAT = DateTimeFormatter.BASIC_ISO_DATE;
    /** The picture sizes a photo comment serves besides full.jpg: the longer side at most this. */
    private static final int[] IMAGE_SIZES = {1280, 800, 480};

    private final String mBaseUrl;
    private final Map<Long, Operator> mOperators = new LinkedHashMap<>();
    private final Map<Long, Tour> mTours = new LinkedHashMap<>();
    private final Map<String, Traveller> mTravellers = new LinkedHashMap<>();
    private final Map<Long, Meet> mMeets = new LinkedHashMap<>();
    private final Map<String, Comment> mComments = new HashMap<>();
    private final Map<String, Device> mDevices = new HashMap<>();
    private final Map<String, byte[]> mPictures = new HashMap<>();
    private boolean mDropDatabase;
    private long mNextTravellerId;
    private long mNextMeetId;
    private long mNextCommentId = 90001;

    /**
     * @param baseUrl the server's own address, e.g. "https://localhost:18443", for absolute
     *                image addresses.
     */
    ApiState(final String baseUrl) throws IOException {
        mBaseUrl = baseUrl;
        final Seed seed;
        try (InputStream in = ApiState.class.getClassLoader().getResourceAsStream(SEED_RESOURCE)) {
            if (in == null) {
                throw new IOException("Seed " + SEED_RESOURCE + " not on the class path");
            }
            seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        }
        final long now = System.currentTimeMillis();
        for (Operator operator : seed.mOperators) {
            mOperators.put(operator.mId, operator);
        }
        for (Tour tour : seed.mTours) {
            tour.mLastModified = dayStartMillis(today().plusDays(tour.mLastModifiedDays));
            mTours.put(tour.mId, tour);
        }
        for (Traveller traveller : seed.mTravellers) {
            traveller.mJoined = now + traveller.mJoinedDays * 86400000L;
            mTravellers.put(traveller.mId, traveller);
            mNextTravellerId = Math.max(mNextTravellerId, Long.parseLong(traveller.mId) + 1);
        }
        for (Meet meet : seed.mMeets) {
            meet.mDate = today().plusDays(meet.mDepartureDay);
            meet.mMemberIds = new LinkedHashSet<>(meet.mMembers);
            meet.mModified = now;
            for (Comment comment : meet.mComments) {
                comment.mId = String.valueOf(mNextCommentId++);
                comment.mAdded = now - comment.mMinutesAgo * 60000L;
                if (comment.mType == 1) {
                    comment.mImage = solidJpeg(1600, 1200, colourFor(comment.mId.hashCode()));
                }
                mComments.put(comment.mId, comment);
            }
            mMeets.put(meet.mId, meet);
            mNextMeetId = Math.max(mNextMeetId, meet.mId + 1);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Travellers and devices
    // ---------------------------------------------------------------------------------------

    synchronized Map<String, Object> signUp(final Map<String, String> params) {
        final String email = param(params, "email");
        if (email.isEmpty() || findByEmail(email) != null) {
            return refuse("This e-mail address is already signed up.");
        }
        final Traveller traveller = newTraveller(param(params, "name"), email);
        traveller.mPassword = param(params, "password");
        final Map<String, Object> reply = ok();
        reply.put("traveller_id", traveller.mId);
        return reply;
    }

    synchronized Map<String, Object> logIn(final Map<String, String> params) {
        final Traveller traveller = findByEmail(param(params, "email"));
        if (traveller == null || traveller.mPassword == null
                || !traveller.mPassword.equals(param(params, "password"))) {
            return refuse("Wrong e-mail or password.");
        }
        deviceOf(params).mTravellerId = traveller.mId;
        return loginReply(traveller);
    }

    /**
     * Finds the traveller by the network's user id, then by e-mail, else signs a new one up. The
     * network's id is kept on the traveller, who then has a picture.
     */
    synchronized Map<String, Object> socialConnect(final Map<String, String> params) {
        final boolean google = "google".equals(param(params, "network"));
        final String networkId = param(params, google ? "google_id" : "id");
        final String email = param(params, "email");
        Traveller traveller = null;
        for (Traveller t : mTravellers.values()) {
            if (!networkId.isEmpty() && networkId.equals(google ? t.mGoogleId : t.mFacebookId)) {
                traveller = t;
            }
        }
        if (traveller == null && !email.isEmpty()) {
            traveller = findByEmail(email);
        }
        if (traveller == null) {
            String name = param(params, "name");
            if (name.isEmpty()) {
                name = param(params, "first_name");
            }
            traveller = newTraveller(name, email);
        }
        if (google) {
            traveller.mGoogleId = networkId;
        } else {
            traveller.mFacebookId = networkId;
        }
        if (traveller.mLocation.isEmpty()) {
            traveller.mLocation = param(params, "location");
        }
        traveller.mHasPicture = true;
        deviceOf(params).mTravellerId = traveller.mId;
        return loginReply(traveller);
    }

    synchronized Map<String, Object> remindPassword(final Map<String, String> params) {
        final Traveller traveller = findByEmail(param(params, "email"));
        if (traveller == null) {
            return refuse("No traveller has this e-mail address.");
        }
        final Map<String, Object> reply = ok();
        reply.put("message", "A password reminder was sent to " + traveller.mEmail + ".");
        return reply;
    }

    synchronized Map<String, Object> refreshUser(final String travellerId) {
        final Traveller traveller = mTravellers.get(travellerId);
        if (traveller == null) {
            return refuse("Unknown traveller.");
        }
        final Map<String, Object> reply = ok();
        reply.put("referral_balance", traveller.mReferralBalance);
        reply.put("referral_code", traveller.mReferralCode);
        reply.put("meets", meetIdsOf(traveller.mId));
        return reply;
    }

    synchronized Map<String, Object> addDevice(final Map<String, String> params) {
        final Device device = deviceOf(params);
        device.mPushId = param(params, "push_id");
        if (params.containsKey("traveller")) {
            device.mTravellerId = params.get("traveller");
        }
        device.mManufacturer = param(params, "manufacturer");
        device.mModel = param(params, "model");
        device.mOsVersion = param(params, "os_version");
        return ok();
    }

    synchronized Map<String, Object> toggleNotifications(final Map<String, String> params) {
        deviceOf(params).mNotifications = "1".equals(param(params, "notifications"));
        return ok();
    }

    synchronized boolean notificationsOn(final String udi) {
        final Device device = mDevices.get(udi);
        return device == null || device.mNotifications;
    }

    synchronized Map<String, Object> serverConfig() {
        final Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("key", "drop_database");
        entry.put("value", mDropDatabase);
        final Map<String, Object> reply = ok();
        reply.put("config", Collections.singletonList(entry));
        return reply;
    }

    // ---------------------------------------------------------------------------------------
    // Meets and comments
    // ---------------------------------------------------------------------------------------

    /** Meets changed at or after "since" (epoch s), newest comment first, one page of them. */
    synchronized Map<String, Object> allMeets(final Map<String, String> params) {
        final int page = (int) number(params, "page", 1);
        final long since = number(params, "since", 0) * 1000L;
        final List<Meet> meets = new ArrayList<>();
        long lastModified = 0;
        for (Meet meet : mMeets.values()) {
            lastModified = Math.max(lastModified, meet.mModified);
            if (meet.mModified >= since) {
                meets.add(meet);
            }
        }
        meets.sort(Comparator.comparingLong((Meet m) -> lastComment(m).mAdded).reversed());
        final int from = Math.max(0, (page - 1) * PAGE_SIZE);
        final List<Meet> pageMeets = meets.subList(Math.min(from, meets.size()),
                Math.min(from + PAGE_SIZE, meets.size()));
        return meetsReply(meets.size(), lastModified, pageMeets);
    }

    /** Meets of a tour, on one departure date (yyyyMMdd) when one is given, by date. */
    synchronized Map<String, Object> findMeets(final Map<String, String> params) {
        final long operatorId = number(params, "operator_id", 0);
        final long tourId = number(params, "tour_id", 0);
        final String date = param(params, "departure_date");
        final List<Meet> meets = new ArrayList<>();
        long lastModified = 0;
        for (Meet meet : mMeets.values()) {
            final Tour tour = mTours.get(meet.mTourId);
            if (meet.mTourId == tourId && tour.mOperatorId == operatorId
                    && (date.isEmpty() || date.equals(meet.mDate.format(DAY_FORMAT)))) {
                meets.add(meet);
                lastModified = Math.max(lastModified, meet.mModified);
            }
        }
        meets.sort(Comparator.comparing((Meet m) -> m.mDate));
        return meetsReply(meets.size(), lastModified, meets);
    }

    synchronized Map<String, Object> meet(final Map<String, String> params) {
        final Meet meet = mMeets.get(number(params, "meet", 0));
        if (meet == null) {
            return refuse("Unknown meet.");
        }
        final Map<String, Object> reply = ok();
        reply.put("meet", meetJson(meet));
        return reply;
    }

    /** Comments of a meet, oldest first; "meet_id" goes before "comments". */
    synchronized Map<String, Object> comments(final Map<String, String> params) {
        final Meet meet = mMeets.get(number(params, "meet", 0));
        if (meet == null) {
            return refuse("Unknown meet.");
        }
        final List<Map<String, Object>> comments = new ArrayList<>();
        for (Comment comment : meet.mComments) {
            final Traveller author = mTravellers.get(comment.mTravellerId);
            final Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", comment.mId);
            json.put("traveller_id", comment.mTravellerId);
            json.put("fb_user", author.mFacebookId);
            json.put("comment", comment.mText);
            json.put("comment_type", comment.mType);
            json.put("image_url", comment.mType == 1
                    ? mBaseUrl + ApiServer.COMMENT_IMAGES + comment.mId + "/" : "");
            json.put("added", comment.mAdded / 1000L);
            json.put("comment_author", author.mName);
            json.put("userpic", pictureOf(author, ""));
            comments.add(json);
        }
        final Map<String, Object> reply = ok();
        reply.put("meet_id", meet.mId);
        reply.put("count", comments.size());
        reply.put("comments", comments);
        return reply;
    }

    /**
     * Creates the meet of a tour on a departure date (epoch s) with its first comment and the
     * creator as member. A meet that already exists for that tour and date gets the comment
     * instead, and its id is returned.
     */
    synchronized Map<String, Object> addMeet(final Map<String, String> params) {
        final Tour tour = mTours.get(number(params, "tour", 0));
        final Traveller traveller = mTravellers.get(param(params, "traveller"));
        if (tour == null || traveller == null) {
            return refuse(tour == null ? "Unknown tour." : "Please log in first.");
        }
        final LocalDate date = Instant.ofEpochSecond(number(params, "date", 0))
                .atZone(ZoneId.systemDefault()).toLocalDate();
        Meet meet = null;
        for (Meet m : mMeets.values()) {
            if (m.mTourId == tour.mId && m.mDate.equals(date)) {
                meet = m;
            }
        }
        if (meet == null) {
            meet = new Meet();
            meet.mId = mNextMeetId++;
            meet.mTourId = tour.mId;
            meet.mDate = date;
            meet.mCreatorId = traveller.mId;
            meet.mComments = new ArrayList<>();
            meet.mMemberIds = new LinkedHashSet<>();
            mMeets.put(meet.mId, meet);
        }
        addComment(meet, traveller, param(params, "comment"), null);
        if (isOn(param(params, "subscribe"))) {
            meet.mMemberIds.add(traveller.mId);
        }
        final Map<String, Object> reply = ok();
        reply.put("id", meet.mId);
        return reply;
    }

    /** A text comment, or a photo comment when an uploaded "image" is given. */
    synchronized Map<String, Object> addComment(final Map<String, String> params, final byte[] image) {
        final Meet meet = mMeets.get(number(params, "id", 0));
        final Traveller traveller = mTravellers.get(param(params, "traveller"));
        if (meet == null || traveller == null) {
            return refuse(meet == null ? "Unknown meet." : "Please log in first.");
        }
        final Comment comment = addComment(meet, traveller, image == null ? param(params, "comment") : "", image);
        if (isOn(param(params, "subscribe"))) {
            meet.mMemberIds.add(traveller.mId);
        }
        final Map<String, Object> reply = ok();
        reply.put("id", comment.mId);
        return reply;
    }

    synchronized Map<String, Object> subscribe(final Map<String, String> params) {
        final Meet meet = mMeets.get(number(params, "meet_id", 0));
        final Traveller traveller = mTravellers.get(param(params, "traveller_id"));
        if (meet == null || traveller == null) {
            return refuse(meet == null ? "Unknown meet." : "Please log in first.");
        }
        if (isOn(param(params, "subscribe"))) {
            meet.mMemberIds.add(traveller.mId);
        } else {
            meet.mMemberIds.remove(traveller.mId);
        }
        return ok();
    }

    // ---------------------------------------------------------------------------------------
    // Catalogue
    // ---------------------------------------------------------------------------------------

    synchronized Map<String, Object> operators() {
        final List<Map<String, Object>> operators = new ArrayList<>();
        for (Operator operator : mOperators.values()) {
            final Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", operator.mId);
            json.put("name", operator.mName);
            json.put("is_partner", operator.mIsPartner);
            operators.add(json);
        }
        final Map<String, Object> reply = ok();
        reply.put("count", operators.size());
        reply.put("operators", operators);
        return reply;
    }

    synchronized Map<String, Object> operatorInfo(final Map<String, String> params) {
        final Operator operator = mOperators.get(number(params, "operator_id", 0));
        if (operator == null) {
            return refuse("Unknown operator.");
        }
        final Map<String, Object> reply = ok();
        reply.put("is_partner", operator.mIsPartner);
        reply.put("page_url", ApiServer.OPERATOR_PAGES + operator.mId);
        return reply;
    }

    /** Tours of an operator, each with its departure dates from today on. */
    synchronized Map<String, Object> tours(final Map<String, String> params) {
        final long operatorId = number(params, "operator", 0);
        final List<Map<String, Object>> tours = new ArrayList<>();
        for (Tour tour : mTours.values()) {
            if (tour.mOperatorId == operatorId) {
                final Map<String, Object> json = new LinkedHashMap<>();
                json.put("id", tour.mId);
                json.put("name", tour.mName);
                json.put("operator", tour.mOperatorId);
                json.put("departure_dates", upcomingDates(tour));
                tours.add(json);
            }
        }
        final Map<String, Object> reply = ok();
        reply.put("count", tours.size());
        reply.put("tours", tours);
        return reply;
    }

    synchronized Map<String, Object> departureDates(final Map<String, String> params) {
        final Tour tour = mTours.get(number(params, "tour_id", 0));
        if (tour == null) {
            return refuse("Unknown tour.");
        }
        final Map<String, Object> reply = ok();
        reply.put("departure_dates", upcomingDates(tour));
        return reply;
    }

    synchronized Map<String, Object> tourInfo(final Map<String, String> params) {
        final Tour tour = mTours.get(number(params, "tour_id", 0));
        if (tour == null) {
            return refuse("Unknown tour.");
        }
        final Operator operator = mOperators.get(tour.mOperatorId);
        final Map<String, Object> reply = ok();
        reply.put("name", tour.mName);
        reply.put("operator", operator.mName);
        reply.put("operator_id", operator.mId);
        reply.put("is_partner", operator.mIsPartner);
        reply.put("description", tour.mDescription);
        reply.put("current_price", tour.mCurrentPrice);
        reply.put("member_price", tour.mMemberPrice);
        reply.put("included", tour.mIncluded);
        reply.put("not_included", tour.mNotIncluded);
        reply.put("optional_extras", tour.mOptionalExtras);
        reply.put("itinerary", tour.mItinerary);
        reply.put("last_modified", tour.mLastModified / 1000L);
        reply.put("duration", tour.mDuration);
        return reply;
    }

    /** The operator's page that page_url names: its name and its tours, as plain HTML. */
    synchronized String operatorPage(final long operatorId) {
        final Operator operator = mOperators.get(operatorId);
        if (operator == null) {
            return null;
        }
        final StringBuilder html = new StringBuilder("<html><body><h1>").append(escape(operator.mName))
                .append("</h1><ul>");
        for (Tour tour : mTours.values()) {
            if (tour.mOperatorId == operatorId) {
                html.append("<li>").append(escape(tour.mName)).append("</li>");
            }
        }
        return html.append("</ul></body></html>").toString();
    }

    // ---------------------------------------------------------------------------------------
    // Pictures
    // ---------------------------------------------------------------------------------------

    /** A plain cover for a tour: a solid picture of the tour's own colour. */
    synchronized byte[] tourCover(final long tourId) throws IOException {
        if (!mTours.containsKey(tourId)) {
            return null;
        }
        return picture("tour/" + tourId, 640, 360, colourFor((int) tourId));
    }

    synchronized byte[] userPicture(final String travellerId) throws IOException {
        final Traveller traveller = mTravellers.get(travellerId);
        if (traveller == null || !traveller.mHasPicture) {
            return null;
        }
        return picture("user/" + travellerId, 160, 160, colourFor(travellerId.hashCode() * 31));
    }

    /**
     * A photo comment's picture: "full.jpg" is the upload as sent, "1280.jpg", "800.jpg" and
     * "480.jpg" are it scaled down to that longer side (never up).
     */
    synchronized byte[] commentImage(final String commentId, final String name) throws IOException {
        final Comment comment = mComments.get(commentId);
        if (comment == null || comment.mImage == null) {
            return null;
        }
        if (name.equals("full.jpg")) {
            return comment.mImage;
        }
        for (int size : IMAGE_SIZES) {
            if (name.equals(size + ".jpg")) {
                final String key = "comment/" + commentId + "/" + size;
                if (!mPictures.containsKey(key)) {
                    mPictures.put(key, scaledJpeg(comment.mImage, size));
                }
                return mPictures.get(key);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------

    private Comment addComment(final Meet meet, final Traveller traveller, final String text,
            final byte[] image) {
        final Comment comment = new Comment();
        comment.mId = String.valueOf(mNextCommentId++);
        comment.mTravellerId = traveller.mId;
        comment.mText = text;
        comment.mType = image == null ? 0 : 1;
        comment.mImage = image;
        comment.mAdded = System.currentTimeMillis();
        meet.mComments.add(comment);
        meet.mModified = comment.mAdded;
        mComments.put(comment.mId, comment);
        return comment;
    }

    private Traveller newTraveller(final String name, final String email) {
        final Traveller traveller = new Traveller();
        traveller.mId = String.valueOf(mNextTravellerId++);
        traveller.mName = !name.isEmpty() ? name : email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        traveller.mEmail = email;
        traveller.mJoined = System.currentTimeMillis();
        final String letters = traveller.mName.split(" ")[0].toUpperCase(Locale.ENGLISH).replaceAll("[^A-Z]", "");
        traveller.mReferralCode = letters.substring(0, Math.min(6, letters.length())) + traveller.mId;
        mTravellers.put(traveller.mId, traveller);
        return traveller;
    }

    private Traveller findByEmail(final String email) {
        for (Traveller traveller : mTravellers.values()) {
            if (!email.isEmpty() && email.equalsIgnoreCase(traveller.mEmail)) {
                return traveller;
            }
        }
        return null;
    }

    private Device deviceOf(final Map<String, String> params) {
        final String udi = param(params, "udi");
        Device device = mDevices.get(udi);
        if (device == null) {
            device = new Device();
            mDevices.put(udi, device);
        }
        return device;
    }

    private Map<String, Object> loginReply(final Traveller traveller) {
        final Map<String, Object> reply = ok();
        reply.put("id", traveller.mId);
        reply.put("fb", traveller.mFacebookId);
        reply.put("gl", traveller.mGoogleId);
        reply.put("name", traveller.mName);
        reply.put("location", traveller.mLocation);
        reply.put("joined", traveller.mJoined / 1000L);
        reply.put("referral_code", traveller.mReferralCode);
        reply.put("referral_balance", traveller.mReferralBalance);
        reply.put("userpic", pictureOf(traveller, null));
        reply.put("meets", meetIdsOf(traveller.mId));
        return reply;
    }

    private List<Long> meetIdsOf(final String travellerId) {
        final List<Long> ids = new ArrayList<>();
        for (Meet meet : mMeets.values()) {
            if (meet.mMemberIds.contains(travellerId)) {
                ids.add(meet.mId);
            }
        }
        return ids;
    }

    /** "status" goes before "meets", since the parser stores the meets only after an OK. */
    private Map<String, Object> meetsReply(final int count, final long lastModified, final List<Meet> meets) {
        final List<Map<String, Object>> json = new ArrayList<>();
        for (Meet meet : meets) {
            json.add(meetJson(meet));
        }
        final Map<String, Object> reply = ok();
        reply.put("count", count);
        reply.put("last_modified", lastModified / 1000L);
        reply.put("meets", json);
        reply.put("meets_deleted", Collections.emptyList());
        return reply;
    }

    private Map<String, Object> meetJson(final Meet meet) {
        final Tour tour = mTours.get(meet.mTourId);
        final Operator operator = mOperators.get(tour.mOperatorId);
        final Traveller creator = mTravellers.get(meet.mCreatorId);
        final Comment last = lastComment(meet);
        final Traveller author = mTravellers.get(last.mTravellerId);
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", meet.mId);
        json.put("tour_id", tour.mId);
        json.put("operator_id", operator.mId);
        json.put("duration", tour.mDuration);
        json.put("traveller_id", creator.mId);
        json.put("fb_user", creator.mFacebookId);
        json.put("tour_name", tour.mName);
        json.put("operator_name", operator.mName);
        json.put("last_comment", last.mText);
        json.put("last_comment_author", author.mName);
        json.put("comments_count", meet.mComments.size());
        json.put("last_comment_type", last.mType);
        json.put("date_str_mob", meet.mDate.format(DAY_FORMAT));
        json.put("last_comment_date", String.valueOf(last.mAdded / 1000L));
        json.put("userpic", pictureOf(author, ""));
        return json;
    }

    private static Comment lastComment(final Meet meet) {
        return meet.mComments.get(meet.mComments.size() - 1);
    }

    /** The traveller's picture as a path on this server, or the given value when there is none. */
    private static String pictureOf(final Traveller traveller, final String none) {
        return traveller.mHasPicture ? ApiServer.USER_IMAGES + traveller.mId + ".jpg" : none;
    }

    private static List<String> upcomingDates(final Tour tour) {
        final List<String> dates = new ArrayList<>();
        for (int day : tour.mDepartureDays) {
            if (day >= 0) {
                dates.add(today().plusDays(day).format(DAY_FORMAT));
            }
        }
        Collections.sort(dates);
        return dates;
    }

    private byte[] picture(final String key, final int width, final int height, final Color colour)
            throws IOException {
        if (!mPictures.containsKey(key)) {
            mPictures.put(key, solidJpeg(width, height, colour));
        }
        return mPictures.get(key);
    }

    private static Color colourFor(final int seed) {
        final float hue = ((seed * 0.618034f) % 1f + 1f) % 1f;
        return Color.getHSBColor(hue, 0.45f, 0.75f);
    }

    private static byte[] solidJpeg(final int width, final int height, final Color colour) throws IOException {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return jpeg(image);
    }

    /** Unreadable uploads are served as sent at every size. */
    private static byte[] scaledJpeg(final byte[] original, final int maxSide) throws IOException {
        final BufferedImage source = ImageIO.read(new ByteArrayInputStream(original));
        if (source == null) {
            return original;
        }
        final double scale = Math.min(1d, (double) maxSide / Math.max(source.getWidth(), source.getHeight()));
        final int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
        final int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
        final BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, width, height, Color.WHITE, null);
        g.dispose();
        return jpeg(scaled);
    }

    private static byte[] jpeg(final BufferedImage image) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static LocalDate today() {
        return LocalDate.now(ZoneId.systemDefault());
    }

    private static long dayStartMillis(final LocalDate day) {
        return day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static String escape(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static boolean isOn(final String flag) {
        return "1".equals(flag) || "true".equalsIgnoreCase(flag);
    }

    private static String param(final Map<String, String> params, final String name) {
        final String value = params.get(name);
        return value != null ? value : "";
    }

    private static long number(final Map<String, String> params, final String name, final long fallback) {
        try {
            return Long.parseLong(param(params, name).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Map<String, Object> ok() {
        final Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", "OK");
        return reply;
    }

    static Map<String, Object> refuse(final String message) {
        final Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", "ERROR");
        reply.put("message", message);
        return reply;
    }

    // ---------------------------------------------------------------------------------------
    // Data: the seed's shape, and what the server adds at run time (transient fields)
    // ---------------------------------------------------------------------------------------

    private static final class Seed {
        @SerializedName("operators") List<Operator> mOperators;
        @SerializedName("tours") List<Tour> mTours;
        @SerializedName("travellers") List<Traveller> mTravellers;
        @SerializedName("meets") List<Meet> mMeets;
    }

    private static final class Operator {
        @SerializedName("id") long mId;
        @SerializedName("name") String mName;
        @SerializedName("is_partner") boolean mIsPartner;
    }

    /** An included / not included entry; also written out as is in the tour info reply. */
    private static final class Includable {
        @SerializedName("field") String mField;
        @SerializedName("name") String mName;
        @SerializedName("items") List<String> mItems;
    }

    private static final class ItineraryDay {
        @SerializedName("name") String mName;
        @SerializedName("description") String mDescription;
    }

    private static final class Tour {
        @SerializedName("id") long mId;
        @SerializedName("operator") long mOperatorId;
        @SerializedName("name") String mName;
        @SerializedName("duration") int mDuration;
        @SerializedName("departure_days") List<Integer> mDepartureDays;
        @SerializedName("last_modified_days") int mLastModifiedDays;
        @SerializedName("description") String mDescription;
        @SerializedName("current_price") String mCurrentPrice;
        @SerializedName("member_price") String mMemberPrice;
        @SerializedName("included") List<Includable> mIncluded;
        @SerializedName("not_included") List<Includable> mNotIncluded;
        @SerializedName("optional_extras") List<String> mOptionalExtras;
        @SerializedName("itinerary") List<ItineraryDay> mItinerary;
        transient long mLastModified;
    }

    private static final class Traveller {
        @SerializedName("id") String mId;
        @SerializedName("name") String mName;
        @SerializedName("email") String mEmail = "";
        @SerializedName("password") String mPassword;
        @SerializedName("location") String mLocation = "";
        @SerializedName("fb") String mFacebookId = "";
        @SerializedName("gl") String mGoogleId = "";
        @SerializedName("userpic") boolean mHasPicture;
        @SerializedName("referral_code") String mReferralCode;
        @SerializedName("referral_balance") int mReferralBalance;
        @SerializedName("joined_days") int mJoinedDays;
        transient long mJoined;
    }

    private static final class Meet {
        @SerializedName("id") long mId;
        @SerializedName("tour") long mTourId;
        @SerializedName("departure_day") int mDepartureDay;
        @SerializedName("creator") String mCreatorId;
        @SerializedName("members") List<String> mMembers;
        @SerializedName("comments") List<Comment> mComments;
        transient LocalDate mDate;
        transient Set<String> mMemberIds;
        transient long mModified;
    }

    private static final class Comment {
        @SerializedName("traveller") String mTravellerId;
        @SerializedName("text") String mText;
        @SerializedName("type") int mType;
        @SerializedName("minutes_ago") int mMinutesAgo;
        transient String mId;
        transient long mAdded;
        transient byte[] mImage;
    }

    private static final class Device {
        String mPushId;
        String mTravellerId;
        String mManufacturer;
        String mModel;
        String mOsVersion;
        boolean mNotifications = true;
    }
}

/*
 * Fetches and stores everything a meet subscription needs: the meet, its comments, the operator
 * and the tour. Each is read from the local database first and requested from the server only when
 * missing. Progress goes out on the EventBus: a MeetDownloadStarted event, then the one
 * MeetDownloadProgress object reposted at steps 1 to 4, then MeetDownloadEnded with a success
 * flag. If any of these fails to load, the run ends with a failed event before any write. The
 * operator, the tour with its child rows, the meet, the comments and the subscription are written
 * in a single transaction, and notifications are scheduled only after it commits.
 */
package com.fenvobex.meet.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.fenvobex.meet.event.MeetDownloadEnded;
import com.fenvobex.meet.event.MeetDownloadProgress;
import com.fenvobex.meet.event.MeetDownloadStarted;
import com.fenvobex.meet.model.Meet;
import com.fenvobex.meet.model.MeetComment;
import com.fenvobex.meet.model.MeetSubscription;
import com.fenvobex.meet.model.Operator;
import com.fenvobex.meet.model.Tour;
import com.fenvobex.meet.model.TourIncludable;
import com.fenvobex.meet.model.TourItineraryEntry;
import com.fenvobex.meet.model.TourMetaData;
import com.fenvobex.meet.model.Traveller;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.request.MeetCommentsRequest;
import com.fenvobex.meet.network.request.MeetRequest;
import com.fenvobex.meet.network.request.OperatorInfoRequest;
import com.fenvobex.meet.network.request.TourInfoRequest;
import com.fenvobex.meet.network.response.MeetCommentsResponse;
import com.fenvobex.meet.network.response.MeetResponse;
import com.fenvobex.meet.network.response.OperatorInfoResponse;
import com.fenvobex.meet.network.response.TourInfoResponse;
import com.fenvobex.meet.notification.LocalNotificationManager;
import com.fenvobex.meet.persistance.database.DatabaseHelper;
import com.fenvobex.meet.util.ActiveUser;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.TrLog;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

public class MeetDataDownloadService extends IntentService {

    /**
     * Intent extra key for the Serializable MeetDownloadProgress; it must carry a non-zero meet
     * id.
     */
    public static final String KEY_DOWNLOAD_PROGRESS = "KEY_DOWNLOAD_PROGRESS";

    /**
     * Equals the number of enum constants, so with four components the progress runs from 1 to 4
     * out of 4.
     */
    private static final int TOTAL_MEET_DOWNLOAD_PROGRESS = MeetDataComponent.values().length;

    @SuppressWarnings("unused")
    private enum MeetDataComponent {
        MEET,
        COMMENTS,
        OPERATOR,
        TOUR
    }

    public MeetDataDownloadService() {
        super(MeetDataDownloadService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final ActiveUser activeUser = ActiveUser.getInstance(getApplicationContext());
        // A logged-out user ends the run silently, before the extras are checked and before any
        // event is posted.
        if (!activeUser.isLoggedIn()) {
            return;
        }

        final String travellerId = activeUser.getTravellerId();
        // Missing extras, a missing progress object and a zero meet id are caller errors and throw
        // instead of posting a failed event.
        if (intent.getExtras() == null) {
            throw new IllegalArgumentException("Must pass extras!");
        }

        final MeetDownloadProgress downloadProgress = (MeetDownloadProgress) intent.getSerializableExtra(KEY_DOWNLOAD_PROGRESS);
        if (downloadProgress == null) {
            throw new IllegalArgumentException("Must pass download progress event in extras!");
        }

        final long meetId = downloadProgress.getMeetId();
        if (meetId == 0) {
            throw new IllegalArgumentException("Must pass meet id in progress!");
        }

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
        RuntimeExceptionDao<MeetSubscription, Long> subscriptionDao = databaseHelper.getRuntimeExceptionDao(MeetSubscription.class);
        try {
            // check is already subscribed to meet with this id
            MeetSubscription subscription = subscriptionDao.queryBuilder().where().eq(Meet.MEET_ID_COLUMN, meetId).and().eq(Traveller.TRAVELLER_ID_COLUMN, activeUser.getTravellerId()).queryForFirst();
            if (subscription != null) {
                return;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }

        // The total is set before the first progress post, so listeners always see it as 4.
        downloadProgress.setTotalProgress(TOTAL_MEET_DOWNLOAD_PROGRESS);

        EventBus eventBus = EventBus.getDefault();
        eventBus.post(new MeetDownloadStarted(meetId));

        Meet meet;
        List<MeetComment> comments;
        Operator operator;
        Tour tour;

        // meet
        RuntimeExceptionDao<Meet, Long> meetDao = databaseHelper.getRuntimeExceptionDao(Meet.class);
        // The meet id is the DAO id, so a stored meet skips the network request.
        meet = meetDao.queryForId(meetId);
        if (meet == null) {
            MeetRequest meetRequest = new MeetRequest(getApplicationContext());
            meetRequest.addParameter(Constants.REQUEST_PARAMETER_MEET, meetId);
            MeetResponse meetResponse = RequestHandler.executeRequest(meetRequest);
            if (meetResponse != null && meetResponse.isStatusOk()) {
                meet = meetResponse.getMeet();
            } else {
                meet = null;
            }
        }

        // Null here covers both a meet that is neither stored nor returned and a failed server
        // response.
        if (meet == null) {
            eventBus.post(new MeetDownloadEnded(meetId, false));
            return;
        }

        // The first progress post carries the tour name and departure date for listeners to show;
        // the later posts reuse the same object, so these stay set.
        downloadProgress.setTourName(meet.getTour().getTourName());
        downloadProgress.setMeetDepartureDate(meet.getDepartureDate());
        downloadProgress.setProgress(1);
        eventBus.post(downloadProgress);

        // comments
        RuntimeExceptionDao<MeetComment, String> commentDao = databaseHelper.getRuntimeExceptionDao(MeetComment.class);
        // An empty local list counts as not stored, so a meet with no comments is requested from
        // the server on every run.
        comments = commentDao.queryForEq(Meet.MEET_ID_COLUMN, meetId);
        if (comments.isEmpty()) {
            // no local comments for this meet, query them from server
            MeetCommentsRequest commentRequest = new MeetCommentsRequest(getApplicationContext());
            commentRequest.addParameter(Constants.REQUEST_PARAMETER_MEET, meetId);
            MeetCommentsResponse commentsResponse = RequestHandler.executeRequest(commentRequest);
            if (commentsResponse != null && commentsResponse.isStatusOk()) {
                comments = commentsResponse.getComments();
            } else {
                comments = null;
            }
        }

        // A successful response with an empty list continues; only a failed request, or a null
        // list from the response, ends the run.
        if (comments == null) {
            eventBus.post(new MeetDownloadEnded(meetId, false));
            return;
        }

        downloadProgress.setProgress(2);
        eventBus.post(downloadProgress);

        // operator
        RuntimeExceptionDao<Operator, Long> operatorDao = databaseHelper.getRuntimeExceptionDao(Operator.class);
        // The operator id comes from the tour embedded in the meet, not from a separately loaded
        // tour.
        operator = operatorDao.queryForId(meet.getTour().getOperator().getOperatorId());
        if (operator == null) {
            // operator is not local, get pageSuffix from server
            operator = new Operator();
            operator.setOperatorId(meet.getTour().getOperator().getOperatorId());
            operator.setOperatorName(meet.getTour().getOperator().getOperatorName());
            OperatorInfoRequest operatorRequest = new OperatorInfoRequest(getApplicationContext());
            operatorRequest.addParameter(Constants.REQUEST_PARAMETER_OPERATOR_ID, operator.getOperatorId());
            OperatorInfoResponse operatorResponse = RequestHandler.executeRequest(operatorRequest);
            if (operatorResponse == null || !operatorResponse.isStatusOk()) {
                eventBus.post(new MeetDownloadEnded(meetId, false));
                return;
            }

            // update operator
            operator.setIsPartner(operatorResponse.isPartner());
            operator.setPageSuffix(operatorResponse.getPageSuffix());
        }

        downloadProgress.setProgress(3);
        eventBus.post(downloadProgress);

        RuntimeExceptionDao<Tour, Long> tourDao = databaseHelper.getRuntimeExceptionDao(Tour.class);
        // Looked up by the tour id held in the meet.
        tour = tourDao.queryForId(meet.getTour().getTourId());
        if (tour == null) {
            // tour is not local, get it
            TourInfoRequest tourRequest = new TourInfoRequest(getApplicationContext());
            tourRequest.addParameter(Constants.REQUEST_PARAMETER_TOUR_ID, meet.getTour().getTourId());
            TourInfoResponse tourResponse = RequestHandler.executeRequest(tourRequest);
            if (tourResponse == null || !tourResponse.isStatusOk()) {
                eventBus.post(new MeetDownloadEnded(meetId, false));
                return;
            }
            tour = tourResponse.getTour();
        }
        // The stored or newly built operator replaces the one the tour carried, so the tour row
        // written below refers to it.
        tour.setOperator(operator);
        // A stored tour reads its lists from its rows, so they are read now: the transaction
        // below deletes those rows before writing the lists back.
        tour.getIncluded();
        tour.getNotIncluded();
        tour.getOptionalExtras();
        // getItinerary returns a Collection; copying it into an ArrayList keeps the entries in
        // memory for the rewrite inside the transaction.
        tour.setItinerary(new ArrayList<>(tour.getItinerary()));

        // The anonymous Callable can capture only effectively final locals, and meet, comments,
        // operator and tour are reassigned above.
        final Meet finalMeet = meet;
        final List<MeetComment> finalComments = comments;
        final Operator finalOperator = operator;
        final Tour finalTour = tour;

        try {
            // save to database
            TransactionManager.callInTransaction(meetDao.getConnectionSource(), new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // Operator and tour are upserted before the rows below, which are matched to
                    // the tour by its id.
                    operatorDao.createOrUpdate(finalOperator);
                    tourDao.createOrUpdate(finalTour);

                    RuntimeExceptionDao<TourIncludable, Long> tourIncludableDao = databaseHelper.getRuntimeExceptionDao(TourIncludable.class);
                    // The tour's child rows are replaced, not merged: every row with this tour id
                    // is deleted and then recreated from the tour's lists. Example: with 3
                    // included items stored and 2 in the tour, 2 remain afterwards.
                    DeleteBuilder<TourIncludable, Long> tourIncludableDeleteBuilder = tourIncludableDao.deleteBuilder();
                    tourIncludableDeleteBuilder.where().eq(Tour.TOUR_ID_COLUMN, finalTour.getTourId());
                    tourIncludableDeleteBuilder.delete();

                    RuntimeExceptionDao<TourMetaData, Long> tourMetaDataDao = databaseHelper.getRuntimeExceptionDao(TourMetaData.class);
                    DeleteBuilder<TourMetaData, Long> tourMetaDataDeleteBuilder = tourMetaDataDao.deleteBuilder();
                    tourMetaDataDeleteBuilder.where().eq(Tour.TOUR_ID_COLUMN, finalTour.getTourId());
                    tourMetaDataDeleteBuilder.delete();

                    RuntimeExceptionDao<TourItineraryEntry, Long> tourItineraryEntryDao = databaseHelper.getRuntimeExceptionDao(TourItineraryEntry.class);
                    DeleteBuilder<TourItineraryEntry, Long> tourItineraryEntryDeleteBuilder = tourItineraryEntryDao.deleteBuilder();
                    tourItineraryEntryDeleteBuilder.where().eq(Tour.TOUR_ID_COLUMN, finalTour.getTourId());
                    tourItineraryEntryDeleteBuilder.delete();

                    List<TourIncludable> included = finalTour.getIncluded();
                    List<TourIncludable> notIncluded = finalTour.getNotIncluded();
                    for (TourIncludable i : included) {
                        tourIncludableDao.create(i);
                    }

                    for (TourIncludable i : notIncluded) {
                        tourIncludableDao.create(i);
                    }

                    Collection<TourItineraryEntry> itineraryEntries = finalTour.getItinerary();
                    for (TourItineraryEntry entry : itineraryEntries) {
                        tourItineraryEntryDao.create(entry);
                    }

                    // Optional extras are kept as one metadata row joined with ";", so ["A", "B"]
                    // is stored as "A;B". An empty list writes no row, and the delete above has
                    // already removed any old one.
                    if (!finalTour.getOptionalExtras().isEmpty()) {
                        tourMetaDataDao.create(new TourMetaData(finalTour, Tour.METADATA_KEY_OPTIONAL_EXTRAS, TextUtils.join(";", finalTour.getOptionalExtras())));
                    }

                    // The meet is upserted after its tour has been written.
                    meetDao.createOrUpdate(finalMeet);

                    // Stored comments for this meet are deleted first, so the list loaded above
                    // fully replaces them.
                    DeleteBuilder<MeetComment, String> commentDeleteBuilder = commentDao.deleteBuilder();
                    commentDeleteBuilder.where().eq(Meet.MEET_ID_COLUMN, finalMeet.getId());
                    commentDeleteBuilder.delete();

                    for (MeetComment comment : finalComments) {
                        commentDao.create(comment);
                    }

                    // add meet subscription
                    RuntimeExceptionDao<MeetSubscription, Long> subscriptionDao = databaseHelper.getRuntimeExceptionDao(MeetSubscription.class);
                    // Only the traveller id is set; the subscription is built from this traveller
                    // and the meet.
                    Traveller traveller = new Traveller();
                    traveller.setTravellerId(travellerId);
                    MeetSubscription subscription = new MeetSubscription(traveller, finalMeet);
                    // create rather than createOrUpdate: the lookup at the start already returned
                    // if this meet and traveller pair existed.
                    subscriptionDao.create(subscription);

                    // Runs inside the transaction, before the commit.
                    ActiveUser.getInstance(getApplicationContext()).refreshActiveUser();

                    return null;
                }
            });
        } catch (SQLException e) {
            // After a failed transaction nothing is written and a failed end event is posted;
            // progress 4 is never reported.
            TrLog.w(getClass(), "Saving of subscribed meet data for " + downloadProgress.getTourName() + " failed!");
            e.printStackTrace();
            EventBus.getDefault().post(new MeetDownloadEnded(meetId, false));
            return;
        }

        // Step 4 is reported only after the transaction has committed.
        downloadProgress.setProgress(4);
        eventBus.post(downloadProgress);

        EventBus.getDefault().post(new MeetDownloadEnded(meetId, true));
        tour.setOperator(operator);
        // The in-memory meet is given the stored or fetched tour with its operator before it goes
        // to the notification scheduler.
        meet.setTour(tour);

        // schedule notifications for the subscribed meet
        LocalNotificationManager.scheduleMeetSubscriptionNotifications(getApplicationContext(), meet);
    }

    public void onEventMainThread(MeetDownloadEnded event) {
    }
}

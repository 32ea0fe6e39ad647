package com.fenvobex.meet.util;

import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.fenvobex.meet.event.MeetDownloadProgress;
import com.fenvobex.meet.model.Meet;
import com.fenvobex.meet.model.MeetComment;
import com.fenvobex.meet.model.MeetSubscription;
import com.fenvobex.meet.model.Operator;
import com.fenvobex.meet.model.Tour;
import com.fenvobex.meet.model.TourIncludable;
import com.fenvobex.meet.model.TourItineraryEntry;
import com.fenvobex.meet.model.TourMetaData;
import com.fenvobex.meet.model.Traveller;
import com.fenvobex.meet.network.InitialMeetsLoadingListener;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.request.MeetsRequest;
import com.fenvobex.meet.notification.LocalNotificationManager;
import com.fenvobex.meet.persistance.database.DatabaseHelper;
import com.fenvobex.meet.service.MeetDataDownloadService;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A manager that provides utility methods for managing meet data. For the most
 * part this means initiating download as well as removal procedures for meet data.
 */
public final class MeetDataManager {

    /**
     * Start the initial meet loading which fills the meets table with data from the server.
     */
    public static void startInitialMeetLoading(Context context) {
        // The application context is passed so the request does not hold on to the calling
        // activity. The load always starts at page 1 with since set to 0.
        MeetsRequest request = new MeetsRequest(context.getApplicationContext());
        request.addParameter(Constants.REQUEST_PARAMETER_PAGE, 1);
        request.addParameter(Constants.REQUEST_PARAMETER_IF_MODIFIED_SINCE, 0);
        RequestHandler.executeRequestAsync(request, new InitialMeetsLoadingListener());
    }

    /**
     * Convenience wrapper for {@link #downloadMeetData(android.content.Context, Long)}. The
     * iteration will provide relevant information to the queue to allow proper progress
     * displays to the user.
     *
     * @param context A context handle.
     * @param meetIds The ids of all meets to download.
     */
    public static void downloadMeetData(Context context, final List<Long> meetIds) {
        // Ordinals are 1-based. For three ids the service gets 1/3, 2/3 and 3/3, so progress can
        // be shown as "n of total". An empty list starts no service.
        final int totalMeets = meetIds.size();
        for (int i = 0; i < totalMeets; i++){
            downloadMeetData(context, meetIds.get(i), i + 1, totalMeets);
        }
    }

    /**
     * Download data for the meet with the given id. Assumes that only one meet is relevant
     * for the download.<br>
     * This will start the {@link com.fenvobex.meet.service.MeetDataDownloadService} with
     * the download request.
     *
     * @param context A context handle.
     * @param meetId  The id of the meet the download is for.
     */
    public static void downloadMeetData(Context context, Long meetId) {
        // A single meet is reported as download 1 of 1.
        downloadMeetData(context, meetId, 1, 1);
    }

    /**
     * Downloads the meet corresponding to the given id and stores own information for
     * download progress purposes.
     *
     * @param context     A context handle.
     * @param meetId      The id of the meet to download data for.
     * @param ordinal     The ordinal of the download request, i.e. the position in the download process.
     * @param totalMeets  The total number of meets to download.
     */
    private static void downloadMeetData(Context context, Long meetId, int ordinal, int totalMeets) {
        // Each meet gets its own service start. The progress object in the intent tells the
        // service which meet to fetch and where it stands in the batch.
        Intent intent = new Intent(context.getApplicationContext(), MeetDataDownloadService.class);

        MeetDownloadProgress progress = new MeetDownloadProgress();
        progress.setMeetId(meetId);
        progress.setOrdinal(ordinal);
        progress.setTotalMeets(totalMeets);
        // The service reads the progress under this key.
        intent.putExtra(MeetDataDownloadService.KEY_DOWNLOAD_PROGRESS, progress);

        // Starting a service that is already running does not create a second instance. The new
        // intent is delivered to the running one, so the meets of a batch are queued there.
        context.startService(intent);
    }

    /**
     * Convenience wrapper for {@link #removeMeetData(android.content.Context, Long)}.
     * This will iterate the method for a list of ids.
     * @param context A context handle.
     * @param meetIds The ids of the meets to remove data for.
     */
    public static void removeMeetData(Context context, final List<Long> meetIds) {
        // Each id is checked on its own and removed in its own transaction. One id being skipped
        // does not stop the others.
        for (Long id : meetIds) {
            removeMeetData(context, id);
        }
    }

    /**
     * Delete all stored data relevant for a meet if it is not used in any other meet. I.e.
     * if a delete would not violate the data integrity it will be performed. Thus all data
     * will only be removed iff they are not needed in any other meet.<br>
     * Nothing is removed unless a user is logged in.<br>
     * The order is as follows:<br>
     * <ol>
     * <li>{@link com.fenvobex.meet.model.MeetSubscription}</li>
     * <li>{@link com.fenvobex.meet.model.MeetComment}</li>
     * <li>{@link com.fenvobex.meet.model.Meet}</li>
     * <li>{@link com.fenvobex.meet.model.TourMetaData}</li>
     * <li>{@link com.fenvobex.meet.model.TourIncludable}</li>
     * <li>{@link com.fenvobex.meet.model.TourItineraryEntry}</li>
     * <li>{@link com.fenvobex.meet.model.Tour}</li>
     * <li>{@link com.fenvobex.meet.model.Operator}</li>
     * </ol>
     * Before executing any removal the MeetSubscription will be fetched (for the current user)
     * - if this is null the meet is not deleted.
     * If the meet has no tour or the tour has no operator, nothing is deleted.
     *
     * @param context A context handle.
     * @param meetId  The id of the meet to delete data for.
     */
    public static void removeMeetData(Context context, Long meetId) {
        // Login is checked before the id. With nobody logged in, nothing is removed and no
        // notifications are cancelled.
        ActiveUser user = ActiveUser.getInstance(context.getApplicationContext());
        if (!user.isLoggedIn()) {
            return;
        }
        String travellerId = user.getTravellerId();
        // A null or non-positive id returns without touching the database.
        if (meetId == null || meetId <= 0) {
            return;
        }
        DatabaseHelper helper = DatabaseHelper.getInstance(context.getApplicationContext());

        // first, get the meet which is getting removed and check it exists
        RuntimeExceptionDao<Meet, Long> meetDao = helper.getRuntimeExceptionDao(Meet.class);
        // For an unknown meet the method returns before the notification cancel at the end.
        final Meet meet = meetDao.queryForId(meetId);
        if (meet == null) {
            return;
        }

        RuntimeExceptionDao<MeetSubscription, Long> subscriptionDao = helper.getRuntimeExceptionDao(MeetSubscription.class);

        // second, query all subscriptions for the meet
        try {
            // Exactly one subscription row for the meet is allowed to go on. Two or more mean
            // other travellers still use it. Zero rows falls through, and the next query then
            // finds nothing and aborts.
            List<MeetSubscription> results = subscriptionDao.queryBuilder().where()
                    .eq(Meet.MEET_ID_COLUMN, meetId)
                    .query();
            // if a meet subscription exists for some other traveller it must be kept in database.
            if (results.size() > 1) {
                return;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }

        // third, check whether the meet subscription exists
        MeetSubscription subscription = null;
        try {
            // The single subscription must belong to the current traveller. If it belongs to
            // someone else, the meet is kept.
            subscription = subscriptionDao.queryBuilder().where()
                    .eq(Meet.MEET_ID_COLUMN, meetId)
                    .and().eq(Traveller.TRAVELLER_ID_COLUMN, travellerId)
                    .queryForFirst();
            // if the result is null the meet must be kept - abort deleting
            if (subscription == null) {
                return;
            }
        } catch (SQLException e){
            e.printStackTrace();
            return;
        }
        // A final copy is needed so the anonymous Callable below can capture it.
        final MeetSubscription finalSubscription = subscription;

        // finally, delete all (if work has been done up to here)
        try {
            // All deletes run in one transaction. An exception thrown from call() rolls back every
            // delete made so far, so a meet is never left half removed.
            TransactionManager.callInTransaction(meetDao.getConnectionSource(), new Callable<Object>() {
                @SuppressWarnings({"OverlyLongMethod", "NestedMethodCall"})
                @Override
                public Object call() throws Exception {
                    // These early returns happen inside the transaction, so nothing is deleted.
                    // The notification cancel after the transaction still runs.
                    Tour tour = meet.getTour();
                    // nothing is removed without a tour and an operator
                    if (tour == null) {
                        return null;
                    }
                    Operator operator = tour.getOperator();
                    if (operator == null) {
                        return null;
                    }

                    // The subscription goes first, followed by comments, meet, tour children, tour
                    // and operator, in the order listed in the method comment.
                    subscriptionDao.delete(finalSubscription);

                    // remove all related comments
                    RuntimeExceptionDao<MeetComment, String> commentDao = helper.getRuntimeExceptionDao(MeetComment.class);
                    DeleteBuilder<MeetComment, String> commentDeleteBuilder = commentDao.deleteBuilder();
                    // All comments of the meet are deleted regardless of author.
                    commentDeleteBuilder.where().eq(Meet.MEET_ID_COLUMN, meet.getId());
                    commentDeleteBuilder.delete();

                    // remove meet
                    meetDao.delete(meet);

                    // check if the tour is still used by another meet, if not, remove it
                    long tourId = tour.getTourId();
                    // This query runs after the meet delete, so the meet being removed no longer
                    // counts. Any remaining meet with this tour keeps the tour and its operator.
                    List<Meet> relatedMeets = meetDao.queryBuilder().where()
                            .eq(Tour.TOUR_ID_COLUMN, tourId)
                            .query();
                    if (!relatedMeets.isEmpty()) {
                        return null;
                    }

                    // remove tour
                    // 1. TourMetaData
                    RuntimeExceptionDao<TourMetaData, Long> metaDataDao = helper.getRuntimeExceptionDao(TourMetaData.class);
                    DeleteBuilder<TourMetaData, Long> metaDataDeleteBuilder = metaDataDao.deleteBuilder();
                    metaDataDeleteBuilder.where().eq(Tour.TOUR_ID_COLUMN, tourId);
                    metaDataDeleteBuilder.delete();
                    // 2. TourIncludable
                    RuntimeExceptionDao<TourIncludable, Long> includableDao = helper.getRuntimeExceptionDao(TourIncludable.class);
                    DeleteBuilder<TourIncludable, Long> includableDeleteBuilder = includableDao.deleteBuilder();
                    includableDeleteBuilder.where().eq(Tour.TOUR_ID_COLUMN, tourId);
                    includableDeleteBuilder.delete();
                    // 3. TourItinerary
                    RuntimeExceptionDao<TourItineraryEntry, Long> itineraryDao = helper.getRuntimeExceptionDao(TourItineraryEntry.class);
                    DeleteBuilder<TourItineraryEntry, Long> itineraryDeleteBuilder = itineraryDao.deleteBuilder();
                    itineraryDeleteBuilder.where().eq(Tour.TOUR_ID_COLUMN, tourId);
                    itineraryDeleteBuilder.delete();
                    // 4. Tour
                    RuntimeExceptionDao<Tour, Long> tourDao = helper.getRuntimeExceptionDao(Tour.class);
                    tourDao.delete(tour);

                    // check if the operator is still used by another tour, if not, remove it
                    long operatorId = operator.getOperatorId();
                    // This runs after the tour delete, so only other tours keep the operator.
                    List<Tour> relatedTours = tourDao.queryBuilder().where()
                            .eq(Operator.OPERATOR_ID_COLUMN, operatorId).query();
                    if (!relatedTours.isEmpty()) {
                        return null;
                    }

                    // remove operator
                    RuntimeExceptionDao<Operator, Long> operatorDao = helper.getRuntimeExceptionDao(Operator.class);
                    operatorDao.delete(operator);

                    return null;
                }
            });
        } catch (SQLException e) {
            // After an SQLException the transaction has been rolled back. Execution still goes on
            // to cancel the meet's notifications.
            e.printStackTrace();
        }

        // This is reached whenever the subscription checks passed, even if the transaction removed
        // nothing.
        LocalNotificationManager.cancelMeetSubscriptionNotifications(context, meet);
    }
}

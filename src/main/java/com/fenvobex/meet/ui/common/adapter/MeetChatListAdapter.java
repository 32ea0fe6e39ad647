/*
 * Shows meet chat comments as rows, laid out on the right for the logged-in user's comments and on
 * the left for everyone else's. getView reuses a row's holder or builds a new one, then fills it
 * by comment type: text messages show the message and image comments show a thumbnail. Every row
 * also shows the post time, the user icon and, when the day differs from the row above, a day
 * header. getItemViewType makes the same side choice, so the list recycles rows only between
 * matching layouts, and only image comments are enabled for clicks.
 */
package com.fenvobex.meet.ui.common.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.model.MeetComment;
import com.fenvobex.meet.util.ActiveUser;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.StringUtils;

import java.util.Date;

public class MeetChatListAdapter extends AbstractListAdapter<MeetComment> {

    private Resources mResources;
    /**
     * Holds the layout chosen for the most recently inflated row. It is set only when a new row is
     * inflated.
     */
    private int mLayoutId;
    /**
     * Attached to the message view only when a row is inflated, so rows built before
     * setOnChatLongClickListener keep the listener they had.
     */
    private View.OnLongClickListener mListener;

    // === CONSTRUCTORS ===

    public MeetChatListAdapter(final Context applicationContext, final LayoutInflater layoutInflater) {
        super(applicationContext, layoutInflater);
        mResources = applicationContext.getResources();
    }

    // === OTHER METHODS ===

    @Override
    public View getView(final int position, View convertView, ViewGroup rootView) {
        // Reads mItems, not the current data source, so positions refer to the unfiltered list.
        mCurrentItem = mItems.get(position);
        MeetComment.CommentType commentType = mCurrentItem.getCommentType();

        final MeetCommentViewHolder currentHolder;
        if (convertView != null) {
            // A recycled view has the same view type as this position, so its layout already
            // matches the side that isActiveUser chooses.
            currentHolder = (MeetCommentViewHolder) convertView.getTag();
        } else {
            currentHolder = new MeetCommentViewHolder();
            mLayoutId = isActiveUser(mCurrentItem) ? R.layout.meet_chat_list_item_right : R.layout.meet_chat_list_item_left;
            convertView = mInflater.inflate(mLayoutId, rootView, false);
            currentHolder.message = (TextView) convertView.findViewById(R.id.MeetChatListItem_Message);
            currentHolder.message.setOnLongClickListener(mListener);
            currentHolder.postTime = (TextView) convertView.findViewById(R.id.MeetChatListItem_PostTime);
            currentHolder.postDay = (TextView) convertView.findViewById(R.id.MeetChatListItem_PostDay);
            currentHolder.userIcon = (ImageView) convertView.findViewById(R.id.MeetChatListItem_UserIcon);
            currentHolder.userIconProgress = (ProgressBar) convertView.findViewById(R.id.MeetChatListItem_UserIconProgress);
            currentHolder.postedImage = (ImageView) convertView.findViewById(R.id.MeetChatListItem_Image);
            currentHolder.postedImageProgress = (ProgressBar) convertView.findViewById(R.id.MeetChatListItem_ImageProgress);
            currentHolder.postedImageDummy = convertView.findViewById(R.id.MeetChatListItem_ImageDummy);
            convertView.setTag(currentHolder);
        }

        // Stored before handleCommentDayDisplay, which uses it to find the comment above.
        currentHolder.position = position;
        if (MeetComment.CommentType.USER_MESSAGE_COMMENT.equals(commentType)) {
            currentHolder.message.setVisibility(View.VISIBLE);
            if (mCurrentItem.getAuthorName() != null) {
                currentHolder.message.setText(StringUtils.getStringWithBoldedSub(mCurrentItem.getComment(),
                        mCurrentItem.getAuthorName(), StringUtils.StringInsertPosition.START));
            } else {
                currentHolder.message.setText(mCurrentItem.getComment());
            }
            // The image views are hidden for text comments because a recycled row may have shown
            // an image before.
            currentHolder.postedImage.setVisibility(View.GONE);
            currentHolder.postedImageProgress.setVisibility(View.GONE);
            currentHolder.postedImageDummy.setVisibility(View.GONE);
        } else if (MeetComment.CommentType.USER_IMAGE_COMMENT.equals(commentType)) {
            // A recycled text row may still show its message, so the message is hidden here. A
            // comment of any other type leaves the row's earlier content in place.
            currentHolder.message.setVisibility(View.GONE);
            currentHolder.postedImageDummy.setVisibility(View.VISIBLE);
            displayImage(currentHolder.postedImage, currentHolder.postedImageProgress,
                    mCurrentItem.getThumbImagePath(), R.drawable.ic_photo_placeholder);
        }
        currentHolder.postTime.setText(mCurrentItem.getCommentTimeString());
        handleCommentDayDisplay(mCurrentItem, currentHolder);
        displayImage(currentHolder.userIcon, currentHolder.userIconProgress, mCurrentItem.getUserIconPath(),
                R.drawable.ic_user_placeholder);
        return convertView;
    }

    private void handleCommentDayDisplay(final MeetComment currentComment, final MeetCommentViewHolder currentHolder) {
        // Today and the previous comment's date are both formatted in the medium format so they
        // can be compared as strings with getCommentDayString.
        String currentDay = StringUtils.getStringFromDate(new Date(System.currentTimeMillis()), Constants.DATE_FORMAT_DISPLAY_MEDIUM);
        // Example: if rows 4 and 5 were posted on the same day, their strings are equal and row 5
        // hides its day header. Row 0 always shows a header because lastDay is null.
        String lastDay = currentHolder.position > 0
                ? StringUtils.getStringFromDate(mItems.get(currentHolder.position - 1).getCommentDate(), Constants.DATE_FORMAT_DISPLAY_MEDIUM) : null;
        boolean needsToDisplayDay = lastDay == null || (lastDay != null
                && !currentComment.getCommentDayString().equals(lastDay));
        if (needsToDisplayDay) {
            currentHolder.postDay.setVisibility(View.VISIBLE);
            // A day equal to today's string shows the today text from resources instead of the
            // date.
            if (!currentComment.getCommentDayString().equals(currentDay)) {
                currentHolder.postDay.setText(mCurrentItem.getCommentDayString());
            } else {
                currentHolder.postDay.setText(mResources.getString(R.string.time_today));
            }
        } else {
            currentHolder.postDay.setVisibility(View.GONE);
        }
    }
    @Override
    public int getViewTypeCount() {
        // Two row types: 0 for comments shown on the left and 1 for the active user's comments.
        return 2;
    }

    @Override
    public int getItemViewType(final int position) {
        MeetComment currentComment = mItems.get(position);
        return isActiveUser(currentComment) ? 1 : 0;
    }

    @Override
    public boolean isEnabled(final int position) {
        MeetComment currentComment = mItems.get(position);
        // Only image comments respond to clicks. Text messages get the long-click listener on
        // their message view instead.
        return MeetComment.CommentType.USER_IMAGE_COMMENT.equals(currentComment.getCommentType());
    }

    private boolean isActiveUser(final MeetComment comment) {
        ActiveUser activeUser = ActiveUser.getInstance(mApplicationContext);
        // A comment belongs to the user when the user is logged in and any one of the traveller,
        // Facebook or Google Plus ids on the comment is non-empty and equals the user's matching
        // id.
        return activeUser.isLoggedIn() && ((!StringUtils.isEmptyOrNull(comment.getTravellerId()) && comment.getTravellerId().equals(activeUser.getTravellerId())) ||
               (!StringUtils.isEmptyOrNull(comment.getFacebookUser()) && comment.getFacebookUser().equals(activeUser.getFacebookUser())) ||
               (!StringUtils.isEmptyOrNull(comment.getGooglePlusUser()) && comment.getGooglePlusUser().equals(activeUser.getGooglePlusUser())));
    }

    public void setOnChatLongClickListener(final View.OnLongClickListener longClickListener) {
        mListener = longClickListener;
    }

    /**
     * Holds a row's views so that getView does not look them up again when the row is reused.
     */
    static class MeetCommentViewHolder extends AbstractListAdapter.ViewHolder {
        TextView message;
        TextView postTime;
        TextView postDay;
        ImageView userIcon;
        ProgressBar userIconProgress;
        ImageView postedImage;
        ProgressBar postedImageProgress;
        View postedImageDummy;
    }
}

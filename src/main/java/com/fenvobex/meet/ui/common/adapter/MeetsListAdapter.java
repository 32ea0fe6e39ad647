/*
 * Binds a list of Meet objects to recycled row views in either a large cover layout or a compact
 * list layout, and keeps the backing list up to date by meet id. getView picks the item from the
 * filtered or full list, reuses or builds a view holder, sets spacing and cover height for the
 * current mode, then hands the row to decoratePromoMeet or decorateTourMeet before filling the
 * shared last-comment and user-icon fields. The display mode and the ids of meets with downloads
 * in progress are adapter state read on each bind, so changes to them show only when rows are
 * bound again. Favorite checkbox changes go to the listener given to the constructor, with each
 * checkbox tagged by its Meet.
 */
package com.fenvobex.meet.ui.common.adapter;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.fenvobex.meet.R;
import com.fenvobex.meet.model.Meet;
import com.fenvobex.meet.model.MeetComment;
import com.fenvobex.meet.model.PromoMeet;
import com.fenvobex.meet.util.ActiveUser;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MeetsListAdapter extends AbstractListAdapter<Meet> {



    /**
     * Child views looked up once by id when a row is inflated and stored as the row's tag, so a
     * recycled row skips findViewById.
     */
    public static class MeetsItemViewHolder extends ViewHolder {
        public ViewGroup bodyContainer;
        public TextView departureDate;
        public TextView departureDateLabel;
        public TextView lastComment;
        public ImageView userIcon;
        public ProgressBar userIconProgress;
        public CheckBox favoriteCheckBox;
        public ProgressBar favoriteProgress;
        public TextView commentCount;
        public View commentCountContainer;
        public TextView operator;
        public TextView operatorSecondary;
        public TextView lastUpdated;
        public TextView tourName;
        public ViewGroup headerContainer;
        public View paddingBottom;
        public View titleContainer;
        public ImageView meetCover;
        public ProgressBar meetCoverProgress;
        public View meetCoverScrim;
        public View meetCoverContainer;
    }


    public enum MeetDisplayMode {
        COVER,
        LIST
    }

    /**
     * Set to COVER in the constructor and read by getView on every bind; setMeetDisplayMode only
     * changes this field and does not redraw rows.
     */
    private MeetDisplayMode mDisplayMode;

    /**
     * Pixel sizes resolved once from resources in the constructor, so binding a row does no
     * resource lookups.
     */
    private int mMarginInterItemLarge;
    private int mMarginInterItemSmall;
    private int mPaddingHeaderSmall;
    private int mPaddingHeaderLarge;
    private int mPaddingTitleLarge;

    /**
     * Read with getDimension, so these are already in pixels and are applied with COMPLEX_UNIT_PX
     * to avoid scaling them a second time.
     */
    private float mTitleTextSizeSmall;
    private float mTitleTextSizeLarge;

    private int mCoverContainerHeightLarge;
    private int mCoverContainerHeightSmall;

    private int mCommentCountColorBlue;
    private int mCommentCountColorGrey;

    private ActiveUser mUser;

    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener;

    /**
     * Ids of meets with a download under way; while an id is listed, decorateTourMeet shows a
     * progress bar in place of the favorite checkbox. The list can hold the same id more than
     * once: adding 7 twice and clearing it once leaves one 7.
     */
    private List<Long> mMeetDownloadsInProgress = new ArrayList<Long>();

    /**
     * The base constructor must run first because every resource below is read through
     * mApplicationContext.
     */
    public MeetsListAdapter(Context context, LayoutInflater inflater,
        CompoundButton.OnCheckedChangeListener listener) {
        super(context, inflater);
        this.mCheckedChangeListener = listener;
        this.mDisplayMode = MeetDisplayMode.COVER;
        mMarginInterItemLarge = mApplicationContext.getResources()
                .getDimensionPixelSize(R.dimen.trm_margin_inter_meets_list_item_large);
        mMarginInterItemSmall = mApplicationContext.getResources()
                .getDimensionPixelSize(R.dimen.trm_margin_inter_meets_list_item_small);
        mPaddingHeaderSmall = mApplicationContext.getResources()
            .getDimensionPixelSize(R.dimen.trm_padding_meets_list_item_header_small);
        mPaddingHeaderLarge = mApplicationContext.getResources()
            .getDimensionPixelSize(R.dimen.trm_padding_meets_list_item_header_large);
        mPaddingTitleLarge = mApplicationContext.getResources()
            .getDimensionPixelSize(R.dimen.trm_padding_meets_list_item_title_large);
        mTitleTextSizeSmall = mApplicationContext.getResources().getDimension(R.dimen.trm_text_list_item_title);
        mTitleTextSizeLarge = mApplicationContext.getResources().getDimension(R.dimen.trm_text_l);
        mCoverContainerHeightLarge = mApplicationContext.getResources()
                .getDimensionPixelSize(R.dimen.trm_height_list_item_meet_detailed_cover);
        mCoverContainerHeightSmall =  mApplicationContext.getResources()
                .getDimensionPixelSize(R.dimen.trm_height_list_item_meet_small_cover);

        mCommentCountColorBlue = mApplicationContext.getResources().getColor(R.color.highlight_main_blue);
        mCommentCountColorGrey = mApplicationContext.getResources().getColor(R.color.text_list_item_non_clickable);

        mUser = ActiveUser.getInstance(context.getApplicationContext());
    }


    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        MeetsItemViewHolder itemViewHolder;

        // The last row is the one at getCount() - 1; for five rows that is position 4.
        final boolean isCoverView = MeetDisplayMode.COVER.equals(mDisplayMode),
            isLastItem = position == getCount() - 1;

        // mCurrentItem is a shared field; decorateTourMeet reads it as well as its meet argument,
        // so it must be set here before either decorate method runs.
        mCurrentItem = mIsFiltered ? mFilteredItems.get(position) : mItems.get(position);

        if (view != null) {
            itemViewHolder = (MeetsItemViewHolder) view.getTag();
        } else {
            // A new row builds its holder once; later binds of the same view reach the holder
            // through the tag.
            view = mInflater.inflate(R.layout.meets_list_item_redesign, null);

            itemViewHolder = new MeetsItemViewHolder();
            itemViewHolder.bodyContainer = (ViewGroup) view.findViewById(R.id.MeetsListItem_BodyContainer);
            itemViewHolder.headerContainer = (ViewGroup) view.findViewById(R.id.MeetsListItem_HeaderContainer);
            itemViewHolder.departureDate = (TextView) view.findViewById(R.id.MeetsListItem_DepartureDate);
            itemViewHolder.departureDateLabel = (TextView) view.findViewById(R.id.MeetsListItem_DepartureDateLabel);
            itemViewHolder.lastComment = (TextView) view.findViewById(R.id.MeetsListItem_LastComment);
            itemViewHolder.userIcon = (ImageView) view.findViewById(R.id.MeetsListItem_UserIcon);
            itemViewHolder.userIconProgress = (ProgressBar) view.findViewById(R.id.MeetsListItem_UserIconProgress);
            itemViewHolder.favoriteCheckBox = (CheckBox) view.findViewById(R.id.MeetsListItem_FavoriteCheckBox);
            itemViewHolder.favoriteProgress = (ProgressBar) view.findViewById(R.id.MeetsListItem_FavoriteProgress);
            itemViewHolder.commentCount = (TextView) view.findViewById(R.id.MeetsListItem_CommentCount);
            itemViewHolder.commentCountContainer = view.findViewById(R.id.MeetsListItem_CommentCountContainer);
            itemViewHolder.operator = (TextView) view.findViewById(R.id.MeetsListItem_Operator);
            itemViewHolder.operatorSecondary = (TextView) view.findViewById(R.id.MeetsListItem_OperatorSecondary);
            itemViewHolder.lastUpdated = (TextView) view.findViewById(R.id.MeetsListItem_LastUpdated);
            itemViewHolder.tourName = (TextView) view.findViewById(R.id.MeetsListItem_TourName);
            itemViewHolder.paddingBottom = view.findViewById(R.id.MeetsListItem_PaddingBottom);
            itemViewHolder.titleContainer = view.findViewById(R.id.MeetsListItem_TitleContainer);
            itemViewHolder.meetCover = (ImageView) view.findViewById(R.id.MeetsListItem_MeetCover);
            itemViewHolder.meetCoverProgress = (ProgressBar) view.findViewById(R.id.MeetsListItem_MeetCoverProgress);
            itemViewHolder.meetCoverScrim = view.findViewById(R.id.MeetsListItem_MeetCoverScrim);
            itemViewHolder.meetCoverContainer = view.findViewById(R.id.MeetsListItem_MeetCoverContainer);

            view.setTag(itemViewHolder);
        }


        // The bottom spacer is shown only on the final row, giving space after the list's end; its
        // height is set below for the current mode.
        itemViewHolder.paddingBottom.setVisibility(isLastItem ? View.VISIBLE : View.GONE);

        // Both branches set padding and cover height because a recycled view may last have been
        // bound in the other mode.
        if (isCoverView) {

            // Set loading and image
            itemViewHolder.meetCover.setVisibility(View.VISIBLE);
            displayImage(itemViewHolder.meetCover, itemViewHolder.meetCoverProgress, mCurrentItem.getMeetCoverPath(),
                R.drawable.ic_photo_placeholder);

            // Apply large margins
            view.setPadding(view.getPaddingLeft(), mMarginInterItemLarge, view.getPaddingRight(), view.getPaddingBottom());
            itemViewHolder.paddingBottom.getLayoutParams().height = mMarginInterItemLarge;
            // Cover mode loads the cover image and uses the larger container height and top
            // spacing.
            itemViewHolder.meetCoverContainer.getLayoutParams().height = mCoverContainerHeightLarge; // apply 'large' height
        } else {



            // Apply small margins
            view.setPadding(view.getPaddingLeft(), mMarginInterItemSmall, view.getPaddingRight(), view.getPaddingBottom());
            itemViewHolder.paddingBottom.getLayoutParams().height = mMarginInterItemSmall;


            itemViewHolder.meetCoverContainer.getLayoutParams().height = mCoverContainerHeightSmall; // apply 'small' height
        }

        // Remember position
        itemViewHolder.position = position;

        // Apply Meet item type/display specific (cover/not) decorations
        if (mCurrentItem instanceof PromoMeet) {
            // Promo meets hide most tour fields; tour meets restore every field a promo row may
            // have hidden, since rows are recycled between the two kinds.
            decoratePromoMeet((PromoMeet) mCurrentItem, view, itemViewHolder, isCoverView);
        } else {
            decorateTourMeet(mCurrentItem, view, itemViewHolder, isCoverView);
        }

        // Stays null for any comment type other than a user message or a user image.
        String commentForDisplay = null;

        // Set last comment text
        if (MeetComment.CommentType.USER_MESSAGE_COMMENT.equals(mCurrentItem.getLastCommentType())) {
            commentForDisplay = mCurrentItem.getLastComment();
        } else if (MeetComment.CommentType.USER_IMAGE_COMMENT.equals(mCurrentItem.getLastCommentType())){
            commentForDisplay = mApplicationContext.getString(R.string.all_meets_list_image_comment_placeholder);
        }

        // With an author, the author is bolded at the start of the chosen text, so an image
        // comment shows the author followed by the image placeholder string; without an author the
        // raw last comment is shown whatever its type.
        if (mCurrentItem.getLastCommentAuthor() != null) {

            itemViewHolder.lastComment.setText(StringUtils.getStringWithBoldedSub(commentForDisplay,
                mCurrentItem.getLastCommentAuthor(), StringUtils.StringInsertPosition.START));

        } else {
            itemViewHolder.lastComment.setText(mCurrentItem.getLastComment());
        }

        // Set User Icon
        displayImage(itemViewHolder.userIcon, itemViewHolder.userIconProgress, mCurrentItem.getUserIconPath(),
            R.drawable.ic_user_placeholder);

        // The user icon is loaded for every row, promo or tour.
        return view;
    }


    /**
     * Resets each view that decoratePromoMeet hides, because this row may have been a promo row
     * before recycling.
     */
    private void decorateTourMeet(Meet meet, View convertView, MeetsItemViewHolder viewHolder, boolean isCoverMode) {

        viewHolder.meetCoverContainer.setVisibility(View.VISIBLE);

        // The scrim overlays the cover image in cover mode; INVISIBLE in list mode keeps its space
        // in the layout.
        viewHolder.meetCoverScrim.setVisibility(isCoverMode ? View.VISIBLE : View.INVISIBLE);

        viewHolder.bodyContainer.setBackgroundResource(R.drawable.bg_list_item);

        viewHolder.headerContainer.setBackgroundResource(isCoverMode ?
            android.R.color.transparent : R.color.highlight_main_blue);
        viewHolder.headerContainer.setPadding(0, isCoverMode ? mPaddingHeaderLarge : mPaddingHeaderSmall,
            0, isCoverMode ? mPaddingHeaderLarge : mPaddingHeaderSmall);
        viewHolder.headerContainer.setVisibility(View.VISIBLE);

        viewHolder.lastUpdated.setVisibility(View.VISIBLE);

        viewHolder.titleContainer.setBackgroundResource(isCoverMode ?
            android.R.color.transparent : android.R.color.white);
        viewHolder.titleContainer.setPadding(0, isCoverMode ? mPaddingTitleLarge : 0,
            0, isCoverMode ? mPaddingTitleLarge : 0);

        viewHolder.tourName.setText(meet.getTour().getTourName());
        // Cover mode allows a two-line title in large text; list mode forces a single line in the
        // smaller size.
        viewHolder.tourName.setMaxLines(isCoverMode ? 2 : 1);
        viewHolder.tourName.setSingleLine(!isCoverMode);
        viewHolder.tourName.setTextSize(TypedValue.COMPLEX_UNIT_PX, isCoverMode ?
            mTitleTextSizeLarge : mTitleTextSizeSmall);
        viewHolder.tourName.setVisibility(View.VISIBLE);

        // Favorites checkbox / progress
        boolean isDownloading = mMeetDownloadsInProgress.contains(meet.getId());

        // Both favorite views are hidden first, then at most one of them is shown.
        viewHolder.favoriteCheckBox.setVisibility(View.GONE);
        viewHolder.favoriteProgress.setVisibility(View.INVISIBLE);

        // A meet with id 0 or below that is not downloading shows neither the checkbox nor the
        // progress bar.
        if (meet.getId() > 0 && !isDownloading) {

            viewHolder.favoriteCheckBox.setVisibility(View.VISIBLE);
            // The listener is removed before setChecked so setting the bound state on a recycled
            // row does not fire a change callback; it is reattached after the tag names this meet.
            viewHolder.favoriteCheckBox.setOnCheckedChangeListener(null);
            // Checked only when a user is logged in and subscribed to this meet.
            viewHolder.favoriteCheckBox.setChecked(mUser.isLoggedIn() && mUser.isSubscribedMeet(meet.getId()));
            viewHolder.favoriteCheckBox.setTag(meet);
            viewHolder.favoriteCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);

        } else if (isDownloading) {
            viewHolder.favoriteProgress.setVisibility(View.VISIBLE);
        }

        // Operator/Duration - primary / secondary fields
        if (isCoverMode) {
            viewHolder.operator.setVisibility(View.VISIBLE);
            viewHolder.operatorSecondary.setVisibility(View.GONE);
            String operatorDetails;

            // A duration of 0 selects the operator-only string; any other value fills the string
            // that carries both duration and operator name. The result is parsed as HTML.
            if (mCurrentItem.getTour().getDuration() == 0) {
                operatorDetails = mApplicationContext.getString(R.string.tour_info_operator,
                    mCurrentItem.getTour().getOperator().getOperatorName());
            } else {
                operatorDetails = mApplicationContext.getString(R.string.tour_info_duration_and_operator,
                    mCurrentItem.getTour().getDuration(), mCurrentItem.getTour().getOperator().getOperatorName());
            }

            viewHolder.operator.setText(Html.fromHtml(operatorDetails));

        } else {
            viewHolder.operator.setVisibility(View.GONE);
            viewHolder.operatorSecondary.setVisibility(View.VISIBLE);
            // List mode shows only the operator name, in the secondary field.
            viewHolder.operatorSecondary.setText(mCurrentItem.getTour().getOperator().getOperatorName());
        }

        // Meet departure date
        if (meet.getDepartureDate() != null) {
            viewHolder.departureDate.setText(StringUtils.getStringFromDate(meet.getDepartureDate(),
                Constants.DATE_FORMAT_DISPLAY_LONG));
            viewHolder.departureDate.setVisibility(View.VISIBLE);
            viewHolder.departureDateLabel.setVisibility(View.VISIBLE);
        } else {
            viewHolder.departureDateLabel.setVisibility(View.GONE);
            viewHolder.departureDate.setVisibility(View.GONE);
        }

        // Last updated date
        if (meet.getLastCommentDate() != null) {
            viewHolder.lastUpdated.setVisibility(View.VISIBLE);
            // The elapsed time is computed from the last comment's epoch milliseconds.
            viewHolder.lastUpdated.setText(StringUtils
                .getFormattedElapsedTime(meet.getLastCommentDate().getTime()));
        } else {
            viewHolder.lastUpdated.setVisibility(View.GONE);
        }

        // Grey count text in cover mode, blue in list mode.
        viewHolder.commentCount.setTextColor(isCoverMode ? mCommentCountColorGrey : mCommentCountColorBlue);

        // Comment count
        if (meet.getCommentCount() > 0) {
            viewHolder.commentCountContainer.setVisibility(View.VISIBLE);
            viewHolder.commentCount.setText(String.valueOf(meet.getCommentCount()));
        } else {
            viewHolder.commentCountContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Hides the header, favorite, operator, last-updated and title views; the cover container is
     * shown only in cover mode and its scrim is always hidden.
     */
    private void decoratePromoMeet(PromoMeet meet, View convertView,
        MeetsItemViewHolder viewHolder, boolean isCoverView) {
        viewHolder.meetCoverContainer.setVisibility(isCoverView ? View.VISIBLE : View.GONE);
        viewHolder.meetCoverScrim.setVisibility(View.INVISIBLE);

        viewHolder.bodyContainer.setBackgroundResource(R.drawable.bg_list_item_promo);

        viewHolder.headerContainer.setVisibility(View.GONE);

        viewHolder.favoriteCheckBox.setVisibility(View.GONE);
        viewHolder.favoriteProgress.setVisibility(View.INVISIBLE);

        viewHolder.operator.setVisibility(View.GONE);
        viewHolder.operatorSecondary.setVisibility(View.GONE);

        viewHolder.lastUpdated.setVisibility(View.GONE);

        viewHolder.tourName.setVisibility(View.GONE);

    }

    @Override
    public void filterItems(Predicate<Meet> predicate) {
        // Collections2.filter returns a live view of mItems, so copying it fixes the filtered list
        // until the next call.
        mFilteredItems = Lists.newArrayList(Collections2.filter(mItems, predicate));
        applyFilters();
    }


    @Override
    public void refreshDataSource(List<Meet> newMeets, List<Long> deletedMeets) {
        if (mItems != null && newMeets != null && deletedMeets != null) {
            // Removal goes through the iterator so mItems shrinks in place while it is being
            // walked.
            Iterator<Meet> iter = Collections.synchronizedList(mItems).iterator();
            items:
            while (iter.hasNext()) {
                long id = iter.next().getId();
                // A meet removed as replaced is not removed a second time as deleted.
                for (Meet meet : newMeets) {
                    if (id == meet.getId()) {
                        iter.remove();
                        // Jumps to the next existing item, skipping the deleted-id check for a
                        // meet already removed.
                        continue items;
                    }
                }
                // With no deleted ids, only replacement by id can remove an item.
                if (!deletedMeets.isEmpty()) {
                    for (long deletedId : deletedMeets) {
                        if (id == deletedId) {
                            iter.remove();
                            break;
                        }
                    }
                }
            }

            mItems.addAll(newMeets);
        }
    }

    /**
     * Section label for a row: its departure date in the short display format, or "N/A" when the
     * date is null.
     */
    public String getSectionForPosition(int position) {
        Date departureDate = mIsFiltered ? mFilteredItems.get(position).getDepartureDate() :
            mItems.get(position).getDepartureDate();

        String sectionForPosition = "N/A";

        if (departureDate != null)
            sectionForPosition = StringUtils.getStringFromDate(departureDate, Constants.DEPARTURE_DATE_FORMAT_DISPLAY_SHORT);

        return sectionForPosition;
    }


    @Override
    public void addItems(List<Meet> items) {
        // Each item goes through addItem, so items already present are skipped.
        for(Meet item : items ) {
            addItem(item);
        }
    }

    @Override
    public void addItem(Meet item) {
        // Duplicate detection uses contains, so it follows Meet's equals and scans the list for
        // every item added.
        if(!mItems.contains(item)) {
            mItems.add(item);
        }
    }

    public void setMeetDisplayMode(MeetDisplayMode mode) {
        this.mDisplayMode = mode;
    }


    public void setMeetDownloadInProgressId(long meetId) {
        // Takes effect on the next bind of that meet's row.
        mMeetDownloadsInProgress.add(meetId);
    }

    public void clearMeetDownloadInProgressId(long meetId) {
        // Removes one occurrence of the id by value; an id added twice stays listed once.
        mMeetDownloadsInProgress.remove((Long) meetId);
    }

    /**
     * Empties the whole list, so no row shows a download progress bar on its next bind.
     */
    public void clearAllMeetDownloadsInProgress() {
        mMeetDownloadsInProgress.clear();
    }


}

/*
 * Shows the details of one tour and keeps them current. loadData first paints any copy of the tour
 * found in the local ORMLite database, then always sends a TourInfoRequest; a successful response
 * replaces mTour and re-runs showTourInfo on the UI thread through mOnTourReceived. showTourInfo
 * fills the text fields, builds expandable rows for the itinerary and for the included and
 * not-included extras, and builds a flat list of optional extras. Each clickable row carries a
 * tag, and onClick routes clicks by a view-holder tag, an insurance category tag or a button id.
 * setTour must run before the view is set up or shown, because loading and the title both read the
 * tour.
 */
package com.fenvobex.meet.ui.common.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.fenvobex.meet.R;
import com.fenvobex.meet.analytics.AnalyticsManager;
import com.fenvobex.meet.analytics.EventAction;
import com.fenvobex.meet.analytics.EventCategory;
import com.fenvobex.meet.analytics.EventLabel;
import com.fenvobex.meet.model.Tour;
import com.fenvobex.meet.model.TourIncludable;
import com.fenvobex.meet.model.TourItineraryEntry;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.ResponseListener;
import com.fenvobex.meet.network.request.AbstractNetworkRequest;
import com.fenvobex.meet.network.request.TourInfoRequest;
import com.fenvobex.meet.network.response.TourInfoResponse;
import com.fenvobex.meet.persistance.database.DatabaseHelper;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TourInfoFragment extends AbstractFragment
{
    /**
     * Id used for the database lookup, the cover image name and the availability link; only
     * setTour assigns it.
     */
    private long mTourId;
    
    private TextView mTourName;
    private TextView mSubtitle;
    private TextView mTourDescription;
    private TextView mPrice;
    private TextView mGeneralDisclaimer;
    
    private ImageView mTourCover;
    private ProgressBar mTourCoverProgress;
    
    /**
     * Tour currently on screen; replaced by setTour, by a database hit in loadData and by a
     * successful network response.
     */
    private Tour mTour;
    
    private Button mCheckAvailabilityTop;
    private Button mCheckAvailabilityBottom;
    
    private View mHeaderDescription;
    
    private ViewGroup mItineraryContainer;
    private View mHeaderItinerary;
    
    private ViewGroup mIncludedExtrasContainer;
    private View mHeaderIncluded;
    
    private ViewGroup mNotIncludedExtrasContainer;
    private View mHeaderNotIncluded;
    
    private ViewGroup mOptionalExtrasContainer;
    private View mHeaderOptionalExtras;
    
    /**
     * Created in onCreate and posted from the network callback, so the view updates in
     * showTourInfo run on the UI thread.
     */
    private Runnable mOnTourReceived;
    
    /**
     * Both flags are written in the network callbacks and read in onFragmentShown, so they are
     * volatile to make the callback's writes visible. mDataLoaded stops onFragmentShown from
     * reloading, and mDataLoading stops a second request while one is pending.
     */
    private volatile boolean mDataLoaded;
    private volatile boolean mDataLoading;
    
    /**
     * Receives the tour request result. Any returned response, OK or not, clears the loading flag
     * and marks the data loaded, so a non-OK status is not requested again on the next
     * onFragmentShown; only an OK status replaces mTour and redraws.
     */
    private ResponseListener<TourInfoResponse> mTourListener = new ResponseListener<TourInfoResponse>()
    {
        @Override
        public void onReturn(TourInfoResponse response, AbstractNetworkRequest<TourInfoResponse> origin)
        {
            mDataLoading = false;
            mDataLoaded = true;
            
            if (response.getStatus().equals(Constants.RESPONSE_STATUS_OK))
            {
                mTour = response.getTour();
                TourInfoFragment.this.runOnUiThread(mOnTourReceived);
            }
        }
        
        @Override
        public void onFail(Exception ex, AbstractNetworkRequest<TourInfoResponse> origin)
        {
            // Both flags are cleared so that the next onFragmentShown sends the request again.
            super.onFail(ex, origin);
            
            TourInfoFragment.this.mDataLoading = false;
            TourInfoFragment.this.mDataLoaded = false;
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        mOnTourReceived = new Runnable()
        {
            @Override
            public void run()
            {
                showTourInfo();
            }
        };
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // setupFragmentViews reads every view from mFragmentContentView, so it must be assigned
        // before that call.
        mFragmentContentView = (ViewGroup) inflater.inflate(R.layout.tour_info_fragment, container, false);
        setupLoadingIndicator();
        setupFragmentViews();
        
        return mFragmentContentView;
    }
    
    /**
     * Dispatches clicks in three stages. Section headers toggle all their rows but do not return;
     * their tag is a Boolean, so the tag checks skip them and the id switch matches nothing. Rows
     * tagged with a view holder expand or collapse, and a row tagged with the insurance category
     * opens the insurance page. Anything else reaches the switch on view id, where both
     * availability buttons open the tour's availability page.
     */
    @Override
    public void onClick(View view)
    {
        super.onClick(view);
        
        if (view.equals(mHeaderItinerary))
        {
            handleHeaderClicked(mHeaderItinerary, mItineraryContainer);
        }
        else if (view.equals(mHeaderIncluded))
        {
            handleHeaderClicked(mHeaderIncluded, mIncludedExtrasContainer);
        }
        else if (view.equals(mHeaderNotIncluded))
        {
            handleHeaderClicked(mHeaderNotIncluded, mNotIncludedExtrasContainer);
        }
        
        ExpandableListItemViewHolder clickedItemHolder;
        
        Object tag = view.getTag();
        
        if (tag != null)
        {
            if (tag instanceof ExpandableListItemViewHolder)
            {
                clickedItemHolder = (ExpandableListItemViewHolder) tag;
                handleCategoryItemClick(clickedItemHolder);
                return;
            }
            else if (tag instanceof TourIncludable.IncludableCategory)
            {
                final TourIncludable.IncludableCategory includableCategory = (TourIncludable.IncludableCategory) tag;
                switch (includableCategory)
                {
                    // Only the not-included insurance row is tagged with a category, in
                    // populateExtras; any other category returns without acting.
                    case INSURANCE:
                        // The connectivity check gates both the analytics event and the browser
                        // launch.
                        if (isNetworkConnected(true))
                        {
                            AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.TOUR_INFO, EventAction.PRESSED, EventLabel.GET_INSURANCE_QUOTE.toString(), null);
                            
                            WebFragment.openInBrowser(getActivity(), getString(R.string.insurance_page));
                        }
                        return;
                    default:
                        return;
                }
            }
        }
        
        switch (view.getId())
        {
            case R.id.TourInfoFragment_CheckTop:
            case R.id.TourInfoFragment_CheckBottom:
                
                if (isNetworkConnected(true))
                {
                    AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.TOUR_INFO, EventAction.PRESSED, EventLabel.CHECK_AVAILABILITY.toString(), null);
                    
                    // The page address is a string resource formatted with mTourId, so setTour
                    // must have run first.
                    WebFragment.openInBrowser(getActivity(), getString(R.string.tour_availability_page_base_url, mTourId));
                }
                
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // show only in detail view
        if (!isDrawer())
        {
            super.onCreateOptionsMenu(menu, inflater);
        }
    }
    
    @Override
    public void setupFragmentViews()
    {
        // The content starts in its loading state; showTourInfo turns it off once a tour is drawn.
        showContentLoading(true);
        
        // cover image
        mTourCover = (ImageView) mFragmentContentView.findViewById(R.id.TourInfoFragment_TourCover);
        mTourCoverProgress = (ProgressBar) mFragmentContentView.findViewById(R.id.TourInfoFragment_TourCoverProgress);
        
        // tour name
        mTourName = (TextView) mFragmentContentView.findViewById(R.id.TourInfoFragment_TourName);
        // subtitle
        mSubtitle = (TextView) mFragmentContentView.findViewById(R.id.TourInfoFragment_Subtitle);
        // price
        mPrice = (TextView) mFragmentContentView.findViewById(R.id.TourInfoFragment_Price);
        
        // tour description and disclaimer
        mTourDescription = (TextView) mFragmentContentView.findViewById(R.id.TourInfoFragment_TourDescription);
        mGeneralDisclaimer = (TextView) mFragmentContentView.findViewById(R.id.TourInfoFragment_GeneralDisclaimer);
        
        // containers
        mItineraryContainer = (ViewGroup) mFragmentContentView.findViewById(R.id.TourInfoFragment_ItineraryContainer);
        mIncludedExtrasContainer = (ViewGroup) mFragmentContentView.findViewById(R.id.TourInfo_IncludedContainer);
        mNotIncludedExtrasContainer = (ViewGroup) mFragmentContentView.findViewById(R.id.TourInfo_NotIncludedContainer);
        mOptionalExtrasContainer = (ViewGroup) mFragmentContentView.findViewById(R.id.TourInfo_OptionalExtrasContainer);
        
        // headers
        mHeaderDescription = mFragmentContentView.findViewById(R.id.TourInfoFragment_HeaderDescription);
        mHeaderIncluded = mFragmentContentView.findViewById(R.id.TourInfoFragment_HeaderIncluded);
        mHeaderNotIncluded = mFragmentContentView.findViewById(R.id.TourInfoFragment_HeaderNotIncluded);
        mHeaderOptionalExtras = mFragmentContentView.findViewById(R.id.TourInfoFragment_HeaderOptionalExtras);
        mHeaderItinerary = mFragmentContentView.findViewById(R.id.TourInfoFragment_HeaderItinerary);
        
        mCheckAvailabilityTop = (Button) mFragmentContentView.findViewById(R.id.TourInfoFragment_CheckTop);
        // The fragment handles these clicks itself; onClick tells the two buttons apart by view
        // id.
        mCheckAvailabilityTop.setOnClickListener(this);
        
        mCheckAvailabilityBottom = (Button) mFragmentContentView.findViewById(R.id.TourInfoFragment_CheckBottom);
        mCheckAvailabilityBottom.setOnClickListener(this);
        
        // always load data again when in detail view
        if (!isDrawer())
        {
            // In drawer mode nothing loads here; onFragmentShown starts the load when the fragment
            // appears.
            loadData();
        }
    }
    
    /**
     * Stores the tour to show. A different tour id clears mDataLoaded so the next onFragmentShown
     * fetches it; passing the same id keeps the flag, so no reload follows. The tour must not be
     * null, since its id is read first.
     */
    public void setTour(Tour tour)
    {
        if (mTourId != tour.getTourId())
        {
            mDataLoaded = false;
        }
        
        mTour = tour;
        mTourId = mTour.getTourId();
    }
    
    /**
     * Shows the cached tour at once if the database holds one for mTourId, otherwise keeps the
     * loading state, and in both cases fires an async TourInfoRequest whose result goes to
     * mTourListener. The request parameter comes from mTour, so on a database miss mTour must
     * already hold a tour from setTour. It leaves mDataLoading untouched; onFragmentShown sets
     * that itself.
     */
    public void loadData()
    {
        RuntimeExceptionDao<Tour, Long> dao = DatabaseHelper.getInstance(getApplicationContext()).getRuntimeExceptionDao(Tour.class);
        Tour tour = dao.queryForId(mTourId);
        
        if (tour != null)
        {
            mTour = tour;
            showTourInfo();
        }
        else
        {
            showContentLoading(true);
        }
        
        TourInfoRequest tourRequest = new TourInfoRequest(getApplicationContext());
        tourRequest.addParameter(Constants.REQUEST_PARAMETER_TOUR_ID, mTour.getTourId());
        RequestHandler.executeRequestAsync(tourRequest, mTourListener);
    }
    
    public boolean isDataLoaded()
    {
        return mDataLoaded;
    }
    
    /**
     * Copies mTour into every view and ends by leaving the loading state. It can run twice for one
     * load, from loadData and again from mOnTourReceived, so each section clears and rebuilds its
     * rows instead of appending.
     */
    @SuppressWarnings("deprecation")
    private void showTourInfo()
    {
        // name
        mTourName.setText(mTour.getTourName());
        
        // subtitle
        String subtitle;
        // A zero duration leaves the duration out, showing only the operator name; any other
        // value, e.g. 3, is passed as the first format argument ahead of the operator name.
        if (mTour.getDuration() == 0)
        {
            subtitle = getString(R.string.tour_info_operator, mTour.getOperator().getOperatorName());
        }
        else
        {
            subtitle = getString(R.string.tour_info_duration_and_operator, mTour.getDuration(), mTour.getOperator().getOperatorName());
        }
        // Parsed as HTML, so markup in the resource or the operator name is rendered.
        mSubtitle.setText(Html.fromHtml(subtitle));
        
        // description
        if (StringUtils.isEmptyOrNull(mTour.getTourDescription()))
        {
            mTourDescription.setVisibility(View.GONE);
            mHeaderDescription.setVisibility(View.GONE);
        }
        else
        {
            mTourDescription.setText(mTour.getTourDescription());
            mTourDescription.setVisibility(View.VISIBLE);
            mHeaderDescription.setVisibility(View.VISIBLE);
        }
        // price
        mPrice.setText(Html.fromHtml(mTour.getNonMemberPrice()));
        
        // disclaimer
        String lastModifiedString = StringUtils.getStringFromDate(mTour.getLastModified(), Constants.DATE_FORMAT_DISPLAY_MEDIUM);
        mGeneralDisclaimer.setText(getString(R.string.tour_info_general_disclaimer, lastModifiedString));
        
        // images
        displayImage(mTourCover, mTourCoverProgress, getString(R.string.tour_image_prefix) + mTourId + ".jpg", R.drawable.ic_photo_placeholder);
        
        populateItinerary();
        populateExtras(mTour.getIncluded(), true);
        populateExtras(mTour.getNotIncluded(), false);
        
        // Optional extras
        if (!mTour.getOptionalExtras().isEmpty())
        {
            populateSimpleItems(mOptionalExtrasContainer, mTour.getOptionalExtras());
            mOptionalExtrasContainer.setVisibility(View.VISIBLE);
            mHeaderOptionalExtras.setVisibility(View.VISIBLE);
        }
        else
        {
            mOptionalExtrasContainer.setVisibility(View.GONE);
            mHeaderOptionalExtras.setVisibility(View.GONE);
        }
        
        // Check avail button at bottom!
        if (mTour.getItinerary().isEmpty() && (!StringUtils.isEmptyOrNull(mTour.getTourDescription()) || mTour.getIncluded().isEmpty()))
        {
            mCheckAvailabilityBottom.setVisibility(View.GONE);
        }
        else
        {
            mCheckAvailabilityBottom.setVisibility(View.VISIBLE);
        }
        
        showContentLoading(false);
    }
    
    /**
     * Toggles one row between open and closed, swapping which indicator shows and the sub-item
     * container's visibility, then flips isOpen. Rows with no sub-items are left alone, so their
     * isOpen stays false.
     */
    private void handleCategoryItemClick(ExpandableListItemViewHolder clickedItemHolder)
    {
        if (clickedItemHolder.subItemContainer.getChildCount() > 0)
        {
            clickedItemHolder.indicatorClosed.setVisibility(clickedItemHolder.isOpen ? View.VISIBLE : View.GONE);
            clickedItemHolder.indicatorOpen.setVisibility(clickedItemHolder.isOpen ? View.GONE : View.VISIBLE);
            clickedItemHolder.subItemContainer.setVisibility(clickedItemHolder.isOpen ? View.GONE : View.VISIBLE);
            clickedItemHolder.isOpen = !clickedItemHolder.isOpen;
        }
    }
    
    /**
     * Expands or collapses every row under a section header. The header's Boolean tag holds its
     * open state; a header with no Boolean tag, such as an extras header whose rows have no
     * sub-items, is ignored. The caret flips and the tag is inverted, then each row whose isOpen
     * equals the old header state is toggled. Example: tag false with rows open, closed, closed;
     * the two closed rows open, the open one stays, and the tag becomes true.
     */
    private void handleHeaderClicked(View clickedHeaderView, ViewGroup itemContainer)
    {
        final Boolean isOpen = (Boolean) clickedHeaderView.getTag();
        
        if (isOpen != null)
        {
            // set correct indicator icon
            final ImageView headerIndicator = (ImageView) clickedHeaderView.findViewById(R.id.ExpandableListItem_IndicatorOpen);
            
            // Without the indicator view inside the header nothing changes, not even the tag.
            if (headerIndicator != null)
            {
                headerIndicator.setImageResource(isOpen ? R.drawable.ic_caret_down_blue : R.drawable.ic_caret_up_blue);
                clickedHeaderView.setTag(!isOpen);
                
                // open / close all item groups
                
                ViewGroup itemGroup;
                View itemGroupClickableContainer;
                ExpandableListItemViewHolder itemViewHolder;
                
                int childCount = itemContainer.getChildCount();
                for (int i = 0; i < childCount; i++)
                {
                    itemGroup = (ViewGroup) itemContainer.getChildAt(i);
                    // Children lacking the clickable container or a view-holder tag fail the check
                    // below and are skipped.
                    itemGroupClickableContainer = itemGroup != null ? itemGroup.findViewById(R.id.ExpandableListItem_ClickableContainer) : null;
                    
                    if (itemGroupClickableContainer != null && itemGroupClickableContainer.getTag() != null && itemGroupClickableContainer.getTag() instanceof ExpandableListItemViewHolder)
                    {
                        itemViewHolder = (ExpandableListItemViewHolder) itemGroupClickableContainer.getTag();
                        
                        if (itemViewHolder.isOpen == isOpen)
                        {
                            handleCategoryItemClick(itemViewHolder);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Rebuilds the itinerary rows from a copy of the tour's list. Entries with an empty title are
     * skipped; the rest become rows that start closed, with the description as their only sub-item
     * and a click listener only when a description exists. An empty list hides the header and
     * container; otherwise the header gets a click listener and tag false.
     */
    private void populateItinerary()
    {
        TourItineraryEntry itineraryItem;
        ViewGroup itineraryItemView;
        ViewGroup itineraryItemDescription;
        TextView description;
        
        // Cleared first because showTourInfo can run twice for one load, once from the cache and
        // once after the network reply.
        mItineraryContainer.removeAllViews();
        ExpandableListItemViewHolder itineraryItemHolder;
        
        List<TourItineraryEntry> itineraryItems = new ArrayList<TourItineraryEntry>(mTour.getItinerary());
        int itineraryEntries = itineraryItems.size();
        
        for (int j = 0; j < itineraryEntries; j++)
        {
            itineraryItem = itineraryItems.get(j);
            
            if (!StringUtils.isEmptyOrNull(itineraryItem.getTitle()))
            {
                // title
                Spanned itineraryTitle = Html.fromHtml(itineraryItem.getTitle());
                
                itineraryItemView = (ViewGroup) getInflater().inflate(R.layout.expandable_list_item, null);
                
                itineraryItemHolder = new ExpandableListItemViewHolder();
                itineraryItemHolder.clickableContainer = itineraryItemView.findViewById(R.id.ExpandableListItem_ClickableContainer);
                itineraryItemHolder.indicatorContainer = itineraryItemView.findViewById(R.id.ExpandableListItem_IndicatorContainer);
                itineraryItemHolder.indicatorOpen = itineraryItemView.findViewById(R.id.ExpandableListItem_IndicatorOpen);
                itineraryItemHolder.indicatorClosed = itineraryItemView.findViewById(R.id.ExpandableListItem_IndicatorClosed);
                itineraryItemHolder.divider = itineraryItemView.findViewById(R.id.ExpandableListItem_Divider);
                itineraryItemHolder.icon = (ImageView) itineraryItemView.findViewById(R.id.ExpandableListItem_Icon);
                itineraryItemHolder.title = (TextView) itineraryItemView.findViewById(R.id.ExpandableListItem_Title);
                itineraryItemHolder.subItemContainer = (ViewGroup) itineraryItemView.findViewById(R.id.ExpandableListItem_SubItemContainer);
                
                itineraryItemHolder.title.setText(itineraryTitle);
                itineraryItemHolder.icon.setVisibility(View.GONE);
                
                // description
                if (StringUtils.isEmptyOrNull(itineraryItem.getDescription()))
                {
                    // Without a description no click listener is attached, so the row shows no
                    // indicator and cannot expand.
                    itineraryItemHolder.indicatorContainer.setVisibility(View.GONE);
                    itineraryItemView.setClickable(false);
                }
                else
                {
                    Spanned itineraryDescription = Html.fromHtml(itineraryItem.getDescription());
                    
                    itineraryItemHolder.indicatorOpen.setVisibility(View.GONE);
                    itineraryItemHolder.indicatorClosed.setVisibility(View.VISIBLE);
                    
                    itineraryItemDescription = (ViewGroup) getInflater().inflate(R.layout.simple_list_sub_item, null);
                    
                    description = (TextView) itineraryItemDescription.findViewById(R.id.SimpleListSubItem_Title);
                    description.setText(itineraryDescription);
                    itineraryItemHolder.subItemContainer.addView(itineraryItemDescription);
                    
                    // onClick recovers this row's holder through the tag set below.
                    itineraryItemHolder.clickableContainer.setOnClickListener(this);
                }
                
                // The divider is hidden only on the entry at the last index of the full list,
                // skipped entries included; with three entries, only the third entry's row hides
                // it.
                itineraryItemHolder.divider.setVisibility((j + 1 == itineraryEntries) ? View.GONE : View.VISIBLE);
                
                // onClick and handleHeaderClicked both read the holder back from this tag.
                itineraryItemHolder.clickableContainer.setTag(itineraryItemHolder);
                mItineraryContainer.addView(itineraryItemView);
            }
        }
        
        // The count is of all entries, titled or not; tag false marks the header closed for
        // handleHeaderClicked.
        if (itineraryEntries == 0)
        {
            mItineraryContainer.setVisibility(View.GONE);
            mHeaderItinerary.setVisibility(View.GONE);
        }
        else
        {
            mHeaderItinerary.setOnClickListener(this);
            mHeaderItinerary.setTag(false);
        }
    }
    
    /**
     * Rebuilds the included or not-included section chosen by isIncluded. Each entry becomes a row
     * with its category icon and title; entries with sub-items get a closed indicator, a click
     * listener on the clickable container and their sub-item lines. In the not-included section an
     * insurance entry instead gets a coloured tap line and a category tag on the whole row, which
     * onClick uses to open the insurance page.
     */
    private void populateExtras(List<TourIncludable> items, boolean isIncluded)
    {
        TourIncludable entry;
        ViewGroup categoryItemView;
        ExpandableListItemViewHolder categoryItemHolder;
        int count = items.size();
        boolean expandable = false;
        int current = 0;
        
        ViewGroup container = isIncluded ? mIncludedExtrasContainer : mNotIncludedExtrasContainer;
        container.removeAllViews();
        
        View header = isIncluded ? mHeaderIncluded : mHeaderNotIncluded;
        
        for (int i = 0; i < count; i++)
        {
            // current equals i + 1 after this line, so the divider test below hides the divider on
            // the last row only.
            int category = current++;
            
            entry = items.get(category);
            String title = entry.getName();
            List<String> subItems = entry.getItems();
            
            categoryItemView = (ViewGroup) getInflater().inflate(R.layout.expandable_list_item, null);
            
            categoryItemHolder = new ExpandableListItemViewHolder();
            categoryItemHolder.clickableContainer = categoryItemView.findViewById(R.id.ExpandableListItem_ClickableContainer);
            categoryItemHolder.indicatorContainer = categoryItemView.findViewById(R.id.ExpandableListItem_IndicatorContainer);
            categoryItemHolder.indicatorOpen = categoryItemView.findViewById(R.id.ExpandableListItem_IndicatorOpen);
            categoryItemHolder.indicatorClosed = categoryItemView.findViewById(R.id.ExpandableListItem_IndicatorClosed);
            categoryItemHolder.divider = categoryItemView.findViewById(R.id.ExpandableListItem_Divider);
            categoryItemHolder.icon = (ImageView) categoryItemView.findViewById(R.id.ExpandableListItem_Icon);
            categoryItemHolder.title = (TextView) categoryItemView.findViewById(R.id.ExpandableListItem_Title);
            categoryItemHolder.subItemContainer = (ViewGroup) categoryItemView.findViewById(R.id.ExpandableListItem_SubItemContainer);
            
            if (!isIncluded)
            {
                if (TourIncludable.IncludableCategory.INSURANCE.equals(entry.getCategory()))
                {
                    // The title is joined to a %s placeholder on a new line, which
                    // getStringWithColoredSub fills with the tap-to-find-out text in the list
                    // title colour.
                    Spanned coloredTitle = StringUtils.getStringWithColoredSub(title + "\n%s", getString(R.string.tour_info_label_insurance_tap_to_find_out), getResources().getColor(R.color.text_list_item_title));
                    
                    // The category tag on the outer row sends the tap to onClick's insurance
                    // branch rather than the expand and collapse branch.
                    categoryItemView.setTag(entry.getCategory());
                    categoryItemView.setOnClickListener(this);
                    ((TextView) categoryItemView.findViewById(R.id.ExpandableListItem_Title)).setText(coloredTitle);
                }
                else
                {
                    ((TextView) categoryItemView.findViewById(R.id.ExpandableListItem_Title)).setText(title);
                    categoryItemView.setClickable(false);
                }
            }
            else
            {
                ((TextView) categoryItemView.findViewById(R.id.ExpandableListItem_Title)).setText(title);
                
                if (subItems.isEmpty())
                {
                    categoryItemView.setClickable(false);
                }
            }
            
            // Set on every row, even one without sub-items, so the header loop below can read each
            // row's holder.
            categoryItemHolder.clickableContainer.setTag(categoryItemHolder);
            
            if (subItems.isEmpty())
            {
                categoryItemHolder.indicatorContainer.setVisibility(View.GONE);
            }
            else
            {
                // One row with sub-items is enough to make the whole header clickable.
                expandable = true;
                categoryItemHolder.indicatorOpen.setVisibility(View.GONE);
                categoryItemHolder.indicatorClosed.setVisibility(View.VISIBLE);
                categoryItemHolder.clickableContainer.setOnClickListener(this);
                populateSimpleSubItems(entry.getCategory(), categoryItemHolder.subItemContainer, subItems);
            }
            
            categoryItemHolder.icon.setImageResource(entry.getCategory().getIconResId());
            
            // With count 4, current reaches 4 only on the fourth row, whose divider is hidden.
            categoryItemHolder.divider.setVisibility(current == count ? View.GONE : View.VISIBLE);
            
            container.addView(categoryItemView);
        }
        
        // An empty list hides the section. A non-empty one gets a clickable header with tag false
        // only if some row can expand; otherwise the header's open arrow is hidden and, having no
        // Boolean tag, the header ignores clicks.
        if (count == 0)
        {
            container.setVisibility(View.GONE);
            header.setVisibility(View.GONE);
        }
        else
        {
            if (expandable)
            {
                header.setOnClickListener(this);
                header.setTag(false);
                
                ViewGroup child;
                ExpandableListItemViewHolder holder;
                
                for (int j = 0; j < count; j++)
                {
                    child = (ViewGroup) container.getChildAt(j);
                    holder = (ExpandableListItemViewHolder) child.findViewById(R.id.ExpandableListItem_ClickableContainer).getTag();
                    
                    if (holder == null)
                    {
                        return;
                    }
                    
                    // Rows without sub-items in an expandable section show their indicator
                    // container with both arrows hidden.
                    if (holder.subItemContainer.getChildCount() == 0)
                    {
                        holder.indicatorContainer.setVisibility(View.VISIBLE);
                        holder.indicatorClosed.setVisibility(View.GONE);
                        holder.indicatorOpen.setVisibility(View.GONE);
                    }
                }
                
            }
            else
            {
                header.findViewById(R.id.ExpandableListItem_IndicatorOpen).setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Fills one row's sub-item container with a non-clickable line per string, parsed as HTML. For
     * the meals category the food fund disclaimer is appended to the given list first, so it
     * becomes the last line and gets a small secondary italic style.
     */
    private void populateSimpleSubItems(TourIncludable.IncludableCategory category, ViewGroup itemGroup, List<String> subItems)
    {
        String item;
        Spanned subItem;
        int subItemEntries;
        ViewGroup subItemView;
        TextView subItemTitle;
        
        itemGroup.removeAllViews();
        
        // meals get an extra disclaimer line at the end
        if (TourIncludable.IncludableCategory.MEALS.equals(category))
        {
            // This adds to the list passed in, which populateExtras takes from the entry's
            // getItems.
            subItems.add(getString(R.string.tour_info_food_fund_disclaimer));
        }
        
        // sub items
        for (int m = 0,j = subItemEntries = subItems.size(); m < j; m++)
        {
            item = subItems.get(m);
            subItem = Html.fromHtml(item);
            
            subItemView = (ViewGroup) getInflater().inflate(R.layout.simple_list_sub_item, null);
            
            subItemTitle = (TextView) subItemView.findViewById(R.id.SimpleListSubItem_Title);
            subItemTitle.setText(subItem);
            
            if (m == subItemEntries - 1 && TourIncludable.IncludableCategory.MEALS.equals(category))
            {
                subItemTitle.setTextAppearance(getApplicationContext(), R.style.trm_Theme_TextAppearanceSecondaryItalicSmall);
            }
            
            subItemView.setClickable(false);
            itemGroup.addView(subItemView);
        }
    }
    
    /**
     * Replaces the group's children with one row per string. The first row's divider is hidden
     * so that the list does not start with a separator.
     */
    private void populateSimpleItems(ViewGroup itemGroup, List<String> subItems)
    {
        String item;
        Spanned subItem;
        ViewGroup subItemView;
        TextView subItemTitle;
        View subItemDivider;
        
        itemGroup.removeAllViews();
        
        for (int i = 0,m = subItems.size(); i < m; i++)
        {
            item = subItems.get(i);
            // Each string is parsed as HTML before display.
            subItem = Html.fromHtml(item);
            
            subItemView = (ViewGroup) getInflater().inflate(R.layout.simple_list_sub_item, null);
            
            subItemTitle = (TextView) subItemView.findViewById(R.id.SimpleListSubItem_Title);
            subItemTitle.setText(subItem);
            
            if (i == 0)
            {
                subItemDivider = subItemView.findViewById(R.id.SimpleListSubItem_Divider);
                subItemDivider.setVisibility(View.GONE);
            }
            
            subItemView.setClickable(false);
            itemGroup.addView(subItemView);
        }
    }
    
    /**
     * Sets the title from mTour, so a tour must be set before the fragment is shown, and records a
     * view. A load starts only when the data is not loaded and no request is pending.
     */
    @Override
    public void onFragmentShown()
    {
        setTitle(mTour.getTourName());
        setSubtitle(null);
        
        this.trackView(getApplicationContext());
        
        if (!mDataLoaded)
        {
            if (!mDataLoading)
            {
                // Set first, as the request may fail and clear it before loadData returns.
                mDataLoading = true;
                loadData();
            }
        }
    }
    
    /**
     * Drops the references to views of the destroyed hierarchy; mTour, mTourId and the load flags
     * are kept for the next view.
     */
    @Override
    public void onDestroyView()
    {
        mTourCover = null;
        mTourCoverProgress = null;
        mTourName = null;
        mTourDescription = null;
        mSubtitle = null;
        mPrice = null;
        mCheckAvailabilityTop = null;
        mCheckAvailabilityBottom = null;
        mItineraryContainer = null;
        mIncludedExtrasContainer = null;
        mNotIncludedExtrasContainer = null;
        mOptionalExtrasContainer = null;
        mHeaderDescription = null;
        mHeaderIncluded = null;
        mHeaderNotIncluded = null;
        mHeaderOptionalExtras = null;
        mHeaderItinerary = null;
        super.onDestroyView();
    }
    
    /**
     * Holds one expandable row's views and open state, stored as the tag of the row's clickable
     * container. isOpen starts false, matching the closed indicator each row is built with.
     */
    private static class ExpandableListItemViewHolder
    {
        ViewGroup subItemContainer;
        View indicatorOpen;
        View indicatorClosed;
        View indicatorContainer;
        View divider;
        ImageView icon;
        TextView title;
        
        View clickableContainer;
        
        boolean isOpen;
    }
}

/*
 * Base for list adapters that keep a full item list and a filtered list, and answer count, item,
 * id and emptiness queries from whichever one the mIsFiltered flag selects. Subclasses fill mItems
 * through setDataSource, addItems or addItem, set mCurrentItem in their getView, and call
 * displayImage to load pictures through the shared ImageManager. applyFilters switches reads to
 * mFilteredItems and clearFilters switches them back, and both refresh the list. An image-loading
 * flag is turned back on by every notifyDataSetChanged and is passed inverted to the image
 * manager.
 */
package com.fenvobex.meet.ui.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.common.base.Predicate;
import com.fenvobex.meet.ui.common.image.ImageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * abstract base class for custom adapter
 * <p/>Generic Usage:
 * <br />
 * define a class that extends this one like this:
 * <pre class="prettyprint">
 * public class MyListAdapter extends AbstractListAdapter<MyItem>
 * {
 *     //...
 * }
 * </pre> Make sure to implement the specified abstract methods on your own.
 *
 * @param <T> specifies the type of data source items
 */
public abstract class AbstractListAdapter<T> extends BaseAdapter {

    // === MEMBERS ===

    protected List<T> mItems;    // datasource
    /**
     * Read only while mIsFiltered is true. clearFilters sets it to null, so it has to be assigned
     * again before the next applyFilters, or count and item calls would fail.
     */
    protected List<T> mFilteredItems;    // datasource filtered
    protected LayoutInflater mInflater;        // layout inflater
    protected Context mApplicationContext;        // application context

    // current data source item
    // update this in the getView(int, View, ViewGroup) method
    protected T mCurrentItem;

    private boolean mShouldLoadImages;
    protected boolean mIsFiltered;

    // === CONSTRUCTORS ===

    public AbstractListAdapter(final Context applicationContext, final LayoutInflater layoutInflater) {
        // Keeps the application context rather than the one passed in, so the adapter holds no
        // reference to an activity.
        mApplicationContext = applicationContext.getApplicationContext();
        mShouldLoadImages = true;
        mInflater = layoutInflater;
        mItems = new ArrayList<T>();
        mFilteredItems = new ArrayList<T>();
    }

    @Override
    public int getCount() {
        // Counts the filtered list when a filter is applied and the full list otherwise.
        // getUnfilteredCount always uses the full list.
        return mIsFiltered ? mFilteredItems.size() : mItems.size();
    }

    public int getUnfilteredCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mIsFiltered ? mFilteredItems.get(position) : mItems.get(position);
    }

    public void setDataSource(List<T> dataSource) {
        // make concurrent
        List<T> dataSourceTemp = dataSource == null ? new ArrayList<T>() : dataSource;
        // Copies the given list into a new synchronized list, so later changes to the caller's
        // list do not reach the adapter. A null argument gives an empty list.
        mItems = Collections.synchronizedList(new ArrayList<T>(dataSourceTemp));
    }

    public void refreshDataSource(List<T> update, List<Long> deletedIds) {
        // intentionally empty, override in concrete adapter
    }

    public List<T> getCurrentDataSource() {
        // Returns the live list, not a copy, so changes made through it alter the adapter's data.
        return mIsFiltered ? mFilteredItems : mItems;
    }

    public List<T> getUnfilteredDataSource() {
        return mItems;
    }

    public void addItems(List<T> items) {
        mItems.addAll(items);
    }

    public void addItem(T item) {
        mItems.add(item);
    }

    @Override
    public long getItemId(int position) {
        // Ids are item hash codes, so equal items share an id. hasStableIds returning true depends
        // on items keeping the same hash code while they are listed.
        return mIsFiltered ? mFilteredItems.get(position).hashCode() : mItems.get(position).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private ImageManager getImageManager() {
        return ImageManager.getInstance(mApplicationContext);
    }

    @Override
    public void notifyDataSetChanged() {
        // Every refresh turns image loading back on, which undoes any earlier
        // setLoadImages(false).
        mShouldLoadImages = true;
        super.notifyDataSetChanged();
    }

    protected void displayImage(final ImageView imageContainer, final ProgressBar progressBar,
                                final String imagePath, final int placeholderResId) {
        // Passes the inverse of mShouldLoadImages. After setLoadImages(false), true goes in that
        // position until the next notifyDataSetChanged.
        getImageManager().displayImageAsync(imageContainer, progressBar, imagePath, placeholderResId,
                !mShouldLoadImages, true);
    }

    // === FILTERING AND SORTING

    public void filterItems(Predicate<T> predicate) {
    }

    /**
     * Only sets the flag and refreshes, so mFilteredItems must already hold the filtered items.
     */
    protected void applyFilters() {
        mIsFiltered = true;
        notifyDataSetChanged();
    }

    public void clearFilters() {
        mIsFiltered = false;
        // The flag is cleared on the line above, so count and item reads no longer touch this list
        // once it is null.
        mFilteredItems = null;
        notifyDataSetChanged();
    }

    public void sortItems(Comparator<T> comparator) {
        // Sorts only mItems, in place, and does not refresh the view. The filtered list keeps its
        // own order.
        Collections.sort(mItems, comparator);
    }

    // === IMAGE LOADING ===

    public void setLoadImages(boolean shouldLoadImages) {
        mShouldLoadImages = shouldLoadImages;
    }

    public boolean shouldLoadImages() {
        return mShouldLoadImages;
    }

    public boolean isFiltered() {
        return mIsFiltered;
    }

    @Override
    public boolean isEmpty() {
        return mIsFiltered ? mFilteredItems.isEmpty() : mItems.isEmpty();
    }

    public void cleanUp() {
        // getView and displayImage need the inflater and context, so the adapter should draw no
        // rows after this call.
        mApplicationContext = null;
        mInflater = null;
    }

    /**
     * Base for row holders. position records which row a recycled view currently shows.
     */
    public static abstract class ViewHolder {
        public int position;
    }

}
